package rtexceptions;

/** The configured RT server type names no known server. */
public class CyviRelTypeUnknownException extends CyviRelException {

	public CyviRelTypeUnknownException(String type) {
		super(ExceptionType.Critical, "Unknown RT server type: " + type);
	}
}
