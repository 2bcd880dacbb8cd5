package rtexceptions;

/** The RT server was asked for data before it was initialized. */
public class CyviRelNotInitializedException extends Exception {

	public CyviRelNotInitializedException(String message) {
		super(message);
	}
}
