/*
 * Confirms online items with the JHIM service and writes UPB billing lines. confirmAll collects
 * the non-voided online items, takes the lock, sends Init, builds one OnlineItemConfirm per item,
 * then sends Close and releases the lock. Each constructor sends its request and blocks until the
 * Response callback stores the reply in static fields, so only one confirmation is in flight at a
 * time. The billing methods append lines to the transaction's EftBilling buffer, which
 * StartBilling creates when it is absent.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.util.ArrayList;

import jwebsocket.ParmVal;

public class OnlineItemConfirm implements MsgConstants {

	/**
	 * State shared between the waiting constructor and Response: Response fills returnCode and
	 * result before it sets gotResp.
	 */
	static boolean gotResp;
	static int returnCode;
	static String result;

	/**
	 * gotResp is cleared before the request is sent so that an earlier reply cannot end this wait.
	 * The constructor throws with the reply text when the return code is non-zero or the session
	 * has stopped. The dialog it opens is updated and closed by Response.
	 */
	public OnlineItemConfirm(Plu plu, Sam_2 ws) throws Exception {
		gotResp = false;

		JsonObjectNodeBuilder dialogParms = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Online Item Confirm"),
				new ParmVal("Info1", "Please Wait..."),
				new ParmVal("Info2", plu.descr),
				new ParmVal("Button", ws.lh.getMsg(30, 0)),
				new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", dialogParms, null,
				null, 0, ws);
		JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(new ParmVal(
				"networkId", "1"), new ParmVal("productId", plu.code),
				new ParmVal("amount", plu.getPrice()));
		ws.jsonFactory.sendJson("JHIM", "", parms, "Eft",
				"OnlineItemConfirm", 1, ws);

		// Each wake-up on JHIM is checked against gotResp, so other wake-ups keep the loop
		// waiting; a stopped session ends it.
		do {
			ws.waitSync.execute("JHIM", true);
		} while (!gotResp && !ws.isStopped());

		if (returnCode != 0 || ws.isStopped())
			throw new Exception(result);
	}

	/**
	 * The dialog reports success only for return code 0, stays on screen for half a second, then
	 * closes.
	 */
	static public void Response(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		returnCode = Integer.parseInt(jsonParms
				.getNumberValue("ReturnCode"));
		result = jsonParms.getStringValue("Result");

		gotResp = true;

		JsonObjectNodeBuilder dialogParms = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Online Item Confirm"), new ParmVal(
						"Info1",
						returnCode == 0 ? "Voucher Confirmed!"
								: "Error while confirming Voucher!"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", dialogParms,
				null, null, 0, ws);
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,
				null, null, 0, ws);

	}

	/**
	 * Returns without contacting JHIM when there are no online items, JHIM is unavailable, or
	 * GetLock does not return 1. A failure on one item is logged, and the remaining items are
	 * still confirmed.
	 */
	static public void confirmAll(Sam_2 ws) {
		BaseElvis.logger.info("Items: " + ws.T_Manager.getItemLines());

		ArrayList<Plu> onlineItems = new ArrayList<Plu>();

		Plu plu;
		for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
			plu = ws.T_Manager.pluArray[i];
			if (plu.isOnlineItem() && !plu.voided) {
				BaseElvis.logger.info(i + ": " + plu.descr + ", isOnlineItem = "
						+ plu.isOnlineItem());
				onlineItems.add(plu);
			}
		}
		if (onlineItems.size() == 0) {
			BaseElvis.logger.info("OnlineItemConfirm.confirmAll(): no online items found.");
			return;
		}

		if (ws.getNoJhim()) {
			BaseElvis.logger.warning("OnlineItemConfirm.confirmAll(): no JHIM available.");
			return;
		}

		if (Lock.GetLock(ws) != 1) {
			BaseElvis.logger.warning("OnlineItemConfirm.confirmAll(): can't Lock JHIM.");
			return;
		}

		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, ws);

		for (Plu p : onlineItems) {
			try {
				new OnlineItemConfirm(p, ws);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}

		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

		Lock.release("OnlineItemConfirm.confirmAll()", ws);
	}

	/**
	 * Writes an error block to the billing buffer and shows the same details in a dialog, then
	 * waits for GENERIC_INPUT before closing the dialog.
	 */
	public static void ErrorBilling(Plu plu, Sam_2 ws) {
		StartBilling(null, ws);
		bLine(ws.lh.getMsg(50250, 0), ws);
		bLine(ws.UPBr.result, ws);
		bLine("UPB id: " + ws.UPBr.getOperationID(), ws);
		bLine(plu.descr + " " + plu.price, ws);
		EndBilling(null, ws);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(50198, 0)),
				new ParmVal("Info1", ws.UPBr.result),
				new ParmVal("Info2", "UPB id: " + ws.UPBr.getOperationID()),
				new ParmVal("Info3", plu.descr + " " + plu.price),
				new ParmVal("Button", ws.lh.getMsg(30, 0)),
				new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null,
				0, ws);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null,
				null, 0, ws);
	}

	/**
	 * An existing buffer is kept, so new lines are appended to whatever it already holds.
	 */
	public static void StartBilling(JsonRootNode n, Sam_2 ws) {
		if (ws.T_Manager.UPBbilling == null) {
			ws.T_Manager.UPBbilling = new EftBilling();
		}
		BaseElvis.logger.info("********** START UPB BILLING **********");
	}

	/**
	 * Adds the text with all numeric arguments set to zero and echoes it to the log; StartBilling
	 * must already have created the buffer.
	 */
	private static void bLine(String s, Sam_2 ws) {
		ws.T_Manager.UPBbilling.add(s, 0, 0, 0, 0);
		BaseElvis.logger.info(s);
	}

	public static void BillingLine(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String text = jsonParms.getStringValue("text");
		bLine(text, ws);
	}

	/**
	 * Ends the block with a line holding a single space.
	 */
	public static void EndBilling(JsonRootNode n, Sam_2 ws) {
		ws.T_Manager.UPBbilling.add(" ", 0, 0, 0, 0);
		BaseElvis.logger.info("*********** END UPB BILLING ***********");
	}

}
