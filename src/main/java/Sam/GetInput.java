package Sam;

import jwebsocket.ParmVal;

/** The GUI's input dialog (GET_INPUT), as the existing jobs open it: a value to type or scan. */
public final class GetInput {

	private GetInput() {
	}

	/** Opens the dialog; its answer comes back as GENERIC_INPUT with callback (CANCEL_INPUT when cancelled). */
	public static void open(Sam_2 ws, String title, String label, String type, int maxlen, String callback) {
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Image", "numbers.png"),
				new ParmVal("Label", label), new ParmVal("Type", type), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "" + maxlen), new ParmVal("Callbackconfirm", callback), new ParmVal("Callbackabort", "CANCEL_INPUT"),
				new ParmVal("Default", "")), null, null, 0, ws);
	}

	/**
	 * Opens the dialog and waits for the answer (GENERIC_INPUT, or a scanned LOOKUP when scan is set);
	 * the value typed, null when cancelled or empty.
	 */
	public static String ask(Sam_2 ws, String title, String label, String type, int maxlen, String callback, boolean scan) {
		open(ws, title, label, type, maxlen, callback);
		String answer = scan ? ws.waitSync.execute(new String[] { "GENERIC_INPUT", "LOOKUP" }, true) : ws.waitSync.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		return answer == null || answer.trim().isEmpty() || answer.equals("-1") ? null : answer.trim();
	}
}
