/*
 * Holds the static state and the handlers for messages coming back from the EFT card module; each
 * handler reads the "parms" node of a JSON root and updates shared static fields or the GUI.
 * Payment and Response set lastRC and gotResp, and once gotResp is set Message only logs later
 * progress texts. StartBilling, BillingLine and EndBilling must arrive in that order: the first
 * creates or separates the EftBilling on the transaction manager, the second appends lines to it
 * and to definiteList, and the last sends those lines to the GUI and raises billingDone, which
 * EftTotals polls. CheckPAN and Menu answer the module by sending a JHIM message back.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import eft.PanData;
import eft.PanResult;

import zenvifen.BaseElvis;
import zenvifen.IntObj;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.PopUpList;
import zenvifen.SendYB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.EftResponse;

/**
 * questa classe viene utilizzata x la gestione dei messaggi tornati dal tool di
 * comunicazione con le carte EFT
 *
 */
public class EftResp implements MsgConstants {

	/**
	 * Last progress text shown by Message and last result text shown by Response; each appears as
	 * Info3 on the next dialog update, and setInsideEFTxact clears both.
	 */
	static String lastMsg = null;
	static String lastResult = null;
	/**
	 * Set together through setCurrentAmount and shown in the dialogs; currentAmount is also sent
	 * zero-padded in the PanChecked reply.
	 */
	static int currentAmount;
	static int cashBackAmount;
	/**
	 * Return code of the latest Payment or Response message.
	 */
	static int lastRC;

	/**
	 * billingDone is raised by EndBilling and polled by EftTotals; gotResp is raised by Payment
	 * and Response and makes Message drop later texts.
	 */
	static boolean billingDone = false;
	static boolean gotResp = false;
	/**
	 * Last full response parsed by Response; it is not replaced when the return code is 0x61.
	 */
	static EftResponse eftResponse;

	/**
	 * When true, StartBilling keeps adding to an existing EftBilling without the cut marker.
	 */
	private static boolean isBillingReprint = false;
	private static boolean insideEFTxact = false;
	/**
	 * Tender type checked by isCongruentTenderType; CheckPAN resets it to -1 after each check.
	 */
	private static int eftTenderType = -1;
	/**
	 * The value CCARD makes isCongruentTenderType look up the E_PAYMENT tender type instead of
	 * using eftTenderType.
	 */
	private static String szTenderType = null;
	/**
	 * When false, Response sends no INFO_DIALOG_UPDATE or INFO_DIALOG_CLOSE and EndBilling sends
	 * no XACTMESSAGES; Message and the device type 20 overlay are not affected.
	 */
	private static boolean _EFTRespDialogEnabled = true;
	/**
	 * Set from the Amount text of a GCCDiscount message.
	 */
	private static int gccDiscountAmount = 0;

	/**
	 * @return the gccDiscountAmount
	 */
	public static int getGccDiscountAmount() {
		return gccDiscountAmount;
	}

	/**
	 * @param val the gccDiscountAmount to set
	 */
	public static void setGccDiscountAmount(int val) {
		EftResp.gccDiscountAmount = val;
	}

	/**
	 * @param enabled enable/disable EFT dialog
	 */
	public static void enableEFTRespDialog(boolean enabled) {
		EftResp._EFTRespDialogEnabled = enabled;
	}

	/**
	 * @param _sz_tender_type the szTenderType to set
	 */
	public static void setSzTenderType(String _sz_tender_type) {
		EftResp.szTenderType = _sz_tender_type;
	}

	/**
	 * @return the eftTenderType
	 */
	public static int getEftTenderType() {
		return eftTenderType;
	}

	/**
	 * @param _eftTenderType the eftTenderType to set
	 */
	public static void setEftTenderType(int _eftTenderType) {
		EftResp.eftTenderType = _eftTenderType;
	}

	/**
	 * @return the isBillingReprint
	 */
	public static boolean isBillingReprint() {
		return isBillingReprint;
	}

