/*
 * Settles payments for the transaction held in ws.T_Manager. The handle* methods each drive one
 * payment route (cash with rounding, cash devices reached through Parms.changerType, a card
 * terminal and meal-voucher services over JHIM, prepaid and gift cards, return vouchers, digital
 * coupons and e-commerce orders), and they all record accepted money through addTender as
 * TenderRecord entries. When the balance is covered, most handlers also add rounding and change
 * tenders and then call endOfTransaction. endOfTransaction confirms pending vouchers, prints and
 * logs the receipt, issues fiscal documents and replaces or resets the transaction manager and
 * cart. Device handlers block the calling thread, pumping ws.messageSpooler or ws.waitSync until a
 * static flag on a device class or a GUI callback arrives. A return of 0 means accepted, and
 * negative values mean the operator must choose again.
 */
package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ditech.models.PrenotazioneFinishResult;
import java.rmi.RemoteException;

import json.JsonMessage;

import jwebsocket.ParmVal;
import argo.jdom.JsonArrayNodeBuilder;
import zenvifen.SendYB;
import quataTo.InventoryResponseData;
import peldeTra.DenominationType;
import peldeTra.InfoDialog;
import peldeTra.TenderRecord;
import gloryBeacon.Beacon;
import java.util.Calendar;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonRootNode;
import zenvifen.BarcodeTable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeoutException;
import jwebsocket.WsClient;
import peldeTra.VoucherDefinition;
import zenvifen.Customer;
import java.text.SimpleDateFormat;
import java.util.Date;
import peldeTra.AcceptedMealVouchers;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import peldeTra.UtilityQtyValue;

/**
 * Apart from roundValue the class keeps no fields of its own; every method receives the Sam_2
 * session ws and reads or changes its transaction manager, GUI factory, dialogs and device
 * helpers, so two payments on the same ws must not run at the same time.
 */
public class Payment implements MsgConstants {
    
    /**
     * Signed rounding adjustment from the last rounding computation in handleGunneboCM,
     * handleGloryCM or handleCash, in the same integer units as the totals: round times roundMode,
     * for example +2 or -1. It is written just before setRoundTotal and is otherwise only logged.
     */
    private int roundValue = 0;

/**
 * Called when the end of the transaction is reached.
 * bOpenDrawer tells whether the cash drawer is to be opened.
 */  
    void endOfTransaction(boolean bOpenDrawer ,Sam_2 ws) throws java.rmi.RemoteException {

        // Runs the closing steps in a fixed order. Meal-voucher confirmation comes first, so a
        // failure there throws RemoteException before anything is printed or reset. Then come the
        // drawer and change summary, receipt logging and printing, PIM notification, the optional
        // email, fiscal documents, and finally the replacement or reset of ws.T_Manager and the
        // cart. Callers must add every tender before calling, because the manager holding them is
        // reset or replaced near the end.
        FormatCurrency fc = new FormatCurrency();
        Drawer drawer = new Drawer();

        String fontAttributeTag = "<div class='change text-center' style='color:red;font-size:22px'>";
        String fontAttributeEndTag = "</div>";
        String total = "";
        String email = null;
        String szBollini = "";
        // Set only when the customer confirms the stored address or types one. The address is
        // written by logEmail after the fiscal documents, using the transaction number of the
        // manager that is still current at that point.
        boolean sendemailrequest = false;

        SamMain.logger.info(">>>>>>>>>>>>> End of Transaction <<<<<<<<<<<<<<<");
        // finalize UPB
        try {
            // Any exception from the meal-voucher confirmation becomes a RemoteException. Nothing
            // below runs and T_Manager is not reset here, so the handlers that catch it leave the
            // transaction with its tenders in place.
            UPBConfirm.confirmAll(ws);
        } catch (Exception e) {
            SamMain.logger.warning("UPB Exception: " + e.getMessage());
            throw new RemoteException("UPB ERROR");
        }

        // Sits outside the try above, so online items are confirmed only after the meal-voucher
        // confirmation has succeeded.
        OnlineItemConfirm.confirmAll(ws);

        // Booking lines are finished or cancelled with the fidelity service while the flag is
        // still set; the flag is cleared right after whether or not the transaction was a booking.
        if (ws.T_Manager.isBookingTrans())
            finalizeBookingOperation(ws);

        ws.T_Manager.setBookingTrans(false);

        // Device type 17 never opens the drawer here, whatever the caller passed. This device type
        // also goes through the kitchen send and cleanCart(false, false) further down.
        if (ws.getDeviceType() == 17)
            bOpenDrawer = false;

        // open the drawer when the lock allows it
        if (bOpenDrawer && Lock.GetLock(ws) == 1) {
            // The drawer opens only when the caller asked for it and GetLock returns 1; any other
            // lock result leaves the drawer shut without an error.
            drawer.Open(false, ws);
        }

        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws); 

        // The change is shown as a positive figure; a negative value from getChangeAmt such as
        // -765 is displayed as 765.
        int changeAmt = ws.T_Manager.getChangeAmt();

        if (changeAmt < 0)
            changeAmt *= -1;

        // The bollini line is built only when the option is on and PIM reports a non-zero count.
        // With no campaign description the fixed text is used, giving for example "Mini collection
        // BOLLINI da consegnare 3<BR>", which is then put in front of Info3 of the summary dialog.
        if (ws.deviceOptions.bl_show_earned_bollini) {
            int bollini = ws.pim.hp.getEarnedBolliniInTransaction();
            if (bollini != 0) {
                szBollini = ((ws.T_Manager.getCampaignDescrForBollini() != null) ?
                        ws.T_Manager.getCampaignDescrForBollini() : "Mini collection");
                szBollini += " BOLLINI da consegnare " + bollini + "<BR>";
            }
        }


