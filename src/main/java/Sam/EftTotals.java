/*
 * Runs the EFT totals operation: it takes the lock, starts the EFT module, shows a cancellable
 * wait dialog and asks for totals. It then waits until EftResp.EndBilling raises billingDone, the
 * user cancels, a JHIM error occurs or the worker stops. The lines collected into a fresh
 * EftBilling are printed unless the user cancelled, and the module is closed before the lock is
 * released.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import jwebsocket.ParmVal;

public class EftTotals implements MsgConstants {

	void execute(Sam_2 ws) {
		JsonObjectNodeBuilder parm;
		int locked = 0;
		boolean exit = false;

		BaseElvis.logger.info("EFT_TOTAL invoked.");

		// Only a lock result of 1 lets the operation start.
		if (Lock.GetLock(ws) != 1) {
			return;
		}
		ws.T_Manager.billing = new EftBilling();// crea una nuova istanza per gestire il totale eft
		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, ws);

		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51700, 0)),
				new ParmVal("Info1", ""),
				new ParmVal("Info2", ws.lh.getMsg(51701, 0)),
				new ParmVal("Info3", ""),
				new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
				new ParmVal("CancelCallback", "EFT_ABORT")
				);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);

		parm = ws.jsonFactory.BuildParms(
				new ParmVal("AskBilling", true)//totali eft
				);
		// Retries the lock until it returns 1, waiting for generic input after each 0; any other
		// value retries at once.
		do {
			locked = Lock.GetLock(ws, 1800);
			if (locked == 0) {
				ws.waitSync.execute("GENERIC_INPUT", false);
			}
		} while (locked != 1);

		ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Totals", 0, ws);

		BaseElvis.logger.info("Waiting for Billing...");
		// Cleared before the loop so that a value left over from an earlier billing cannot end the
		// wait early.
		EftResp.billingDone = false;

		while (!EftResp.billingDone && !ws.isStopped()) {
			JhimError.lastError = false;
			String ret = ws.waitSync.execute("JHIM", true);

			if ("-1".equals(ret)) {
				exit = true;
				BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
				ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
				break;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			if (JhimError.lastError) {
				BaseElvis.logger.info("EFt Totals : JhimError");
				break;
			}

		}
		BaseElvis.logger.info("Eft Totals received = " + EftResp.billingDone);

		// Printing is skipped only on cancel; after a JHIM error, whatever lines arrived are still
		// printed.
		if (ws.T_Manager.billing != null && !exit) {
			ws.T_Manager.receipt.Start2ST(ws);
			MainElvis.logger.info("Printing EFT Totals... ");
			ws.T_Manager.billing.print(ws.T_Manager.receipt, true, ws); // stampa i totali eft
			ws.T_Manager.receipt.printReceipt(false, true, false, ws);
			ws.T_Manager.receipt.Back2ST(ws);
			ws.T_Manager.receipt.Reset(ws);
		}
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);

		do {
			locked = Lock.GetLock(ws, 1800);
			if (locked == 0) {
				ws.waitSync.execute("GENERIC_INPUT", false);
			}
		} while (locked != 1);

		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
		Lock.release(getClass().getCanonicalName(), ws);
	}
}