	/**
	 * @param isBillingReprint the isBillingReprint to set
	 */
	public static void setBillingReprint(boolean isBillingReprint) {
		EftResp.isBillingReprint = isBillingReprint;
	}

	/**
	 * Records only the return code and marks a response as received; unlike Response it builds no
	 * EftResponse and touches no GUI. Integer.parseInt throws NumberFormatException if ReturnCode
	 * is not an integer text.
	 */
	public static void Payment(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		lastRC = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		gotResp = true;
		BaseElvis.logger.info("Payment rc=" + lastRC);
	}

	/**
	 * 
	 * @param _amount
	 * @param _cashBackAmount
	 */
	public static void setCurrentAmount(int _amount, int _cashBackAmount) {
		currentAmount = _amount;
		cashBackAmount = _cashBackAmount;
	}

	public static boolean isInsideEFTxact() {
		return insideEFTxact;
	}

	/**
	 * @param _insideEFTxact
	 * the insideEFTxact to set
	 */
	public static void setInsideEFTxact(boolean _insideEFTxact) {
		// Clearing both texts means the first dialog of a new transaction shows getMsg(48, 0) as
		// Info3 instead of text from the previous transaction.
		insideEFTxact = _insideEFTxact;
		lastMsg = null;
		lastResult = null;
	}