        // The change summary dialog and the customer display update run only when the drawer is
        // still to be opened after the device-type 17 override, and never for device types 22 and
        // 20.
        if (bOpenDrawer && ws.getDeviceType() != 22 &&
                ws.getDeviceType() != 20) {

            // The shown total is the running total minus transaction and item discounts, plus
            // refunded item discounts and the logged rounding. With split payment, the first
            // tender is also subtracted when its type is SPLIT-PAYMENT. Example: running 2000,
            // discount 100, item discounts 50, refund 0, round +2, split 500 gives 1352.
            if (ws.T_Manager.isXctWithSplitPayment()) {
                int splitAmount = 0;
                if (ws.T_Manager.tenderArray[0].tender_type.equalsIgnoreCase("SPLIT-PAYMENT")) {
                    splitAmount = ws.T_Manager.tenderArray[0].amount;
                }
                total = fc.getFormatted(ws.T_Manager.getRunningTotal() -
                        ws.T_Manager.getTotalDiscount() - ws.T_Manager.getDiscItemSum() +
                        ws.T_Manager.getDiscRefundItem() + ws.T_Manager.roundLogged - splitAmount);
            }
            else {
                total = fc.getFormatted(ws.T_Manager.getRunningTotal() -
                        ws.T_Manager.getTotalDiscount() - ws.T_Manager.getDiscItemSum() +
                        ws.T_Manager.getDiscRefundItem() + ws.T_Manager.roundLogged);
            }

            String change = fc.getFormatted(changeAmt);

            String info_1 = ws.lh.getMsg(44, 0) + " "
                    + ws.T_Manager.getTransactionNumber() + " "
                    + ws.lh.getMsg(45, 0) + " "
                    + total;
            String info_2 = "<span class='large'>" + ws.lh.getMsg(2, 0) + " "
                    + change + " &euro;</span>";

            // Device type 3 has its screen emptied through CLEAN before the summary dialog opens,
            // with SkipCartClose and KeepListener both false.
            if (ws.getDeviceType() == 3) {
                ws.jsonFactory.sendJson("GUI", "CLEAN", ws.jsonFactory.BuildParms(
                        new ParmVal("Val", ""),
                        new ParmVal("SkipCartClose", false),
                        new ParmVal("KeepListener", false)), null, null, 0, ws);
            }
            JsonObjectNodeBuilder parm;
            // The summary dialog closes through the CALL_BACK_EOT callback. Info3 holds the
            // bollini text plus message 40 when the drawer is opened and bl_sales_drawer_open is
            // off.
            parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(43, 0)),
                    new ParmVal("Info1", info_1),
                    new ParmVal("Info2", info_2),
                    new ParmVal("Info3", szBollini + ((bOpenDrawer && ws.deviceOptions.bl_sales_drawer_open == false) ?
                            ws.lh.getMsg(40, 0) : "")),
                    new ParmVal("Button", ws.lh.getMsg(30, 0)),
                    new ParmVal("Callback", "CALL_BACK_EOT"));
            if (ws.getDeviceType() != 22)
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

            // reset lastCode so the previous choice is not selected automatically in the next transaction
            ws.lastCode = null;

            // %40s pads the change text to at least 40 characters, aligned right, before it is
            // sent to the two-line display at 0,0; a longer text is not shortened by
            // String.format.
            String cuDisp = String.format("%40s", ws.lh.getMsg(2, 0) + " " + change);
            ws.display2x20.Out(cuDisp, 0, 0, ws);
        }

        // Device types 10 and 14 take the else branch. There logPrintMail runs with its seventh
        // argument false, and the weight check, refund copy and invoice reference setup are
        // skipped.
        if (ws.getDeviceType() != 10 && ws.getDeviceType() != 14) {
            // Device type 20 blocks here until the scale reports a weight in the expected range,
            // so the receipt is logged only after the bagging area agrees with the cart.
            if (ws.getDeviceType() == 20)
                checkIfWeightIsStillValid(ws);

            SamMain.logger.info("--------> Starting logPrintMail()  method <--------");
            // Device type 25 logs the transaction without printing the receipt and then writes its
            // header record separately with logHeaderRecord.
            boolean printReceipt = ws.getDeviceType() != 25;
            ws.T_Manager.logPrintMail(ws.operator_id, true, printReceipt, false, ws.ecommerceOrder, false, true, ws);
            if (ws.getDeviceType() == 25)
                ws.receiptDetails.logHeaderRecord(false, ws);
            SamMain.logger.info("--------> Completed logPrintMail() method <--------");

            // print a copy of the refund receipt when customer details are present
            if (ws.deviceOptions.bl_print_refund_rcpt_copy && !"".equalsIgnoreCase(ws.returnItem.custDetails)) {
                ws.receiptDetails.sendToPrinter(true, true, false, ws);
                // custDetails is emptied after the copy is printed, so the check above fails until
                // new customer details are entered.
                ws.returnItem.custDetails = "";
            }

            // Stores the invoice reference (transaction number, start time, device id) when there
            // is split payment, a refund invoice number other than "-1", or a VAT-exempt rate
            // other than -1. These -1 values are what the code tests as "not set".
            if (ws.T_Manager.isXctWithSplitPayment() || !ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1")
                    || ws.vex.getVatExemptRate() != -1) {
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_pos = ws.device_id.deviceid;
            }
        }
        else
            ws.T_Manager.logPrintMail(ws.operator_id, true, true, false, ws.ecommerceOrder, false, false, ws);

        SamMain.logger.info(">>>>> End of Transaction step 5  notify PIM <<<<<");

        // PIM is told that the transaction ended after the receipt has been logged and printed,
        // and before the email prompt and the documents.
        ws.pim.hp.sendEndXactToPim();
        SamMain.logger.info(">>>>>> End of Transaction step 6 PIM notified <<<<<<");
        
        // With a customer on the transaction, the address comes from the customer record and the
        // operator only confirms it. Without one, an address can be typed in, but only when
        // bl_send_email_receipt is on.
        if (ws.T_Manager.isCustomerDefined()) {        
        	email = ws.receiptDetails.getCustomerEmail(ws);
	        
	        if (email != null && !email.isEmpty()) {
		        SamMain.logger.info("Ask for receipt via email...");
				JsonObjectNodeBuilder parm1 =
				        ws.jsonFactory.BuildParms(new ParmVal("Title", "EMAIL"),
				                new ParmVal("Question", ws.lh.getMsg(51320,0)),
				                new ParmVal("YesLabel", ws.lh.getMsg(299,0)),
				                new ParmVal("NoLabel", ws.lh.getMsg(298,0)));
				        ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm1, null, null, 0, ws);
				
				// Blocks until the GUI answers the yes/no dialog. Only "YES", in any letter case,
				// turns on the email request and shows the confirmation with the address.
				String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
				SamMain.logger.info("Answer is: " + answer);
				ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0,
				        ws);
				if ("YES".equalsIgnoreCase(answer)) {
					sendemailrequest = true;
					ws.dialogMsg(ws.lh.getMsg(50064,0),ws.lh.getMsg(50065,0) + email,null);
				}

	        }
	        else {
	            // The customer has no email, so no prompt is shown; a warning with the first
	            // loyalty code is logged only when the first customer and its first loyalty entry
	            // both exist.
	            if (ws.custArray[0] != null && ws.custArray[0].loyalty[0] != null) {
	                BaseElvis.logger.warning("Customer mail missing for fidelity " + ws.custArray[0].loyalty[0].sz_code);
	            }
	        }
        }
        else {

			if (ws.deviceOptions.bl_send_email_receipt) {
		
				
				// Free-text input of up to 50 characters with the cancel button hidden. Minlen 0
				// lets the operator confirm an empty field.
				JsonObjectNodeBuilder parmemail = ws.jsonFactory.BuildParms(
						new ParmVal("Title", "Email"),
		                new ParmVal("Image", "pausacaffe.png"),
		                new ParmVal("Label", ws.lh.getMsg(51321,0)),
		                new ParmVal("Type","TEXT"), 
		                new ParmVal("Minlen","0"),
		                new ParmVal("Maxlen","50"),
		                new ParmVal("HideCancelBtn","1"),
		                new ParmVal("Default",""));
				
				ws.jsonFactory.sendJson("GUI", "GET_INPUT", parmemail, null, null, 0, ws);
				email = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
				ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0,
				        ws);
				
			    // Any non-null answer other than "-1" is taken as the address and sets the
			    // request, including text the operator just confirmed without checking its format.
			    if (email != null && !"-1".equalsIgnoreCase(email)) {
		        	sendemailrequest  = true;
		        	ws.dialogMsg(ws.lh.getMsg(50064,0),ws.lh.getMsg(50065,0) + email,null);        		
		        } 
			}
        }
        
        //  log invoice if scontrino parlante data is present
        String cf = ws.nsf.getScontrinoParlanteData();
        if (cf != null)
            ws.T_Manager.logInvoice(cf, ws); 

        // home delivery
        if (ws.isHomeDelivery(ws.device_id.devicetype)) {
            SamMain.logger.info("## GOING TO ASK SENTIMENT");
            // AskSentiment is built only for its side effect, and the reference is not kept.
            new AskSentiment(ws);
        }

        // send the items to the kitchen
        if (ws.getDeviceType() == 17 ||
                ws.getDeviceType() == 24 || ws.getDeviceType() == 26) {
            // When the transaction was resumed, logResumed runs before the kitchen receipt is
            // sent, for device types 17, 24 and 26 only.
            if (ws.T_Manager.c_resumed != null)
                ws.T_Manager.logResumed(ws);

            KitchenReceipt krcpt = new KitchenReceipt(ws); 
            krcpt.sendItemsToKitchen() ;

            // Pauses half a second after sending the kitchen items; an interruption just ends the
            // pause early.
            try { Thread.sleep(500); } catch (InterruptedException ie) {}

        }
        // Without split payment or VAT exemption, at most one fiscal document is produced and the
        // first match wins. The order is: credit note for a refund invoice (only with
        // Parms.automaticInvNc), automatic invoice, automatic credit note, invoice-in-receipt (not
        // on device 25), and the DDT document when get_ddt_Cf_iva is non-null. These create
        // Invoice_Creditnote with modes 1, 0, 1, 0 and 2.
        if (!ws.T_Manager.isXctWithSplitPayment() && ws.vex.getVatExemptRate() == -1) {
 
            // A refund invoice number is ignored here unless automaticInvNc is set; the chain then
            // falls through to the automatic invoice and credit-note flags.
            if (!ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1") &&
                    Parms.automaticInvNc) {
                BaseElvis.logger.info("Going to print credit note for invoice " + ws.T_Manager.getRefundInvoiceNum());
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                // Each branch fills invoice_date, invoice_xact and invoice_pos first and then
                // calls setInvoiceData and waitLog before creating the document; new document
                // branches should keep that order.
                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);

                new Invoice_Creditnote(ws, 1);

                // Only the refund credit-note branch closes the info dialog afterwards, which
                // removes the wait dialog opened by waitLog.
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null,
                        ws);

            }
            else if (ws.T_Manager.getAutomaticPrintInvoice()) {
                BaseElvis.logger.info("Automatic invoice flag Found ");
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);

                new Invoice_Creditnote(ws, 0);

            }
            else if (ws.T_Manager.getAutomaticPrintCreditNote()) {
                BaseElvis.logger.info("Automatic invoice Credit Note Found ");
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);

                new Invoice_Creditnote(ws, 1);
            }
            else if (ws.getDeviceType() != 25 && ws.T_Manager.getInvoice()) {
                BaseElvis.logger.info("Invoice Into Receipt");

                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);

                new Invoice_Creditnote(ws, 0);
            }
            else if (ws.nsf.get_ddt_Cf_iva() != null) {
                BaseElvis.logger.info("DDT");
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);
                new Invoice_Creditnote(ws, 2);
            }
        }
        else {
            // Split payment or VAT exemption: waitLog always runs here. The exempt rate and
            // description are copied onto ws for the document and set back to -1 and null
            // afterwards, so a later document starts without them.
            waitLog(ws);

            if (ws.vex.getVatExemptRate() != -1) {
                ws.setm_VatExemptRate(ws.vex.getVatExemptRate());
                ws.setm_vatExemptDescr(ws.vex.getVatExemptDescription());
            }

            // Exporter without split payment: doc type 1 with export doc type 1 gives mode 3, doc
            // type 2 gives mode 2, and any other pair creates no document. Every other case gives
            // mode 0 for doc type 1 and mode 2 for anything else.
            if (!ws.T_Manager.isXctWithSplitPayment() && ws.T_Manager.isExporter()) {
                if (ws.T_Manager.getDocType() == 1 &&
                        ws.T_Manager.getExpDocType() == 1)
                    new Invoice_Creditnote(ws, 3);
                if (ws.T_Manager.getDocType() == 2)
                    new Invoice_Creditnote(ws, 2);
            }
            else {
                if (ws.T_Manager.getDocType() == 1)
                    new Invoice_Creditnote(ws, 0);
                else
                    new Invoice_Creditnote(ws, 2);
            }

            if (ws.vex.getVatExemptRate() != -1) {
                ws.setm_VatExemptRate(-1);
                ws.setm_vatExemptDescr(null);
            }
        }

        // Device type 25 with a refund invoice number shows the loader for about 2 s, uses the
        // first customer of the transaction as the invoice customer and creates a mode-0 document.
        // customerArray must hold at least one entry here, or get(0) throws.
        if (ws.getDeviceType() == 25 &&
                !ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1")) {
            ws.guiHandler.loaderHandler.show();

            try { Thread.sleep(2000); } catch (Exception e) { }
            ws.guiHandler.loaderHandler.hide();
            ws.customer4Invoice = ws.T_Manager.customerArray.get(0);
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            new Invoice_Creditnote(ws, 0);
        }
        
        // The email is logged after the documents, using the transaction number of the manager
        // that has not been reset yet.
        if (sendemailrequest) {
            SamMain.logger.info ("Email requested, log to rdb_log_email");
            ws.T_Manager.logEmail(email, ws.T_Manager.getTransactionNumber(),ws);
        }

        // A non-empty originalPluA keeps the same manager and calls resetAll(true, false).
        // Otherwise the suspended headers of resumed transactions are deleted and a new
        // TransactionManager replaces the old one with all its tenders and lines.
        if (ws.T_Manager.originalPluA.size() != 0) {
            ws.T_Manager.resetAll(true, false);
        }
        else {
            checkForResumedXactToDelete(ws);

            ws.T_Manager = new TransactionManager(ws);

        }

        // Clears the prepaid/gift card number after every transaction, so the next payment has to
        // obtain it again.
        ws.cashMobileNik = null;

        // This reads whichever manager is now current. If split items are still to be paid, the
        // cart is cleaned with both flags true, which keeps it open for the next part of the
        // split.
        if (ws.T_Manager.originalPluA.size() > 0 && ws.T_Manager.splitItemsStillToPay()) {
            SamMain.logger.info("Split payment in progress Skip close cart = TRUE");
            ws.T_Manager.cleanCart(true, true, ws);
        }
        else {
            SamMain.logger.info("NO Split payment in progress Skip close cart = FALSE");
            // Device type 17 cleans the cart with both flags false; all other device types pass
            // true as the second flag.
            if (ws.getDeviceType() == 17)
                ws.T_Manager.cleanCart(false, false, ws);
            else
                ws.T_Manager.cleanCart(false, true, ws);
        }

        // Removes the locally injected promotions whose descriptions start with the two given
        // prefixes, so they do not carry over into the next transaction.
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Sales Bridge promo for order ", ws);
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Manual", ws);

        // The pickup alert is checked only when n0_pickup_alert is above 0. A dialog appears when
        // cash in the drawer is strictly greater than the limit: with a limit of 50000, a drawer
        // of 50001 triggers it and exactly 50000 does not.
        if (ws.deviceOptions.n0_pickup_alert > 0) {
            BaseElvis.logger.info("CASH IN THE DRAWER " + ws.getCashInTheDrawer() + "  ALERT " + ws.deviceOptions.n0_pickup_alert);

            if (ws.getCashInTheDrawer() > ws.deviceOptions.n0_pickup_alert)
                ws.dialogMsg(ws.lh.getMsg(51369, 0), ws.lh.getMsg(51370, 0), "notfound.png");
        }

        // Coin return
        try {
            // When the cash device has dispensed change, messages are processed until it reports
            // idle or the session stops. Exceptions here are only logged, because the transaction
            // has already been closed.
            if (Glory.changeDispensed > 0) {
                // process messages until the change has been dispensed
                do {
                    ws.messageSpooler.execute();
                }
                while (!Glory.isIdle() && !ws.isStopped());
            }

            ws.warningStackersDialog();

        }
        catch (Exception e) {
            MainElvis.logger.logException(e);
        }


    }
    /**
     * Walks the cart lines from the first one. For lines whose first Premio state is not "RP", it
     * asks the fidelity service to finish the booking, or to cancel it when the line is voided,
     * and shows the answer. It prints withdrawal receipts and coupons for "RI" and "RP" and a
     * booking receipt for "PR". The scan stops at the first line that has no booking result or
     * whose item type is not 21.
     */
    private void finalizeBookingOperation(Sam_2 ws) {        // finalize booking operation if so
        for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
            Plu plu = ws.T_Manager.pluArray[i];
            PrenotazioneFinishResult prenotazioneFinish = null;

            if (plu.prenotazioneLineItemAddResult == null || plu.itemType != 21)
                return;

            // Only the first Premio's Prenotazione state is checked. "RP" lines skip the service
            // call and go straight to printing, so prenotazioneFinish stays null for them.
            if (!"RP".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {
                if (plu.voided ) {
                    prenotazioneFinish = SamMain.fidClient.prenotazioneFinish(plu.prenotazioneLineItemAddResult, "Cancel");
                }
                else {
                    prenotazioneFinish = SamMain.fidClient.prenotazioneFinish(plu.prenotazioneLineItemAddResult, "Finish");
                }
            }

            SamMain.logger.info("plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione);
            // A reply shows ResponseMessage, or ResponseCode when the message is null, and then
            // waits for the operator before closing the dialog.
            if (prenotazioneFinish != null) {
                if (prenotazioneFinish.Response.ResponseMessage != null) {
                    ws.dialogMsg("Prenotazione Premi", prenotazioneFinish.Response.ResponseMessage, null);
                }
                else {
                    ws.dialogMsg("Prenotazione Premi", prenotazioneFinish.Response.ResponseCode, null);
                }

                ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                SamMain.logger.info("prenotazioneFinish result code is: " + prenotazioneFinish.Response.ResponseCode +
                        " message: " + prenotazioneFinish.Response.ResponseMessage);
            }
            else if (!"RP".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {
                // No reply for a line that needed one: an error dialog is shown, a billing-error
                // document is printed with the line's contribution item, and the loop moves to the
                // next line without printing receipts for this one.
                ws.dialogMsg("Prenotazione Premi", "finalizzazione/cancellazione KO", null);
                ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                ws.nsf.printBookingErrorBilling(plu, getContributionItem(ws, plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo), ws);

                continue;

            }
            // "RI" and "RP" print the withdrawal receipt and then each returned coupon in list
            // order; the coupon part is skipped when Coupons or its list is null.
            if ("RI".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione) ||
                    "RP".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {

                //stampa ricevuta del transito
                ws.nsf.printWithDrawalReceipt(plu.prenotazioneLineItemAddResult, plu, getContributionItem(ws, plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo), ws);
                //Stampa coupon
                if ((plu.prenotazioneLineItemAddResult.Coupons != null) && (plu.prenotazioneLineItemAddResult.Coupons.Coupon != null)) {
                    SamMain.logger.info("COUPON");
                    for (int y = 0; y < plu.prenotazioneLineItemAddResult.Coupons.Coupon.size(); y++) {

                        SamMain.logger.info("HEADER: " + plu.prenotazioneLineItemAddResult.Coupons.Coupon.get(y).MessageHeader);
                        SamMain.logger.info("TEXT: " + plu.prenotazioneLineItemAddResult.Coupons.Coupon.get(y).Text);
                        SamMain.logger.info("FOOTER: " + plu.prenotazioneLineItemAddResult.Coupons.Coupon.get(y).MessageFooter);
                        SamMain.logger.info("BARCODE: " + plu.prenotazioneLineItemAddResult.Coupons.Coupon.get(y).Codice);
                        ws.nsf.printWithDrawalCoupon(plu.prenotazioneLineItemAddResult.Coupons.Coupon.get(y), ws);
                    }
                }

            }

            // "PR" prints a booking receipt together with the contribution item whose code starts
            // with CodEANContributo; that item may be null when no line matches.
            if ("PR".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {
                ws.nsf.printBookingReceipt(plu, getContributionItem(ws, plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo), ws);
            }
        }
    }

     /**
      * Returns the first cart line, scanning from index 0 to getItemLines()-1, whose code starts
      * with the given prefix. It returns null for a null prefix or when no line matches. Example:
      * prefix "2001" returns a line with code "200123" before any later line with the same prefix.
      */
     public Plu getContributionItem(Sam_2 ws, String contributionStartingCode) {

        if (contributionStartingCode == null) {
            return null;
        }

        for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {

            Plu plu = ws.T_Manager.pluArray[i];

            if (plu.code.startsWith(contributionStartingCode)) {
                return plu;
            }
        }
        return null;
    }
     

	/**
	 * Blocks until the scale weight is within getExpectedWeight(false) and
	 * getExpectedWeight(true), equals expectedWeight exactly, or the session stops. When the
	 * weight is already in range nothing is requested and the scale flags are left alone.
	 */
	private void checkIfWeightIsStillValid(Sam_2 ws) {
		int timeout = 5000; //if the scale is offline, the weight request is sent again after the timeout
		Long lastRun = System.currentTimeMillis();
		// The lower and upper bounds come from getExpectedWeight(false) and
		// getExpectedWeight(true), and both ends count as valid. Example: bounds 980 and 1020
		// accept 980, 1000 and 1020.
		boolean currentWeightIsValid = Scale.currentWeight >= Scale.getExpectedWeight(false, ws) && Scale.currentWeight 
				<= Scale.getExpectedWeight(true, ws);
		BaseElvis.logger.info("[SCALE] check before to print: currentw = " + Scale.currentWeight + " experctedW = " +  Scale.expectedWeight);
		if(!currentWeightIsValid) {
			// While waiting, the scale is unmuted and marked as waiting for receipt printing; both
			// flags are set back once the wait ends, for every way out of the loop.
			Scale.setWaitingForReceiptPrinting(true); 
			Scale.setMute(false); 
			Scale.askWeightToJhim(ws);
		
		do { //wait until the weight is valid again
			ws.messageSpooler.execute();
			if(timeout > 0) {
				if(System.currentTimeMillis() > lastRun + timeout)
					if (!Scale.online) {
						lastRun = System.currentTimeMillis();
						Scale.askWeightToJhim(ws);
					}
			}
			// An exact match with expectedWeight ends the wait at once, even before the range test
			// at the bottom of the loop.
			if(Scale.expectedWeight == Scale.currentWeight) {
				BaseElvis.logger.info("Scale state is " + Scale.state + " currentw = " + Scale.currentWeight + " experctedW = " +  Scale.expectedWeight + " proceed with receipt printing");
				break;
			}
			// Polls every 50 ms, and then computes the range test again from the latest scale
			// reading.
			try { Thread.sleep(50); } catch (InterruptedException ie) {};
			currentWeightIsValid = Scale.currentWeight >= Scale.getExpectedWeight(false, ws) && Scale.currentWeight 
				<= Scale.getExpectedWeight(true, ws);
			
		} while (!currentWeightIsValid && !ws.isStopped());
		Scale.setWaitingForReceiptPrinting(false);
		Scale.setMute(true);
		}		
	}
	
	/**
	 * Before a document is produced, shows a wait dialog and sleeps 5 s, unless invoices are
	 * printed inside the receipt. The dialog is not closed here; only the refund credit-note
	 * branch of endOfTransaction closes it explicitly.
	 */
	void waitLog(Sam_2 ws) {
		if (!Parms.invoiceInReceipt) {
			new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
					new InfoDialog(ws.lh.getMsg(50297, 0), "wait.png", ws.lh.getMsg(50298, 0), "", "", "", "NONE"), ws);

			// Wait 5 seconds
			try {
				Thread.sleep(5000);
			} catch(InterruptedException e) {
			}
		}
	}
	
	/* Deletes the suspended log headers of the transactions that were resumed.
	 */
	private void checkForResumedXactToDelete(Sam_2 ws) {
		// Sends one DELETE per entry of getTransArray, matching operator, terminal, transaction
		// number, store and order number, and limited to rows with bl_suspended = 1. A null array
		// returns at once. Results are only logged, so a failed delete does not stop the loop.
		TransactionList[] transArray = ws.T_Manager.getTransArray();
		String query = null;
		String q_result = null;
		if(transArray == null) return;
		
		SamMain.logger.info("Deleting all headers of resumed transactions...");
		for(int i = 0; i < transArray.length; i++) {
			query = "DELETE FROM rdb_log log WHERE " +
					
					"log.n0_operator_no = " + transArray[i].operator +				/* operator must match */
					" AND log.n0_terminal_no = " + transArray[i].pos +				/* pos must match */
					" AND log.n0_xact_no = " + transArray[i].xactnumber + 			/* xactnumber must match */
					" AND log.n0_unique_str_no = " + transArray[i].store +  		/* and store as well */
					" AND log.sz_cpn_ord_no = '" + String.valueOf(transArray[i].sz_cpn_ord_no).replace("'", "''") + "'" + 	/* sz_cpn_ord_no too */
					" AND log.bl_suspended = 1";	/* and suspended = 1 of course, we should delete only those! */		
			SamMain.logger.info("Executing: " + query);
			// The query result comes back as text and is only written to the log; this method does
			// not check it.
			q_result = SendYB.execute(1009, query, ws);
			SamMain.logger.info("RESULT: " + q_result);
		}  

	}
	
	/**
	 * Takes cash through the deposit device. It applies cash rounding when allowed, starts a
	 * PAYMENT operation for amt plus the round total, and polls every 50 ms while refreshing the
	 * amount still due about once a second. It then logs the deposited amount as one tender and,
	 * when the balance is covered, adds rounding and change tenders and calls endOfTransaction. It
	 * returns -1 when the device is offline or reports a login error, otherwise 0, including after
	 * a failed operation.
	 */
	public int handleGunneboCM(int id, int amt, Sam_2 ws) {        //id is the tenderId, amt is the amount to pay
		BaseElvis.logger.info("Starting PAYMENT with GUNNEBO SafePay...");
		boolean _gunneboAvailable = Gunnebo.checkOnlineStatus(ws);
		
		int roundMode = 1;
		int netTotal = ws.T_Manager.getNetTotal();
		int round = 0;
		int modulo = Math.abs(netTotal % Parms.paymentRoundVal);
		
		// Rounding is computed only when netTotal is not a multiple of paymentRoundVal, no round
		// total exists yet, and the payment is not mixed. Otherwise the existing round total,
		// possibly 0, is used as it is.
		if(netTotal % Parms.paymentRoundVal != 0 && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment()) {    //check for rounding

			// modulo is taken against paymentRoundVal here, and netTotal loses its
			// sign; the sign of the adjustment comes only from roundMode.
			modulo = Math.abs(netTotal % Parms.paymentRoundVal);
			netTotal = Math.abs(netTotal);
			
			SamMain.logger.info("(ABS) netTotal: " + netTotal + " modulo: " + modulo + " paymentRoundMode: " + Parms.paymentRoundMode);
			
			// Example for "math": with paymentRoundVal 5, netTotal 1233 gives modulo 3 > 2, so it
			// rounds up by 2 (roundValue +2, total 1235), and 1231 gives modulo 1 and rounds down
			// by 1 (roundValue -1). With any other value the threshold is 5: for 10, modulo 7
			// rounds up by 3 and modulo 5 rounds down by 5.
			if(Parms.paymentRoundMode.equalsIgnoreCase("math")) {
				
				if(Parms.paymentRoundVal == 5) {
					if(modulo > 2) {
						round = (Parms.paymentRoundVal - (modulo));
						roundMode = 1;
					}
					else {
						// netTotal is not negative at this point, so this remainder equals modulo.
						round = (netTotal % Parms.paymentRoundVal); //mod is minor, round down
						roundMode = -1;
					}
				}
				else {
					if(modulo > 5) {
						round = (Parms.paymentRoundVal - (modulo));
						roundMode = 1;
					}
					else {
						round = (netTotal % Parms.paymentRoundVal); //mod is minor, round down
						roundMode = -1;
					}	
				}
				
			} else if(Parms.paymentRoundMode.equalsIgnoreCase("up")) {
				// The outer test ensures modulo is not 0 here, so rounding up adds between 1 and
				// paymentRoundVal-1; for example 5 - 3 = 2.
				round = (Parms.paymentRoundVal - (modulo));
				roundMode = 1;
				
			} else if(Parms.paymentRoundMode.equalsIgnoreCase("down")) {
				round = (netTotal % Parms.paymentRoundVal);
				roundMode = -1;
			}
			
			// A mode other than math, up or down leaves round 0 and roundMode 1, so a zero round
			// total is stored.
			roundValue = round * roundMode;
			
			SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() + "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + roundValue);
			ws.T_Manager.setRoundTotal(roundValue);
		}
		
		// From here amt includes the rounding, so the device is asked for 1235 when amt is 1233
		// and the round total is +2.
		amt += ws.T_Manager.getRoundTotal();    //adds the round tot
		
		// Offline: a single status message is shown as it is, several are joined with "<br>" after
		// each one, and an empty list gives an empty dialog body.
		if(!_gunneboAvailable) {
			String message = "";
			if(Gunnebo.statusMessages.size() > 0) {
				if(Gunnebo.statusMessages.size() == 1)
					message = Gunnebo.statusMessages.get(0);
				if(Gunnebo.statusMessages.size() > 1) {
					for(int i = 0; i < Gunnebo.statusMessages.size(); i++) 
						message += Gunnebo.statusMessages.get(i) + "<br>";
				}
			}
			ws.dialogMsg(ws.lh.getMsg(31, 0), message, null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return -1;
		}
		
		//Show dialog
		JsonObjectNodeBuilder _dialogParms;
		// Device type 20 uses the overlay dialog with the ABORT_OR_CLOSE_CM callback; other
		// devices get an info dialog with the same callback that is updated during the deposit.
		if(ws.getDeviceType() == 20)
		{
			_dialogParms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Image", "wallet"),
					new ParmVal("BalanceDue", ws.formatCurrency.getFormatted(amt)),
					new ParmVal("Speech", ws.lh.getMsg(51457, 0)),
					new ParmVal("Callback", "ABORT_OR_CLOSE_CM"),
					new ParmVal("CallbackText", ws.lh.getMsg(30, 0)),
					new ParmVal("CallbackIcon", "close")
					);
			
			ws.guiHandler.overlayDialog.update(_dialogParms, false, "GUNNEBO");			
		} 
		else 
		{
			_dialogParms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Info1", "Da Pagare: " + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Info2", " "),
					new ParmVal("Info3", " "),
					new ParmVal("Button", "CONTINUA"),
					new ParmVal("Callback", "ABORT_OR_CLOSE_CM")
					);
			
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, "Dialog", "InfoDialogOpen", 0, ws);
		}

		//Start Gunnebo operation
		BaseElvis.logger.warning("Starting GUNNEBO deposit wait...");
		Long _now = System.currentTimeMillis();
		Long _lastDepositCheck = _now;

		// loginError is cleared before starting, so only a login failure of this operation stops
		// the wait below.
		Gunnebo.loginError = false;
		BaseElvis.logger.warning("loginError1: " + Gunnebo.loginError);
		Gunnebo.startOperation(Gunnebo.GunneboOperation.PAYMENT, amt, ws);
		BaseElvis.logger.warning("loginError2: " + Gunnebo.loginError);
		int _depositedAmount = 0;
		// The outer loop runs while the device reports it is running. Each pass processes
		// messages, takes the lock again with 600 if it has lapsed, checks for a login error, and
		// polls the deposit about once a second.
		do 
		{
			ws.messageSpooler.execute();

			//Check if lock is expired and lock it again
			if (!Lock.isLocked()) {
				BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
				Lock.GetLock(ws, 600);
			}

			// This inner loop runs at most once per outer pass: a set loginError returns -1 inside
			// the body, and otherwise the while test is already false.
			do {
				ws.messageSpooler.execute();
				BaseElvis.logger.warning("loginError3: " + Gunnebo.loginError);
				if(Gunnebo.loginError) {
					ws.dialogMsg(ws.lh.getMsg(31, 0), "GUNNEBO Occupata o non Raggiungibile", null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					Gunnebo.loginError = false;
					// Marks the operation as failed before returning, so the device state matches
					// the -1 returned to the caller.
					Gunnebo.operationStatus = Gunnebo.GunneboStatus.PAYMENT_FAILED;
					return -1;
				}
				try { Thread.sleep(50); } catch (InterruptedException e) {};
			} while (Gunnebo.loginError && !ws.isStopped());
			
			_now = System.currentTimeMillis();
			// The deposit is polled only when more than 1000 ms have passed since the last poll.
			// The due amount shown is balance due plus round total minus the amount deposited so
			// far: 1233 + 2 - 1000 = 235.
			if((_now - _lastDepositCheck) > 1000) {
				Gunnebo.Deposit(false, ws);
				_lastDepositCheck = _now;
				_depositedAmount = Gunnebo.getDepositedAmount();

				/* Display the remaining amount to deposit */
				int _due = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() - _depositedAmount;
				_dialogParms = ws.jsonFactory.BuildParms(
						new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
						new ParmVal("Info1", "Da Pagare: " + ws.formatCurrency.getFormatted(_due) + " &euro;"),
						new ParmVal("Info2", " "),
						new ParmVal("Info3", " "),
						new ParmVal("Button", "CONTINUA"),
						new ParmVal("Callback", "ABORT_OR_CLOSE_CM")
						);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", _dialogParms, "Dialog", "InfoDialogUpdate", 0, ws);
			}

			try { Thread.sleep(50); } catch (InterruptedException e) {};			
		} while (Gunnebo.isRunning() && !ws.isStopped());
		BaseElvis.logger.warning("End GUNNEBO deposit wait!");		

		//Close dialog
		if(ws.getDeviceType() == 20)		
			ws.guiHandler.overlayDialog.close(false);
		else
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);


		// Any status other than PAYMENT_SUCCESS opens an error dialog. DISPENSE_NOT_AVAILABLE also
		// prints a missing-change receipt for amt and the temporary deposited amount. The method
		// then carries on, so whatever was deposited is still logged below.
		if(Gunnebo.operationStatus != Gunnebo.GunneboStatus.PAYMENT_SUCCESS) {
			BaseElvis.logger.warning("GUNNEBO payment failed with error: " + Gunnebo.operationError);

			String _errorMessage = "Errore sconosciuto!";
			if(Gunnebo.operationError != null)
				switch(Gunnebo.operationError) {
				case DISPENSE_NOT_AVAILABLE:
					_errorMessage = "Resto non disponibile!";
					Gunnebo.printMissingChangeReceipt(amt, Gunnebo.tmp_depositedAmount, ws.T_Manager.getTransactionNumber(), ws);
					break;
				default:
					break;
				}

			if(_errorMessage != null) {
				_dialogParms = ws.jsonFactory.BuildParms(
						new ParmVal("Title", "Errore!"),
						new ParmVal("Info1", _errorMessage),
						new ParmVal("Info2", " "),
						new ParmVal("Info3", " "),
						new ParmVal("Button", ws.lh.getMsg(30, 0)),
						new ParmVal("Callback", "INFO_DIALOG_CLOSE")
						);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		}

		//Perform logs!
		int _finalDepositedAmount = Gunnebo.getDepositedAmount();
		BaseElvis.logger.info("GUNNEBO payment completed successfully! Deposited amount: " + _finalDepositedAmount);
		if(_finalDepositedAmount > 0) {
			SamMain.logger.info("_finalDepositedAmount PRE LOG: " + _finalDepositedAmount);
			SamMain.logger.info(" getBalanceDue PRE LOG: " + ws.T_Manager.getBalanceDue());
			SamMain.logger.info("getRoundTotal PRE LOG: " + ws.T_Manager.getRoundTotal());

			TenderRecord tender = new TenderRecord();
			tender.n0_id = id;
			tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
			tender.amount = _finalDepositedAmount;
			tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
			tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
			tender.tender_type = "GUNNEBO_SAFEPAY";
			tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
			tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
			tender.bIsChange = false;
			ws.T_Manager.addTender(tender);
		}
		
		
		SamMain.logger.info("_finalDepositedAmount AFTER LOG: " + _finalDepositedAmount);
		SamMain.logger.info(" getBalanceDue AFTER LOG: " + ws.T_Manager.getBalanceDue());
		SamMain.logger.info("getRoundTotal AFTER LOG: " + ws.T_Manager.getRoundTotal());

		// The balance is covered when balance due plus round total is 0 or less. The change tender
		// is the configured change-allowed cash tender from getTenderForChange, or a built-in cash
		// record with id 1 when the lookup returns -1.
		if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
			// log changes
			SamMain.logger.info("logging change: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
			int tenderId = getTenderForChange(ws);
			TenderRecord chgTender = new TenderRecord();

			if(tenderId == -1) {
				SamMain.logger.warning("Tender for Change is not defined!!!");
				chgTender.n0_id = 1;
				chgTender.sz_default_descr = "Contanti";
				chgTender.n0_tender_type = 1;
				chgTender.n0_tender_id_to_log = 1;
				chgTender.tender_type = "CASH";
			}
			else {
				chgTender.n0_id = tenderId;
				chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
				chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
				chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
				chgTender.tender_type = ws.T_Manager.getSzTenderType(chgTender.n0_id);
			}

			chgTender.bIsChange = true;
			chgTender.bl_view_for_declaration = true;
			TenderRecord roundTender; 
			// The rounding tender is added before the change amount is read. When
			// getTenderForRounding returns null, a default record with id 99, tender type 999 and
			// type ARROTONDAMENTO is used.
			if(ws.T_Manager.getRoundTotal() != 0 && ((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0)) {
				roundTender = new TenderRecord();
				roundTender = ws.T_Manager.getTenderForRounding();
				if(roundTender == null) {
					roundTender = new TenderRecord();
					roundTender.n0_id = 99;
					roundTender.sz_default_descr = "Arrotondamento";
					roundTender.n0_tender_type = 999;
					roundTender.n0_tender_id_to_log = 99;
					roundTender.tender_type = "ARROTONDAMENTO";
				}
				roundTender.amount = ws.T_Manager.getRoundTotal();
				ws.T_Manager.addTender(roundTender);
			}
			// The change amount is getBalanceDue() read after the rounding tender has been added.
			chgTender.amount = ws.T_Manager.getBalanceDue();

			SamMain.logger.info("Logging chgTender.amount "+chgTender.amount+" - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal()+"  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())));
			// The change tender is logged only when the change amount is below the round total.
			// Balance -765 with round +2 is logged as -765; balance 0 with round 0 is not.
			if(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) {
				SamMain.logger.info("Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+chgTender.amount+"  0 + ws.T_Manager.getRoundTotal() "+0+ws.T_Manager.getRoundTotal()+"  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())));
				ws.T_Manager.addTender(chgTender);
			}
			else {
				SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
			}
		}

		netTotal = ws.T_Manager.getNetTotal();
		if((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0) {
			try {
				SamMain.logger.fine("Calling endOfTransaction at the end of GUNNEBO payment process");
				endOfTransaction(false, ws);
			} catch (RemoteException e) {
				SamMain.logger.logException(e);
			}
		}

		// The temporary deposit total is cleared after every run of this method, so the next
		// missing-change receipt starts from zero.
		Gunnebo.tmp_depositedAmount = 0;
		BaseElvis.logger.info("GUNNEBO transaction completed successfully");
		return 0;
	}
	
	/**
	 * Pays balanceDue out through a cash device chosen by Parms.changerType. Only one type is
	 * handled, with the scale muted while it runs. Any other type shows an info dialog built from
	 * messages 50072 to 50074 and returns -1.
	 */
	public int handleCashOut(int tenderInd, int balanceDue, Sam_2 ws) {
		switch (Parms.changerType) {
		case "GLORY":
			Scale.setMute(true);
			int rc = handleGloryCashOut(tenderInd,balanceDue, ws);
			Scale.setMute(false);
			BaseElvis.logger.fine("Glory transaction completed with rc = " + rc);
			return rc ;
		}
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(46, 0)),
				new ParmVal("Image", "glory.jpg"),
				new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
				new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
				new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
				new ParmVal("Button", ws.lh.getMsg(30, 0)),
				new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
		return -1;
	}
	
	/**
	 * Dispenses balance. It requests an inventory, sorts the denominations of cash entry 1 in
	 * descending order, and builds a denomination list that covers balance. It then sends that
	 * list with CashOut and waits until the device completes or raises an error event. Success
	 * ends the transaction and returns 0; every failure returns -1.
	 */
	public int handleGloryCashOut(int idSelected, int balance, Sam_2 ws) {
		DenominationType denomtype[];
		if(Glory.isOnlineStatus()) {
			Glory.setTenderId(idSelected);
			Glory.Inventory(false, false, ws);
			
			if(Glory.waitForInventoryResponse(ws)) {
				InventoryResponseData ird = Glory.getIrd();
				// Only index 1 of ird.cash is used. A null inventory, a null cash array or a null
				// denomination list is handled as an incorrect inventory: an error receipt with an
				// empty description is printed and -1 is returned.
				if(ird != null && ird.cash != null && ird.cash[1].denomination != null) {
					Glory.bubbleSortDescending(ird.cash[1].denomination);
					denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, balance); //get an ordered list of how much money we need
				}
				else { //inventory is not correct
					Glory.handleErrorAndPrintReceipt("", false, ws); //let's print a receipt with an empty description 
					BaseElvis.logger.warning("WARNING inventory not received correctly");
					return -1;			
				}
			}
			else { //no inventory at all!
				BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				return -1;
			}
			
			// A null denomination list means the device cannot make up balance from its stock; an
			// error receipt is printed and nothing is dispensed.
			if(denomtype == null) {
				Glory.handleErrorAndPrintReceipt("", false, ws);
				BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
				return -1;
			}
			
			// The denomination list becomes the "denom" array parameter of the CashOut command.
			JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("denom", pArray));
			Glory.CashOut(parm, ws);
			
			//wait until the cash out completes or an error event arrives
			do {
				ws.messageSpooler.execute();
				//Check if lock is expired and lock it again
				if (!Lock.isLocked()) {
					BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
					Lock.GetLock(ws, 600);
				}				
			} while(!ws.isStopped() && !Glory.thereIsAnErrorEvent() && !Glory.isTransactionCompleted());
			
			// An error event has priority over completion. A stopped session with neither flag set
			// falls into the else branch and ends the transaction.
			if(Glory.thereIsAnErrorEvent()) {
				Glory.handleErrorAndPrintReceipt("", false, ws);
				BaseElvis.logger.warning("WARNING Error event received from GLORY");
				return -1;
			}
			else {
					// A RemoteException from endOfTransaction is only printed, and the method
					// still returns 0.
					try {
						SamMain.logger.fine("Calling endOfTransaction after CASH OUT");
						endOfTransaction(false, ws);
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				return 0; 
			}
			
		}
		else {
			// Offline: the operator is told to choose another payment method, and no device
			// command is sent.
			ws.dialogMsg("ATTENZIONE!", "Glory Offline scegli un altro metodo di pagamento", "notfound.png");
			return -1;
		}
	}

    /**
     * Takes cash through the cash device. With beacons on it refuses when another station has the
     * device busy. It refuses when offline, requires two good status reads 500 ms apart, applies
     * rounding, and starts Change for amt plus rounding. It processes messages until the device
     * completes, reports a generic error, or the session stops. It ends the transaction when fully
     * paid, then waits for change pickup and idle, checks the inventory totals and frees the
     * device state.
     */
    public int handleGloryCM(int id, int amt, Sam_2 ws) {
        boolean isCancelOK, isCancelTransaction;
        isCancelOK = isCancelTransaction = false;
        boolean bSkipInventory = false;
        boolean changeCancelSent = false;               // if true Glory.ChangeCancel() was already sent
        Glory gcm = new Glory();
        int transactionResult;
        long startIdleLoop = 0;
        long timeoutForIdle = 0;
        long paymentLoop = 0;
        // Payment wait limit in ms, that is 550 s. When it expires, ChangeCancel is sent once
        // (tracked by changeCancelSent), and the loop keeps waiting for the device to finish.
        long timeoutForPaym = 550000;
        long now = 0L;
        boolean isOnline = Glory.isOnline(ws);
        int roundMode = 1;

        // With beacons on, a busy device blocks the payment with a dialog that waits for the
        // operator and returns -1. A free device is marked busy and announced with a beacon packet
        // before any other check. Every later return path passes "free" to the beacon state first.
        if (Parms.useBeacon) {
            if (Glory.isBusy) {
                if (ws.getDeviceType()!=20) {
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    ws.errorManager.exec("GLORY", "0001", ws.lh.getMsg(51445, 0), ws);
                    String answer = ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                }
                else {
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),10,"GLORY","GLORY occupato",ws.operator_id,"SAM",ws);
                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50299, 0)),
                            new ParmVal("Speech", ws.lh.getMsg(50300, 0)),
                            new ParmVal("Message", ws.lh.getMsg(50301, 0)),
                            new ParmVal("Image", "wallet"),
                            new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
                            new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
                            new ParmVal("CallbackIcon", "checkmark-circle"),
                            new ParmVal("CSSClass", "danger"));

                    ws.guiHandler.overlayDialog.update(parms,true,"GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT",true);
                    SamMain.logger.warning("Glory Station Busy. Input from user is " + answer + ". Close diaglog.");
                    ws.guiHandler.overlayDialog.close(false);
                }
                return -1;
            }
            else {
                // Marks the device busy for other stations; the offline, error and normal exit
                // paths below all set it back to free.
                Beacon.status.glory.setState("busy");
                SamMain.logger.info("Set Glory BUSY. Start Payment phase.");
                if ( Parms.useBeacon && (SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
            }
        }

        // Offline: a notice is shown for 5 s, the state is forced back to free and the three
        // display strings are emptied before returning -1.
        if (!isOnline) {
            JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50303, 0)),
                new ParmVal("Speech", ws.lh.getMsg(50304, 0)),
                new ParmVal("Message", ws.lh.getMsg(50305, 0)),
                new ParmVal("Image", "wallet"),
                new ParmVal("CSSClass", "danger"));

            ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
            try {Thread.sleep(5000);}
            catch (InterruptedException ignored) {}
            ws.guiHandler.overlayDialog.close(false);
            SamMain.logger.info("Glory is temporary offline. Force FREE status!");
            Beacon.status.glory.setState("free");
            if ( Parms.useBeacon && ( SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
            Glory.szToPay = "";
            Glory.szDeposit = "";
            Glory.szChangerStatus = "";
            return -1;
        }

        // Status is read twice, 500 ms apart, and both reads must succeed before the payment
        // starts; otherwise the else branch at the end handles the failure.
        boolean isStatusOK = Glory.Status(ws);
        try { Thread.sleep(500); }
        catch (InterruptedException ignored) {}
        boolean isStatusOK2 = Glory.Status(ws);
        int round = 0;
        // Unlike handleCash and handleGunneboCM, rounding here is computed again on every call,
        // with no check for an existing round total or a mixed payment, and the result is always
        // stored with setRoundTotal.
        int netTotal = ws.T_Manager.getNetTotal();
        int modulo = Math.abs(netTotal % Parms.paymentRoundVal);
        netTotal = Math.abs(netTotal);
        SamMain.logger.info("(ABS) netTotal: " + netTotal +
                " modulo: " + modulo +
                " paymentRoundMode: " + Parms.paymentRoundMode);
        // In "math" mode an exact multiple goes to the round-down branch with round 0. A negative
        // netTotal such as -1233 uses its absolute value: modulo 3 with value 5 gives roundValue
        // +2.
        if (Parms.paymentRoundMode.equalsIgnoreCase("math")) {
            if(Parms.paymentRoundVal ==5) {
                if (modulo > 2) {
                    round = Parms.paymentRoundVal -modulo;
                    roundMode = 1;
                } else {
                    round = netTotal % Parms.paymentRoundVal;
                    roundMode = -1;
                }
            }
            else {
                if (modulo > 5) {
                    round = Parms.paymentRoundVal -modulo;
                    roundMode = 1;
                } else {
                    round = netTotal % Parms.paymentRoundVal;
                    roundMode = -1;
                }
            }
        }

        else if (Parms.paymentRoundMode.equalsIgnoreCase("up")) {
            // An amount that is already a multiple needs no rounding
            round = (Parms.paymentRoundVal -modulo) % Parms.paymentRoundVal;
            roundMode = 1;
        } else if (Parms.paymentRoundMode.equalsIgnoreCase("down")) {
            round = netTotal % Parms.paymentRoundVal;
            roundMode = -1;
        }
        // A mode other than math, up or down leaves round 0, so the round total is stored as 0.
        roundValue = round * roundMode;
        SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() +
                "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + roundValue);
        ws.T_Manager.setRoundTotal(roundValue);
        // amt now includes the rounding, and Change is asked for this amount; for example 1233
        // with +2 asks for 1235.
        amt = amt + ws.T_Manager.getRoundTotal();

        if (isStatusOK && isStatusOK2) {
            if (ws.getDeviceType()==20) {
                // BalanceDue is clamped at 0, so a negative amt is displayed as 0 on the overlay;
                // the title still shows the formatted amt.
                JsonObjectNodeBuilder parm= ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt)+ " &euro;"),
                        new ParmVal("Image","wallet"),
                        new ParmVal("BalanceDue", Math.max(0,amt)),
                        new ParmVal("Speech", ws.lh.getMsg(51457, 0)),
                        new ParmVal("Callback", "ABORT_CM"),
                        new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                        new ParmVal("CallbackIcon", "close"));
                ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
        	}
            else if (ws.getDeviceType()==22) {
                new JsonMessage("GUI","INFO_DIALOG_OPEN",null,null,null,null,0,
                        new InfoDialog(ws.lh.getMsg(51458, 0),null,ws.formatCurrency.getFormatted(amt),null,null,ws.lh.getMsg(49, 0),"ABORT_CM"),ws);
            }
            else {
                new JsonMessage("GUI","INFO_DIALOG_OPEN",null,null,null,null,0,
                        new InfoDialog(ws.lh.getMsg(51458, 0),null,ws.formatCurrency.getFormatted(amt),null,null,"CONTINUA","ABORT_OR_CLOSE_CM"),ws);

            }
            // Async status listening is turned on for the payment and off again after the idle
            // wait in this branch.
            Glory.setListeningAsyncStatus(true);
            ws.setAmtToDeposit(amt);
            Glory.setTenderId(id);
            int totalMoneyBefore, totalMoneyAfter;
            // The inventory total before Change is kept for the mismatch check below, where -1
            // from InventoryTotal is treated as an unavailable reading.
            BaseElvis.logger.info("Glory inventory total before Change(): " + (totalMoneyBefore = Glory.InventoryTotal(ws)));
            gcm.Change(amt,ws);
            BaseElvis.logger.warning("#################### START Cash management");
            Glory.setcMPaymentPhase(true);
            Calendar rightNow = Calendar.getInstance();
            now = paymentLoop = rightNow.getTimeInMillis();
            // The wait ends when the device reports completion, the session stops, or a generic
            // error is flagged. Each pass also takes the lock again with 600 if it has lapsed.
            do{
                ws.messageSpooler.execute();
                if (!Lock.isLocked()) {
                    // The lock may expire during a long cash management: lock again
                    BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
                    Lock.GetLock(ws, 600);
                }

                rightNow = Calendar.getInstance();
                now = rightNow.getTimeInMillis();
                // The time is measured from paymentLoop, which is set once before the loop, so the
                // limit covers the whole payment and not the time since the last message.
                if (now - paymentLoop > timeoutForPaym) {
                    if (!changeCancelSent) {
                        BaseElvis.logger.warning("Timeout for payment is expired sending cancel to glory....");
                        Glory.ChangeCancel(ws);
                        changeCancelSent = true;
                    }
                }
            }while (!(Glory.isTransactionCompleted() || ws.isStopped() || Glory.getGenericError()));
            Glory.setcMPaymentPhase(false);
            BaseElvis.logger.warning("#################### END   Cash management");
            transactionResult = gcm.getTransactionResult();
            SamMain.logger.info("Deposit transaction result is " + transactionResult + " GenericError is " + Glory.getGenericError()+ " ErrorEvent is " + Glory.thereIsAnErrorEvent()  );
            // On a generic error the payment is cancelled, the operator acknowledges, the beacon
            // is set to free and the display strings are emptied before returning -1. Async
            // listening stays on along this path.
            if (Glory.getGenericError()) {
                if (ws.getDeviceType()!=20) {
                    SamMain.logger.warning("WARNING terminating GLORY transaction with generic error -1. Try Cancel()");
                    Glory.ChangeCancel(ws);
                    String answer = ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                }
                else {
                    ParmVal pv01 = new ParmVal("Title", ws.lh.getMsg(50299, 0));
                    ParmVal pv02 = new ParmVal("Speech", ws.lh.getMsg(50300, 0));
                    ParmVal pv03 = new ParmVal("Message", ws.lh.getMsg(50301, 0));
                    ParmVal pv04 = new ParmVal("Image", "wallet");
                    ParmVal pv05 = new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE");
                    ParmVal pv06 = new ParmVal("CallbackText", ws.lh.getMsg(50302, 0));
                    ParmVal pv07 = new ParmVal("CallbackIcon", "checkmark-circle");
                    ParmVal pv08 = new ParmVal("CSSClass", "danger");
                    JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(pv01, pv02, pv03, pv04, pv05, pv06, pv07, pv08);
                    ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                    String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                    SamMain.logger.fine("Got answer " + answer + " going to close overlay and return -1");
                    ws.guiHandler.overlayDialog.close(false);
                    SamMain.logger.warning("WARNING attempting ChangeCancel() after overlayDialog.close()");
                    Glory.ChangeCancel(ws);
                }

                SamMain.logger.fine("Set Glory Status to FREE before to return error");
                Beacon.status.glory.setState("free");
                if ( Parms.useBeacon && (SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
                Glory.szToPay = "";
                Glory.szDeposit = "";
                Glory.szChangerStatus = "";
                return -1;
            }
            // Result 0 or 10 ends the transaction only when the balance due is exactly 0; unlike
            // the cash handler, the round total is not added to this test.
            if((transactionResult == 0 || transactionResult == 10) && ws.T_Manager.getBalanceDue()==0){
                // PAYMENT OK call endOfTransaction!!!!
                try {
                    SamMain.logger.fine("Calling endOfTransaction at the end of GLORY payment process");
                    endOfTransaction(false, ws);
                }
                catch (RemoteException remoteExc) {
                    SamMain.logger.logException(remoteExc);
                }
            }
            // The scanner is disabled and the lock taken again if it has lapsed before
            // waitChangePickUp, which can keep the terminal waiting for a while.
            Scanner.enable(ws,false);
            if (!Lock.isLocked()) Lock.GetLock(ws, 600);             // Lock again if expired

            // The result is read again after the pickup wait, so a change in the device state
            // during the pickup affects the checks below.
            Glory.waitChangePickUp(ws);
            transactionResult = gcm.getTransactionResult();
            // When the result is not 0, a missing-change receipt is printed if anything was
            // deposited, and an error event frees the beacon state straight away.
            if (transactionResult!=0){
                // Cash management did not complete normally
                if (Glory.getDepositedSoFar()!=0) {
                    Glory.printMissingChangeReceipt(Glory.getDepositedSoFar(), Glory.getChangeDispensed(),ws);
                }
                if (Glory.thereIsAnErrorEvent()){
                    // There was an error on the GLORY
                    Beacon.status.glory.setState("free");
                    if ( Parms.useBeacon && (SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
                }
            }
            // Time for waiting for Idle status, after the transaction ends
            rightNow = Calendar.getInstance();
            // The idle wait is 3 s after result 0 and 5 s otherwise. On timeout bSkipInventory is
            // set, so the inventory comparison is skipped.
            now =  startIdleLoop = rightNow.getTimeInMillis();
            timeoutForIdle = (transactionResult == 0? 3000 : 5000);
            do{
                // Just to handle JEvents and wait for Idle
                ws.messageSpooler.execute();
                rightNow = Calendar.getInstance();
                now = rightNow.getTimeInMillis();
                if (now - startIdleLoop > timeoutForIdle){
                    BaseElvis.logger.warning("Idle NOT received within " + timeoutForIdle/1000 + " sec(s)");
                    bSkipInventory = true;
                    break;
                }
            } while (! (Glory.isIdle() || ws.isStopped() ) );
            BaseElvis.logger.info("*****************************");
            BaseElvis.logger.info("It is time to close modal dialog after idle state received or timeout");
            BaseElvis.logger.info("transactionResult: "+ transactionResult);
            BaseElvis.logger.info("Glory.getSzEventError(): "+ Glory.getSzEventError());
            BaseElvis.logger.info(" Glory.thereIsAnErrorEvent(): "+ Glory.thereIsAnErrorEvent());
            BaseElvis.logger.info("Glory.getGenericError(): "+  Glory.getGenericError());
            BaseElvis.logger.info("*****************************");

            // An error event adds a fixed 5 s pause before the dialog is closed.
            if (Glory.thereIsAnErrorEvent()) {
                BaseElvis.logger.info("SONO IN WAIT SYNC");
                try{Thread.sleep(5000L);} catch(InterruptedException e){e.printStackTrace();}
            }
            new JsonMessage("GUI","INFO_DIALOG_CLOSE",null,null,null,null,0,null,ws);
            if (ws.getDeviceType()==20) ws.guiHandler.overlayDialog.close(false);
            // Do IN-OUT inventory if idle has been received and the received transaction is not a partial deposit

            if (bSkipInventory || Glory.getPartialDeposited()!=0){
                // The inventory check is skipped when idle was not received or part of the payment
                // was a partial deposit, because the before and after totals would not match
                // deposited minus change.
                BaseElvis.logger.warning("Glory inventory SKIPPED because GLORY is NOT in idle state or mixed payment!");
            }
            else {
                // Glory in idle state and this is not the partial deposit.
                int depositedByGlory = gcm.getTotalDeposited();
                int toBeDeposited = ws.getAmtToDeposit();
                int changeDispensed = Glory.getChangeDispensed();

                BaseElvis.logger.info("Glory inventory total after Change(): " + (totalMoneyAfter = Glory.InventoryTotal(ws)));
                // The expected change in inventory is deposited minus dispensed. With a total of
                // 10000 before, 2000 deposited and 765 given as change, the total after must be
                // 11235. Any other total raises an alert with level 20, or level 50 when either
                // total is -1.
                int totalDifference = totalMoneyAfter - totalMoneyBefore;
                if (totalDifference != (depositedByGlory - changeDispensed)) {
                    // The mismatch can be reported only if both inventory totals are available
                    if (totalMoneyBefore != -1 && totalMoneyAfter != -1) {
                        // The reported difference is the amount to deposit minus the net amount
                        // kept: to deposit 1235, deposited 2000, change 765 gives 0.
                        int moneyOnePositiveValue = toBeDeposited-(depositedByGlory - changeDispensed);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: Total before = " + totalMoneyBefore);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: Total after  = " + totalMoneyAfter);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: To Deposit   = " + toBeDeposited);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: Deposited    = " + depositedByGlory);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: Change       = " + changeDispensed);
                        BaseElvis.logger.warning("====> Glory inventory mismatch: Difference   = " + moneyOnePositiveValue);
                        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),20,"GLORY INVENTORY MISMATCH", "Totale prec.= "+totalMoneyBefore+" Totale dopo = "+totalMoneyAfter+" Da depositare = "+toBeDeposited + " Differenza = " + moneyOnePositiveValue,ws.operator_id,"SAM",ws);
                    } else {
                        SamMain.logger.warning("Impossible to check inventory because total before = " + totalMoneyBefore +
                                " and total after = " + totalMoneyAfter);
                        BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(),50,"GLORY INVENTORY MISSING", "Inventory non eseguito  " + (totalMoneyBefore == -1 ? " prima della " : " dopo la "  ) +"transazione",ws.operator_id,"SAM",ws);
                    }
                } else {
                    BaseElvis.logger.fine("Glory inventory correct!");
                }

            }
            BaseElvis.logger.info("It is time to close modal dialog!!!");
            new JsonMessage("GUI","INFO_DIALOG_CLOSE",null,null,null,null,0,null,ws);
            Beacon.status.glory.setState("free");
            Glory.setListeningAsyncStatus(false);
            // Device type 20 keeps the scanner disabled after the payment; all other device types
            // enable it again.
            if(ws.getDeviceType()==20) Scanner.enable(ws,false);
            else Scanner.enable(ws,true);
            isCancelOK = Glory.isCancelOK();
            isCancelTransaction = Glory.isCancelTransaction();
            // Result 1, or a cancel that the device confirmed, returns -1; any other result,
            // including one that already ended the transaction, empties the display strings and
            // returns 0.
            if ((transactionResult == 1 || (isCancelTransaction && isCancelOK))) {
                SamMain.logger.warning("GLORY Payment ABORTED transactionResult is " + transactionResult +
                        " cancelOk is " + isCancelOK + " isCancelXact = " + isCancelTransaction);
                return -1;
            }
            else{
                if (ws.getDeviceType() == 22) {
                    ws.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE",null,null,null,0,ws);
                }
                Glory.szToPay = "";
                Glory.szDeposit = "";
                Glory.szChangerStatus = "";
                return 0;
            }
        } else {
            // Failed status reads: on devices other than 20, a bill or coin status of 1500 or -1
            // is shown as a busy device. Otherwise showGloryStatus decides, and a false result
            // resets the device and waits for the operator. Device 20 shows the standard overlay
            // instead.
            if (ws.getDeviceType() != 20) {
                String answer = "";
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                int billStatus = Glory.getBillStatus();
                int coinStatus = Glory.getCoinStatus();
                SamMain.logger.info("billStatus " + billStatus);
                SamMain.logger.info("coinStatus " + coinStatus);

                if (billStatus == 1500 || coinStatus == 1500 ||  billStatus == -1 || coinStatus == -1 ) {
                    ws.dialogMsg("Attenzione", "Sistema Glory occupato", "notfound.png");
                    answer = ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    Glory.beaconSetState("free");
                    return -1;
                }
                else {
                    if (!Glory.showGloryStatus(ws)) {
                        Glory.Reset(ws);
                        answer = ws.waitSync.execute("GENERIC_INPUT", false);
                        Glory.beaconSetState("free");
                        return -1;
                    }
                    Glory.beaconSetState("free");
                }
            } else {
                ParmVal pv01 = new ParmVal("Title",ws.lh.getMsg(50299, 0));
                ParmVal pv02 = new ParmVal("Speech",ws.lh.getMsg(50300, 0));
                ParmVal pv03 = new ParmVal("Message",ws.lh.getMsg(50301, 0));
                ParmVal pv04 = new ParmVal("Image","wallet");
                ParmVal pv05 = new ParmVal("Callback","OVERLAY_DIALOG_CLOSE");
                ParmVal pv06 = new ParmVal("CallbackText",ws.lh.getMsg(50302, 0));
                ParmVal pv07 = new ParmVal("CallbackIcon","checkmark-circle");
                ParmVal pv08 = new ParmVal("CSSClass","danger");
                JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(pv01,pv02,pv03,pv04,pv05,pv06,pv07,pv08);
                ws.guiHandler.overlayDialog.update(parms, true, "GLORY");
                String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT",true);
                ws.guiHandler.overlayDialog.close(false);
                SamMain.logger.info("Glory not ready. Force FREE status! Answer is "+answer);
                Beacon.status.glory.setState("free");
                if ( Parms.useBeacon && (SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
            }
            // A negative amt prints a missing-change receipt for its absolute value; for example
            // -500 is printed as 500. All paths through this branch then return -1.
            if (amt<0) Glory.printMissingChangeReceipt(amt*-1, amt,ws);
            Glory.szToPay = "";Glory.szDeposit = "";Glory.szChangerStatus = "";
            return -1;
        }
    }

    /**
     * Starts a deposit through JHIM and blocks on its replies. "ABORT_CM" ends the deposit with
     * code 1 and returns -1, and "CM_CLOSED" closes the dialog and returns 0. Other replies,
     * including null, keep the loop going while the balance due is not 0 and the session runs. The
     * loop runs at least once.
     */
    public int handleJavaposCM(int id, int amt, Sam_2 ws) {
        Changer.setbInside(false);
        ws.jsonFactory.sendJson("JHIM", "CASHM", null, "Changer", "deposit", 0, ws);

        do {
            // waitSync on "JHIM" returns the next JHIM reply as text. Reply kinds other than the
            // two compared below are ignored here.
            String ret = ws.waitSync.execute("JHIM", false);
            if (ret != null) {

                if (ret.equalsIgnoreCase("ABORT_CM")) {
                    SamMain.logger.warning("Deposit Operation aborted by user");
                    Changer.setbInside(false);
                    Changer.endDeposit(1, ws);
                    return -1;
                }
                else if (ret.equalsIgnoreCase("CM_CLOSED")) {
                    ws.jsonFactory.sendJson("GUI","INFO_DIALOG_CLOSE",null,null,null,0,ws);
                    return 0;
                }
            }
        } while( (ws.T_Manager.getBalanceDue()!=0) && !ws.isStopped() );
        return 0;
    }

 /**
  * Entry point for cash taken by a device. It needs JHIM and the lock, stores amt as the amount to
  * deposit, and opens a payment dialog for every changer type except the one whose handler builds
  * its own. It then dispatches on Parms.changerType. Unknown types show an info dialog and return
  * -1.
  */
 public int handleCashManagement(int id, int amt, Sam_2 ws) 
  {
 	// number formatting
     FormatCurrency fc = new FormatCurrency();
  
     // Without JHIM no device can be reached, so the payment is refused before any dialog or lock.
     if (ws.getNoJhim()) {
     	return -1;
     }
          
     // lock Java Hardware Interface Manager
     if (Lock.GetLock(ws, 600) != 1) {
  		BaseElvis.logger.warning("JHIM not locked Deposit aborted!");
  		return -1;
     }
     	
 	// update state variables
     ws.setAmtToDeposit(amt);
 		
 	// toPay joins message 27 with the formatted amount and is shown in the dialog body.
 	String toPay = ws.lh.getMsg(27, 0)+
 	" "+fc.getFormatted(ws.getAmtToDeposit());

 	// The changer type compared here opens its own dialog inside its handler, so it is excluded to
 	// avoid two dialogs.
 	if (!Parms.changerType.equals("GLORY")) {
		
 		if (ws.getDeviceType() == 20) {
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title",ws.lh.getMsg(50306, 0)+ fc.getFormatted(ws.getAmtToDeposit())+" &euro;"), 
				new ParmVal("Image","wallet"), 
				new ParmVal("Message", toPay),
				new ParmVal("Speech", ws.lh.getMsg(50307, 0)),
				new ParmVal("BalanceDue", Math.max(0, ws.getAmtToDeposit())),
				new ParmVal("CashDeposited", 0),
				new ParmVal("Callback", "ABORT_CM"),
				new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
				new ParmVal("CallbackIcon", "close")
			);

			ws.guiHandler.overlayDialog.update( parm, false, "GLORY");
		} else {		

			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Title", ws.lh.getMsg(46, 0)),
				new ParmVal("Image", "glory.jpg"),
				new ParmVal("Info1", toPay),
				new ParmVal("Info2", ws.lh.getMsg(47, 0)),
				new ParmVal("Info3", ws.lh.getMsg(48, 0)),
				new ParmVal("Button", ws.lh.getMsg(49, 0)),
				new ParmVal("Callback", "ABORT_CM")
				);
			
			ws.jsonFactory.sendJson( 
				"GUI", 			// Target
				"INFO_DIALOG_OPEN", 	// Reason
				parm,
				"Dialog", 	// Parm name
				"InfoDialogOpen", 	// Param value
				0, 		// wPos
				ws);
		}
 	 }
	
 	int rc = -1;
 	switch (Parms.changerType) {
	case "GUNNEBO":
		// The scale is muted while either device handler runs and unmuted as soon as the handler
		// returns, whatever the return code.
		Scale.setMute(true);	
  		rc = handleGunneboCM(id, amt, ws);
  		Scale.setMute(false);
  		BaseElvis.logger.fine("GUNNEBO transaction completed with rc = "+rc);
 		return rc;
 	case "GLORY":
 		Scale.setMute(true);	
  		rc = handleGloryCM(id, amt, ws);
 		Scale.setMute(false);
 		BaseElvis.logger.fine("Glory transaction completed with rc = "+rc);
 		return rc;
 	case "JAVAPOS":
 		rc = handleJavaposCM(id, amt, ws);
 		return rc;
 	}

	JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
		new ParmVal("Title", ws.lh.getMsg(46, 0)),
		new ParmVal("Image", "glory.jpg"),
		new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
		new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
		new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
		new ParmVal("Button", ws.lh.getMsg(30, 0)),
		new ParmVal("Callback", "INFO_DIALOG_CLOSE")
		);

	ws.jsonFactory.sendJson( 
		"GUI", 	// Target
		"INFO_DIALOG_OPEN", 	// Reason
		parm,
		"Dialog", 	// Parm name
		"InfoDialogOpen", // Param value
		0, 		// wPos
		ws);
 
 	return -1;
  }
 /**
  * Finds the change tender: the lowest n0_id among cash tenders that allow change for this company
  * whose logo and store match the session or are null. Returns -1 when the query result is not OK;
  * callers then use a built-in cash record with id 1.
  */
 private int getTenderForChange(Sam_2 ws){
 	  String qry = "SELECT n0_id FROM tender " +
  	  "WHERE bl_change_allowed = true " +
  	  "AND bl_is_cash = true "
   + " AND n0_company_id = " + ws.Company_id
  	  + " AND (n0_logo_id = " + ws.operatorLogIn.getLogo() + " OR n0_logo_id IS null)"
  	  + " AND (n0_store_id = " + ws.Store_id + " OR n0_store_id IS null)"
  	  + " ORDER BY n0_id LIMIT 1";
 	  int tndId = -1;
 	 SamMain.logger.fine("Change select: "+qry);
 	 String result = SendYB.execute(1002, qry, ws, ws.dbManager, SamMain.pgPool);
 	 SamMain.logger.fine("Tender change id is: "+result);
 	 if (!BaseElvis.isQueryResultOk(result)) {
 		 return tndId;
 	 }
		// A result marked OK must be a bare decimal id here, because it is parsed directly as an
		// int.
		tndId = Integer.parseInt(result);
 	 
 	 return tndId;
 	 
  }
 
 /**
  * Finalizes the current e-commerce order with the order service and then takes the cash through
  * handleCash. If there is no current order, or the reply status is "KO", it returns -7. A null
  * reply, or any other status, continues to handleCash. Exceptions are logged and leave -7 as the
  * result.
  */
 int handleEureCartOrder(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) 
  {
 	int paymentResult = -7;

 	BaseElvis.logger.info("handleEureCartOrder START");
 	
 	try {

 		// The method stops early when no order is loaded; -7 tells the caller that nothing was
 		// paid.
 		if (SamMain.eureCartClient.currentOrder == null) {
 			BaseElvis.logger.info("handleEureCartOrder ABORTED because NO ORDER available!!");

 			ws.dialogMsg(ws.lh.getMsg(51342, 0), ws.lh.getMsg(51604, 0), null);
 			ws.waitSync.execute("GENERIC_INPUT", false);
 			
 			ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
 			
 			return paymentResult;
 		}

 		EureCartOrder currentOrder = SamMain.eureCartClient.currentOrder;

 		BaseElvis.logger.info("handleEureCartOrder - status is: " + currentOrder.getStatus());
 		BaseElvis.logger.info("handleEureCartOrder - is home delivery: " + currentOrder.isHomeDelivery());
 		BaseElvis.logger.info("handleEureCartOrder - is store delivery: " + currentOrder.isStoreDelivery());
 		BaseElvis.logger.info("handleEureCartOrder - payment mode is: " + currentOrder.getPaymentMode());
 		BaseElvis.logger.info("handleEureCartOrder - total is: " + currentOrder.totalIncTax);
 		BaseElvis.logger.info("handleEureCartOrder - pre-allocated total is: " + currentOrder.totalPreAllocated);

 		// Divides by 100 and keeps two decimals: 1233 becomes 12.33, which is sent as the text
 		// "12.33" to the finalize call.
 		double eureCartTotal = (double)Math.round(((double)amt/100) * 100) / 100;

 		// show an info dialog to inform that Eurecart has to be notifed
 		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
 				new ParmVal("Title",ws.lh.getMsg(51703, 0)), 	
 				new ParmVal("Info3",ws.lh.getMsg(51704, 0)+" "+ws.lh.getMsg(50288, 0)), 
 				new ParmVal("Image","spinner"),
 				new ParmVal("Button", ""),
 				new ParmVal("Callback", "NONE") // prevent user to close manually				
 				);					
 		ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

 		// Device id, operator and total are passed as text, and the last four arguments are the
 		// fixed text "?". The waiting dialog stays open until this call returns.
 		EureCartSetPaidResponse response = SamMain.eureCartClient.onFinalizeCurrentOrder(""+ws.device_id.deviceid, ws.operatorLogIn.theUser.user, ""+eureCartTotal, "?", "?", "?", "?");

 		//close Eurecart Info Dialog
 		ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 

 		// The reply dialog shows "Errore" and "Codice Errore" lines for "KO", a success text for
 		// "OK", and no body for any other status.
 		if (response != null) {
 			String title = "Chiusura Ordine: " + response.status;
 			String message = "";

 			if (response.status.equals("KO")) {
 				if (response.message != null) {
 					message += "Errore: " + response.message;
 					message += "<br>";
 				}
 				if (response.code != null) {
 					message += "Codice Errore: " + response.code;
 					message += "<br>";
 				}				
 			}

 			if (response.status.equals("OK")) {
 				message = "Ordine finalizzato correttamente!";
 			}				

 			// An empty body is passed to dialogMsg as null rather than "".
 			if (message.equals("")) {
 				message = null;
 			}

 			ws.dialogMsg(title, message, null);
 			ws.waitSync.execute("GENERIC_INPUT", false);

 			ws.jsonFactory.sendJson( "GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
 			
 			// Only "KO" stops the payment; once the order is finalized, the cash is recorded by
 			// handleCash.
 			if (response.status.equals("KO")) {
 				return paymentResult;
 			}
 		}			

 		paymentResult = handleCash(code, type, amt, ticketQty, szCustData, szAccData, ws);  	
 	} catch (Exception e) {
 		BaseElvis.logger.logException(e);
 	}

 	BaseElvis.logger.info("handleEureCartOrder END");

 	return paymentResult;
  }
 
 /**
  * Records the tender for code with amount amt. It applies cash rounding when allowed, moves the
  * cash amount to the rounded balance in three cases, and adds the tender. When the balance plus
  * round total is covered, it adds rounding and change tenders and calls endOfTransaction with the
  * tender's drawer setting. It returns 0, or -1 when endOfTransaction throws.
  */
 int handleCash(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws) 
  {
  TenderRecord tender = new TenderRecord();
  TenderRecord chgTender = null; 
  TenderRecord roundTender = null; 
  int xctType= ws.T_Manager.get_xact_type();
  int roundMode=1;
  int netTotal = ws.T_Manager.getNetTotal();
  int round=0;
  boolean isUsrInp = ws.T_Manager.isbUserInput();
  boolean performCashRounding = true;
  // The record comes from the transaction manager for this tender id, so the amount and customer
  // fields below are set on that record before addTender.
  tender=ws.T_Manager.getTenderRecordById(code);
  tender.amount = amt;
  tender.szCustName = szCustData;
  tender.szAccountNum = szAccData;
  // The ticket count is kept only for type "NOTPAID"; every other type records 0 tickets.
  if("NOTPAID".equalsIgnoreCase(type)) {
	  tender.numOfTickets = ticketQty;
  }
  else {
	  tender.numOfTickets = 0;
  }
 
  // When the operator typed an amount equal to |netTotal|, the round total is set to 0 and no
  // rounding is applied. For example, net 1233 paid with a typed 1233 is recorded as 1233.
  if (isUsrInp && amt == Math.abs(netTotal) )
  {
	     ws.T_Manager.setRoundTotal(0);
	     performCashRounding = false;
	     SamMain.logger.info("Set Round Total = 0 because of User input ["+ amt +"] = to NetTotal("+ netTotal +")");
  }	     	     
  
     SamMain.logger.info("rtConfigured = "+ws.isRTConfigured()+
	                 " netTotal "+netTotal+
	                 " tender type "+ type+
	                 " amount "+amt +
	                 " tenderCount "+ws.T_Manager.getTenderCount());

     //ROUNDING
     if (xctType!= 13 &&
    		 xctType != 12 &&
    		 "CASH".equalsIgnoreCase(type) &&
    		 (netTotal % Parms.paymentRoundVal) != 0 &&  			
    		 performCashRounding && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment())
     {
    	 // Rounding needs a cash type, a transaction type other than 12 and 13 (13 is set by
    	 // sellVoucherForConversion), a non-multiple netTotal, no user-input override, no existing
    	 // round total and no mixed payment.
    	 int modulo = Math.abs(netTotal%Parms.paymentRoundVal);
    	 netTotal = Math.abs(netTotal);
  	SamMain.logger.info("(ABS) netTotal: "+netTotal+" modulo: "+modulo+
  			    " paymentRoundMode: "+Parms.paymentRoundMode);
  	// Example for "math": with value 5, net 1233 has modulo 3 and rounds up by 2; net 1231 has
  	// modulo 1 and rounds down by 1. With any other value, remainders above 5 round up.
  	if(Parms.paymentRoundMode.equalsIgnoreCase("math")){
  		if(Parms.paymentRoundVal == 5){
  			// with a rounding value of 5, remainders above 2 round up, the others round down
	  		if(modulo>2){
	  			round = Parms.paymentRoundVal -modulo;
	  			roundMode = 1;
	  		}else{
	  			round = netTotal%Parms.paymentRoundVal;
	  			roundMode = -1;
	  		}
  		}else{
	  		if(modulo>5){
	  			round = Parms.paymentRoundVal -modulo;
	  			roundMode = 1;
	  		}else{
	  			round = netTotal%Parms.paymentRoundVal;
	  			roundMode = -1;
			}
		}
  	}else if(Parms.paymentRoundMode.equalsIgnoreCase("up")){
  			// The outer test ensures modulo is not 0, so rounding up adds between 1 and
  			// paymentRoundVal-1.
  			round = Parms.paymentRoundVal -modulo;
  			roundMode=1;
  	}else if(Parms.paymentRoundMode.equalsIgnoreCase("down")){
			round = netTotal%Parms.paymentRoundVal;
			roundMode = -1;
  	}
		// A mode other than math, up or down leaves round 0, so the stored round total is 0.
		roundValue = round*roundMode;
  	SamMain.logger.info("Logging rounding record to adjust balanceDue "+ ws.T_Manager.getBalanceDue() +"(round : "+ round +" * " +" roundMode "+roundMode+" = roundValue"+roundValue);
		
	ws.T_Manager.setRoundTotal(roundValue);
     }
     
     // Cash amounts are moved to the rounded balance. With +2 on balance 1233, a tender of exactly
     // 1233, or above 1233 and below 1235, becomes 1235. With -1 on balance 1231, a tender above
     // 1230 and at most 1231 becomes 1230. Other amounts are kept, leaving change or a remaining
     // balance.
     if ("CASH".equalsIgnoreCase(type) && tender.amount == ws.T_Manager.getBalanceDue() && ws.T_Manager.getRoundTotal() > 0) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     else if ("CASH".equalsIgnoreCase(type) && tender.amount  > ws.T_Manager.getBalanceDue() && tender.amount < (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) && ws.T_Manager.getRoundTotal() > 0) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     else if ("CASH".equalsIgnoreCase(type) && tender.amount  > (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) && ws.T_Manager.getRoundTotal() < 0 && tender.amount <= ws.T_Manager.getBalanceDue()) { 
		 tender.amount =  ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal();
     }
     
     SamMain.logger.info("HANDLECASH balanceDue: "+ws.T_Manager.getBalanceDue()+"  roundtotal: "+ws.T_Manager.getRoundTotal()+" inputAMT: "+tender.amount);
     
     // The logging ids, tender type and fiscal ids are taken from the tender definition for code,
     // after the amount has been fixed.
     tender.n0_tender_id_to_log=ws.T_Manager.getTenderIdToLog(code);
     tender.n0_tender_type=ws.T_Manager.getN0TenderType(code);
     tender.tender_type=ws.T_Manager.getSzTenderType(code);
     tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(code);
     tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(code);
     
     ws.T_Manager.addTender(tender);
     
     // The balance is covered when balance due plus round total is 0 or less; for example balance
     // -765 with round +2 gives -763, which closes the transaction.
     if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0)
     {
    	 ////// Logging Change amount /////////
    	SamMain.logger.info("logging change: "+(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
    	int tenderId =getTenderForChange(ws);
		   /*	First cash tender that allows change, with logo_id null or same as cashier,
		    *  store_id null or same as station; if none is found a default cash record is used
		    */
		   chgTender = new TenderRecord(); 
		   if(tenderId==-1){
			   SamMain.logger.warning("Tender for Change is not defined!!!");
			   chgTender.n0_id=1;
			   chgTender.sz_default_descr = "Contanti";
			   chgTender.n0_tender_type = 1;
			   chgTender.n0_tender_id_to_log = 1;
			   chgTender.tender_type = "CASH";
		   }else{
			   chgTender.n0_id = tenderId;
			   chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
			   chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
			   chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
			   chgTender.tender_type=ws.T_Manager.getSzTenderType(chgTender.n0_id);
		   }
		   chgTender.bIsChange = true;
		   chgTender.bl_view_for_declaration = true;
    
		   // Adding round_total as a tender
		   if(ws.T_Manager.getRoundTotal() !=0 && (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) ){
			   roundTender = new TenderRecord();
			   roundTender=ws.T_Manager.getTenderForRounding();
			   if(roundTender==null){
				   // no rounding tender configured: use a default one
				   roundTender = new TenderRecord();
				   roundTender.n0_id = 99;
				   roundTender.sz_default_descr = "Arrotondamento";
				   roundTender.n0_tender_type = 999;
				   roundTender.n0_tender_id_to_log = 99;
				   roundTender.tender_type = "ARROTONDAMENTO";
			   }
			   roundTender.amount=ws.T_Manager.getRoundTotal();
			   ws.T_Manager.addTender(roundTender);
		   }
		   
		   // The change amount is getBalanceDue() read after the rounding tender has been added.
		   // It is logged only when below the round total: -765 against +2 is logged, while 0
		   // against 0 is not.
		   chgTender.amount = ws.T_Manager.getBalanceDue();    
			SamMain.logger.info( "Logging chgTender.amount "+chgTender.amount+" - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal()+ "  "+ (chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) );
		   if(chgTender.amount < 0 + ws.T_Manager.getRoundTotal()){ //there are residual on customer hands
			   SamMain.logger.info( "Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+ chgTender.amount+"  0 + ws.T_Manager.getRoundTotal() "+ 0 + ws.T_Manager.getRoundTotal()+  "  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) );
			   ws.T_Manager.addTender(chgTender);
		   }else{
			   SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
		   }
     }
    
     // if balance is zero (balanceDue plus roundTotal <= 0) I close the transaction
     netTotal = ws.T_Manager.getNetTotal();
     SamMain.logger.info("It is time to close transaction? balanceDue "+ws.T_Manager.getBalanceDue()+
    		 			" amount paid "+tender.amount+" netTotal "+netTotal+" difference "+(netTotal-(tender.amount)));
     // The drawer opens according to the tender's getOpenDrawer setting. A RemoteException returns
     // -1; otherwise the method returns 0 whether or not the transaction was closed.
     if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
       try {
  	 SamMain.logger.fine( "Calling endOfTransaction after CASH payment"  );
  	 endOfTransaction(ws.T_Manager.getOpenDrawer(code), ws);
  	 return 0;
       } catch (RemoteException re) {
  	 SamMain.logger.severe( "Remote exception on endOfransaction "+re.toString()  );
  	 return -1;
       }//End of catch
     }
     return 0;
  }

 /**
  * Returns -1 when the prepaid request fails, else 0.
  */
 int handleCashMobile(int id, int amt, Sam_2 ws) throws java.rmi.RemoteException 
  {
     // Shows a waiting dialog and requests a prepaid payment of amt for ws.cashMobileNik through
     // sendPrePaidRequest. On success it adds the tender and ends the transaction only when the
     // balance due is exactly 0. A RemoteException from endOfTransaction is logged and still
     // returns 0.
     String toSend;
       
     if (ws.getDeviceType() == 20) {
 		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
 			new ParmVal("Title", ws.lh.getMsg(50, 0)),
 			new ParmVal("Image", "credit-card"),
 			new ParmVal("Message", ws.lh.getMsg(51, 0)),
 			new ParmVal("BalanceDue", Math.max(0, amt)),
 			new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
 			new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
 			new ParmVal("CallbackIcon", "close")
 			);
 		
 		ws.guiHandler.overlayDialog.update( parm, false, "CASHMOBILE");
 		
     } else {	 

    	JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
			new ParmVal("Title", ws.lh.getMsg(50, 0)),
			new ParmVal("Info1", amt),
			new ParmVal("Info2", ws.lh.getMsg(51, 0)),
			new ParmVal("Info3", ws.lh.getMsg(48, 0)),
			new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
			new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
			);
		
		ws.jsonFactory.sendJson( 
			"GUI", 			// Target
			"INFO_DIALOG_OPEN", 	// Reason
			parm,
			"Dialog", 	// Parm name
			"InfoDialogOpen", 	// Param value
			0, 		// wPos
			ws);		
  
     }	
    
       /*
       <command-number>,<nik>,<amount>,<transaction-identifier>,<credit-target>,
       <transaction-lane>,<operator-number>,<device-identifier>
       */                    
       toSend = new String("10," + ws.cashMobileNik + "," + amt + "," + 
     ws.T_Manager.getTransactionNumber() + ws.Store_id + "," + ws.Pos_id
     + "," + ws.operator_id + ",24");
       SamMain.logger.info( "SENDING :"+ toSend  );
       // The prepaid server is contacted before any tender is added, so a failed request leaves
       // the transaction unchanged.
       int rc = sendPrePaidRequest(amt,ws);
       if (rc == -1) 
       	return -1;
    
       // The tender is built from the definition for id with the full amt; no rounding or change
       // is applied on this route.
       TenderRecord tender = new TenderRecord();
       tender.n0_id = id;
       tender.sz_default_descr=ws.T_Manager.getTndDefaultDescr(id);
       tender.amount = amt;
       tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
       tender.n0_tender_type=ws.T_Manager.getN0TenderType(id);
       tender.tender_type=ws.T_Manager.getSzTenderType(id);
       tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
       tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
       
       ws.T_Manager.addTender(tender);
       // if balance is zero close the transaction
       if (ws.T_Manager.getBalanceDue() == 0) {
     try {
  	 SamMain.logger.fine( "Calling endOfTransaction at the end of "+
  	    "Cash Mobile payment"  );
  	 endOfTransaction(false, ws);
  	 return 0;
     } catch (RemoteException re) {
  	 SamMain.logger.severe( "Remote exception on endOfransaction "+re.toString()  );
  	 return 0;
     }//End of catch
   }
   return 0;
  }

	/*
	 * exitCallback= 0 OK -1 Not OK -2 Not managed; on voucher conversion the voucher value
	 */
	public int handleReturnVoucher(int id, String type, boolean isVoucherConversion, Sam_2 ws) throws RemoteException {
		// Reads a voucher code from input or scanner and values it. With isVoucherConversion it
		// sells the value as a voucher item and returns that value. Otherwise the voucher is used
		// as a tender capped at the balance due. A voucher larger than the balance either sells
		// the excess as a refund voucher item, when direct printing is possible, or raises error
		// 0037 and returns -1. A cancelled input returns -2.
		int voucherValue = 0;
		int exitCallback = 0;

		String[] waitFor = new String[2];
		Scanner.enable(ws, true);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50308, 0)), new ParmVal("Image", "operator.png"),
				new ParmVal("Label", ws.lh.getMsg(50309, 0)), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "20"), new ParmVal("Default", ""));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);

		waitFor[0] = "GENERIC_INPUT";
		waitFor[1] = "LOOKUP";
		// The wait accepts either GENERIC_INPUT or LOOKUP, so the code can be typed into the
		// dialog or scanned.
		String voucherCode = ws.waitSyncCallBack.execute(waitFor, true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		SamMain.logger.info(new StringBuilder("Voucher Code is: ").append(voucherCode).toString());

		// "-1" from the wait means the input was abandoned; the scanner is disabled and -2 is
		// returned without touching the transaction.
		if (voucherCode.equalsIgnoreCase("-1")) {
			Scanner.enable(ws, false);
			exitCallback = -2;
		} else {
			// Codes starting with "051" are not looked up. The operator types their value, and a
			// cancelled, non-numeric or non-positive entry returns -1.
			if (!voucherCode.startsWith("051"))
				voucherValue = ws.sellItem.checkVoucher(voucherCode, ws);
			else{
				voucherValue=promptForAmount("Conversione Buono Reso", "Immettere Valore",ws);
				ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
				if (voucherValue == -1){
					Scanner.enable(ws, false);
					return -1;
				}
			}
			SamMain.logger.info(new StringBuilder("Voucher value is: ").append(voucherValue).toString());

			// checkVoucher refuses with a negative value: -1, and for a fidelity-service coupon also -2
			// (no promotion for it) and -3 (no answer)
			if (voucherValue < 0) {
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				Scanner.enable(ws, false);
				return -1;
			}
			
			// Conversion path: the voucher is sold as an item worth voucherValue and its code is
			// stored. The value itself is returned, so callers must tell it apart from 0 and the
			// negative codes.
			if (isVoucherConversion) {
				sellVoucherForConversion(voucherValue, ws);
				SamMain.logger.info(new StringBuilder("Setting Voucher code ").append(voucherCode).toString());
				ws.T_Manager.setVoucherCode(voucherCode);
				Scanner.enable(ws, false);
				exitCallback = voucherValue;
				return exitCallback;
			}
			
			// When the voucher exceeds the balance and direct printing is possible, the excess is
			// sold first as a refund voucher item; for example voucher 3000 on balance 2000 sells
			// a 1000 item.
			if (voucherValue > ws.T_Manager.getBalanceDue()) {
				if (!isPossiblePrintDirectVoucher(ws)) {
					ws.errorManager.exec("SAM", "0037", ws);
					exitCallback = -1;
					return exitCallback;

				} else
					sellItemToForceRefundVoucer(voucherValue - ws.T_Manager.getBalanceDue(), ws);
			}

			ws.T_Manager.setVoucherCode(voucherCode);

			TenderRecord tender = new TenderRecord();
			tender.n0_id = id;
			tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);

			// The cap reads getBalanceDue() again after any refund voucher item has been sold. The
			// tender is the smaller of the voucher value and that balance.
			if (voucherValue > ws.T_Manager.getBalanceDue())
				tender.amount = ws.T_Manager.getBalanceDue();
			else
				tender.amount = voucherValue;
			tender.szCouponCode = voucherCode;
			tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
			tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
			tender.tender_type = ws.T_Manager.getSzTenderType(id);
			tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
			tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

			ws.T_Manager.addTender(tender);

			// For one specific retail name, a negative balance after the tender ends the
			// transaction at once, without adding a change tender.
			if (ws.T_Manager.getBalanceDue() < 0 && "SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
				try {
					SamMain.logger.fine("Calling endOfTransaction on refund voucher for SELFITALIA");
					endOfTransaction(false, ws);
					exitCallback = 0;
				} catch (RemoteException re) {
					SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
					exitCallback = 0;
				}
				Scanner.enable(ws, false);
				return exitCallback;
			}

			// Otherwise a negative balance adds the manager's change tender with that negative
			// amount and bIsChange set, before the zero-balance check.
			if (ws.T_Manager.getBalanceDue() < 0) {
				tender = new TenderRecord();
				tender = ws.T_Manager.getTenderForChange();
				tender.amount = ws.T_Manager.getBalanceDue();
				tender.bIsChange = true;
				ws.T_Manager.addTender(tender);
			}

			// Only an exact zero balance ends the transaction; a balance still positive leaves it
			// open and returns 0.
			if (ws.T_Manager.getBalanceDue() == 0) {
				try {
					SamMain.logger.fine("Calling endOfTransaction on Refund Voucher");
					endOfTransaction(false, ws);
					exitCallback = 0;
					return exitCallback;
				} catch (RemoteException re) {
					SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
					exitCallback = 0;
				}
			}
			
		}
		Scanner.enable(ws, false);
		return exitCallback;
	}
	
	/**
	 * Fills the company, logo and store placeholders of the refund-voucher query and runs it.
	 * Query type 1008 is used when SendYB reports "ONLINE" for type 1005, and 1003 otherwise.
	 * Returns true when the query result is OK.
	 */
	private boolean isPossiblePrintDirectVoucher(Sam_2 ws) {
		String szQuery = VoucherDefinition.queryGetVoucherForRefund;
		String mode = SendYB.execute(1005, null, ws);
		szQuery = szQuery.replaceFirst(":<companyId>", new StringBuilder().append(ws.Company_id).toString());
		szQuery = szQuery.replaceFirst(":<logoId>", new StringBuilder().append(ws.Logo_id).toString());
		szQuery = szQuery.replaceFirst(":<storeId>", new StringBuilder().append(ws.Store_id).toString());
		int queryType=0;
		// The mode query is run with a null query text, and only its answer "ONLINE", in any case,
		// selects the other query type.
		if (mode.equalsIgnoreCase("ONLINE")) {
			queryType = 1008;
		} else
			queryType = 1003;
		MainElvis.logger.info(new StringBuilder("Executing:").append(szQuery).toString());
		String q_result = SendYB.execute(queryType, szQuery, ws);

		MainElvis.logger.info(new StringBuilder("Result get reward").append(q_result).toString());
		return BaseElvis.isQueryResultOk(q_result);

	}

	
	/**
	 * Sells one voucher item priced amt from the refund-voucher barcode definition, after
	 * switching the transaction to type 13. Type 13 excludes it from cash rounding in handleCash.
	 * The item uses VAT "0000" with the exempt VAT code, is not discountable and is excluded from
	 * bollini.
	 */
	void sellVoucherForConversion(int amt, Sam_2 ws) {
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		SamMain.logger.severe(new StringBuilder("Sell voucher for conversion ").append(amt).toString());
		
		ws.T_Manager.set_xact_type(13);
		Plu plu=new Plu();
		plu.code=bt.sz_default_itemref;
		plu.descr=bt.sz_default_descr;
		plu.price=amt;
		plu.qty=1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = String.valueOf(bt.n0_default_dept);
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni=true;
        plu.itemType=4;
		
		

		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
	}
	/*
	 * Sell a refund voucher item for the excess amount and mark it for direct voucher printing
	 */

	void sellItemToForceRefundVoucer(int amt, Sam_2 ws) {
		// Builds the same voucher item as sellVoucherForConversion but keeps the transaction type
		// and sets origprice to "0". After the item is sent, amt is stored in printDirectVoucher.
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		SamMain.logger.severe(new StringBuilder("Sell extra voucher ").append(amt).toString());
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.origprice = "0";
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = String.valueOf(bt.n0_default_dept);
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;

		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
		ws.T_Manager.printDirectVoucher = amt;

	}
	/*
	 * exitCallback= 0 Ok -1 transaction Aborted ; -2 transaction Canceled
	 */
	int handleGiftCard(int id, int amt, String type, Sam_2 ws) throws RemoteException {
		// Returns -2 when no card number is obtained and -1 when the payment reply does not
		// contain "Successful". Otherwise it adds a tender for amt, adds a change tender for any
		// negative balance, and ends the transaction at zero balance. ws.cashMobileNik keeps the
		// card number until endOfTransaction clears it.
		GiftCard gf = new GiftCard();

		String result = null;

		ws.cashMobileNik = gf.getGiftCardNumber(ws);

		if (ws.cashMobileNik == null)
			return -2;

		SamMain.logger.info("Starting Payment with Gift card...");
		result = gf.payment(ws.cashMobileNik, amt, ws);

		// Success is found by the substring "Successful" in the reply text; any other reply leaves
		// the transaction without a tender.
		if (!result.contains("Successful")) {
			SamMain.logger.warning("Error occurred while performing payment with Gift card!");
			return -1;
		}
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		ws.T_Manager.addTender(tender);
		SamMain.logger.info(new StringBuilder("Payment with Gift executed. Amount is ").append(amt).append(" balance due is ").append(ws.T_Manager.getBalanceDue()).toString());

		// A payment larger than the balance leaves it negative. The manager's change tender takes
		// that negative amount, which should bring the balance back to 0 for the close below.
		if (ws.T_Manager.getBalanceDue() < 0) {
			tender = new TenderRecord();
			tender = ws.T_Manager.getTenderForChange();
			tender.amount = ws.T_Manager.getBalanceDue();
			ws.T_Manager.addTender(tender);
		}

		if (ws.T_Manager.getBalanceDue() == 0) {
			SamMain.logger.fine("Calling endOfTransaction on Gift Payment completed");
			try {
				endOfTransaction(false, ws);
				return 0;
			} catch (RemoteException re) {
				SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
				return 0;

			}

		}

		return 0;
	}

	/*
	 * exitCallback= 0 Ok -1 transaction Aborted
	 */
	private int sendPrePaidRequest(int amt, Sam_2 ws) {
		// Sends a SAM_PREP_PAY JSON command with operator credentials, transaction data, amount
		// and nick to the prepaid card server over a websocket, and waits for
		// SAM_PREP_RESPONSE_OK. Other messages are forwarded to the GUI. Returns 0 on an OK reply,
		// and -1 on a failed connect, a KO reply or no OK within the wait.
		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		String received;
		String cmd;
		int rc = -1;
		WsClient wsc = null;
		
		SamMain.logger.info(new StringBuilder("GIFT request by ").append(ws.userId).append(" Merchant is ").append(ws.getLogoDescr(ws.Logo_id).trim()).toString());
		SamMain.logger.info(new StringBuilder("GIFT request by operator_no ").append(ws.operator_id).toString());
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("user", ws.userId), new ParmVal("password", ws.operatorPw),
				new ParmVal("account_id", ""), new ParmVal("source_id", "web"), new ParmVal("company_logo_id", ws.Company_id),
				new ParmVal("operator_no", ws.operator_id), new ParmVal("terminal_no", ws.Pos_id), new ParmVal("xact_no", ws.T_Manager.getTransactionNumber()),
				new ParmVal("unique_str_no", ws.Store_id), new ParmVal("reason", "Pay from POS app"), new ParmVal("amount", new StringBuilder().append(amt).toString()),
				new ParmVal("nick", ws.cashMobileNik), new ParmVal("merchant", "market"), new ParmVal("strong_auth", "false"));

		SamMain.logger.info(new StringBuilder("Sending request to credit server for user ").append(ws.userId).toString());
		// The envelope names SAM as source and PRE_PAID_CARD_SERVER as destination, and parm is
		// nested under "parms"; Sync is 0.
		JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder().withField("Source", JsonNodeBuilders.aStringBuilder("SAM"))
				.withField("Destination", JsonNodeBuilders.aStringBuilder("PRE_PAID_CARD_SERVER")).withField("Command", JsonNodeBuilders.aStringBuilder("SAM_PREP_PAY"))
				.withField("Object", JsonNodeBuilders.aStringBuilder(" ")).withField("Method", JsonNodeBuilders.aStringBuilder(" "))
				.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(0))).withField("parms", parm);
		JsonRootNode json = builder.build();
		String jsonText = JSON_FORMATTER.format(json);

		try {

			String crediServerHost = "localhost";
			if (BaseElvis.isDocker())
				crediServerHost = "creditserver";
			SamMain.logger.info("Opening Web socket vs prepaid card server");

			wsc = new WsClient(new URI("ws://" + crediServerHost + ":2011"));
			SamMain.logger.info("Call connect");
			wsc.connect();
			int cnt = 0;
			// Waits up to 40 polls of 50 ms, about 2 s, for the socket to open before giving up.
			while (!wsc.isOpen() && cnt < 40) {
				cnt++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

			}
			if (cnt >= 40) {
				SamMain.logger.info("Connection failed");
				wsc.close();
				return -1;
			}
			SamMain.logger.info("Connect done");

		} catch (URISyntaxException e) {
			SamMain.logger.logException(e);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		} catch (TimeoutException e) {
			SamMain.logger.logException(e);
		}

		try {
			wsc.send(jsonText);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		}
		SamMain.logger.info("Waiting Card Server");
		received = null;
		cmd = null;
		int cnt = 0;
		// The counter increases only on empty 1 s polls. The wait therefore ends after 20 empty
		// seconds or on OK, and a run of forwarded messages does not use up the wait.
		do {
			if (wsc.receiveQ.size() > 0) {
				received = wsc.receiveQ.remove();
				if (ws.jsonFactory.isJsonString(received)) {
					cmd = ws.jsonFactory.getCommand();
					// The labelled breaks leave only the switch; the do-while then tests rc again,
					// so OK ends the loop after the current pass.
					dont_know: switch (cmd) {
					case "SAM_PREP_RESPONSE_OK":
						rc = 0;
						break dont_know;
					case "SAM_PREP_RESPONSE_KO":
						SamMain.logger.info(new StringBuilder("Credit Server Answer:").append(received).toString());
						wsc.close();
						return -1;

					// A dialog update from the server is shown and then waits for the operator
					// before the dialog is closed; other messages are forwarded without waiting.
					case "INFO_DIALOG_UPDATE":
						SamMain.logger.info(new StringBuilder("I got ").append(received).toString());
						try {
							ws.sendMessageJs(received);
							ws.waitSync.execute("GENERIC_INPUT", false);
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						break dont_know;
					default:
						SamMain.logger.info(new StringBuilder("I got ").append(received).toString());
						try {
							ws.sendMessageJs(received);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						break dont_know;
					}

				}

			} else
				try {
					Thread.sleep(1000);
					cnt++;
				} catch (InterruptedException e) {
				}
		} while (rc != 0 && cnt < 20);
		SamMain.logger.info(new StringBuilder("Credit Server Answer rc = :").append(rc).append(" Answer :").append(received).toString());
		wsc.close();
		SamMain.logger.info("Closed communication with CreditServer...");

		return rc;
	}

	/**
	 * Adds a tender for amt and closes the transaction. The result is "OK" in both outcomes; on
	 * RemoteException the transaction manager is replaced with a new one.
	 */
	String ecommerceEot(int id, int amt, Sam_2 ws) throws RemoteException {

		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		ws.T_Manager.addTender(tender);

		SamMain.logger.fine("E-commerce Payment Start");
		ws.stopReadingAsync = false;
		try {
			SamMain.logger.fine("Calling endOfTransaction on E-commerce Payment completed");
			endOfTransaction(false, ws);

			return "OK";
		} catch (RemoteException re) {
			SamMain.logger.severe(new StringBuilder("Remote exception on endOfransaction ").append(re.toString()).toString());
			// The old manager with the tender just added is discarded; the e-commerce path returns
			// "OK" anyway.
			ws.T_Manager = new TransactionManager(ws);

			SamMain.logger.fine("E-commerce Payment End");
			return "OK";

		}

	}

	/**
	 * Finds the active tender whose sz_eft_card_id equals the acquirer id szCard. It searches
	 * store level (logo and store), then logo level, then company level, and returns the first
	 * match from the narrowest scope. It returns null when no scope matches or every query fails.
	 */
	public TenderRecord findEftTender(String szCard, Sam_2 ws) {
		// look for acquirer on store level
		SamMain.logger.info(new StringBuilder("Looking for acquirer ").append(szCard).toString());
		int queryType = 1003;

		String qry = new StringBuilder()
				.append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ")
				.append(ws.Logo_id).append(" AND n0_store_id = ").append(ws.Store_id).toString();
		SamMain.logger.info(new StringBuilder("Executing store level query: ").append(qry).toString());
		String result = SendYB.execute(queryType, qry, ws);

		// Rows come back as JSON and are decoded into a TenderRecord array with gson; the first
		// row whose card id matches wins.
		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		// Look for acquirer on logo level

		qry = new StringBuilder().append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ").append(ws.Logo_id)
				.toString();

		// The logo-level query filters only on logo, so it also returns rows already seen at store
		// level; the first match found is still returned.
		SamMain.logger.info(new StringBuilder("Executing logo level query: ").append(qry).toString());
		result = SendYB.execute(queryType, qry, ws);

		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		// Look for acquirer on company level

		qry = new StringBuilder().append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_company_id = ").append(ws.Company_id)
				.toString();

		SamMain.logger.info(new StringBuilder("Executing company level query: ").append(qry).toString());

		result = SendYB.execute(queryType, qry, ws);

		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		return null;

	}
	
	/**
	 * Opens a currency input of 1 to 7 characters and returns its integer value. A null title or
	 * message uses messages 9 and 34. Non-numeric input and values of 0 or below return -1; "1250"
	 * returns 1250, while "-1" parses but fails the positive check.
	 */
	public int promptForAmount(String title, String msg,Sam_2 ws) {
		if (title == null)
			title = ws.lh.getMsg(9, 0);

		if (msg == null)
			msg = ws.lh.getMsg(34, 0);

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Image", "price.png"),
				new ParmVal("Label", msg), new ParmVal("Type", "CURRENCY"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "7"), new ParmVal("Default", ""));

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);

		String szResult = ws.waitSync.execute("GENERIC_INPUT", true);

		MainElvis.logger.info(new StringBuilder("RESULT ").append(szResult).append(">").toString());
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		int price=0;
		try {
			price = Integer.parseInt(szResult);
		} catch (Exception e) {
			return -1;
		}
		
		if (price <= 0)
			return -1;
		return price;
	}

    /**
     * Runs a card-terminal payment through JHIM: optional cashback, Init and EnableBilling, then
     * parameters chosen by sz_payment_type. It sends Refund when the balance due is 0 or less and
     * Payment otherwise, then polls until the response flag is set, the session stops, or an abort
     * is not confirmed within 5 s. A ReturnCode of 0 adds the tender, waits for billing, and
     * closes the transaction when covered; anything else returns -1.
     */
    int handleEft(int m_id, int amount, String sz_payment_type, Sam_2 ws) throws RemoteException {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dtStartPayment = sdf.format(date);

        // EFT variable
        int n_card_type = 0;          //default
        int discountableTotalByGCC = 0;
        int myNo0tenderType = ws.T_Manager.getN0TenderType(m_id);
        boolean requestAbort = false;
        boolean abortButtonVisible = true;  // visibility of 'Abort' EFT button
        boolean isCeliachia = false;

        // No PIN pad connected: nothing to do here... inform cashier
        if (ws.getNoJhim()) {
            ws.dialogMsg("CLOUD POS", "PINPAD non connesso", null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }

        BaseElvis.logger.info("handleEFT Start - AMOUNT: " + amount + " - BALANCE DUE: " + ws.T_Manager.getBalanceDue() + " tender type " + myNo0tenderType);

        // Cashback is offered only when the tender allows change and amount covers the balance:
        // balance 1233 paid with 1233 qualifies, while 1000 does not.
        boolean changeAllowed = ws.T_Manager.getChangeAllowed(m_id) && (amount >= ws.T_Manager.getBalanceDue());

        int cashBackAmount = -1;

        if (changeAllowed) {
            String tmpTitle = "CashBack Request";
            String tmpMessage = "Would you like to add a CashBack?";
            boolean bResp = ws.AreYouSure(tmpTitle, tmpMessage);
            if (bResp) {
                cashBackAmount = promptForAmount(null, "Enter CashBack Amount", ws);

                // cashBackAmount stays -1 when no cashback is asked for or the prompt returns -1;
                // only a positive value is added to amount, for example 1233 + 2000 = 3233.
                if (cashBackAmount > 0) {
                    amount = amount + cashBackAmount;
                }
            }
        }

        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
                new ParmVal("Address", "192.168.0.120"),
                new ParmVal("Port", 1000),
                new ParmVal("Termid", 12345678),
                new ParmVal("Regid", 1)
        );
        ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, ws);
        ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);

        // The first switch sets the card type and the amount the terminal may discount. Five card
        // cases map to types 1, 2, 4, 9 and 7 with the full amount. One case uses the
        // transaction's discountable total, celiac only sets its flag, and unknown types keep card
        // type 0 and a discountable amount of 0.
        switch (sz_payment_type) {

            case "BANCOMAT88":
                n_card_type = 1;
                discountableTotalByGCC = amount;
                break;
            case "CCARD88":
                n_card_type = 2;
                discountableTotalByGCC = amount;
                break;
            case "CONAD_CARD88":
                n_card_type = 4;
                discountableTotalByGCC = amount;
                break;
            case "CONAD_CARD_STANDARD":
                n_card_type = 9;
                discountableTotalByGCC = amount;
                break;
            case "CONAD_GIFT_CARD":
                n_card_type = 7;
                discountableTotalByGCC = amount;
                break;

            //Allowed 3 cases:
            //   - CONAD PAY                      WINEPTS_CONAD_PAY
            //   - ALTRE CARTE PAGAMENTO
            //   - CARTE FEDELTA' (PREPAGATA)     WINEPTS_CONAD_CARD
            case "WINEPTS_CONAD_PAY":
                discountableTotalByGCC = ws.T_Manager.getDiscountableTotal();
                break;
            case "WINEPTS_CONAD_CARD":
                discountableTotalByGCC = amount;
                break;

            case "WINEPTS_CELIACHIA":
                isCeliachia = true;
                break;
        }


        // The tender type id and text are stored on EftResp before the request, so the response
        // handling can use them.
        EftResp.setEftTenderType(myNo0tenderType);
        EftResp.setSzTenderType(sz_payment_type);

        // The second switch builds the Payment or Refund parameters. The five fixed card cases
        // send card type, discountable amount and transaction number, and their dialog has no
        // working abort.
        switch (sz_payment_type) {

            case "WINEPTS_CONAD_CARD":
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Amount", amount),
                        new ParmVal("DiscountableAmt", discountableTotalByGCC),
                        new ParmVal("AppliedDiscount", ws.T_Manager.getAppliedDiscountByGCC())
                );
                break;
            case "WINEPTS_CONAD_PAY":
                String fidelityCardNum = null;

                //CONAD PAY, Prendo numero carta di fedelta
                if (ws.T_Manager.customerArray.size() > 0) {
                    Customer customer = ws.T_Manager.customerArray.get(0);
                    fidelityCardNum = customer.loyalty[0].sz_code;

                    //Performing payment
                    parm = ws.jsonFactory.BuildParms(
                            new ParmVal("IsConadPay", true),
                            new ParmVal("Amount", amount),
                            new ParmVal("PaymentId", 44),
                            new ParmVal("DiscountableAmt", discountableTotalByGCC),
                            new ParmVal("AppliedDiscount", ws.T_Manager.getAppliedDiscountByGCC()),
                            new ParmVal("CardNumber", fidelityCardNum)
                    );

                    BaseElvis.logger.info("Performing payment for CONAD PAY: IsConadPay true, Amount: " + amount +
                            " PaymentId: 44,  DiscountableAmt " + discountableTotalByGCC +
                            " AppliedDiscount " + ws.T_Manager.getAppliedDiscountByGCC() +
                            " CardNumber " + fidelityCardNum
                    );
                }
                break;
            case "BANCOMAT88":
            case "CCARD88":
            case "CONAD_CARD88":
            case "CONAD_CARD_STANDARD":
            case "CONAD_GIFT_CARD":
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Amount", amount),
                        new ParmVal("CardType", n_card_type),
                        new ParmVal("DiscountableAmt", discountableTotalByGCC),
                        new ParmVal("TransactionNumber", ws.T_Manager.getTransactionNumber())
                );
                // The terminal runs these card types without an operator abort; the cancel
                // callback becomes NONE below.
                abortButtonVisible = false;
                break;
            default:
                parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amount), new ParmVal("CashBackAmount", cashBackAmount), new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
                        new ParmVal("PosId", ws.device_id.devicenumber), new ParmVal("IsBpe", "false"), new ParmVal("IsCeliachia", isCeliachia)
                );
                break;
        }

        // A balance due of 0 or less sends Refund with the same parameters; otherwise Payment is
        // sent.
        if (ws.T_Manager.getBalanceDue() <= 0) {
            ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Refund", 0, ws);
        } else {
            ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Payment", 0, ws);
        }

        BaseElvis.logger.infoFlush("=====>>>> Starting EFT transaction Eft.Payment(" + ws.formatCurrency.getFormatted(amount) + ")");
        // insideEFTxact is set before the wait so other code can see that a terminal operation is
        // in progress; it is cleared after billing on the success path.
        EftResp.setInsideEFTxact(true); //set mutex

        // mostra a operatore l'importo inviato al POS
        String paymentText = "Importo inviato al POS: " + ws.formatCurrency.getFormatted(amount);
        // The operator text shows the charged amount and, when requested, the cashback separately,
        // for example "Importo inviato al POS: 32,33 - CashBack: 20,00".
        if( cashBackAmount > 0 ) {
            paymentText += " - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount);
        }

        if( ws.getDeviceType() == 20 ) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(52, 0)),
                    new ParmVal("Message", ws.lh.getMsg(53, 0)),
                    new ParmVal("BalanceDue", Math.max(0,amount)),
                    new ParmVal("Image", "credit-card"),
                    new ParmVal("Callback", "EFT_ABORT"),
                    new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                    new ParmVal("CallbackIcon", "close")
            );
            ws.guiHandler.overlayDialog.update(parm,false, "EFT");
        } else {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("_scope", "EFT_PAYMENT"),
                    new ParmVal("ChargeAmount", amount),
                    new ParmVal("CashBackAmount",cashBackAmount),
                    new ParmVal("Title", ws.lh.getMsg(52, 0)),
                    new ParmVal("Info1", paymentText),
                    new ParmVal("Info2", ws.lh.getMsg(53, 0)),
                    new ParmVal("Info3",""),
                    new ParmVal("Button", ""),
                    new ParmVal("Callback", "NONE"),
                    new ParmVal("CancelButton", ws.lh.getMsg(49,0)),
                    new ParmVal("CancelCallback", (abortButtonVisible) ? "EFT_ABORT" : "NONE")
            );
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
        }

        // The JHIM error flag and the EftResp response and billing flags are cleared before the
        // wait, so flags from an earlier payment do not end it.
        JhimError.lastError = false;

        EftResp.billingDone = false;
        EftResp.gotResp = false;
        EftResp.setCurrentAmount(amount, cashBackAmount);

        // after this delay the dialog switches to the abort message
        final long ABORT_WATCHDOG_TIMEOUT = 40000L;
        // The watchdog starts 40 s from now. After that the dialog switches to the abort text on
        // every pass, but the wait goes on until a response arrives.
        long abortTimeout = ABORT_WATCHDOG_TIMEOUT + Calendar.getInstance().getTimeInMillis();

        // Each pass waits for a JHIM message, handles an abort request, checks the abort deadline,
        // updates the dialog when needed and sleeps 100 ms.
        while (!EftResp.gotResp && !ws.isStopped()) {
            JhimError.lastError = false;
            // Once the abort is sent, the wait does not block, so the 5 s deadline below is kept.
            String ret = (requestAbort && ws.myQ.isEmpty()) ? null : ws.waitSync.execute("JHIM", true);

            // ---------------------------------
            // CUSTOM - check if ABORT button has pushed from operator
            // send <Abort> if button pushed
            // switch message on display to ...annullamento...

            if("-1".equals(ret)) {  //Abort
                // The first "-1" from the GUI sends Abort to the terminal and gives it 5 s to
                // answer; later "-1" values are ignored.
                if (!requestAbort) {
                    //Send abort request to JHIM instance:
                    BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
                    abortTimeout = Calendar.getInstance().getTimeInMillis() + 5000;
                    requestAbort = true;
                }
            }
            //Abort not confirmed in time: close dialog and exit
            if (requestAbort && abortTimeout < Calendar.getInstance().getTimeInMillis()) {
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
                return -1;
            }

            //switch dialog to the abort message
            if ( abortTimeout < Calendar.getInstance().getTimeInMillis() || requestAbort) {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("_scope", "EFT_PAYMENT"),
                        new ParmVal("ChargeAmount", amount),
                        new ParmVal("CashBackAmount",cashBackAmount),
                        new ParmVal("Title", ws.lh.getMsg(52, 0)),
                        new ParmVal("Info1", paymentText),
                        new ParmVal("Info2", ws.lh.getMsg(50310, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(50311, 0)) ,
                        new ParmVal("Button", ""),
                        new ParmVal("Callback", "NONE"),
                        new ParmVal("CancelButton", ws.lh.getMsg(28, 0)),
                        new ParmVal("CancelCallback", "INFO_DIALOG_CLOSE")
                );
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogOpen", 0, ws);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) { /* do nothing */ }
        }

        if (EftResp.eftResponse != null) {
            BaseElvis.logger.info("Received response from EFT Terminal. Return code is " + EftResp.eftResponse.ReturnCode);
        } else {
            BaseElvis.logger.warning("Missing response from EFT Terminal null value detected");
        }

        BaseElvis.logger.infoFlush("Completed EFT transaction GOT response...");

        // Success needs the response flag, a response object and ReturnCode 0; every other case
        // takes the failure branch, which closes the terminal link and returns -1.
        if (EftResp.gotResp && (EftResp.eftResponse != null) && (EftResp.eftResponse.ReturnCode == 0) ) {
            TenderRecord tender = findEftTender(EftResp.eftResponse.acquirer, ws);

            // When the acquirer is not matched and recognition is enabled, an alert and dialog are
            // raised and a default tender for m_id is built; n0_id_for_eft_not_defined above 0
            // replaces its logged id. With recognition disabled, a default record for m_id with RT
            // payment id 2 replaces any match.
            if ((tender == null) && !Parms.disableAutomaticCardRecognition) {
                BaseElvis.logger.warning("Missing Electronic payment definition for AcquirerID "+EftResp.eftResponse.acquirer);
                //log alert
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "Missing Electronic payment definition", "Acquired ID = "+EftResp.eftResponse.acquirer, ws.operator_id, "EFT", ws);
                ws.errorManager.exec("EFT","1", ws.lh.getMsg(50312, 0) + " Acquirer ID: " +EftResp.eftResponse.acquirer,  ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);


                // Default EFT tender
                tender = new TenderRecord();
                tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(m_id);
                tender.n0_id = m_id;
                tender.n0_tender_type = myNo0tenderType;

                // Forced to a specific tender number if configured
                if( ws.deviceOptions.n0_id_for_eft_not_defined > 0 )
                    tender.n0_tender_id_to_log = ws.deviceOptions.n0_id_for_eft_not_defined;
                else
                    tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(m_id);

                tender.tender_type = ws.T_Manager.getTndTypeFromDB(tender.n0_tender_type);

            } else if (Parms.disableAutomaticCardRecognition) {
                //Default values, depending on the user settings
                tender = new TenderRecord();
                tender.n0_rt_payment_id = 2;
                tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(m_id);
                tender.n0_id = m_id;
                tender.n0_tender_type = myNo0tenderType;
                tender.tender_type = ws.T_Manager.getSzTenderType(m_id);
                tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(m_id);
            }

            //Importo autorizzato
            if (EftResp.eftResponse.amountPaid != amount) {
                // The amount the terminal authorized wins when it differs: 1500 sent with 1200
                // authorized records a tender of 1200.
                BaseElvis.logger.warning("Input amount was " + amount + " amount paid is " + EftResp.eftResponse.amountPaid );
                tender.amount = EftResp.eftResponse.amountPaid;
            } else {
                tender.amount = amount;
            }

            // A tender definition without a type text takes sz_payment_type, so the tender is
            // never logged without a type.
            if(tender.tender_type == null) {
                BaseElvis.logger.warning("Tender Type for id [" + m_id + "] is null assign the one passed as argument: " + sz_payment_type );
                tender.tender_type = sz_payment_type;
            }

            // The payment start time is the moment this method began, formatted as yyyy-MM-dd
            // HH:mm:ss.
            tender.bCreditCard = true;
            tender.dt_start_pay = dtStartPayment;

            //Conad cards: PAN is stored as digital coupon code
            if ( (n_card_type == 4) ||                                              //CONAD_CARD88
                    (n_card_type == 9) ||                                           //CONAD_CARD_STANDARD
                    (n_card_type == 7) ||                                           //CONAD_GIFT_CARD
                    (sz_payment_type.equalsIgnoreCase("WINEPTS_CONAD_CARD")) ) {    //WINEPTS_CONAD_CARD

                // For card types 4, 9 and 7, and the prepaid card route, the card PAN is stored in
                // szCouponCode.
                BaseElvis.logger.info("Assigining PAN " + EftResp.eftResponse.PAN + " to digitalCoupn field...");
                tender.szCouponCode = new String(EftResp.eftResponse.PAN);
            }

            // The tender is added before billing arrives, so a billing timeout or error does not
            // remove an authorized payment.
            ws.T_Manager.addTender(tender);

            //Check for pending responses from EFT terminal such as BILLING
            BaseElvis.logger.infoFlush("Waiting for Billing...");

            // The billing wait ends when billingDone is set, the session stops, or the JHIM
            // connector flags an error during a wait.
            while (!EftResp.billingDone && !ws.isStopped()) {
                JhimError.lastError = false;
                ws.waitSync.execute("JHIM", true);

                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) { /* do nothing */ }

                //Empty response with last transaction error from jhim connector
                if (JhimError.lastError) {
                    break;
                }
            }

            BaseElvis.logger.infoFlush("Billing received = " + EftResp.billingDone);
            // Close is sent and the in-progress flag cleared only after billing, so the terminal
            // link stays open for the billing messages.
            ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
            EftResp.setInsideEFTxact(false);  //Reset mutual exclusion flag

            // The remaining celiac allowance is getCeliacAmount(true) minus the amount paid; for
            // example 3000 - 1200 leaves 1800.
            if (isCeliachia) {
                int celiachiaDebt = ws.T_Manager.getCeliacAmount(true) - amount;
                BaseElvis.logger.info("Completed CELIACHIA payment succesfully, set to " + celiachiaDebt + " payable amount");
                ws.T_Manager.setCeliacAmount(celiachiaDebt);
            }

            // A non-zero card discount reported by the terminal is added as a manual total promo
            // with code 310. The method then waits for PIM to finish the total sync, so the
            // balance checked below includes the discount.
            int n0amount = EftResp.getGccDiscountAmount();
            if(n0amount != 0) {
                ws.pim.hp.setEcommerceSync(true);
                ws.T_Manager.injectManualTotPromo("GCC", "SCONTO CARTA CONAD","310", String.valueOf(n0amount), false, ws);
                ws.pim.hp.waitEcommerceSyncTotalComplete();
            }

            //************
            //
            // Check for a CHANGE (tender), LOG the event amount should be negative to correspond with a change operation
            //
            //************
            if (ws.T_Manager.getBalanceDue() <= 0) {

                //if change included, balanceDue must be used, otherwise RoundTotal
                try {
                    // Change and rounding tenders are added only when balance due plus round total
                    // is 0 or less; a balance due of 0 or less is enough to reach
                    // endOfTransaction.
                    if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {

                        SamMain.logger.info("logging change for EFT: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));

                        // Log tender for change
                        int id;
                        // The change tender comes from getTenderForChange, with a built-in cash
                        // record with id 1 when none is configured, as in handleCash.
                        id = getTenderForChange(ws);

                        TenderRecord currentTender = new TenderRecord();

                        if (id == -1) {
                            SamMain.logger.warning("Tender for Change is not defined!!!");
                            //hard-coded <id> = 1, <n0_tender_type> = 1 (CASH) <n0_tender_id_to_log> = 1 (CASH)
                            currentTender.n0_id = 1;
                            currentTender.sz_default_descr = "Contanti";
                            currentTender.n0_tender_type = 1;
                            currentTender.n0_tender_id_to_log = 1;
                            currentTender.tender_type = "CASH";
                        } else {
                            currentTender.n0_id = id;
                            currentTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(currentTender.n0_id);
                            currentTender.n0_tender_type = ws.T_Manager.getN0TenderType(currentTender.n0_id);
                            currentTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(currentTender.n0_id);
                            currentTender.tender_type = ws.T_Manager.getSzTenderType(currentTender.n0_id);
                        }


                        currentTender.bIsChange = true;

                        // Log rounding tender
                        if (ws.T_Manager.getRoundTotal() != 0 && (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0)) {
                            TenderRecord roundingTender = new TenderRecord();
                            roundingTender = ws.T_Manager.getTenderForRounding();
                            if (roundingTender == null) {
                                roundingTender = new TenderRecord();
                                roundingTender.n0_id = 99;
                                roundingTender.sz_default_descr = "Arrotondamento";
                                roundingTender.n0_tender_type = 999;
                                roundingTender.n0_tender_id_to_log = 99;
                                roundingTender.tender_type = "ARROTONDAMENTO";
                            }
                            roundingTender.amount = ws.T_Manager.getRoundTotal();
                            ws.T_Manager.addTender(roundingTender);

                        }

                        // change amount is kept negative
                        currentTender.amount = ws.T_Manager.getBalanceDue();

                        SamMain.logger.info("Logging EFT chgTender.amount " + currentTender.amount + " - ws.T_Manager.getRoundTotal() " + ws.T_Manager.getRoundTotal() +
                                "  " + (currentTender.amount < (0 + ws.T_Manager.getRoundTotal()))
                        );


                        // The change tender is logged only when the balance due, read after the
                        // rounding tender, is below the round total; for example -500 against 0 is
                        // logged as -500.
                        if (currentTender.amount < (0 + ws.T_Manager.getRoundTotal())) {

                            SamMain.logger.info("Logging EFT chgTender.amount < 0 + ws.T_Manager.getRoundTotal() " + currentTender.amount + "  0 + ws.T_Manager.getRoundTotal() " + 0 + ws.T_Manager.getRoundTotal() +
                                            "  " + (currentTender.amount < (0 + ws.T_Manager.getRoundTotal()))
                            );

                            ws.T_Manager.addTender(currentTender);
                        } else {
                            SamMain.logger.warning("EFT Tender with change = 0 NOT LOGGED!");
                        }
                    }

                    SamMain.logger.fine("Calling endOfTransaction at the end of EFT transaction");


                    // The drawer opens according to the m_id tender's setting. A RemoteException
                    // is logged and 0 is still returned.
                    endOfTransaction(ws.T_Manager.getOpenDrawer(m_id), ws);
                    return 0;

                } // try
                catch (RemoteException re) {
                    SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
                    return 0;
                }

            } // if

            // A partial payment closes the dialog and returns 0, leaving the rest of the balance
            // for another tender.
            if ( ws.getDeviceType() == 20 ) {
                ws.guiHandler.overlayDialog.close(false);
            } else {
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            }

            return 0;

        } else  {
            // Failure path: the terminal link is closed and the operator sees the error, including
            // the terminal's Result text when a response exists. Returning -1 makes the operator
            // pick another tender.
            ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);

            if ( ws.getDeviceType() == 20 ) {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(52, 0)),
                        new ParmVal("Image", "credit-card"),
                        new ParmVal("BalanceDue",Math.max(0,amount)),
                        new ParmVal("Message", ws.lh.getMsg(54, 0) + " " + ws.lh.getMsg(55, 0)),
                        new ParmVal("Callback", "EFT_ABORT"),
                        new ParmVal("CallbackText", ws.lh.getMsg(49, 0)),
                        new ParmVal("CallbackIcon", "close")
                );
                ws.guiHandler.overlayDialog.update(parm, true, "EFT");
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) { /* do nothing */ }
                ws.guiHandler.overlayDialog.close(false);
            } else {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("_scope", "EFT_PAYMENT"),
                        new ParmVal("ChargeAmount", amount),
                        new ParmVal("CashBackAmount", cashBackAmount),
                        new ParmVal("Title", ws.lh.getMsg(52, 0)),
                        new ParmVal("Info1", paymentText),
                        new ParmVal("Info2", ws.lh.getMsg(54, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(55, 0) + "<br>" + (EftResp.eftResponse != null ? EftResp.eftResponse.Result : "")),
                        new ParmVal("Button", ""),
                        new ParmVal("Callback", "NONE"),
                        new ParmVal("CancelButton", ws.lh.getMsg(49, 0)),
                        new ParmVal("CancelCallback", "CALL_BACK_ABORT")
                );
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, "Dialog", "InfoDialogUpdate", 0, ws);

                // On non-overlay devices the error dialog waits for the operator; device type 20
                // shows it for 2 s and closes it without waiting.
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            }

            //Force operator to switch tender
            return -1;
        }

    }

  /**
   * Sums voucherValue over upbMealVouchers, including vouchers marked not to confirm; returns 0
   * when the list is null.
   */
  private int getUPBPaperAlreadyPaid(Sam_2 ws) {
    int toReturn = 0;

    if (ws.T_Manager.upbMealVouchers == null)
      return toReturn;

    for (AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers) {
      toReturn += mv.voucherValue;
    }
    return toReturn;
  }

  /**
   * Counts the entries of upbMealVouchers, including vouchers marked not to confirm; returns 0
   * when the list is null.
   */
  private int getUPBPaperVoucherUsed(Sam_2 ws) {
    int toReturn = 0;

    if (ws.T_Manager.upbMealVouchers == null)
      return toReturn;

    for (AcceptedMealVouchers mv : ws.T_Manager.upbMealVouchers) {
      toReturn++;
    }
    return toReturn;
  }

  /**
   * Takes paper meal vouchers one at a time until the operator stops, enters nothing, hits the
   * ticket limit, scans a voucher that would exceed maxToPay, or a voucher is only partly used.
   * Each code is checked by the UPB service, stored in upbMealVouchers for later confirmation, and
   * added as a one-ticket tender. Returns -1 when no voucher was ever accepted, counting earlier
   * ones, or the session stopped, otherwise 0.
   */
  int handleUPBPaperMealService(int tenderId, String tenderGroup,
      int maxToPay, Sam_2 ws) {
    int howManyVoucher;
    int voucherTotalValue;
    int mealVoucherNotUsed = 0;
    boolean voidCurrentVoucher = false;
    String[] waitFor = new String[2];
   
    // The count starts from vouchers already taken earlier in the transaction, so the ticket limit
    // applies to the whole transaction.
    howManyVoucher = getUPBPaperVoucherUsed(ws);
    
    // The paid-so-far total comes from the UPB response object when one exists; it grows with each
    // voucher accepted in this call.
    if ( ws.UPBr != null )
      voucherTotalValue = ws.UPBr.getVouchersTotAmount();
    else
      voucherTotalValue = 0;

    if (ws.getNoJhim()) {
      MainElvis.logger
          .warning("^^^^ No JHIM defined, UPB Paper meal service cannot be performed! ^^^");
      return -1;
    }

    try {
      ws.upbService.upbOpenCommunication();
    } catch (Exception e1) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Mancata comunicazione con il PINPAD"), new ParmVal("Info2",
                  "Verificare il suo stato."), new ParmVal("Info3",
                      "Impossibile procedere con il pagamento"),
          new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)), new ParmVal(
              "CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);

      MainElvis.logger
          .warning("Not possible to communicate with WinEpts! Payment interrupted!");
      // A "*LOCKED*" failure does not close the communication; every other open failure closes it
      // before returning -1.
      if (!"*LOCKED*".equals(e1.getMessage()))
        ws.upbService.upbCloseCommunication(this.getClass()
            .getCanonicalName());
      return -1;
    }

    Scanner.enable(ws, true); 

    while (!ws.isStopped()) {
      // A limit of -1 turns the ticket limit off; otherwise reaching the limit shows a notice and
      // ends the loop.
      if ((ws.deviceOptions.upbBpMaxTicketsAllowed != -1)
          && (howManyVoucher >= ws.deviceOptions.upbBpMaxTicketsAllowed)) {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
            "Title", "UPB Service"), new ParmVal(
                "Info1",
                "Numero ticket massimo raggiunto "
                    + ws.deviceOptions.upbBpMaxTicketsAllowed),
                    new ParmVal("Info2", "Procedere con altro tipo pagamento"),
                    new ParmVal("Info3", ""),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null,
            0, ws);
        ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
            null, 0, ws);
        MainElvis.logger.warning("Scanned " + howManyVoucher
            + " tickets. It is over maximum allowed: "
            + ws.deviceOptions.upbBpMaxTicketsAllowed);
        break;
      }

      String szBalDue = ws.formatCurrency
          .getFormatted(maxToPay);
      String szPaidSoFar = ws.formatCurrency
          .getFormatted(voucherTotalValue);
	
      String _infoMessage = "Pagabile con Buoni: %s &euro;<br>";
      _infoMessage += "<span class='large'>Pagato: %s &euro;</span>";
      _infoMessage = String.format(_infoMessage, szBalDue, szPaidSoFar);

      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "Passare a Scanner Buono Pasto"), new ParmVal("Info1", _infoMessage),
              new ParmVal("Type", "TEXT"), new ParmVal("Mask", "0"),
              new ParmVal("Minlen", "0"),
              new ParmVal("Maxlen", "100"), new ParmVal("Default", ""),
              new ParmVal("DisableFocus", false), new ParmVal(
                  "AllowEmptyData", true),
                  new ParmVal("HideCancelCallback", true), new ParmVal(
                      "Button", "Conferma"));

      ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0,
          ws);
      
        waitFor[0] = "GENERIC_INPUT";
        waitFor[1] = "LOOKUP";
        // The code can come from the input field or a scan, because both GENERIC_INPUT and LOOKUP
        // end the wait.
        String mealVoucherCode = ws.waitSyncCallBack.execute(waitFor,  // wait response from gui
            true);
        // Newline and carriage return characters from the scanner are removed before the code is
        // compared or sent.
        mealVoucherCode = mealVoucherCode.replaceAll("\\n", "");
        mealVoucherCode = mealVoucherCode.replaceAll("\\r", "");
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null,
            0, ws);
      
        if ("-1".equals(mealVoucherCode)) {
        MainElvis.logger.info("User has interrupted UPB payment");
        break;
      }
      // An empty confirm ends the loop, just like a cancel.
      if ("".equals(mealVoucherCode)) {
        MainElvis
            .logger
            .info("User has interrupted UPB payment with EMPTY CONFIRM");
        break;
      }

      // The terminal response and billing flags are cleared before each voucher request.
      EftResp.billingDone = false;
      EftResp.gotResp = false;

      try {
        ws.upbService.upbPaperMealService(
            ws.T_Manager.getTransactionNumber(), 0, mealVoucherCode);

      } catch (Exception e) {
        BaseElvis.logger
            .warning("Exception received from UPB service: "
                + e.getMessage());

        // When the service reports a non-zero rc, the operator chooses between another voucher and
        // stopping. With rc 0 the exception is only logged and the voucher is recorded from the
        // response.
        if (ws.UPBr.rc != 0) {
          if (!ws.AreYouSure("Operazione " + ws.UPBr.getOperationID(),
              ws.UPBr.getErrorMsg()
                  + ". Continuare con altro buono?"))
            break;
          continue;
        }
      }


      AcceptedMealVouchers mv = new AcceptedMealVouchers();
      mv.upbOperationID = ws.UPBr.getOperationID();
      mv.voucherCode = mealVoucherCode;
      mv.voucherIssuer = ws.UPBr.getVoucherIssuer();
      mv.voucherValue = ws.UPBr.getVoucherValue();
      mv.voucherExpiryDate = ws.UPBr.getVoucherExpiry();
      mv.bToConfirm = true;

      // Example: maxToPay 2000, 1600 already paid, and a new voucher of 700 exceeds by 300. With
      // ticketExceedTotalAmount the operator may accept the loss; otherwise the voucher is
      // refused. A refused voucher is still added to upbMealVouchers with bToConfirm false, and
      // the loop ends.
      if ((voucherTotalValue + mv.voucherValue) > maxToPay) {
        String szExceedAmt = ws.formatCurrency.getFormatted((voucherTotalValue
            + mv.voucherValue)
            - maxToPay);
        MainElvis.logger
        .warning("Ticket value "
            + (voucherTotalValue + mv.voucherValue)
            + " is over maximum allowed: "
            + maxToPay);

        if (ws.deviceOptions.ticketExceedTotalAmount) {
          if (!ws.AreYouSure("Valore eccessivo per " + szExceedAmt,
              "L'eccesso andrà perso. Continuare?")) {
            voidCurrentVoucher = true;
            mv.bToConfirm = false;
            MainElvis.logger
            .warning("USER has decided to set current ticket to be voided");
          }
        } else {
          parm = ws.jsonFactory.BuildParms(
              new ParmVal("Title", "UPB Service"), new ParmVal(
                  "Info1", "Valore ticket eccede di "
                      + szExceedAmt),
                      new ParmVal("Info2", "il totale pagabile."), new ParmVal(
                          "Info3", "Ticket non accettato!"), new ParmVal(
                              "CancelButton", ws.lh.getMsg(50236, 0)),
                              new ParmVal("CancelCallback", "CALLBACK_ABORT"));
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,
              null, null, 0, ws);
          ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
          ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,
              null, null, 0, ws);

          voidCurrentVoucher = true;
          mv.bToConfirm = false;
          MainElvis.logger.warning("set current ticket to be voided");
        }
      }

      // The tender index is read before addTender, so it is the position this voucher's tender
      // will take when tenders are appended.
      mv.tenderInd = ws.T_Manager.getTenderCount();
      ws.T_Manager.upbMealVouchers.add(mv);
      if (voidCurrentVoucher)
        break;

      // Counters and the running total change only for vouchers that are kept.
      howManyVoucher++;
      voucherTotalValue += mv.voucherValue;
      MainElvis.logger.info("Accepted ticket with value (" + mv.voucherValue
          + ") total (" + voucherTotalValue + ")");

      TenderRecord tender = new TenderRecord();
      tender.n0_id = tenderId;
      tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
      // When an excess is allowed and the running voucher total passes the balance, the tender is
      // capped at the balance and the rest is stored as voucherNotUsed. For example, balance 400
      // and voucher 700 log 400 with 300 unused, and the loop stops.
      if (ws.deviceOptions.ticketExceedTotalAmount) {
        if (voucherTotalValue > ws.T_Manager.getBalanceDue()) {
          tender.amount = ws.T_Manager.getBalanceDue();
          mealVoucherNotUsed = (mv.voucherValue-ws.T_Manager.getBalanceDue());
          tender.voucherNotUsed = mealVoucherNotUsed;
        } else
          tender.amount = mv.voucherValue;
      } else
        tender.amount = mv.voucherValue;
      tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
      tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
      tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
      tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(tenderId);
      tender.n0_rt_notpaid_subtype_id = ws.T_Manager
          .getRTNotPaidSubtypeId(tenderId);
      tender.szCouponCode = mealVoucherCode;
      tender.numOfTickets = 1;
      tender.szAuthCode = mv.upbOperationID;

      ws.T_Manager.addTender(tender);
      // The max ticket amount becomes maxToPay minus this tender's amount; for example 2000 - 700
      // = 1300.
      ws.T_Manager.setMaxTicketAmount(maxToPay - tender.amount);
      BaseElvis.logger.info("New Max Ticket amount is "
          + ws.T_Manager.getMaxTicketAmount());
      if(mealVoucherNotUsed != 0 )
    	  break;
    }

    // The communication is closed and the scanner disabled on every way out of the loop before the
    // result is chosen.
    ws.upbService.upbCloseCommunication(this.getClass().getCanonicalName());
    Scanner.enable(ws, false); 

    if ((howManyVoucher == 0) || ws.isStopped()) {
      BaseElvis.logger.info("UPB paper meal voucher aborted by user");
      return -1;
    }

    // Only an exact zero balance closes the transaction; a RemoteException there returns -1.
    if (ws.T_Manager.getBalanceDue() == 0) {
      try {
        SamMain.logger
            .fine("Calling endOfTransaction UPB Meal Voucher Process");
        endOfTransaction(false, ws);
      } catch (RemoteException re) {
        SamMain.logger.severe("Remote exception on endOfransaction "
            + re.toString());
        return -1;
      }
    }
    return 0;
  }

  /**
   * Pays the rest of the meal-voucher allowance, maxToPay minus what vouchers already paid, in one
   * electronic operation. It is refused when the allowance is used up, JHIM is absent or the
   * terminal cannot be opened. On success the tender takes the service's voucher value and count,
   * and it is added only when the confirmation step returned 0.
   */
  int handleUPBElectronicMealService(int tenderId, String tenderGroup,
      int maxToPay, Sam_2 ws) {
    int amtPaid = 0;
    int rc = 0;

    if ( ws.UPBr != null )
      amtPaid = ws.UPBr.getVouchersTotAmount();
    else
      amtPaid = 0;

    if (ws.getNoJhim()) {
      MainElvis.logger
          .warning("^^^^ No JHIM defined, UPB Electronic meal service cannot be performed! ^^^");
      return -1;
    }

    // An allowance already used up is refused before the terminal is contacted; for example 2000
    // paid against a maximum of 2000.
    if (amtPaid >= maxToPay) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Superato limite pagabile con Ticket"), new ParmVal(
                  "Info2", "Ammontare già pagato "
                      + ws.formatCurrency.getFormatted(amtPaid)
                      + " limite "
                      + ws.formatCurrency.getFormatted(maxToPay)),
                      new ParmVal("Info3", "Impossibile procedere con il pagamento"),
                      new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                      new ParmVal("CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);
      MainElvis.logger.warning("Amount paid " + amtPaid
          + " exceed max Ticket Amount " + maxToPay);
      return -1;
    }

    try {
      ws.upbService.upbOpenCommunication();
    } catch (Exception e1) {
      JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal(
          "Title", "UPB Service"), new ParmVal("Info1",
              "Mancata comunicazione con il PINPAD"), new ParmVal("Info2",
                  "Verificare il suo stato."), new ParmVal("Info3",
                      "Impossibile procedere con il pagamento"),
          new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)), new ParmVal(
              "CancelCallback", "CALLBACK_ABORT"));

      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
          ws);
      ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
      ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null,
          null, 0, ws);
      MainElvis.logger
          .warning("Not possible to communicate with WinEpts! Payment interrupted!");
      if (!"*LOCKED*".equals(e1.getMessage()))
        ws.upbService.upbCloseCommunication(this.getClass()
            .getCanonicalName());
      return -1;
    }

    String szToPay = ws.formatCurrency.getFormatted(maxToPay);
    String szPaidSoFar = ws.formatCurrency.getFormatted(amtPaid);

    // Signal requested amount to eft wrapper
    EftResp.setCurrentAmount(maxToPay, 0);

    JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
        "UPB Service"), new ParmVal("Info1", "(Pagabile "
            + szToPay
            + ") - (Pagato "
            + szPaidSoFar
            + ")"),
            new ParmVal("Info2",
                "Pagamento in corso..."), new ParmVal("Info3",
                    ""), new ParmVal("CancelButton", ""),
                    new ParmVal("CancelCallback", ""));
    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);

    EftResp.billingDone = false;
    EftResp.gotResp = false;
    try {
      // Requests only the part still payable; for example a maximum of 2000 with 600 already paid
      // asks for 1400.
      ws.upbService.upbElectronicMealService(
          ws.T_Manager.getTransactionNumber(), maxToPay - amtPaid);
    } catch (Exception e) {
      String errMsg = e.getMessage();
      BaseElvis.logger.warning("Exception received from UPB service: "
          + errMsg);

      // A cancel by the operator skips the error dialog; every failure closes the communication
      // and returns -1.
      if ("ANNULLATA DA OPERATORE".equalsIgnoreCase(errMsg)) {
        BaseElvis.logger.warning("Going to close communication with EFT...");
      } else {

        // The error text shown prefers the service's message and falls back to the exception
        // message when the service message is null.
        String msgErrToDisp = (ws.UPBr.getErrorMsg() == null ? errMsg : ws.UPBr
            .getErrorMsg());

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null,
            0, ws);

        parm = ws.jsonFactory.BuildParms(new ParmVal("Title",
            "Errore Winepts (Controllare PINPAD)"), new ParmVal("Info1",
                "Operazione " + ws.UPBr.getOperationID()), new ParmVal("Info2",
                    "non andata a buon fine!"),
                    new ParmVal("Info3", "Messaggio di errore: " + msgErrToDisp),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));

        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0,
            ws);
        ws.waitSync.execute("GENERIC_INPUT",false);// wait response from gui
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,
            ws);
      }

      ws.upbService.upbCloseCommunication(this.getClass()
          .getCanonicalName());
      return -1;
    }

    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

    TenderRecord tender = new TenderRecord();
    tender.n0_id = tenderId;
    tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
    // The tender amount and number of tickets come from the service response, not from the amount
    // requested.
    tender.amount = ws.UPBr.getVoucherValue();
    tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
    tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
    tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
    tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(tenderId);
    tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(tenderId);
    tender.szAuthCode = ws.UPBr.getOperationID();
    tender.numOfTickets = ws.UPBr.getNumOfVouchers();

    // When immediate confirmation is required it runs now, and a failure closes the link and
    // returns -1. Otherwise needUPBConfirm is set, leaving confirmation for later.
    boolean immediateConfirmRequired = ws.UPBr.getImmediateConfirmElectVoucher();

    BaseElvis.logger.fine("Check if immediate confirm is needed "
        + immediateConfirmRequired);
    if (immediateConfirmRequired) {
      try {
        rc = UPBConfirm.immediateConfirm(ws.UPBr.getOperationID(),
            immediateConfirmRequired, ws);
      } catch (Exception e) {
        BaseElvis.logger
            .warning("Error occurred while completing UPB transaction: "
                + e.getMessage());
        ws.upbService.upbCloseCommunication(this.getClass()
            .getCanonicalName());
        return -1;
      }
    } else {
      ws.T_Manager.needUPBConfirm = true;
    }
    ws.upbService.upbCloseCommunication(this.getClass().getCanonicalName());
    // A non-zero rc from the immediate confirmation skips the tender, and that rc is returned.
    if (rc == 0) {
      ws.T_Manager.addTender(tender);
      // When a maximum percentage payable with tickets is configured, the remaining ticket
      // allowance is lowered by this tender; for example 5000 - 1400 = 3600.
      if (ws.deviceOptions.maxPercPayableWithTicket > 0) {
        int ticketAmt = ws.T_Manager.getMaxPercTicketAmount();
        ticketAmt -= tender.amount;
        ws.T_Manager.setMaxPercTicketAmount(ticketAmt);
      }
    }

    // The transaction closes only at an exact zero balance; a RemoteException returns -1.
    if (ws.T_Manager.getBalanceDue() == 0) {
      try {
        SamMain.logger
            .fine("Calling endOfTransaction at the end UPB Electronic Meal payment");
        endOfTransaction(false, ws);
      } catch (RemoteException re) {
        SamMain.logger.severe("Remote exception on endOfransaction "
            + re.toString());
        return -1;
      }
    }
    return rc;
  }

    /**
     * Redeems one fixed-value digital coupon. It needs a customer with a loyalty card, reads the
     * coupon code, and checks it with the fidelity service; a coupon reported as locked is
     * released and the payment refused. It sends the coupon's promo code to PIM and waits about 2
     * s for a reward, then takes the reward value as the tender within the redeemable quantity.
     * Failures after the check release the coupon again and return -1.
     */
    int handleDigitalCoupon(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws){
        Customer customer;
        String response;
        // PIM is polled at most 200 times with a 10 ms sleep each, so the wait lasts about 2 s
        // plus message processing.
        int retries = 200;
        JsonObjectNodeBuilder parm;
        UtilityQtyValue cpnAndValue = new UtilityQtyValue();
        String[] waitFor = new String[2];
        
        // every coupon must have an associated fidelity card
        try {
            // get(0) throws on an empty customer list, which is the case handled by the catch: no
            // loyalty card means no coupon payment.
            customer = ws.T_Manager.customerArray.get(0);
        } catch(IndexOutOfBoundsException ex) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51508, 0)),
                    new ParmVal("Info2", ws.lh.getMsg(51509, 0)),
                    new ParmVal("Info3", ws.lh.getMsg(51510, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("Not possible to accept digital coupon as payment because fidelity card is not present");
            return -1;
        }
        Scanner.enable(ws, true);
        // to get coupon code 
        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Image", "operator.png"),
                new ParmVal("Label", ws.lh.getMsg(51511, 0)),
                new ParmVal("Type", "NUMERIC"),
                new ParmVal("Mask", "0"),
                new ParmVal("Minlen", "0"),
                new ParmVal("Maxlen", "13"),
                new ParmVal("Default", ""),
                new ParmVal("AllowEmptyData", true));
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
        waitFor[0] = "GENERIC_INPUT";
        waitFor[1] = "LOOKUP";
        // The code can be typed or scanned, because both GENERIC_INPUT and LOOKUP end the wait; up
        // to 13 digits are accepted.
        String couponCode = ws.waitSyncCallBack.execute(waitFor, true);
        Scanner.enable(ws, false);
        parm = null;
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", parm, null, null, 0, ws);
        // "-1" means the input was abandoned and an empty code means an empty confirm; both return
        // -1 before the service is contacted.
        if ("-1".equals(couponCode)) {
            MainElvis.logger.warning("User has changed idea on using Digital Coupon");
            return -1;
        }
        
        /*
         * the user has pressed confirm without entering a coupon code
        */        
        if ("".equals(couponCode.trim())) {
            MainElvis.logger.info("User has interrupted UPB payment with EMPTY CONFIRM");
            return -1;
        }
        
        // start DITECH interaction for coupon verification
        parm = ws.jsonFactory.BuildParms(
                new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                new ParmVal("Info1", ws.lh.getMsg(51512, 0)),
                new ParmVal("Info2", "coupon " + couponCode),
                new ParmVal("Info3", ""),
                new ParmVal("Button", ""),
                new ParmVal("Callback", "NONE"));
        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
        
        MainElvis.logger.info("Going to verify digital coupon: " + couponCode);
        // The check passes the coupon code, the first loyalty code, the store, transaction,
        // operator and device ids.
        response = SamMain.fidClient.onCheckFixValueDigitalCoupons(couponCode, 
                customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid);
        
        // A null parse result means no usable answer from the service, and the coupon is refused
        // without a release call.
        DitechDigitalCouponCheckAnswer dcanswer = SamMain.fidClient.processResponse(response);
        if(dcanswer == null) {
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51513, 0)),
                    new ParmVal("Info2", " coupon " + couponCode),
                    new ParmVal("Info3", ws.lh.getMsg(51514, 0)),
                    new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", parm, null, null, 0, ws);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            MainElvis.logger.warning("No answer from DITECH Service, coupon cannot be accepted");
            return -1;
        }
        // ReturnCode is parsed as an integer, and 1 means the check failed. A PosMessage
        // containing "impegnato" starts the release attempt, and any other message is shown to the
        // operator.
        if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
            // coupon error or already blocked
            if (dcanswer.PosMessage.contains("impegnato")) {
                // coupon is locked: try to unlock it
                response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode, 
                        customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, 
                        ws.device_id.deviceid, dcanswer.PromoCode);
                // A null release answer keeps the earlier answer for logging; a null answer or
                // ReturnCode 1 raises an alert with level 1 and returns -1.
                DitechDigitalCouponCheckAnswer uncheckAnswer = SamMain.fidClient.processResponse(response);
                if (uncheckAnswer != null) dcanswer = uncheckAnswer;
                if (uncheckAnswer == null || Integer.parseInt(dcanswer.ReturnCode) == 1) {
                    MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                    BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
                    return -1;
                }
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51515, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(51516, 0)),
                        new ParmVal("Info3", ws.lh.getMsg(51517, 0)),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("Coupon was locked. Tried unlock procedure...");
            } else {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", ws.lh.getMsg(51518, 0)),
                        new ParmVal("Info2", ws.lh.getMsg(51519, 0) + couponCode),
                        new ParmVal("Info3", dcanswer.PosMessage ),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("Coupon verification error. Message is: " + dcanswer.PosMessage);
                
            }
            return -1;
        } 
        // coupon is valid send to PIM
        MainElvis.logger.info("Sending digital coupon " + dcanswer.PromoCode + " to PIM...");
        // PIM flags and error text are cleared before the voucher is sent, so a reward or error
        // from an earlier request does not end the wait.
        ws.pim.hp.setApplyRwdReceived(false);
        ws.pim.hp.setPimErrorOccurred(false);
        ws.pim.hp.setPimErrorDescr(null);
        ws.pim.hp.sendVoucherToPim(dcanswer.PromoCode, 0);
        // wait until PIM returns to apply reward
        do {
            try {
                Thread.sleep(10);
                ws.pim.processPimMsg();
            } catch (InterruptedException e) {
            }
        } while (!ws.pim.hp.isApplyRwdReceived() && !ws.pim.hp.isPimErrorOccurred() && retries-- > 0);
        MainElvis.logger.info("======> applyRwdReceived is: "+ws.pim.hp.isApplyRwdReceived()+" pimErrorOccurred is: "+ws.pim.hp.isPimErrorOccurred());
        
        // The redeemable quantity and value for the promo code are read after the wait, even when
        // the wait ended by timeout.
        cpnAndValue = ws.pim.hp.getNumAndRewardOfDigitalCouponRedeemable(dcanswer.PromoCode);
        int acceptedCoupons = ws.T_Manager.getAcceptedDigitalCoupon();
        
        // no reward found
        if (cpnAndValue == null) {
            String errorDescr;
            // The text shown depends on whether PIM flagged an error; either way the coupon is
            // released with the fidelity service and the PIM error state is cleared.
            if (ws.pim.hp.isPimErrorOccurred()) {
                errorDescr = "Codice iniziativa " + dcanswer.PromoCode + " non valido o scaduto";
            } else {
                errorDescr = ws.lh.getMsg(51521, 0);
            }
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", ws.lh.getMsg(51520, 0)),
                    new ParmVal("Info2", ws.lh.getMsg(50235, 0) + " " + couponCode),
                    new ParmVal("Info3", errorDescr),
                    new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            // no coupon available, failed payment: uncheck and confirm
            MainElvis.logger.warning("=====> No rewards from PIM, digital coupon cannot be accepted!");
            response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode, customer.loyalty[0].sz_code, 
                    ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid, dcanswer.PromoCode);
            DitechDigitalCouponCheckAnswer uncheckAnswer = SamMain.fidClient.processResponse(response);
            if (uncheckAnswer != null) dcanswer = uncheckAnswer;
            if (uncheckAnswer == null || Integer.parseInt(dcanswer.ReturnCode) == 1) {
                MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
            } else {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", "coupon " + couponCode),
                        new ParmVal("Info2", dcanswer.PosMessage),
                        new ParmVal("Info3", ws.lh.getMsg(51522, 0) ),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                MainElvis.logger.warning("Error unchecking digital coupon Message is: " + dcanswer.PosMessage);
            }
            ws.pim.hp.setPimErrorOccurred(false);
            ws.pim.hp.setPimErrorDescr(null);
            return -1;
        }
        // reward found but no more coupons can be accepted: uncheck the coupon
        if (cpnAndValue.quantity == 0 || acceptedCoupons+1 > cpnAndValue.quantity) {
            // A reward with quantity 0, or one more coupon than the quantity allows, is refused
            // and released. For example, quantity 2 with 2 already accepted refuses a third.
            // Quantity 0 with none accepted shows the reward value in the message.
            String info1 = ws.lh.getMsg(51523, 0);
            String info2 = ws.lh.getMsg(51524, 0);
            String info3 = ws.lh.getMsg(51525, 0);
            if (cpnAndValue.quantity == 0 && acceptedCoupons == 0) {
                info1 = ws.lh.getMsg(51520, 0);
                info2 = ws.lh.getMsg(51526, 0) + " " +
                        ws.formatCurrency.getFormatted(cpnAndValue.value) + " Euro";
            }
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                    new ParmVal("Info1", info1),
                    new ParmVal("Info2", info2),
                    new ParmVal("Info3", info3),
                    new ParmVal("CancelButton", ws.lh.getMsg(51331, 0)),
                    new ParmVal("CancelCallback", "CALLBACK_ABORT"));
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
            ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode, customer.loyalty[0].sz_code, 
                    ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid, dcanswer.PromoCode);
            DitechDigitalCouponCheckAnswer uncheckAnswer = SamMain.fidClient.processResponse(response);
            if (uncheckAnswer != null) dcanswer = uncheckAnswer;
            if (uncheckAnswer == null || Integer.parseInt(dcanswer.ReturnCode) == 1) {
                MainElvis.logger.severe("Error on uncheck a blocked Coupon " + dcanswer.PromoCode + " " + dcanswer.PosMessage);
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + dcanswer.CouponCode, ws.operator_id, "SAM", ws);
            } else {
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Title", ws.lh.getMsg(51507, 0)),
                        new ParmVal("Info1", "coupon " + couponCode),
                        new ParmVal("Info2", dcanswer.PosMessage),
                        new ParmVal("Info3", ws.lh.getMsg(51522, 0) ),
                        new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
                        new ParmVal("CancelCallback", "CALLBACK_ABORT"));
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);
                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            }
            return -1;
        }
        // reward found coupon accepted
        ws.T_Manager.setAcceptedDigitalCoupon(acceptedCoupons+1);
        // The accepted counter is raised before the tender is built, so the next coupon is checked
        // against the new count.
        TenderRecord tender = new TenderRecord();
        tender.n0_id = code;
        tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(code);
        tender.amount = cpnAndValue.value;
        tender.n0_tender_type = ws.T_Manager.getN0TenderType(code);
        tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(code);
        tender.tender_type = ws.T_Manager.getSzTenderType(code);
        tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(code); 
        tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(code);
        tender.szCouponCode = couponCode;
        ws.T_Manager.addTender(tender);
        // The coupon code is mapped to its promo code in usedDigitalCoupons after the tender has
        // been added.
        ws.T_Manager.usedDigitalCoupons.put(couponCode, dcanswer.PromoCode);
        return 0;
    }
    
}
