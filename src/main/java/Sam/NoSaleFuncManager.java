/*
 * Runs the register's commands that sit outside the normal sale: report requests, tax-code and
 * lottery-code entry, item and customer search, and loyalty gift booking, withdrawal and direct
 * delivery. It also handles down payments and prints the non-fiscal receipts for bookings.
 * performNoSaleFunction and exec dispatch on command strings. Interactive steps send a JSON dialog
 * to the GUI, block on ws.waitSync or ws.waitSyncCallBack until a reply arrives, and treat the
 * reply "-1" as an abort. Codes captured during a transaction stay in this object's fields until
 * resetNsCodes clears them. Gift and item selection takes two steps: a search method opens a
 * prompt and starts a query, and a later command carries a 1-based position into the result array.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.LoyaltyCounters;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ditech.models.Coupon;
import zenvifen.ditech.models.DiTechPrenotazioni;
import zenvifen.ditech.models.Premio;
import zenvifen.ditech.models.PrenotazioneLineItemAddResult;
import zenvifen.models.GiftItem;
import zenvifen.models.GiftItemBooking;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jwebsocket.ParmVal;

/**
 * Every dialog, transaction change and lookup goes through the ws given to the constructor, so one
 * instance serves that one ws.
 */
public class NoSaleFuncManager implements MsgConstants {

	private Sam_2 						ws;
	/**
	 * Holds the tax code or VAT number entered for the receipt. It is set by
	 * setPersonalBusinessTaxCode and setCf_iva, and while it is non-null catchPersonalLotteryCode
	 * refuses to run.
	 */
	private String						cf_iva = null;
	/**
	 * Only set_ddt_Cf_iva and get_ddt_Cf_iva touch this value, and resetNsCodes clears it.
	 */
	private String						ddt_cf_iva = null;
	/**
	 * Holds the eight-character, upper-cased code accepted by catchPersonalLotteryCode. While it
	 * is non-null setPersonalBusinessTaxCode refuses to run, so the dialogs let at most one of
	 * this and cf_iva be set.
	 */
	public String 						lottery_code = null;
	private String 						gift_code_booked = null;
	private String 						gift_code_withdrawal = null;
	/**
	 * Both flags hold the outcome of the last validation in setPersonalBusinessTaxCode: the input
	 * passed as a tax code, as a VAT number, or as neither. resetNsCodes clears both.
	 */
	private boolean						isPIVA = false;
	private boolean						isCF = false;
	/**
	 * Holds the last amount accepted by downPayment, or 0 when the entry was aborted or rejected.
	 */
	private int							down_payment_amt = 0;
	/**
	 * Scopes the gift-item queries. The collection-code commands or setCollectionId set it, and
	 * resetNsCodes does not clear it.
	 */
	private int							collectionId;
	/**
	 * exec remembers this so that a later call with a null report reruns the previous report.
	 */
	String 								lastSelectedReport = null;
	int									cnt = 0;


	/**
	 * Only stores ws; no dialog or lookup happens until a command arrives.
	 */
	public NoSaleFuncManager(Sam_2 ws) throws RemoteException {
		this.ws = ws;
	}


	/**
	 * Runs one report through a new ReportManager, with the date range read from the request's
	 * "from" and "to" parameters. A null report reruns lastSelectedReport, and if no report was
	 * ever chosen the method logs and returns. A report name the switch does not match does
	 * nothing.
	 */
	public void exec(String report) {

		int 			idx = 0;
		String 			DateFrom = "";
		String 			DateTo = "";
		ReportManager 	rm = new ReportManager();
		String			currentReport = report; 

		if(currentReport != null) {
			lastSelectedReport = report;
		} else {
			currentReport = lastSelectedReport;
		}

		if(currentReport == null) {
			SamMain.logger.severe("Invalid command sequence, report selected is null!");
			return;
		}

		SamMain.logger.info("===>>> Command for report: " + currentReport);

		// Both dates are read before the switch, even though the sales-by-hour and
		// sales-performance reports use only DateTo.
		DateFrom = ws.jsonFactory.getParmsString("from");
		DateTo = ws.jsonFactory.getParmsString("to");

		switch (currentReport) {
		case "CMD_SALES_BY_HOUR":
			// Falls back to ws.store when no store is selected. The value is parsed as an int, so
			// a non-numeric selection throws NumberFormatException out of exec.
			String selStore = ws.getSelectedStore();
			if(selStore == null) {
				selStore = ws.store + "";
			}
			rm.salesByHour(false, DateTo , null, ws, Integer.parseInt(selStore));
			break;
		case "CMD_SALES_TOTAL":
			rm.SalesTotal(DateFrom, DateTo, ws);
			break;
		case "CMD_SALES_PERFORMANCE":
			rm.SalesByDept(DateTo, ws);
			break;
		case "CMD_STORE_BALANCE":
			rm.balanceReport(true, DateFrom, DateTo, ws);
			break;
		case "CMD_BALANCE_REPORT":
			// Operators at level 3 get error SAM 0015 and no report. The store-balance case above
			// has no such check.
			if (ws.operatorLogIn.getOperatorLevel() == 3) {
				ws.errorManager.exec("SAM", "0015", ws);
				return;
			}
			rm.balanceReport(false, DateFrom, DateTo, ws);
			break;
		case "CMD_EJ_REPORT":
			rm.ej(DateFrom, DateTo, ws);
			break;
		case "CMD_EJ_BALANCE_REPORT":
			// The report index comes from the request's value field, and a non-numeric value
			// throws NumberFormatException.
			idx = Integer.parseInt(ws.jsonFactory.getVal()); 
			rm.ej_balance(DateFrom, DateTo, idx, ws);
			break;


		}          

	}


	/**
	 * Dispatches a command name wrapped in dollar signs. val carries the GUI's numeric argument: a
	 * 1-based list position for the selection commands, a collection id for the two
	 * collection-code commands, and -1 as a reset for the tax-code and lottery entries. A name no
	 * case matches does nothing.
	 */
	public void performNoSaleFunction(String noSaleFunc, int val) {

		SamMain.logger.info("#### processing command: " + noSaleFunc);

		switch(noSaleFunc) {
		case "$CMD_SELL_ITEM$":
			sellItem(val);
			break;


		case "$SEARCH_ITEM$":
			searchItem();
			break;

		case "$SEARCH_CUSTOMER$":
			searchCustomer();
			break;

		case "$CMD_ADD_CUSTOMER$":
			addCustomer(val);
			break;


		case "$CMD_SC_PARLANTE$":
			// A value of -1 clears the stored code and tells the GUI to clear its info slot under
			// the same callback name. Any other value opens the entry dialog.
			if (val == -1) {
				cf_iva = null;    // reset del parlante
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
						new ParmVal("Val","-1"), 
						new ParmVal("Callback", "CMD_SC_PARLANTE"),
						new ParmVal("Icon", "paper")
						),null,null,0, ws); 
				break;
			}
			// The result is assigned even when it is null. So aborting, or entering a code that
			// fails validation, also clears a previously stored cf_iva.
			cf_iva = setPersonalBusinessTaxCode();
			break; 