	/**
	 * Handles the final answer of an EFT operation. Return code 0x61 is handled apart: it applies
	 * a manual discount and returns before eftResponse, lastRC or gotResp change. Any other code
	 * fills a new EftResponse, raises an alert when the code is not 0, and shows the result either
	 * in the overlay (device type 20) or in the info dialog. It then waits 1 s and closes the
	 * dialog on success, or waits 2 s and leaves it open on failure.
	 */
	public static void Response(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		int tempReturnCode =
				Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		if (tempReturnCode == 0x61) {
			String sconto = jsonParms.getStringValue("Result");
			BaseElvis.logger.info("SCONTO DA FARE : " + sconto);
			ws.T_Manager.setManualDiscAmt(10);// lo sconto viene applicato fisso a 10
			ws.T_Manager.updateTotalManualDiscount(-1, "310", ws);
			return;
		}
		eftResponse = new EftResponse();
		lastRC = eftResponse.ReturnCode = Integer.parseInt((jsonParms.getNumberValue("ReturnCode")));
		eftResponse.Result = jsonParms.getStringValue("Result");
		eftResponse.CardType = Integer.parseInt(jsonParms.getNumberValue("CardType"));
		eftResponse.Time = jsonParms.getStringValue("Time");
		eftResponse.acquirer = jsonParms.getStringValue("AcquirerId");
		eftResponse.amountPaid = Integer.parseInt(jsonParms.getNumberValue("AmtPaid"));
		eftResponse.PAN = jsonParms.getStringValue("PAN");

		gotResp = true;
		BaseElvis.logger.info("### EFT Response rc=" + lastRC +
				" CardType: " + eftResponse.CardType +
				" Result: " + eftResponse.Result +
				" ResultCode: " + eftResponse.ReturnCode +
				" PAN " + eftResponse.PAN);
		// send an alert
		if (lastRC != 0) {
			// Any non-zero code is also logged as an alert with the transaction number and
			// operator.
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),
					50,
					"EFTRESPONSE KO",
					"rc = " + lastRC +
					" Result: " + eftResponse.Result +
					" CardType: " + eftResponse.CardType +
					" Time: " + eftResponse.Time +
					" Acquirer: " + eftResponse.acquirer,
					ws.operator_id,
					"SAM",
					ws);
		}
		// The overlay update passes true only when the return code is non-zero, and the callback
		// label and icon switch between messages 30 and 49 on the same code.
		if (ws.getDeviceType() == 20) {
			JsonObjectNodeBuilder parms;
			parms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(52, 0)),
					new ParmVal("Message", eftResponse.Result),
					new ParmVal("BalanceDue", ws.formatCurrency.getFormatted(Math.max(0, currentAmount))),
					new ParmVal("Image", "credit-card"),
					new ParmVal("Callback", "EFT_ABORT"),
					new ParmVal("CallbackText", (eftResponse.ReturnCode == 0) ? ws.lh.getMsg(30, 0) : ws.lh.getMsg(49, 0)),
					new ParmVal("CallbackIcon", (eftResponse.ReturnCode == 0) ? "checkmark-circle" : "close")
					);
			if (eftResponse.ReturnCode == 0) {
				ws.guiHandler.overlayDialog.update(parms, false, "EFT");
			} else {
				ws.guiHandler.overlayDialog.update(parms, true, "EFT");
			}

		} else {
			String callback = "NONE";
			String cancelCallback = "NONE";
			String eftPaymentMessage = "";
			BaseElvis.logger.info("HOLAMAMMA eftResponse.ReturnCode = " + eftResponse.ReturnCode);
			// Codes 0 and 99 put EFT_ABORT on the OK button and any other code puts it on the
			// cancel button, so exactly one of the two callbacks is EFT_ABORT.
			if (eftResponse.ReturnCode == 0 || eftResponse.ReturnCode == 99) {
				callback = "EFT_ABORT";
			} else {
				cancelCallback = "EFT_ABORT";
			}
			// The amount line is shown only while a balance is due; the CashBack part is added
			// only when cashBackAmount is above 0, so with cashBackAmount 0 the line holds just
			// the formatted charge.
			if (ws.T_Manager.getBalanceDue() > 0) {
				eftPaymentMessage = "Importo inviato al POS: " +
						ws.formatCurrency.getFormatted(currentAmount) +
						((cashBackAmount > 0) ? " - CashBack: "
								+ ws.formatCurrency.getFormatted(cashBackAmount) : "");
			}
			// Code 98 replaces the amount line with its own text even when a balance is due.
			if (eftResponse.ReturnCode == 98) {
				eftPaymentMessage = "DISPONIBILITÀ INSUFFICIENTE!";
			}
			if (_EFTRespDialogEnabled) {
				ws.jsonFactory.sendJson("GUI",
						"INFO_DIALOG_UPDATE",
						ws.jsonFactory.BuildParms(
								new ParmVal("_scope", "EFT_PAYMENT"),
								new ParmVal("ChargeAmount", currentAmount),
								new ParmVal("CashBackAmount", cashBackAmount),
								new ParmVal("Title", ws.lh.getMsg(52, 0)),
								new ParmVal("Info1", eftPaymentMessage),
								new ParmVal("Info2", eftResponse.Result),
								new ParmVal("Info3", (lastResult == null) ? ws.lh.getMsg(48, 0) : lastResult),
								new ParmVal("Button", "OK"),
								new ParmVal("Callback", callback),
								new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
								new ParmVal("CancelCallback", cancelCallback)
								), "Dialog", "InfoDialogUpdate", 0, ws);
			}
			// Stored after the update, so the next Response shows this result as Info3; this runs
			// whether or not the dialog is enabled.
			lastResult = eftResponse.Result;
		}
		if (eftResponse.ReturnCode == 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			if (ws.getDeviceType() == 20) {
				ws.guiHandler.overlayDialog.close(true);
			} else {
				if (_EFTRespDialogEnabled) {
					new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
				}
			}

		} else {
			// se UPBRequest e' in attesa, gli si segnala di uscire dal ciclo
			if (ws.UPBr != null && ws.UPBr.isUpbRequestInProgress()) {
				// The pending request ends its wait with rc -1 as a failure code.
				ws.UPBr.gotResp = true;
				ws.UPBr.rc = -1;
				BaseElvis.logger.info("UPBRequest is in progress send signal to exit from wait loop...");
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Shows a progress text from the EFT module while no response has arrived yet. A missing
	 * abortButton or openDialog flag defaults to true or false respectively: getBooleanValue
	 * throws IllegalArgumentException for an absent or non-boolean field, and the catches turn
	 * that into the defaults.
	 */
	public static void Message(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String s = jsonParms.getStringValue("text");
		String cmd = "INFO_DIALOG_UPDATE";
		// Built before the gotResp check and, unlike in Response, it does not depend on the
		// balance due.
		String eftPaymentMessage = "Importo inviato al POS: " +
				ws.formatCurrency.getFormatted(currentAmount) +
				((cashBackAmount > 0) ? " - CashBack: "
						+ ws.formatCurrency.getFormatted(cashBackAmount) : "");

		if (gotResp) {
			BaseElvis.logger.warning("Message [" + s + "] received after Response() - NOT processed because OUT of Sequence!");
		} else {
			boolean showAbortButton;
			boolean openDialog;
			try {
				showAbortButton = jsonParms.getBooleanValue("abortButton");
			} catch (IllegalArgumentException e) {
				showAbortButton = true;
			}
			try {
				openDialog = jsonParms.getBooleanValue("openDialog");
			} catch (IllegalArgumentException e) {
				openDialog = false;
			}
			BaseElvis.logger.fine("Received MSG from EFT: [" + s + "] show abort is " + showAbortButton + " open dialog is " + openDialog);
			// The overlay always offers the abort callback with message 49 and the close icon,
			// whatever abortButton says.
			if (ws.getDeviceType() == 20) {
				JsonObjectNodeBuilder parms;
				parms = ws.jsonFactory.BuildParms(
						new ParmVal("Title", ws.lh.getMsg(52, 0)),
						new ParmVal("Message", s),
						new ParmVal("BalanceDue", ws.formatCurrency.getFormatted(Math.max(0, currentAmount))),
						new ParmVal("Image", "credit-card"),
						new ParmVal("Callback", "EFT_ABORT"),
						new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
						new ParmVal("CallbackIcon", "close")
						);
				ws.guiHandler.overlayDialog.update(parms, false, "EFT");

			} else {
				// openDialog selects INFO_DIALOG_OPEN over an update; with the empty Button and
				// the NONE Callback, the cancel button is the only one that carries a callback,
				// and only when showAbortButton is true.
				if (openDialog) {
					cmd = "INFO_DIALOG_OPEN";
				}
				ws.jsonFactory.sendJson("GUI",
						cmd,
						ws.jsonFactory.BuildParms(
								new ParmVal("_scope", "EFT_PAYMENT"),
								new ParmVal("ChargeAmount", currentAmount),
								new ParmVal("CashBackAmount", cashBackAmount),
								new ParmVal("Title", ws.lh.getMsg(52, 0)),
								new ParmVal("Info1", eftPaymentMessage),
								new ParmVal("Info2", s),
								new ParmVal("Info3", (lastMsg == null) ? ws.lh.getMsg(48, 0) : lastMsg),
								new ParmVal("Button", ""),
								new ParmVal("Callback", "NONE"),
								new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
								new ParmVal("CancelCallback", showAbortButton ? "EFT_ABORT" : "NONE")
								), "Dialog", "InfoDialogUpdate", 0, ws);
				// Saved after sending, so Info3 always holds the text received before the current
				// one.
				lastMsg = s;
			}
		}
	}
	/**
	 * Filled since the last StartBilling that created a new EftBilling or since resetGUIMessages;
	 * EndBilling sends it as a JSON array.
	 */
	static ArrayList<String> definiteList = new ArrayList<>();// righe di billing da inviare alla GUI

	public static void resetGUIMessages() {
		definiteList = new ArrayList<>();
	}

	/**
	 * A new EftBilling, together with a new definiteList, is created only when none exists;
	 * otherwise the next receipt is appended to the existing one.
	 */
	public static void StartBilling(JsonRootNode n, Sam_2 ws) {
		if (ws.T_Manager.billing == null) {
			ws.T_Manager.billing = new EftBilling();
			definiteList = new ArrayList<>();
			BaseElvis.logger.info("billing set to null to print new receipt...");
		} else {
			// istanza gia' presente: se non e' una ristampa, la nuova stampata viene separata con il cut
			if (!isBillingReprint) {
				ws.T_Manager.billing.add("<--CUT-->", 0, 0, 0, 0);
				BaseElvis.logger.info("Start NEW Billing...");
			}
		}
	}

	/**
	 * Requires StartBilling to have run first, because it writes to T_Manager.billing. The text
	 * goes both to the printable billing and to the GUI list, and the format flags are passed on
	 * as integers.
	 */
	public static void BillingLine(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String s = jsonParms.getStringValue("text");
		int bold = Integer.parseInt(jsonParms.getNumberValue("bold"));
		int dh = Integer.parseInt(jsonParms.getNumberValue("doubleheight"));
		int dw = Integer.parseInt(jsonParms.getNumberValue("doublewidth"));
		int barcode = Integer.parseInt(jsonParms.getNumberValue("barcode"));
		ws.T_Manager.billing.add(s, bold, dh, dw, barcode);
		definiteList.add(s);
		BaseElvis.logger.fine("Billing line: [" + s + "]");
	}

	public static void EndBilling(JsonRootNode n, Sam_2 ws) {
		// billingDone is set even when there are no lines, so a waiting EftTotals loop ends either
		// way.
		if (definiteList != null && definiteList.size() > 0) {
			BaseElvis.logger.info("Send Billing to GUI");
			// invia il messaggio alla gui
			if (_EFTRespDialogEnabled) {
				ws.jsonFactory.sendJson("GUI",
						"XACTMESSAGES",
						ws.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(definiteList))),
						null, null, 0, ws);
			}
		}
		billingDone = true;
	}

	/**
	 * Builds a selection dialog from the parms array: option 0 entries are joined into the title
	 * one per line, option 1 entries become choices keyed by num with an icon named after the
	 * lowercased description (for example Visa gives visa.png), and other options are ignored. It
	 * then blocks until the GUI reports ID_SELECTED and returns that id to the EFT module as
	 * OptionSelect.
	 */
	public static void Menu(JsonRootNode n, Sam_2 ws) {
		List<JsonNode> menuList = n.getArrayNode("parms");
		ArrayList<PopUpList> options = new ArrayList<>();
		String title = "";
		for (JsonNode jn : menuList) {
			String descr = jn.getStringValue("descr");
			int option = Integer.parseInt(jn.getNumberValue("option"));
			int num = Integer.parseInt(jn.getNumberValue("num"));
			switch (option) {
			case 0:  //title
				title += descr + "\n";
				break;

			case 1:
				PopUpList p = new PopUpList(num, descr, descr.toLowerCase() + ".png");
				options.add(p);
				break;
			}
		}

		PopUpList[] optionArray = options.toArray(new PopUpList[options.size()]);
		JsonArrayNodeBuilder jOpt = ws.jsonFactory.BuildParmsArray(optionArray, MainElvis.logger);

		String btn = ws.lh.getMsg(28, 0);
		String cback = "EFT_ABORT";

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(51488, 0)),
				new ParmVal("Info1", title),
				new ParmVal("Info2", " "),
				new ParmVal("Button", btn),
				new ParmVal("Callback", cback),
				new ParmVal("Items", jOpt), // per le possibili opzioni da selezionare
				new ParmVal("Tenders", jOpt)
				);
		// A send failure is only logged, and the wait below still runs.
		String s = ws.jsonFactory.Build("SAM", "GUI", "FUNCTION_DIALOG_OPEN", " ", " ", 0, parm);
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}
		// l'id della selezione arriva in modalita' sincrona sia che arrivi un errore che quando viene premuto cancel
		int id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED", true));
		ws.jsonFactory.sendJson("GUI", "FUNCTION_DIALOG_CLOSE", null, null, null, 0, ws);
		if (id == -1) {
			id = 0; // nessuna selezione: si usa l'opzione 0
		}
		// The id travels as the IntObj payload of the OptionSelect message.
		IntObj i = new IntObj();
		i.val = id;
		new JsonMessage("JHIM", "", null, null, "Eft", "OptionSelect", 1, i, ws);
	}

	/**
	 * Answers a PAN check with result 0 when the acquirer is registered for the current tender
	 * type and 1 when it is not, plus the amount as nine zero-padded digits, for example 1500
	 * becomes 000001500. The acquirerID must fit in a byte or parseByte throws. Because
	 * eftTenderType is reset to -1 afterwards, it has to be set again before each check.
	 */
	public static void CheckPAN(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		PanData p = new PanData();

		p.acquirerID = Byte.parseByte(jsonParms.getNumberValue("acquirerID"));
		p.PAN = jsonParms.getStringValue("PAN");
		BaseElvis.logger.info("Check PAN: Acquirer ID = " + p.acquirerID + ", PAN = " + p.PAN);

		PanResult pr = new PanResult();
		pr.result = (byte) isCongruentTenderType(p.acquirerID, ws);
		BaseElvis.logger.info("Check PAN on Card tender type "
				+ eftTenderType + " returned: " + pr.result);
		eftTenderType = -1;

		pr.currency = 0x45;
		pr.amount = String.format("%09d", currentAmount);
		pr.xtraDataLen = 0; // nessun xtraData inviato
		pr.xtraData = null;

		new JsonMessage("JHIM", "", null, null, "Eft", "PanChecked", 0, pr, ws);
	}

	// gestione dello sconto GCC
	public static void GCCDiscount(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		String data = jsonParms.getStringValue("Amount");
		try {
			// A value that is not an integer text sets the discount to 0 rather than keeping the
			// previous one.
			gccDiscountAmount = Integer.parseInt(data);
		} catch (NumberFormatException e) {
			Sam_2.logger.warning("Error converting gccDiscountAmount " + data);
			gccDiscountAmount = 0;
		}
	}

	/**
	 * 
	 * @param acquirerId
	 * @param ws
	 * @return 0 if acquirer id belongs to card tender type
	 * if acquirer id doesn't belong to card tender type returns 1
	 */
	private static int isCongruentTenderType(int acquirerId, Sam_2 ws) {
		/* check if acquirer id belongs to eft_payment and returns a value to
		 * handle the result
		 */
		int tmpTenderType = eftTenderType;
		// For CCARD the tender type to check becomes the id of the E_PAYMENT tender type when that
		// lookup succeeds; if it fails, eftTenderType is used as it is.
		if (szTenderType.equalsIgnoreCase("CCARD")) {
			// trova quale eft_payment utilizzare per controllare eventuali presenze nel file tender
			String sql = "SELECT n0_id FROM public.tender_type WHERE sz_type = 'E_PAYMENT'";
			String result = SendYB.execute(1002, sql, ws);
			if (BaseElvis.isQueryResultOk(result)) {
				tmpTenderType = Integer.parseInt(result);
			}
		}
		// Asks whether any tender of that type carries the acquirer id as its card id; a result of
		// t means true.
		String query = "SELECT EXISTS (SELECT n0_id FROM public.tender WHERE n0_tender_type = " + tmpTenderType + " AND sz_eft_card_id = '" + acquirerId + "')";
		Sam_2.logger.fine("query for pan checking: " + query);
		String result = SendYB.execute(1002, query, ws);
		Sam_2.logger.fine("Result for acquirerId is: " + result);
		if (BaseElvis.isQueryResultOk(result)) {
			// Any other successful answer counts as not congruent.
			return "t".equalsIgnoreCase(result) ? 0 : 1;
		}
		return 0; // comportamento di default nel caso la query non dia esito
	}

}
