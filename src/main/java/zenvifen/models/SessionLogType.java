package zenvifen.models;

/**
 * Severity of an entry of the session log.
 */
public enum SessionLogType {
	WARNING
}
