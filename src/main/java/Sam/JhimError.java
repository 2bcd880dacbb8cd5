package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

/**
 * JHIM's error messages (Jhim.logSevere, logException, logJposException send Object "JhimError" to
 * the session that holds the hardware lock). Each handler logs the error, shows it to the operator and
 * raises lastError, which the code that waits on JHIM (EFT totals, EFT payment, receipt printing)
 * clears before it waits and tests afterwards to stop waiting for an answer that will not come.
 */
public class JhimError {

	public static volatile boolean lastError = false;

	public static void ShowErrorSevere(JsonRootNode jsonRoot, Sam_2 ws) {
		show(text(jsonRoot, "err"), ws);
	}

	public static void ShowException(JsonRootNode jsonRoot, Sam_2 ws) {
		show(text(jsonRoot, "err"), ws);
	}

	/** parms msg (JavaPOS message), err (error code), exterr (extended code). */
	public static void ShowJposException(JsonRootNode jsonRoot, Sam_2 ws) {
		show(text(jsonRoot, "msg") + " (" + text(jsonRoot, "err") + "/" + text(jsonRoot, "exterr") + ")", ws);
	}

	private static void show(String msg, Sam_2 ws) {
		lastError = true;
		BaseElvis.logger.severe("JHIM error: " + msg);
		ws.dialogMsg("JHIM", msg, "stop.png");
	}

	/** The parameter as text, whether JHIM sent it as a string or a number; "" when absent. */
	private static String text(JsonRootNode jsonRoot, String name) {
		try {
			JsonNode v = jsonRoot.getNode("parms", name);
			return v.hasText() ? v.getText() : "";
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
