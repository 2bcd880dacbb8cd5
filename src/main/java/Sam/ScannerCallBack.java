package Sam;

/**
 * How a scanned barcode comes to the session (ScannerEvent queues it as a GUI frame): as the command
 * LOOKUP, without a callback, so it is sold, or taken by a job that waits for a LOOKUP.
 */
public class ScannerCallBack {

	private final String command = "LOOKUP";
	private final String callBack = null;

	public String scannerCommandGet() {
		return command;
	}

	public String scannerCallBackGet() {
		return callBack;
	}
}
