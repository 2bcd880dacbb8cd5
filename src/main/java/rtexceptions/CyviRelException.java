package rtexceptions;

/**
 * Failure reported by the RT server while it stores or reads a fiscal document; the type tells the caller
 * whether a retry can help (only NotOpened is retried, after the server is initialized again).
 */
public class CyviRelException extends Exception {

	public enum ExceptionType {
		Critical, SizeError, ItemBLOBTooBig, ItemCommentTooBig, Sending, MalformedData, NotOpened
	}

	private final ExceptionType exceptionType;

	public CyviRelException(ExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public ExceptionType getExceptionType() {
		return exceptionType;
	}
}
