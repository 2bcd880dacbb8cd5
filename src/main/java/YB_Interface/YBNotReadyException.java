package YB_Interface;

/**
 * Thrown by YB while it is still starting; SendYB waits and calls again.
 */
public class YBNotReadyException extends Exception {

	private static final long serialVersionUID = 1L;

	public YBNotReadyException(String message) {
		super(message);
	}
}
