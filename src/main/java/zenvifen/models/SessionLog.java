package zenvifen.models;

/**
 * One entry of the session log (kept in SAMState.logs): an event code such as
 * "plu:not:found", the text shown for it and its severity.
 */
public class SessionLog {
	public String code;
	public String message;
	public SessionLogType type;

	public SessionLog(String code, String message, SessionLogType type) {
		this.code = code;
		this.message = message;
		this.type = type;
	}
}