		case "$CMD_LOTTERY$":
			SamMain.logger.info("ws.T_Manager.getInvoice(): " + ws.T_Manager.getInvoice() + "");
			// The lottery code is refused while the invoice flag is set on the transaction
			// manager, and the stored code is left untouched.
			if(ws.T_Manager.getInvoice()) {
				ws.dialogMsg(ws.lh.getMsg(50062, 0), ws.lh.getMsg(51864, 0),"stop.png");               	
				break;
			}
			if (val == -1) {
				lottery_code = null;    // reset 
				ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
						new ParmVal("Val","-1"), 
						new ParmVal("Callback", "CMD_LOTTERY"),
						new ParmVal("Icon", "logo-euro")
						),null,null,0, ws); 
				break;
			}
			// Unlike the tax code, an aborted or wrong-length entry keeps the previous
			// lottery_code, because catchPersonalLotteryCode returns it in those cases.
			lottery_code = catchPersonalLotteryCode();
			break; 

		case "$CMD_DIRECT_COLLECTION_CODE$":
			// The value is kept as collectionId so that the gift-item query in directGiftDelivery
			// or giftBooking is limited to that collection.
			collectionId = val;
			directGiftDelivery();
			break;

		case "$CMD_COLLECTION_CODE$":
			collectionId = val;
			giftBooking();
			break;


		case "$CMD_GIFT_BOOKING_CODE$":
			performGiftBooking(val);
			break;


		case "$CMD_GIFT_DIRECT_CODE$":
			performGiftDirectCode(val);
			break;


		case "$CMD_GIFT_WITHDRAWAL_CODE$":
			performGiftWithdrawal(val);
			break;

		case "$CMD_VOID_INVOICE$":
			// Undoes every invoice-related setting: the invoice flag, the invoice customer, split
			// payment, the VAT exemption rate (set to -1), the exporter flag and the ddt code. It
			// then clears the GUI info slot under the CMD_VOID_INVOICE callback.
			ws.T_Manager.setInvoice(false);
			ws.customer4Invoice = null;
			ws.T_Manager.setXctWithSplitPayment(false);
			ws.vex.setVatExemptRate(-1);
			ws.T_Manager.setExporter(false);
			ws.nsf.set_ddt_Cf_iva(null);

			ws.jsonFactory.sendJson("GUI", "XACTINFO", 
					ws.jsonFactory.BuildParms(
							new ParmVal("Val","-1"), 
							new ParmVal("Callback", "CMD_VOID_INVOICE")
							),null,null,0, ws); 

			break;              
		case "$PRE_BILL$":
			// Only allowed while a transaction is in progress. Any exception from the suspend call
			// is logged and swallowed, so the command never fails outward.
			if(!ws.T_Manager.isTransInProgress()) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), "Funzione disponibile solo a transazione in corso", "stop.png");
				break;
			}
			try {
				ws.suspendResume.execute(null, true, ws);
			} catch(Exception e) {
				SamMain.logger.logException(e);
			}
			break;

		case "$CMD_GIFT_BOOKING$":
			// Both remote gift flows start by clearing the GUI transaction info and showing the
			// printer status from PrinterEvent.prnErr, before their blocking dialogs run.
			ws.jsonFactory.sendJson("GUI", "CLEAN_XACT_INFO", null, null, null, 0, ws);
			ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
					new ParmVal("Val", PrinterEvent.prnErr ? ("[3] Checking printer...") : "Stato stampante ok"),
					new ParmVal("Type", "_prtStatus")
					), null, null, 0, ws);
			ditechGiftBooking();	
			break;

		case "$CMD_GIFT_WITHDRAWAL$":
			ws.jsonFactory.sendJson("GUI", "CLEAN_XACT_INFO", null, null, null, 0, ws);
			ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
					new ParmVal("Val", PrinterEvent.prnErr ? ("[3] Checking printer...") : "Stato stampante ok"),
					new ParmVal("Type", "_prtStatus")
					), null, null, 0, ws);
			ditechGiftWithdrawal();
			break;
		case "$CMD_GIFT_DIRECT_DELIVERY$":
			// Error 0033 is raised when a transaction is in progress without a customer; with
			// neither a transaction nor a customer, a dialog is shown instead. The confirmation
			// shows the first customer's name and raw birthday. directGiftDelivery then queries
			// with whatever collectionId is already stored.
			if(  ws.T_Manager.isTransInProgress() && !ws.T_Manager.isCustomerDefined() ) {
				ws.errorManager.exec( "SAM", "0033", ws);
				break;
			}
			if(!ws.T_Manager.isCustomerDefined() ){
				ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51312, 0),"notfound.png");
				break;
			}
			if( !ws.AreYouSure("Ritiro Premi Diretto", "Cliente: " + ws.T_Manager.customerArray.get(0).sz_first_name + " " + 
					ws.T_Manager.customerArray.get(0).sz_last_name + " nato il: " + ws.T_Manager.customerArray.get(0).dt_birthday)) 
				break;
			directGiftDelivery();
			break;
		case "$CMD_DOWN_PAYMENT$":
			// downPayment returns 0 on abort or rejection, so the stored amount is reset in those
			// cases too.
			down_payment_amt = downPayment();
			break;

		case "$CMD_DOWN_PAY_2_VOUCHER$":
			convertDownPayment2Voucher();
			break;

		case "$CMD_VOID_BOOKING$":
			sendVoidBooking(ws);
			break;

		}

	}


	/**
	 * Asks for a tax code or VAT number and returns it, or returns null when refused, aborted or
	 * invalid; the caller stores the result in cf_iva. On success it also leaves isCF and isPIVA
	 * set and shows the code in the GUI info slot with the CMD_SC_PARLANTE callback.
	 */
	private String setPersonalBusinessTaxCode() {

		String	szinput;
		String[] waitFor = new String[2];

		// Refused while a lottery code is stored. The info dialog is closed only after the
		// GENERIC_INPUT close event arrives, so this call blocks until the user dismisses it.
		if( lottery_code != null) {
			ws.dialogMsg(ws.lh.getMsg(50373, 0), ws.lh.getMsg(51713, 0),"stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false); // wait closing event
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,null,null,0, ws);
			return null;
		}

		// The wait accepts either a LOOKUP or a GENERIC_INPUT reply as the answer to the input
		// dialog.
		waitFor[0] = "LOOKUP";
		waitFor[1] = "GENERIC_INPUT";

		// With a code already stored, declining the replacement keeps it and skips the input
		// dialog.
		if ( cf_iva != null) {
			if (!ws.AreYouSure(ws.lh.getMsg(50385, 0) + cf_iva,ws.lh.getMsg(50386, 0) )) 
				return cf_iva;
		}

		openInputDialog(ws.lh.getMsg(50373, 0), ws.lh.getMsg(50374, 0), 30, null);

		szinput = ws.waitSync.execute(waitFor, true);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);

		// A reply of "-1" means the dialog was not confirmed; the comparison ignores case.
		if ("-1".equalsIgnoreCase(szinput)) {
			return null; // not confirmed
		}

		// check cf/piva
		isCF  = ws.isCfValid(szinput);
		// Both checks always run, so isCF and isPIVA describe this input even when it is then
		// rejected with both false.
		isPIVA = ws.isPivaValid(szinput);

		if( !isCF && !isPIVA) {
			ws.dialogMsg(ws.lh.getMsg(50373, 0), ws.lh.getMsg(50348, 0),"stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false); // wait closing event
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return null;
		}

		ws.jsonFactory.sendJson("GUI", "XACTINFO", 
				ws.jsonFactory.BuildParms(new ParmVal("Val", szinput),
						new ParmVal("Title", ws.lh.getMsg(50373, 0)),
						new ParmVal("Callback", "CMD_SC_PARLANTE"),
						new ParmVal("Icon", "paper")),
				null, null, 0, ws);

		BaseElvis.logger.info("Validated input for scontrino parlante is: " + szinput);
		return szinput;

	}

	/**
	 * Opens the item search prompt, whose selections come back as CMD_SELL_ITEM. It then marks a
	 * search as in progress and starts the nickname query with a null filter.
	 */
	private void searchItem() {
		ws.sd.prompt(5, "ITEM", ws.lh.getMsg(51627, 0), ws.lh.getMsg(51628, 0), 
				"", "CMD_SELL_ITEM", "ITEM", ws);
		// Pauses half a second between opening the prompt and starting the query. An interruption
		// only ends the pause early.
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.setSearchItemInProgress(true);
		ws.sd.performItemQueryByNick(null, ws);
	}

	/**
	 * Handles the CMD_SELL_ITEM selection. It closes the search dialog, clears the
	 * search-in-progress flag, and sells the chosen item's code as a lookup.
	 */
	private void sellItem(int val_no_sale) {

		// The GUI position is 1-based, so decrementing turns, for example, 3 into array index 2.
		val_no_sale--;

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
		ws.setSearchItemInProgress(false);

		// If there is no result array at all, error SAM 0009 is raised and nothing is sold.
		if(ws.sd.itemArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}



		if(ws.sd.itemArray != null && ws.sd.itemArray.length > 0 && val_no_sale <= ws.sd.itemArray.length) {
			if(ws.sd.itemArray[val_no_sale] != null) {
				try {
					// A RemoteException from the sale is logged as a warning and not rethrown.
					ws.performSellItem(ws.sd.itemArray[val_no_sale].code, "$LOOKUP$");
				} catch (RemoteException e) {
					BaseElvis.logger.warning(e.getMessage());
				}
			}
		}
	}

	/**
	 * Uses the same prompt-then-query pattern as searchItem, with selections returned as
	 * CMD_ADD_CUSTOMER. Unlike the item search, no in-progress flag is set.
	 */
	private void searchCustomer() {
		ws.sd.prompt(5, "CUSTOMER", ws.lh.getMsg(51629, 0), ws.lh.getMsg(51630, 0), 
				"", "CMD_ADD_CUSTOMER", "CUSTOMER", ws);
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.sd.performCustQuery(null, ws);
	}


	/**
	 * Closes the search dialog, then requires custArray to be non-null, raising error 0009
	 * otherwise. It passes the card at the chosen 1-based position of the cards array to
	 * customerLookup; a null cards array or a null entry does nothing.
	 */
	private void addCustomer(int val_no_sale) {


		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);

		val_no_sale--;

		if(ws.sd.custArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}

		// condice cliente passo dei dati da inserire in customerLookup
		if(ws.sd.cards != null && ws.sd.cards[val_no_sale] != null) {
			ws.customerLookup.lookup(ws.sd.cards[val_no_sale]);
		}                 

	}



	/**
	 * Asks for the lottery code and returns the value lottery_code should hold next. That is the
	 * new upper-cased code on success; the previous code when the entry is aborted, not replaced
	 * or of the wrong length; or null when a tax code is stored.
	 */
	private String catchPersonalLotteryCode() {

		String szInput = null;
		JsonObjectNodeBuilder parms;
		String[] waitFor = new String[2];

		// A stored tax code blocks the lottery entry. The info dialog is closed only after its
		// GENERIC_INPUT close event.
		if( cf_iva != null) {
			ws.dialogMsg(ws.lh.getMsg(50375, 0), ws.lh.getMsg(51631, 0),"stop.png");
			ws.waitSync.execute("GENERIC_INPUT", false); // wait closing event
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,null,null,0, ws);
			return null;
		}

		waitFor[0] = "LOOKUP";
		waitFor[1] = "GENERIC_INPUT";

		if(lottery_code != null) {
			String title = ws.lh.getMsg(50385, 0) + lottery_code;
			String message = ws.lh.getMsg(50386, 0);
			if (!ws.AreYouSure(title, message)) {
				return lottery_code; // not confirmed, keep the current one
			}
		}

		openInputDialog(ws.lh.getMsg(50375, 0), ws.lh.getMsg(50376, 0), 30, null);

		szInput = ws.waitSync.execute(waitFor, true);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);

		if ("-1".equalsIgnoreCase(szInput)) {
			if(lottery_code != null) {
				return lottery_code; 
			} else {
				return null;
			}
		}

		// The input is upper-cased before the length check. For example, "ab12cd34" becomes
		// "AB12CD34" and is accepted with length 8, while "ab12" is rejected.
		szInput = szInput.toUpperCase();

		SamMain.logger.info("Lottery code: " + szInput + " length " + szInput.length());

		// A wrong length opens an info dialog with its own close callback and returns at once,
		// without waiting for that dialog to close.
		if(szInput.length() != 8) {

			String message = ws.lh.getMsg(50385, 0) + szInput;
			parms = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(51504, 0)),
					new ParmVal("Info2", message),
					new ParmVal("Info3",ws.lh.getMsg(51505, 0)),
					new ParmVal("Button", ws.lh.getMsg(30, 0)),
					new ParmVal("Callback", "INFO_DIALOG_CLOSE")
					);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parms, null, null, 0, ws);

			if(lottery_code != null) {
				return lottery_code; 
			} else {
				return null;
			}
		}

		// Shows the accepted code in the GUI info slot under CMD_LOTTERY, the same callback the -1
		// reset uses to clear it.
		parms = ws.jsonFactory.BuildParms(new ParmVal("Val", szInput),
				new ParmVal("Title", ws.lh.getMsg(50375, 0)),
				new ParmVal("Callback", "CMD_LOTTERY"),
				new ParmVal("Icon", "logo-euro")
				);

		ws.jsonFactory.sendJson("GUI", "XACTINFO", parms, null, null, 0, ws);

		return szInput;

	}


	/**
	 * Opens the gift-item prompt with CMD_GIFT_BOOKING_CODE as the selection callback, then
	 * queries the items of the stored collectionId.
	 */
	private void giftBooking() {
		ws.sd.prompt(5, "GIFT_ITEM", ws.lh.getMsg(51632, 0), ws.lh.getMsg(51633, 0),
				"", "CMD_GIFT_BOOKING_CODE", "GIFT_ITEM", ws);
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.sd.performGiftItemQuery(null, collectionId, ws);
	}         

	private void giftCollections(String callBack) {
		ws.sd.prompt(4, "GIFT_COLLECTION", ws.lh.getMsg(51634, 0), ws.lh.getMsg(51635, 0),
				"", callBack, "GIFT_COLLECTION", ws);
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.sd.performCollectionQuery(null, ws);               
	}         

	/**
	 * Uses the same prompt and query as giftBooking, but selections come back as
	 * CMD_GIFT_DIRECT_CODE and end in a direct delivery instead of a booking.
	 */
	private void directGiftDelivery() {
		ws.sd.prompt(5, "GIFT_ITEM", ws.lh.getMsg(51632, 0), ws.lh.getMsg(51633, 0),
				"", "CMD_GIFT_DIRECT_CODE", "GIFT_ITEM", ws);
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.sd.performGiftItemQuery(null, collectionId, ws);
	}    


	/**
	 * Decides whether the chosen gift is taken for its full points or for contribution points plus
	 * a price, then adds it as a booked line. Available points come from getAvailablePoints on the
	 * first customer, given tempBookedPoints and the item's collection.
	 */
	private void performGiftBooking(int val_no_sale) {

		val_no_sale--;

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);

		if(ws.sd.giftItemArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}

		if(ws.sd.giftItemArray != null && ws.sd.giftItemArray.length > 0 && val_no_sale <= ws.sd.giftItemArray.length) {
			if(ws.sd.giftItemArray[val_no_sale] != null) {

				boolean contribution = false, canBook = true;
				int customerPoints = ws.T_Manager.customerArray.get(0).getAvailablePoints(ws.T_Manager.tempBookedPoints, ws.sd.giftItemArray[val_no_sale].collectionId);
				SamMain.logger.info("PUNTI CLIENTE  " + customerPoints);
				// Below the contribution threshold the gift cannot be taken in either mode, so the
				// user is told and nothing is added.
				if( customerPoints < ws.sd.giftItemArray[val_no_sale].contributionPoints) {
					ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51313, 0),"notfound.png");
					return;                    
				}

				String message =  ws.lh.getMsg(51314, 0) + 
						ws.formatCurrency.getFormatted(ws.sd.giftItemArray[val_no_sale].contributionPrice) + 
						ws.lh.getMsg(51315, 0) + ws.sd.giftItemArray[val_no_sale].defaultDescr + "' ?";                     

				// Worked case with fullPoints 1000, contributionPoints 600 and contributionPrice
				// 500. With 800 points, contribution is forced (800 < 1000) and 800 >= 600 lets it
				// book. With 1200 points the user is asked: a yes books with contribution, a no
				// books for the full 1000. With a zero price no question is asked and full points
				// are used.
				if(customerPoints >= ws.sd.giftItemArray[val_no_sale].fullPoints) {
					if( ws.sd.giftItemArray[val_no_sale].contributionPrice > 0) {
						if (ws.AreYouSure(ws.lh.getMsg(51316, 0), message)) 
							contribution = true;
					}
				} else
					contribution = true;

				// Re-checks the threshold for the chosen mode before the line is added.
				if( contribution) {
					if( customerPoints < ws.sd.giftItemArray[val_no_sale].contributionPoints) 
						canBook = false;       
				} else 
					if( customerPoints < ws.sd.giftItemArray[val_no_sale].fullPoints) 
						canBook = false;    

				if( !canBook) {
					ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51313, 0),"notfound.png");
					return;                    
				}

				processGiftItem(ws.sd.giftItemArray[val_no_sale], contribution);
			}
		}
	}         


	/**
	 * Uses the same selection and points decision as performGiftBooking, with its own confirmation
	 * title, but ends in processGiftDirectDelivery.
	 */
	private void performGiftDirectCode(int val_no_sale) {

		val_no_sale--;

		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);

		if(ws.sd.giftItemArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}

		if(ws.sd.giftItemArray != null && ws.sd.giftItemArray.length > 0 && val_no_sale <= ws.sd.giftItemArray.length) {
			if(ws.sd.giftItemArray[val_no_sale] != null) {

				boolean contribution = false, canBook = true;
				int customerPoints = ws.T_Manager.customerArray.get(0).getAvailablePoints(ws.T_Manager.tempBookedPoints, ws.sd.giftItemArray[val_no_sale].collectionId);
				if( customerPoints < ws.sd.giftItemArray[val_no_sale].contributionPoints) {
					ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51313, 0),"notfound.png");
					return;                    
				}

				String message =  ws.lh.getMsg(51314, 0) + 
						ws.formatCurrency.getFormatted(ws.sd.giftItemArray[val_no_sale].contributionPrice) + 
						ws.lh.getMsg(51315, 0) + ws.sd.giftItemArray[val_no_sale].defaultDescr + "' ?";                     

				if(customerPoints >= ws.sd.giftItemArray[val_no_sale].fullPoints) {
					if( ws.sd.giftItemArray[val_no_sale].contributionPrice > 0) {
						if (ws.AreYouSure( ws.lh.getMsg(51317, 0), message)) 
							contribution = true;
					}
				} else
					contribution = true;

				if( contribution) {
					if( customerPoints < ws.sd.giftItemArray[val_no_sale].contributionPoints) 
						canBook = false;
				} else 
					if( customerPoints < ws.sd.giftItemArray[val_no_sale].fullPoints) 
						canBook = false;

				if( !canBook) {
					ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51313, 0),"notfound.png");
					return;                    
				}

				processGiftDirectDelivery(ws.sd.giftItemArray[val_no_sale], contribution);
			}
		}
	}         


	// booking transaction logic

	public void processGiftItem(GiftItem gi, boolean contribution) {         
		// Builds a one-unit gift line with item type 11 and action BOOKED, not discountable,
		// priced by the chosen mode. For example, contribution mode with 600 points and price 500
		// gives descr "<name> (600 PTI)", points 600, price 500 and contribution 500. Full mode
		// gives the full points and price 0.
		Plu plu = new Plu();                         

		plu.code = gi.barcode;
		plu.descr = gi.defaultDescr + " (" + (contribution ? gi.contributionPoints : gi.fullPoints) +" PTI)";
		plu.points = (contribution ? gi.contributionPoints : gi.fullPoints);
		plu.price = (contribution ? gi.contributionPrice : 0); // in centesimi
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = gi.deptId + "";
		// The VAT percentage is looked up from the gift's VAT id and stored as text; the id itself
		// goes into vatcode.
		plu.vat = ws.T_Manager.getVatPerc(gi.vatId) +"";
		plu.discountable = false;
		plu.origprice = plu.price +"";
		plu.vatcode = gi.vatId;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 0;
		plu.itemType = 11;
		plu.giftItemAction = "BOOKED"; 
		plu.campaign = gi.campaignId;
		plu.contribution = plu.price;
		plu.initiative = gi.initiativeId;

		// Best-seller handling is switched off before sendItemToGui adds the line.
		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false,  true, false, ws );

		// Accumulates this transaction's booked points. performGiftBooking passes the total into
		// getAvailablePoints for later selections.
		ws.T_Manager.tempBookedPoints += plu.points;

		// as soon as we add a prize to the summary/transaction grid we update immediately the descriptions of custCounters for that loyalty programme
		ws.customerLookup.buildCustomerDetail(ws.T_Manager.customerArray.get(0));
		ws.customerLookup.sendCustomerDetailToGUI(ws.T_Manager.customerArray.get(0));
	}

	/**
	 * Adds one delivered line for a local booking at price 0, carrying the booking's points and
	 * contribution. performGiftWithdrawal calls it once per unit, so delivering 2 units adds 2
	 * lines and adds gib.points to tempWithdrawalPoints twice.
	 */
	private void processGiftItemWithdrawal(GiftItemBooking gib) {         

		Plu plu = new Plu();                         

		// The booking's item code is trimmed before it is used as the line code.
		plu.code = gib.giftItemCode.trim();
		plu.descr = gib.giftItemDescr;
		plu.price = 0; // in centesimi
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = gib.deptId + "";                     
		plu.vat = ws.T_Manager.getVatPerc(gib.vatId) +"";
		plu.discountable = false;
		plu.origprice = plu.price +"";
		plu.vatcode = gib.vatId;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 0;
		plu.itemType = 11;
		plu.giftItemAction = "DELIVERED";
		plu.points = gib.points;
		plu.contribution = gib.n0_contribution;
		SamMain.logger.info("CONTRIBUTION POINTS FOR GIFT " + gib.n0_contribution);
		plu.campaign = gib.campaignId;
		plu.initiative = gib.initiativeId;                     

		SamMain.logger.info("GIB.POINTS " + gib.points);

		// the withdrawal amount of points is accumulated in memory and used for counters calculation
		ws.T_Manager.tempWithdrawalPoints += plu.points;
		SamMain.logger.info("TEMPWITH POINTS" + ws.T_Manager.tempWithdrawalPoints);

		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false,  true, false, ws );
	}

	/**
	 * Works like processGiftItem, but the line is tagged DIRECT_DELIVERY and its points go into
	 * tempDirectPoint. plu.contribution is not assigned here.
	 */
	private void processGiftDirectDelivery(GiftItem gi, boolean contribution) {         
		Plu plu = new Plu();                         

		plu.code = gi.barcode;
		plu.descr = gi.defaultDescr + " (" + (contribution ? gi.contributionPoints : gi.fullPoints) +" PTI)";
		plu.points = (contribution ? gi.contributionPoints : gi.fullPoints);
		plu.price = (contribution ? gi.contributionPrice : 0); // in centesimi
		plu.qty = 1;
		plu.discount = 0;
		plu.dept = gi.deptId + "";
		plu.vat = ws.T_Manager.getVatPerc(gi.vatId) +"";
		plu.discountable = false;
		plu.origprice = plu.price +"";
		plu.vatcode = gi.vatId;
		plu.ticket_payable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = false;
		plu.notFound = 0;
		plu.itemType = 11;
		plu.giftItemAction = "DIRECT_DELIVERY"; 
		plu.campaign = gi.campaignId;
		plu.initiative = gi.initiativeId;

		ws.sellItem.setSkipBestSeller();
		ws.sellItem.sendItemToGui(plu, plu.qty, false,  true, false, ws);

		ws.T_Manager.tempDirectPoint += plu.points;

		// as soon as we add a prize to the summary/transaction grid we update immediately the descriptions of custCounters for that loyalty programme
		ws.customerLookup.buildCustomerDetail(ws.T_Manager.customerArray.get(0));
		ws.customerLookup.sendCustomerDetailToGUI(ws.T_Manager.customerArray.get(0));
	}


	private void giftWithdrawal() {

		ws.sd.prompt(3, "GIFT_ITEM", ws.lh.getMsg(51636, 0), ws.lh.getMsg(51637, 0),
				"", "CMD_GIFT_WITHDRAWAL_CODE", "GIFT_ITEM_WITHDRAWAL", ws);
		try { Thread.sleep(500); } catch(Exception e) {}
		ws.sd.performGiftItemWithdrawalQuery(ws);
	}         


	/**
	 * Delivers units of the chosen local booking. When bookedCount is above 1 it asks for a
	 * quantity on the numeric keyboard. A non-numeric reply, or a value of 0 or less, closes the
	 * search dialog and stops.
	 */
	private void performGiftWithdrawal(int val_no_sale) {

		GiftItemBooking booking;

		val_no_sale--;

		if(ws.sd.giftBookingsArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
			return;
		}

		if(ws.sd.giftBookingsArray != null && ws.sd.giftBookingsArray.length > 0 && val_no_sale <= ws.sd.giftBookingsArray.length) {
			if(ws.sd.giftBookingsArray[val_no_sale] != null) {

				booking = ws.sd.giftBookingsArray[val_no_sale];
				// The value stays -1 when the keyboard reply cannot be parsed, and the check below
				// treats that as a cancel.
				int giftItemsToDeliver = -1;

				// let's see if we have to cycle on a single item with qty > 1
				if(booking.bookedCount > 1) {
					ws.guiHandler.kbdHandler.open("numeric", ws.lh.getMsg(51318, 0));
					try {
						ws.guiHandler.kbdHandler.awaitResponse();
						giftItemsToDeliver = Integer.parseInt(ws.guiHandler.kbdHandler.getResponse());
						ws.guiHandler.kbdHandler.close();
					} 
					catch(Exception e) {
						BaseElvis.logger.logException(e);
						ws.guiHandler.kbdHandler.close();
					}            
				} else {
					giftItemsToDeliver = 1;
				}

				if(giftItemsToDeliver <= 0) {
					ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
					return;
				}

				// Requests above getToDeliverCount are refused. For example, a count of 2 with a
				// request of 3 shows the dialog and adds nothing.
				if(booking.getToDeliverCount() < giftItemsToDeliver) {
					ws.dialogMsg(ws.lh.getMsg(51311, 0), ws.lh.getMsg(51319, 0),"notfound.png");
					ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
					return;                    
				}

				SamMain.logger.info("BOOKING.POINTS " + ws.sd.giftBookingsArray[val_no_sale].points);

				for(int i = 0; i < giftItemsToDeliver; i++) processGiftItemWithdrawal(booking);
			}
		}

		// Reached after delivery and also when the chosen entry is null or outside the guarded
		// range, so the search dialog is closed in those cases too.
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);

	}         

	/**
	 * Asks for an amount in a CURRENCY-type dialog and returns it as an int. It returns 0 on
	 * abort, on a non-integer reply, or when the amount is not below the balance due.
	 */
	private int downPayment() {

		String  	szinput;
		int			amt = 0;

		openInputDialog(ws.lh.getMsg(50381, 0), ws.lh.getMsg(50382, 0), 30, "CURRENCY"); 
		szinput = ws.waitSync.execute("GENERIC_INPUT", true); 
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);

		if ("-1".equalsIgnoreCase(szinput)) {
			return 0; 
		}        

		try {
			amt = Integer.parseInt(szinput);
		}
		catch (NumberFormatException e) {
			BaseElvis.logger.warning("Invalid DownPayment amount '" + szinput + "'");
			amt = 0;
		}


		// the amount must be lower than the current balance due
		if( amt >= ws.T_Manager.getBalanceDue()) {
			// With a balance due of 5000, an entry of 5000 or more is refused and 0 is returned,
			// while 4999 is accepted. The rejection dialog blocks until its GENERIC_INPUT close
			// event.
			ws.dialogMsg(ws.lh.getMsg(50381, 0), ws.lh.getMsg(50387, 0),"notfound.png");
			ws.waitSync.execute("GENERIC_INPUT", false);                    // wait closing event
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
			return 0;
		}

		return amt;
	}

	private void convertDownPayment2Voucher() {

		openInputDialog(ws.lh.getMsg(50383, 0), ws.lh.getMsg(50384, 0), 30, null); 
		String szinput = ws.waitSync.execute("GENERIC_INPUT", true); 
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);

		if ("-1".equalsIgnoreCase(szinput)) {
			return;
		}        

		return;
	}

	/**
	 * Sends a GET_INPUT dialog with confirm callback CMD_CUSTOMER_ID, abort callback
	 * CMD_INPUT_ABORT, minimum length 1 and the given maximum. It does not wait, so callers follow
	 * it with ws.waitSync.execute and then GET_INPUT_CLOSE. A null input_type becomes
	 * ALPHANUMERIC.
	 */
	private void openInputDialog(String szTitle, String szLabel, int maxDataLen, String input_type) {

		JsonObjectNodeBuilder 	parm;
		String 					retval;

		if(input_type == null) {
			input_type = "ALPHANUMERIC";
		}

		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", szTitle),
				new ParmVal("Info1", szLabel),
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm", "CMD_CUSTOMER_ID"),
				new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
				new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
				new ParmVal("Label", szLabel),
				new ParmVal("Type", input_type),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", maxDataLen ),
				new ParmVal("Default", "")
				);

		// Build returns the message text. A null result sends nothing, and an IOException from
		// sending is only logged.
		retval = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);

		if(retval != null) {
			try {
				ws.sendMessageJs(retval);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}

	}         

	/**
	 * Makes sure a confirmed customer is on the transaction for the remote gift flows, returning 0
	 * on success. It returns -1 when the card entry is aborted, the code is not a customer
	 * barcode, the customer's last name is OFFLINE, or the user rejects the shown details. Scanner
	 * input is enabled first, and the card prompt is skipped when a customer is already defined.
	 */
	private int getCustomer(String title , String operation , Sam_2 ws) {
		String fidelity = "";
		String bCodeType;
		JsonObjectNodeBuilder parm;

		Scanner.enable(ws, true);
		if (! ws.T_Manager.isCustomerDefined()) {
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", title),
					new ParmVal("Image", "invoice.png"),
					new ParmVal("Label", "Codice tessera fidelity"),
					new ParmVal("Type", "NUMERIC"),
					new ParmVal("Mask", "0"),
					new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "13"),
					new ParmVal("Default", ""),
					new ParmVal("Callbackconfirm",  "CALLBACK")
					);

			ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
			// toWait is an instance field initialised at construction, so it is already set here
			// even though it is declared further down.
			fidelity = ws.waitSync.execute(toWait, true); 
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);
			if (fidelity.equalsIgnoreCase("-1")) {
				SamMain.logger.info("User has changed idea");
				return -1;
			}
			// Only a code whose barcode type is $CUSTOMER$ is accepted before
			// customerLookup.lookup runs on it.
			bCodeType = ws.barManager.getBarcodeType(fidelity);
			if (!"$CUSTOMER$".equalsIgnoreCase(bCodeType)) {
				SamMain.logger.warning("WRONG fidelity code is " + fidelity);
				ws.dialogMsg(ws.lh.getMsg(31, 0),"Il codice non \u00e8 una tessera fidelity", "notfound.png");
				return -1;
			}
			SamMain.logger.info("Performing customerLookup for " + fidelity);
			ws.customerLookup.lookup(fidelity);
		}
		// A first customer whose last name is OFFLINE blocks both booking and withdrawal.
		if ("OFFLINE".equalsIgnoreCase(ws.T_Manager.customerArray.get(0).sz_last_name)) {
			ws.dialogMsg(ws.lh.getMsg(51311, 0), "CARTA OFFLINE FUNZIONE NON DISPONIBILE", "notfound.png");
			SamMain.logger.warning("We are offline with Ditech systems, withdrawal not possible for card "+fidelity+". withdrawal ended!");
			return -1;
		}
		if (! checkCustomerData(operation,ws)) {
			SamMain.logger.warning("Wrong customer "+fidelity+" withdrawal ended!");
			return -1;
		}

		// On success, the title is shown in the GUI info slot under CMD_VOID_BOOKING and the
		// customer's counters are displayed.
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Val", title),
				new ParmVal("Callback", "CMD_VOID_BOOKING")
				);


		ws.jsonFactory.sendJson("GUI", "XACTINFO", parm, null, null, 0, ws);  
		ws.customerLookup.showCustomerCounters(ws.T_Manager.customerArray.get(0));

		return 0;
	}

	/**
	 * Holds the reply event names that end the wait for the card prompt and the gift-code prompts.
	 */
	String[] toWait = new String[]{"LOOKUP","GENERIC_INPUT"};
	/**
	 * Starts a remote gift booking. It refuses while items are on the transaction, gets a
	 * confirmed customer and marks the transaction as a booking. It then reads a gift code and
	 * sells it through performSellItem with $LOOKUP$, logging any exception from the sale.
	 */
	public void ditechGiftBooking() {


		if (transInProgressForBooking(ws)) {
			return;
		}

		int ret = getCustomer("Prenotazione Premi", "Prenotazione" , ws);
		if (ret == -1) {
			SamMain.logger.warning("Customer validation failed or user changed idea");
			return;
		}


		// Set before the code prompt. An aborted prompt goes through sendVoidBooking, which clears
		// the flag again when no items are present.
		ws.T_Manager.setBookingTrans(true);  
		JsonObjectNodeBuilder parm;
		
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Prenotazione Articolo Regalo"),
				new ParmVal("Image", "invoice.png"),
				new ParmVal("Label", "Digitare o Passare a scanner Ariticolo Regalo"),
				new ParmVal("Type", "NUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "20"),
				new ParmVal("Default", ""),
				new ParmVal("Callbackconfirm",  "CALLBACK")
				);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		String withdrawalResponse = ws.waitSync.execute(toWait, true); 
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);
		if (withdrawalResponse.equalsIgnoreCase("-1")) {
			SamMain.logger.info("User has changed idea");
			sendVoidBooking(ws);
			return;
		}

		try {
			ws.performSellItem(withdrawalResponse, "$LOOKUP$");
		} 
		catch (Exception e) {
			SamMain.logger.logException(e);
		}               

	}


	/**
	 * Books a gift with the remote service for the given code. It asks for the quantity, builds a
	 * one-prize request, asks whether the prize is taken now, sends the request and shows the
	 * answer. It then asks for confirmation and adds the booking lines, or finishes the remote
	 * request with Cancel on KO or a no.
	 */
	public void performBookingSelling(String code , Plu  foundPLUs) {

		JsonObjectNodeBuilder parm;
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Quantit\u00e0 da prenotare"),
				new ParmVal("Image", "numbers.png"),
				new ParmVal("Label", ws.lh.getMsg(35, 0)),
				new ParmVal("Type", "NUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "2"),
				new ParmVal("Callbackconfirm", "CALLBACK"),
				new ParmVal("Callbackabort", 		"CANCEL_INPUT"),
				new ParmVal("Default", "")
				);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		String qtyResponse = ws.waitSync.execute("GENERIC_INPUT", true); 
		SamMain.logger.info("performBookingSelling qtyResponse: " + qtyResponse);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);
		if (qtyResponse.equalsIgnoreCase("-1")) {
			return;
		}

		// Formats Europe/Rome local time. The trailing Z is a quoted literal, not a zone offset.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

		Date date = new Date();
		DiTechPrenotazioni  diTechPrenotazioni = new DiTechPrenotazioni();
		diTechPrenotazioni.premi = new Premio[1];
		// The loop runs once because premi has one element. A non-numeric quantity throws
		// NumberFormatException here.
		for (int i = 0; i<diTechPrenotazioni.premi.length; i++) {
			diTechPrenotazioni.premi[i] = new Premio();
			diTechPrenotazioni.premi[i].CodiceEANPremio = code;
			diTechPrenotazioni.premi[i].NumeroPremi = Integer.parseInt(qtyResponse);
		}
		// The card code comes from the first loyalty entry of the first customer.
		diTechPrenotazioni.codiceTessera = ws.T_Manager.customerArray.get(0).loyalty[0].sz_code;
		diTechPrenotazioni.numeroCassa = ws.Pos_id;
		diTechPrenotazioni.codiceOperatore = ws.operator_id+"";
		// The store id is zero-padded to five digits; for example, 42 becomes "00042".
		diTechPrenotazioni.puntoVendita = String.format("%05d", ws.Store_id);
		diTechPrenotazioni.numeroScontrino = ws.T_Manager.getTransactionNumber();
		diTechPrenotazioni.ora = sdf.format(date);
		diTechPrenotazioni.requestId = "";

		JsonObjectNodeBuilder parm3;
		parm3 = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Prenotazione Premi"),
				new ParmVal("Question", "Ritiro immediato?"),
				new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
				new ParmVal("NoLabel", ws.lh.getMsg(298, 0))
				);
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm3, null, null, 0, ws);
		String answer2 = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null,null,null,0,ws);
		SamMain.logger.info("Ritiro Immediato Answer is: " + answer2);
		// Only an explicit NO books for later (PR). Any other reply is sent as immediate pickup
		// (RI).
		if ("NO".equalsIgnoreCase(answer2)) {
			diTechPrenotazioni.premi[0].Prenotazione = "PR";
		} else {
			diTechPrenotazioni.premi[0].Prenotazione = "RI";
		}

		SamMain.fidClient.setPrenotazioniAPIUrl( Parms.diTechPrenotazioniAPIUrl);
		SamMain.fidClient.setHttpConnTimeout( Parms.httpConnectionTimeout);
		PrenotazioneLineItemAddResult prenotazioneLineItemAddResult = null;

		try {
			// The booking flow passes false here and the withdrawal flow passes true. Any
			// exception is logged and leaves the result null.
			prenotazioneLineItemAddResult = SamMain.fidClient.onGetPrenotazioni(diTechPrenotazioni, false);

		}catch( Exception e) {
			SamMain.logger.logException( e);
		}

		if (prenotazioneLineItemAddResult == null) {
			ws.dialogMsg(ws.lh.getMsg(31, 0),"Il Servizio non ha risposto, ritentare prenotazione", null);
			SamMain.logger.warning("Il Servizio non ha risposto, ritentare prenotazione");
			return;
		}

		// The service's message is shown when present, otherwise its response code.
		if (prenotazioneLineItemAddResult.Response.ResponseMessage != null) {
			SamMain.logger.info(" Prenotazione ResponseMessage: " + prenotazioneLineItemAddResult.Response.ResponseMessage);
			ws.dialogMsg("Prenotazione Premi", prenotazioneLineItemAddResult.Response.ResponseMessage, null);
		} else {
			SamMain.logger.info("Prenotazione ResponseCode: " + prenotazioneLineItemAddResult.Response.ResponseCode);
			ws.dialogMsg("Prenotazione Premi", prenotazioneLineItemAddResult.Response.ResponseCode, null);
		}        
		// A KO answer is finished on the service with Cancel before returning; a failure of that
		// call is only logged.
		if ("KO".equalsIgnoreCase(prenotazioneLineItemAddResult.Response.ResponseCode)) {
			try {
				SamMain.fidClient.prenotazioneFinish(prenotazioneLineItemAddResult, "Cancel");
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}
			SamMain.logger.warning("Prenotazione Cancellata");
			return;
		}
		// The confirmation names the prize by the local item description when one was passed in,
		// otherwise by the service's prize code.
		String prize = prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio;
		if(foundPLUs != null) {
			prize = foundPLUs.descr;
		}
		JsonObjectNodeBuilder parm1;
		parm1 = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Prenotazione Premi"),
				new ParmVal("Question", "Si conferma che si vuole Prenotare"),
				new ParmVal("Question", "Il Premio: " + prize),
				new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
				new ParmVal("NoLabel", ws.lh.getMsg(298, 0))
				);
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, ws);
		String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		SamMain.logger.info("Prenotare :"+prize+" Risposta:"+answer);
		ws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null,null,null,0,ws);
		if ("NO".equalsIgnoreCase(answer)) {
			ws.dialogMsg(ws.lh.getMsg(31, 0),"Prenotazione Cancellata", null);
			SamMain.logger.warning("Prenotazione Cancellata");
			try {
				SamMain.fidClient.prenotazioneFinish(prenotazioneLineItemAddResult, "Cancel");
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}
			return;
		}        
		// Payment mode P sells the booking line and, when a contribution EAN is present, a
		// separate contribution line. Any other mode sells only the booking line.
		if ("P".equalsIgnoreCase(prenotazioneLineItemAddResult.Premi.Premio.get(0).ModalitaPagContr)) {  // solo contributo
			ws.sellItem.sellBookingItem(prenotazioneLineItemAddResult , foundPLUs  , ws);
			if(prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo != null) {  // il contributo
				ws.sellItem.sellContributionItem(prenotazioneLineItemAddResult.Premi.Premio.get(0) , ws);
			}
		} else {
			ws.sellItem.sellBookingItem(prenotazioneLineItemAddResult , foundPLUs , ws);            
		}
	}

	/**
	 * Withdraws a gift through the remote service. After the same transaction and customer checks
	 * as the booking flow, it reads either an item code or a booking code. It looks the article up
	 * locally, sends a withdrawal request, and on confirmation adds the lines; a KO or a no
	 * cancels the request on the service.
	 */
	public void ditechGiftWithdrawal() {

		String  			eanGiftCode;
		String 				requestId = "";
		JsonObjectNodeBuilder 	parm;
		// These defaults apply when a plain item code is read: quantity 1 and no request id.
		String qtyResponse = "1";
		int maxGiftBookingQty = 1; 

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

		Date date = new Date(); 

		if( transInProgressForBooking(ws)) {
			return;
		}

		int ret = getCustomer("Ritiro Premi", "Ritiro" , ws);
		if (ret == -1) {
			SamMain.logger.warning("Customer validation failed or user changed idea");
			return;
		}
		parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Ritiro Articolo Regalo"),
				new ParmVal("Image", "invoice.png"),
				new ParmVal("Label", "Digitare o Passare a scanner codice Prenotazione"),
				new ParmVal("Type", "NUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "20"),
				new ParmVal("Default", ""),
				new ParmVal("Callbackconfirm",  "CALLBACK")
				);

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		String withdrawalResponse = ws.waitSync.execute(toWait, true); 
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);
		if (withdrawalResponse.equalsIgnoreCase("-1")) {
			SamMain.logger.info("User has changed idea");
			sendVoidBooking(ws);
			return;
		}

		// Input of up to 13 characters is taken as an item EAN, and 14 to 18 characters is
		// rejected. Longer input is a booking code: 2 leading characters, a 13-character EAN, a
		// 2-digit quantity, then the request id. This matches what printBookingReceipt writes
		// after its leading {A.
		if (withdrawalResponse.length() <= 13) {
			SamMain.logger.warning("scanned code is " + withdrawalResponse + " means item code");
			eanGiftCode = withdrawalResponse;
		} else if (withdrawalResponse.length() <=18) {
			SamMain.logger.warning("unparseable code read for withdrawal: " + withdrawalResponse + " withdrawal aborted!");
			ws.dialogMsg(ws.lh.getMsg(31, 0), "codice non riconosciuto: " + withdrawalResponse, null);
			return;
		} else {
			// Example: "77" + "8001234567890" + "03" + "R1" (19 characters) gives EAN
			// 8001234567890, maximum 3 and request id R1. A non-numeric quantity field throws
			// NumberFormatException.
			requestId = withdrawalResponse.substring(17, withdrawalResponse.length()).trim();
			maxGiftBookingQty = Integer.parseInt(withdrawalResponse.substring(15, 17));
			eanGiftCode = withdrawalResponse.substring(2, 15).trim();
			SamMain.logger.info("EanGiftCode is: " +  eanGiftCode+ " maxGiftBookingQty is: " + maxGiftBookingQty + " requestId is: " + requestId);

			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", "Quantit\u00e0 da Ritirare"),
					new ParmVal("Image", "numbers.png"),
					new ParmVal("Label", "MAX Ritirabili(" + maxGiftBookingQty + ")"),
					new ParmVal("Type", "NUMERIC"),
					new ParmVal("Mask", "0"),
					new ParmVal("Minlen", "1"),
					new ParmVal("Maxlen", "2"),
					new ParmVal("Callbackconfirm", "CALLBACK"),
					new ParmVal("Callbackabort",       "CANCEL_INPUT"),
					new ParmVal("Default", "")
					);

			ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
			// The typed quantity replaces the default "1" and is parsed when the request is built.
			qtyResponse = ws.waitSync.execute("GENERIC_INPUT", true); 
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null,null,null,0, ws);
			if (qtyResponse.equalsIgnoreCase("-1")) {
				SamMain.logger.info("User has changed idea");
				return;
			}
		}

		// The transaction is marked as a booking only after the code has been read, whereas the
		// booking flow sets the flag before its prompt.
		ws.T_Manager.setBookingTrans(true);                 

		Plu 	plus[] = new Plu[1];
		// scanned code is embedded in a SQL literal, quotes are doubled
		String queryResult = ws.dbManager.freeQueryFast("SELECT get_article_by_barcode as array_to_json "
				+"FROM elvispos.get_article_by_barcode("
				+ws.Company_id+", "+ws.Logo_id+", "
				+ws.Store_id+", '"+eanGiftCode.replace("'", "''")+"');", SamMain.pgPool);

		BaseElvis.logger.info("QUERY RESULT: " + queryResult);
		// Only a good result that is not the text "null" is parsed. Otherwise plus keeps its
		// single null slot, which later steers the prompt text to the EAN the service returned.
		if (BaseElvis.isQueryResultOk(queryResult) && ! queryResult.equalsIgnoreCase("null")) {
			plus = BaseElvis.gson.fromJson(queryResult, Plu[].class);
			if (plus == null) {
				ws.errorManager.exec("SAM", "0009", ws.lh.getMsg(50233, 0) + eanGiftCode, ws);
			} 
		} else {
			plus[0] = null;
		}        
		DiTechPrenotazioni  diTechPrenotazioni = new DiTechPrenotazioni();
		diTechPrenotazioni.premi = new Premio[1];
		diTechPrenotazioni.premi[0] = new Premio();
		diTechPrenotazioni.premi[0].Prenotazione = "RP";
		// NumeroPremi is the typed quantity for a booking code and 1 for a plain item code.
		diTechPrenotazioni.premi[0].NumeroPremi = Integer.parseInt(qtyResponse); 
		diTechPrenotazioni.requestId = requestId;
		// A booking code sends only the request id, while a plain item code sends the EAN instead.
		if (diTechPrenotazioni.requestId.length() < 1) diTechPrenotazioni.premi[0].CodiceEANPremio = eanGiftCode;

		diTechPrenotazioni.codiceTessera = ws.T_Manager.customerArray.get(0).loyalty[0].sz_code;
		diTechPrenotazioni.numeroCassa = ws.Pos_id;
		diTechPrenotazioni.codiceOperatore = ws.operator_id+"";
		diTechPrenotazioni.puntoVendita = String.format("%05d", ws.Store_id);
		diTechPrenotazioni.numeroScontrino = ws.T_Manager.getTransactionNumber();
		diTechPrenotazioni.ora = sdf.format(date);

		SamMain.fidClient.setPrenotazioniAPIUrl( Parms.diTechPrenotazioniAPIUrl);
		SamMain.fidClient.setHttpConnTimeout( Parms.httpConnectionTimeout);
		PrenotazioneLineItemAddResult prenotazioneLineItemAddResult = null;

		try {
			prenotazioneLineItemAddResult = SamMain.fidClient.onGetPrenotazioni(diTechPrenotazioni, true); 
		} catch( Exception e) {
			SamMain.logger.logException( e);
		}


		// A null result means the call threw or returned nothing. The user is asked to retry and
		// nothing is sold.
		if (prenotazioneLineItemAddResult == null) {
			ws.dialogMsg(ws.lh.getMsg(31, 0),"Il Servizio non ha risposto, ritentare Ritiro", null);
			SamMain.logger.warning("Il Servizio non ha risposto, ritentare Ritiro");
			return;
		}

		if (prenotazioneLineItemAddResult.Response.ResponseMessage != null) {
			SamMain.logger.info(" Ritiro ResponseMessage: " + prenotazioneLineItemAddResult.Response.ResponseMessage);
			ws.dialogMsg("Ritiro Premi", prenotazioneLineItemAddResult.Response.ResponseMessage, null);
		} else {
			SamMain.logger.info(" Ritiro ResponseCode: " + prenotazioneLineItemAddResult.Response.ResponseCode);
			ws.dialogMsg("Ritiro Premi", prenotazioneLineItemAddResult.Response.ResponseCode, null);
		}        
		if ("KO".equalsIgnoreCase(prenotazioneLineItemAddResult.Response.ResponseCode)) {
			try {
				SamMain.fidClient.prenotazioneFinish(prenotazioneLineItemAddResult, "Cancel");
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}
			SamMain.logger.warning("Il Servizio Ha risposto KO, ritentare");
			return;
		}
		String prize = "";
		// The confirmation names the booking when its id is longer than one character. Otherwise
		// it uses the local article description, and failing that, the EAN the service returned.
		if (diTechPrenotazioni.requestId.length() > 1) {
			prize = "La prenotazione " + diTechPrenotazioni.requestId + "?";
		} else if(plus != null && plus[0] != null) {
			prize = "il premio " + plus[0].descr + "?";
		} else {
			prize = "il premio " + prenotazioneLineItemAddResult.Premi.Premio.get(0).CodiceEANPremio + "?";
		}
		JsonObjectNodeBuilder parm1;
		parm1 = ws.jsonFactory.BuildParms(
				new ParmVal("Title", "Ritiro Premi"),
				new ParmVal("Question", "Si conferma che si vuole ritirare"),
				new ParmVal("Question", prize),
				new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
				new ParmVal("NoLabel", ws.lh.getMsg(298, 0))
				);
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, ws);
		String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		SamMain.logger.info("Ritiro Prenotazione: " + diTechPrenotazioni.requestId + " Response:" +  answer);
		ws.jsonFactory.sendJson("GUI","CLOSE_YN_DIALOG",null,null,null,0,ws);
		if ("NO".equalsIgnoreCase(answer)) {
			ws.dialogMsg(ws.lh.getMsg(31, 0),"Ritiro Cancellato", null);
			SamMain.logger.warning("Ritiro Cancellato");
			try {
				SamMain.fidClient.prenotazioneFinish(prenotazioneLineItemAddResult, "Cancel");
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}
			return;
		}        
		// Here mode P sells only the booking line, and any other mode also adds the contribution
		// line when its EAN is present; the booking flow uses the opposite pairing.
		if ("P".equalsIgnoreCase(prenotazioneLineItemAddResult.Premi.Premio.get(0).ModalitaPagContr)) {
			// solo contributo
			ws.sellItem.sellBookingItem(prenotazioneLineItemAddResult , plus[0], ws);
		} else {
			ws.sellItem.sellBookingItem(prenotazioneLineItemAddResult , plus[0] , ws);            
			if(prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo != null)   // il contributo
				ws.sellItem.sellContributionItem(prenotazioneLineItemAddResult.Premi.Premio.get(0) , ws);
		}
	}



	/**
	 * Clears the per-transaction codes, flags and down payment. collectionId and
	 * lastSelectedReport are kept.
	 */
	public void resetNsCodes() {

		cf_iva = null;
		isPIVA = false;
		ddt_cf_iva = null;
		isCF = false;
		lottery_code = null;
		gift_code_booked = null;
		gift_code_withdrawal = null;
		down_payment_amt = 0;

	}

	public String getScontrinoParlanteData() {
		return cf_iva;
	}

	public void setCf_iva(String x) {
		cf_iva = x;
	}
	
	public void set_ddt_Cf_iva(String x) {
		ddt_cf_iva = x;
	}
	
	public String get_ddt_Cf_iva() { return ddt_cf_iva; }

	public String getLotteryCode() {
		return lottery_code;
	}

	public String getGiftBooked() {
		return gift_code_booked;
	}

	public String getGiftWithdrawal() {
		return gift_code_withdrawal;
	}

	public int getDownPaymentAmt() {
		return down_payment_amt;
	}
	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionid) {
		collectionId = collectionid;
	}

	public boolean isPIVA() {
		return isPIVA;
	}
	public boolean isCF() {
		return isCF;
	}	




	/**
	 * Returns true after showing a dialog whenever the transaction has any items, with or without
	 * a customer. With no items it returns false without a dialog.
	 */
	public boolean transInProgressForBooking( Sam_2 ws) {
		if(ws.T_Manager.getItemCount() > 0 && ws.T_Manager.isCustomerDefined()) {
			ws.dialogMsg("Ritiro Premi",  "Funzione non disponibile a Transazione in corso", "notfound.png");
			return true;
		} 
		else if( ws.T_Manager.getItemCount() > 0) {
			ws.dialogMsg("Ritiro Premi",  "Funzione non disponibile a Transazione in corso", "notfound.png");
			return true;
		}
		return false;
	}


	/**
	 * Asks the user to confirm the first customer and returns the answer. The points shown are
	 * summed over counters usable for payments as points minus spent minus booked; for example,
	 * 1000 - 200 - 100 gives 700.
	 */
	public boolean checkCustomerData(String operation , Sam_2 ws) {
		LoyaltyCounters customerCounters[] ;
		int totPoints = 0;
		customerCounters = ws.customerLookup.getCustomerCounters();

		for(int i=0; i < customerCounters.length; i++) {
			if( customerCounters[i].useforpayments) {
				totPoints += (customerCounters[i].n0_points - customerCounters[i].n0_points_spent - customerCounters[i].n0_points_booked);
			}
		}         

		// A birthday stored as yyyyMMdd is shown as yyyy-MM-dd, so 19800315 becomes 1980-03-15. A
		// null or unparseable value is shown as stored, and a parse failure is only logged.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date customerBirth = null;
		try {
			if (ws.T_Manager.customerArray.get(0).dt_birthday != null) customerBirth = inputFormat.parse(ws.T_Manager.customerArray.get(0).dt_birthday);
		} catch (ParseException e) {
			MainElvis.logger.logException(e);
		}


		// The name appears as the first name, a dot and the initial of the last name.
		if ( !ws.AreYouSure(operation + " Premi", "Cliente: " + ws.T_Manager.customerArray.get(0).sz_first_name + "." + ws.T_Manager.customerArray.get(0).sz_last_name.charAt(0) + 
				" nato il: " + (customerBirth != null ? outputFormat.format(customerBirth) : ws.T_Manager.customerArray.get(0).dt_birthday) + "</br>"
				+ " punti disponibili: " + totPoints)) 
		{
			MainElvis.logger.warning("BOOKING Wrong customer: " + ws.T_Manager.customerArray.get(0).sz_first_name );
			return false;
		}

		return true;
	}


	/**
	 * Prints a non-fiscal withdrawal receipt from the service result and the sold line. The prize
	 * code must contain a '/', since the text after the first one is printed. The date printed is
	 * the current time, and the contribution value appears only when contributionPlu is not null.
	 */
	public void printWithDrawalReceipt(PrenotazioneLineItemAddResult prenotazioneLineItemAddResult, Plu plu, Plu contributionPlu, Sam_2 ws) {

		Receipt 	receipt = new Receipt();
		String 		giftCode[] = prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio.split("/");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


		// The sequence is clean, startNF, printNF lines, standard bottom lines, endNF, then
		// printReceipt; every receipt method here follows it.
		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);        

		receipt.printNF("RICEVUTA RITIRO PREMIO", ws);
		receipt.printNF("PREMIO RITIRATO:", ws);
		receipt.printNF(" ", ws);        

		receipt.printNF(giftCode[1].trim(), ws);
		receipt.printNF(plu.descr, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("PUNTI PER PREMIO: " + prenotazioneLineItemAddResult.Premi.Premio.get(0).MontantiPunti, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("CODICE PREMIO: " + prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio, ws);
		receipt.printNF(" ", ws);

		if( contributionPlu != null) {
			receipt.printNF("VALORE CONTRIBUTO: " + ws.formatCurrency.getFormatted(contributionPlu.price), ws);
			receipt.printNF(" ", ws);
		}
		receipt.printNF("QUANTITA' RITIRATA: " + prenotazioneLineItemAddResult.Premi.Premio.get(0).NumeroPremi, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("PRENOTAZIONE RITIRATA SU:", ws);
		receipt.printNF("CASSA: " + prenotazioneLineItemAddResult.NumeroCassa, ws);
		receipt.printNF("SCONTRINO: " + prenotazioneLineItemAddResult.NumeroScontrino, ws);
		receipt.printNF("DEL: "+ sdf.format(new Date()), ws);

		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);

		receipt.endNF(ws);
		receipt.printReceipt(false,true,true,ws);


	}


	/**
	 * Uses the booking receipt layout but is headed as a booking error and sends the customer to
	 * the central desk. It reads the service result from plu, and the printed date is the result's
	 * Ora rather than the current time.
	 */
	public void printBookingErrorBilling(Plu plu, Plu contributionPlu,Sam_2 ws) {

		Receipt 	receipt = new Receipt();
		String 		giftCode[] = plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio.split("/");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);                

		receipt.printNF("ERRORE PRENOTAZIONE", ws);
		receipt.printNF("PREMIO PRENOTATO:", ws);
		receipt.printNF(" ", ws);        

		receipt.printNF(giftCode[1].trim(), ws);
		receipt.printNF(plu.descr, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("PUNTI PER PREMIO: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).MontantiPunti, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("CODICE PREMIO: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio, ws);
		receipt.printNF(" ", ws);

		if( contributionPlu != null) {
			receipt.printNF("VALORE CONTRIBUTO: " + ws.formatCurrency.getFormatted(contributionPlu.price), ws);
			receipt.printNF(" ", ws);
		}
		receipt.printNF("QUANTITA' PRENOTATA: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).NumeroPremi, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("RIVOLGERSI IN CASSA CENTRALE", ws);
		receipt.printNF("TENTATIVO EFFETTUATO IN CASSA: " + plu.prenotazioneLineItemAddResult.NumeroCassa, ws);
		receipt.printNF("SCONTRINO: " + plu.prenotazioneLineItemAddResult.NumeroScontrino, ws);
		receipt.printNF("DEL: "+ sdf.format(plu.prenotazioneLineItemAddResult.Ora), ws);

		receipt.printNF(" ", ws);

		ws.printStandardBottomLines( receipt, ws);

		receipt.endNF(ws);
		receipt.printReceipt(false,true,true,ws);
	}

	/**
	 * Prints the booking receipt with the request id and a barcode holding the prize EAN, the
	 * quantity and the request id, which is the layout ditechGiftWithdrawal parses.
	 */
	public void printBookingReceipt(Plu plu, Plu contributionPlu, Sam_2 ws) {

		Receipt 	receipt = new Receipt();
		String 		giftCode[] = plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio.split("/");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);        

		receipt.printNF("RICEVUTA PRENOTAZIONE PREMIO", ws);
		receipt.printNF("PREMIO PRENOTATO:", ws);
		receipt.printNF(" ", ws);

		receipt.printNF(giftCode[1].trim(), ws);
		receipt.printNF(plu.descr, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("PUNTI PER PREMIO: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).MontantiPunti, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("CODICE PREMIO: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodicePremio, ws);
		receipt.printNF(" ", ws);

		if( contributionPlu != null) {
			receipt.printNF("VALORE CONTRIBUTO: " + ws.formatCurrency.getFormatted(contributionPlu.price), ws);
			receipt.printNF(" ", ws);
		}
		receipt.printNF("QUANTITA' PRENOTATA: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).NumeroPremi, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("PRENOTAZIONE EFFETTUATA SU:", ws);
		receipt.printNF("CASSA: " + plu.prenotazioneLineItemAddResult.NumeroCassa, ws);
		receipt.printNF("SCONTRINO: " + plu.prenotazioneLineItemAddResult.NumeroScontrino, ws);
		receipt.printNF("DEL: "+ sdf.format(plu.prenotazioneLineItemAddResult.Ora), ws);
		receipt.printNF("COD. PRENOTAZIONE: "+ plu.prenotazioneLineItemAddResult.RequestId, ws);

		receipt.printNF(" ", ws);

		ws.printStandardBottomLines( receipt, ws);
		receipt.printNF(" ", ws);

		// For EAN 8001234567890, 3 prizes and request R1, the data is "{A778001234567890" followed
		// by "03R1". %02d pads single digits, but a quantity of 100 or more takes three digits and
		// moves the request id one place right.
		String barcodedata = String.format("{A77%s%02d%s",plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodiceEANPremio,
				plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).NumeroPremi,
				plu.prenotazioneLineItemAddResult.RequestId);

		receipt.printBarcode( 7,barcodedata, ws);
		receipt.endNF(ws);
		receipt.printReceipt(false,true,true,ws);
	}

	/**
	 * Prints a coupon's header, text and footer, then its code as a barcode. The header loses
	 * <center>. In the body and footer, each "<br> <br>" is removed first and any remaining <br>
	 * becomes a line break, so "A<br>B<br> <br>C" prints A, then BC.
	 */
	public void printWithDrawalCoupon(Coupon coupon, Sam_2 ws) {

		Receipt receipt= new Receipt();
		String text = "";

		receipt.cleanReceiptDetails(ws);

		receipt.startNF(ws);
		receipt.printNFSpecial("COUPON PREMIO", 1, 1,ws);
		receipt.printNF(" ", ws);

		text = coupon.MessageHeader;
		text = text.replaceAll("<center>", "");
		receipt.printNF(text, ws);

		receipt.printNF(" ", ws);

		text = coupon.Text;
		text = text.replaceAll("<br> <br>", "");
		text = text.replaceAll("<br>", "\n");

		String[] textArray = text.split("\n");
		for (int i=0; i<textArray.length; i++) {
			receipt.printNF(textArray[i], ws);
		}

		receipt.printNF(" ", ws);

		text = coupon.MessageFooter;
		text = text.replaceAll("<br> <br>", "");
		text = text.replaceAll("<br>", "\n");

		textArray = text.split("\n");
		for (int i=0; i<textArray.length; i++) {
			receipt.printNF(textArray[i], ws);
		}

		receipt.printNF(" ", ws);
		ws.printStandardBottomLines(receipt, ws);
		receipt.printNF(" ", ws);

		receipt.printBarcode( 4,coupon.Codice ,ws);

		receipt.endNF(ws);

		receipt.printReceipt(false,true,true,ws);
	}


	/**
	 * Leaves booking mode. It is refused while items are on the transaction; otherwise it clears
	 * the booking flag and clears the GUI slot that getCustomer filled under the same callback.
	 */
	public void sendVoidBooking(Sam_2 ws) {
		if(ws.T_Manager.getItemCount() > 0) {

			ws.dialogMsg(ws.lh.getMsg(31, 0), "Annullare prima la transazione", "notfound.png");
			return;
		}
		MainElvis.logger.info("Sending CMD_VOID_BOOKING to avoid booking transactions");
		ws.T_Manager.setBookingTrans(false);
		ws.jsonFactory.sendJson("GUI", "XACTINFO", ws.jsonFactory.BuildParms(
				new ParmVal("Val","-1"), 
				new ParmVal("Callback", "CMD_VOID_BOOKING")
				),null,null,0, ws); 
	}
	

}
