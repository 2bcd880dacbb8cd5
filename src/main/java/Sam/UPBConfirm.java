/*
 * Sends confirm or cancel messages over the "JHIM" link for payment-terminal operations made in
 * the current transaction, and prints error lines plus an operator dialog when one fails. The
 * constructor registers itself as ws.UPBr, sends one message and blocks on waitSync until a
 * response handler in UPBRequest sets gotResp; a nonzero rc becomes an exception carrying result.
 * confirmAll opens communication, handles recharge items, then paper meal vouchers, then the
 * electronic voucher, and closes communication at the end. The billing helpers append lines to
 * T_Manager.UPBbilling, so StartBilling must run before bLine to make sure that object exists.
 */
package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;
import peldeTra.Carnet;
import peldeTra.UPBConfirmData;

public class UPBConfirm extends UPBRequest implements MsgConstants {

	/**
	 * Each instance is one blocking round trip: confirm=true asks the terminal to confirm
	 * operation opid, false asks it to cancel it.
	 */
	public UPBConfirm(int xact, String opid, boolean confirm, Sam_2 ws) throws Exception {
		UPBConfirmData ucd = new UPBConfirmData();
		ucd.xact = xact;
		ucd.opid = opid;
		ucd.confirm = confirm;
		gotResp = false;
		// Registration comes before sending because the response handlers write into whatever
		// ws.UPBr holds when the reply arrives.
		ws.UPBr = this;
		new JsonMessage("JHIM", "", null, null, "Eft", "UPBConfirm", 1, ucd, ws);
		// The loop has no exit other than gotResp turning true, so a reply that never comes keeps
		// this call waiting.
		do {
			ws.waitSync.execute("JHIM", true);
		} while (!gotResp);
		// rc 0 is success; any other code becomes an exception whose message is the reply's Result
		// text.
		if (rc != 0) {
			throw new Exception(result);
		}
	}

	/**
	 * Returns without sending anything when no confirm is pending or getNoJhim is true. Recharge
	 * and paper-voucher failures are billed, shown and logged, then the loop goes on; only an
	 * electronic-voucher failure is thrown to the caller.
	 */
	public static void confirmAll(Sam_2 ws) throws Exception {

		if (!ws.T_Manager.needUPBConfirm) {
			return;
		}
		
		if (ws.getNoJhim()) {
			return;
		}

		try {
			ws.upbService.upbOpenCommunication();
		} catch (Exception e1) {
			// The operator can only dismiss this dialog; confirmation is then abandoned.
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", "UPB Service"), 
					new ParmVal("Info1", "Mancata comunicazione con il PINPAD"), 
					new ParmVal("Info2", "Verificare il suo stato."), 
					new ParmVal("Info3", "Impossibile procedere con il pagamento"), 
					new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
					new ParmVal("CancelCallback", "CALLBACK_ABORT")
				);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.warning("Not possible to communicate with WinEpts! Payment interrupted!");
			// "*LOCKED*" means the lock was never obtained, and closing would release it, so close
			// is skipped.
			if (!"*LOCKED*".equals(e1.getMessage()))
				ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");
			return;
		}

		// The confirms below replace ws.UPBr, so the electronic voucher request is kept first.
		UPBRequest electronicUPBr = ws.UPBr;

