package cyvirel;

/**
 * Shared state of the RT server link: a request, made before a document is stored, that the server's status
 * (closure and document numbers) be read again rather than taken from what was last read.
 */
public class CyviRelAdapterBase {

	private static volatile boolean statusReloadRequested = false;

	public static synchronized void requestStatusReload() {
		statusReloadRequested = true;
	}

	/** True once after each request: the caller reads the status again. */
	public static synchronized boolean takeStatusReloadRequest() {
		boolean requested = statusReloadRequested;
		statusReloadRequested = false;
		return requested;
	}
}
