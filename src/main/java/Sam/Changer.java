package Sam;

import argo.jdom.JsonRootNode;

import jwebsocket.ParmVal;

/**
 * SAM's side of JHIM's JavaPOS cash changer: whether a deposit is running, the request that ends it
 * (Success 1 keeps the cash, 0 gives it back), and JHIM's answer Changer.endDepositResult {amount}.
 */
public class Changer {

	private static boolean bInside = false;

	public static boolean isbInside() {
		return bInside;
	}

	public static void setbInside(boolean inside) {
		bInside = inside;
	}

	public static void endDeposit(int success, Sam_2 ws) {
		ws.jsonFactory.sendJson("JHIM", "CASHM", ws.jsonFactory.BuildParms(new ParmVal("Success", success)), "Changer", "endDeposit", 0, ws);
	}

	public static void endDepositResult(JsonRootNode n, Sam_2 ws) {
		SamMain.logger.info("Changer deposit ended, amount kept: " + n.getNumberValue("parms", "amount"));
		bInside = false;
	}
}