		BaseElvis.logger.info("Looking for any possible Recharge Item to be confirmed");
		for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
			Plu plu = ws.T_Manager.pluArray[i];
			if (plu.isRecharge) {
				// A voided recharge is sent with confirm=false, which cancels it on the terminal.
				boolean confirm = !plu.voided;
				BaseElvis.logger.info(i + ") " + plu.descr + ", isRecharge=" + plu.isRecharge + ", voided=" + plu.voided);
				try {
					new UPBConfirm(ws.T_Manager.getTransactionNumber(), plu.rechargeID, confirm,ws);
				} catch (Exception e) {
					// Only a failed confirmation is billed; a failed cancellation is silently
					// ignored. ErrorBilling reads ws.UPBr, which is now the UPBConfirm that
					// failed.
					if (confirm) {
						ErrorBilling(plu,ws);
						BaseElvis.logger.logException(e);
					}
				}
			}
		}

		BaseElvis.logger.info("Looking for any possible PAPER Meal Voucher to be confirmed");
		if (ws.T_Manager.upbMealVouchers != null && ws.T_Manager.upbMealVouchers.size() > 0) {
			for (AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers) {
				try {
					// Null or empty operation IDs are only logged and never sent.
					if ((mv.upbOperationID != null) && (!"".equalsIgnoreCase(mv.upbOperationID))) {
						BaseElvis.logger.info("Going to Confirm voucher with Operation ID: " + mv.upbOperationID + " confirm is " + mv.bToConfirm);
						new UPBConfirm(ws.T_Manager.getTransactionNumber(), mv.upbOperationID, mv.bToConfirm,ws);
					} else {
						BaseElvis.logger.warning("Avoid to confirm voucher with NOT valid Operation ID: " + mv.upbOperationID + " confirm is " + mv.bToConfirm);
					}

				} catch (Exception e) {
					// Called for every failure; mealVoucherErrorBilling decides itself whether
					// anything is printed.
					mealVoucherErrorBilling(mv,ws);
					BaseElvis.logger.warning(e.getMessage());
				}
			}
		}

		// ws.UPBr here is whichever request ran last, not necessarily the electronic one.
		BaseElvis.logger.info("Looking for ELECTRONIC Meal Voucher to be confirmed. usedVoucher = " + (usedVoucher != null?usedVoucher.size():"null") + " immediateConfirm " + ws.UPBr.getImmediateConfirm() + " needUpbConfirm " + ws.T_Manager.needUPBConfirm);
		if (usedVoucher != null && usedVoucher.size() > 0) {
			boolean toConfirm = true;
			// The void flag turns the confirm into a cancel and is cleared so it does not carry
			// over.
			if(electronicUPBr.getVoidElectronicUPB()) {
				toConfirm = false;
				electronicUPBr.setVoidElectronicUPB(false);
			}
			// Only the first Carnet is checked; ResponseEMV gives every carnet of one reply the
			// same immediateConfirm value.
			Carnet myvoucher = usedVoucher.get(0);
			if(!myvoucher.immediateConfirm) {
				try {
					immediateConfirm(electronicUPBr.getOperationID(), toConfirm, ws);
				} catch (Exception e) {				
					// On failure communication is closed here, so the throw also skips the close
					// at the end of the method.
					ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");
					BaseElvis.logger.warning(e.getMessage());
					BaseElvis.logger.info("Going to void tender used for Electronic MealVoucher");
					ws.T_Manager.voidUPBElectronicMeal();	
					throw new Exception("UPB ERROR");					
				}
				
			}else {
				BaseElvis.logger.fine("NO NEED to confirm Electronic Voucher!");
			}
		}
		ws.upbService.upbCloseCommunication("UPBConfirm.confirmAll()");
	}

	/**
	 * Returns -1 without sending when getNoJhim is true, 0 after a successful round trip; a
	 * failure is rethrown as a new exception with the same message.
	 */
	public static int immediateConfirm(String upbOpId, boolean confirm, Sam_2 ws) throws Exception {

		if (ws.getNoJhim()) {
			return -1;
		}
		try {
			new UPBConfirm(ws.T_Manager.getTransactionNumber(), upbOpId, confirm,ws);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return 0;

	}

//////////
// UI_BILLING STUFF
//////////

	private static void mealVoucherErrorBilling(AcceptedMealVouchers mv, Sam_2 ws) {
		// Prints when a confirmation failed, or also for a failed cancellation if
		// bl_print_upb_billing_error is set; the dialog appears only for failed confirmations.
		if (mv.bToConfirm || ws.deviceOptions.bl_print_upb_billing_error) {

			StartBilling(null,ws);
			if (mv.bToConfirm) {
				bLine("     Errore conferma Voucher",ws);
			} else {
				bLine("          Annullo Voucher",ws);
			}
			// ws.UPBr.result holds the Result text of the UPBConfirm that failed.
			bLine("Esito UPB: " + ws.UPBr.result,ws);
			bLine("Cod. UPB: " + mv.upbOperationID,ws);
			bLine("Voucher: " + mv.voucherCode,ws);
			EndBilling(null,ws);

			if (mv.bToConfirm) {
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50198, 0)),
						new ParmVal("Info1", ws.UPBr.result), new ParmVal("Info2", "Cod. UPB: " + mv.upbOperationID),
						new ParmVal("Info3", "voucher code: " + mv.voucherCode),
						new ParmVal("Button", ws.lh.getMsg(30, 0)),
						new ParmVal("Callback", "INFO_DIALOG_CLOSE")
						);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
				ws.waitSync.execute("GENERIC_INPUT", false);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
			}
		}
	}

	/**
	 * The operation ID shown is the one that Response copied from the failed confirm reply into
	 * ws.UPBr.
	 */
	public static void ErrorBilling(Plu plu, Sam_2 ws) {
		StartBilling(null,ws);
		bLine(ws.lh.getMsg(50250, 0), ws);
		bLine(ws.UPBr.result, ws);
		bLine("Cod. UPB: " + ws.UPBr.getOperationID(), ws);
		bLine(plu.descr + " " + plu.price, ws);
		EndBilling(null,ws);

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(50198, 0)), 
				new ParmVal("Info1", ws.UPBr.result), 
				new ParmVal("Info2", "Cod. UPB: " + ws.UPBr.getOperationID()), 
				new ParmVal("Info3", plu.descr + " " + plu.price),
				new ParmVal("Button", ws.lh.getMsg(30, 0)), 
				new ParmVal("Callback", "INFO_DIALOG_CLOSE")
			);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, ws);
	}

	/**
	 * An existing EftBilling is reused, so lines from several errors accumulate in one object.
	 */
	public static void StartBilling(JsonRootNode n, Sam_2 ws) {
		if (ws.T_Manager.UPBbilling == null) {
			ws.T_Manager.UPBbilling = new EftBilling();	
		}
		BaseElvis.logger.info("********** START UPB BILLING **********");
	}

	private static void bLine(String s, Sam_2 ws) {
		ws.T_Manager.UPBbilling.add(s, 0, 0, 0, 0);
		BaseElvis.logger.info(s);
	}

	/**
	 * Appends the parms.text field of an incoming message as one billing line.
	 */
	public static void BillingLine(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String text = jsonParms.getStringValue("text");
		bLine(text,ws);
	}

	/**
	 * Adds a blank separator line after each block; neither this method nor StartBilling reads n.
	 */
	public static void EndBilling(JsonRootNode n, Sam_2 ws) {
		ws.T_Manager.UPBbilling.add(" ", 0, 0, 0, 0);
		BaseElvis.logger.info("*********** END UPB BILLING ***********");
	}

}
