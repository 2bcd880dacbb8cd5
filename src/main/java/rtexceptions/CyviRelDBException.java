package rtexceptions;

/** The RT server's own store of documents and totals could not be read. */
public class CyviRelDBException extends Exception {

	public CyviRelDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
