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

public class Payment implements MsgConstants {
    
    private int roundValue = 0;

/**
 * Called when the end of the transaction is reached.
 * bOpenDrawer tells whether the cash drawer is to be opened.
 */  
    void endOfTransaction(boolean bOpenDrawer ,Sam_2 ws) throws java.rmi.RemoteException {

        FormatCurrency fc = new FormatCurrency();
        Drawer drawer = new Drawer();

        String fontAttributeTag = "<div class='change text-center' style='color:red;font-size:22px'>";
        String fontAttributeEndTag = "</div>";
        String total = "";
        String email = null;
        String szBollini = "";
        boolean sendemailrequest = false;

        SamMain.logger.info(">>>>>>>>>>>>> End of Transaction <<<<<<<<<<<<<<<");
        // finalize UPB
        try {
            // A failure confirming UPB stops the whole end of transaction here, before the drawer,
            // receipt or documents, and is passed to the caller as a RemoteException.
            UPBConfirm.confirmAll(ws);
        } catch (Exception e) {
            SamMain.logger.warning("UPB Exception: " + e.getMessage());
            throw new RemoteException("UPB ERROR");
        }

        OnlineItemConfirm.confirmAll(ws);

        if (ws.T_Manager.isBookingTrans())
            finalizeBookingOperation(ws);

        ws.T_Manager.setBookingTrans(false);

        // Device type 17 never opens the drawer, whatever the caller asked.
        if (ws.getDeviceType() == 17)
            bOpenDrawer = false;

        // open the drawer when the lock allows it
        if (bOpenDrawer && Lock.GetLock(ws) == 1) {
            drawer.Open(false, ws);
        }

        // The payment dialog is closed before the end-of-transaction summary opens.
        ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws); 

        int changeAmt = ws.T_Manager.getChangeAmt();

        // Change may be stored as a negative value; only its magnitude is shown.
        if (changeAmt < 0)
            changeAmt *= -1;

        if (ws.deviceOptions.bl_show_earned_bollini) {
            int bollini = ws.pim.hp.getEarnedBolliniInTransaction();
            if (bollini != 0) {
                szBollini = ((ws.T_Manager.getCampaignDescrForBollini() != null) ?
                        ws.T_Manager.getCampaignDescrForBollini() : "Mini collection");
                szBollini += " BOLLINI da consegnare " + bollini + "<BR>";
            }
        }


        // Device types 20 and 22 get no summary dialog and no customer display update.
        if (bOpenDrawer && ws.getDeviceType() != 22 &&
                ws.getDeviceType() != 20) {

            if (ws.T_Manager.isXctWithSplitPayment()) {
                int splitAmount = 0;
                if (ws.T_Manager.tenderArray[0].tender_type.equalsIgnoreCase("SPLIT-PAYMENT")) {
                    splitAmount = ws.T_Manager.tenderArray[0].amount;
                }
                // With split payment, only a first tender of type SPLIT-PAYMENT is subtracted. For
                // example, running 1000, discount 100, item discounts 50, refund items 0, rounding
                // 2 and split 300 gives 552.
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

            if (ws.getDeviceType() == 3) {
                ws.jsonFactory.sendJson("GUI", "CLEAN", ws.jsonFactory.BuildParms(
                        new ParmVal("Val", ""),
                        new ParmVal("SkipCartClose", false),
                        new ParmVal("KeepListener", false)), null, null, 0, ws);
            }
            JsonObjectNodeBuilder parm;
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

            // Pads on the left to 40 characters, so the text ends at the last position of the 2x20
            // display. Longer text is not cut by the format.
            String cuDisp = String.format("%40s", ws.lh.getMsg(2, 0) + " " + change);
            ws.display2x20.Out(cuDisp, 0, 0, ws);
        }

        if (ws.getDeviceType() != 10 && ws.getDeviceType() != 14) {
            if (ws.getDeviceType() == 20)
                checkIfWeightIsStillValid(ws);

            SamMain.logger.info("--------> Starting logPrintMail()  method <--------");
            // Device type 25 prints no receipt here and logs a header record instead.
            boolean printReceipt = ws.getDeviceType() != 25;
            ws.T_Manager.logPrintMail(ws.operator_id, true, printReceipt, false, ws.ecommerceOrder, false, true, ws);
            if (ws.getDeviceType() == 25)
                ws.receiptDetails.logHeaderRecord(false, ws);
            SamMain.logger.info("--------> Completed logPrintMail() method <--------");

            // print a copy of the refund receipt when customer details are present
            if (ws.deviceOptions.bl_print_refund_rcpt_copy && !"".equalsIgnoreCase(ws.returnItem.custDetails)) {
                ws.receiptDetails.sendToPrinter(true, true, false, ws);
                ws.returnItem.custDetails = "";
            }

            // Split, refund or VAT-exempt transactions record the invoice keys now, since the
            // document branch below relies on them.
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

        ws.pim.hp.sendEndXactToPim();
        SamMain.logger.info(">>>>>> End of Transaction step 6 PIM notified <<<<<<");
        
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
				
				// Blocks until the GUI answers; only "YES", in any case, requests the email.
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
	            // Both the customer and the first loyalty entry must be non-null before the code
	            // is logged.
	            if (ws.custArray[0] != null && ws.custArray[0].loyalty[0] != null) {
	                BaseElvis.logger.warning("Customer mail missing for fidelity " + ws.custArray[0].loyalty[0].sz_code);
	            }
	        }
        }
        else {

			if (ws.deviceOptions.bl_send_email_receipt) {
		
				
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
				
			    // Only null or "-1" mean no address. Any other reply, including an empty one since
			    // Minlen is 0, is treated as an address.
			    if (email != null && !"-1".equalsIgnoreCase(email)) {
		        	sendemailrequest  = true;
		        	ws.dialogMsg(ws.lh.getMsg(50064,0),ws.lh.getMsg(50065,0) + email,null);        		
		        } 
			}
        }
        
        //  log invoice if scontrino parlante data is present
        String cf = ws.nsf.getScontrinoParlanteData();
        // The invoice is logged only when scontrino parlante data is present.
        if (cf != null)
            ws.T_Manager.logInvoice(cf, ws); 

        // home delivery
        if (ws.isHomeDelivery(ws.device_id.devicetype)) {
            SamMain.logger.info("## GOING TO ASK SENTIMENT");
            new AskSentiment(ws);
        }

        // send the items to the kitchen
        if (ws.getDeviceType() == 17 ||
                ws.getDeviceType() == 24 || ws.getDeviceType() == 26) {
            // A resumed transaction is logged before the items go to the kitchen.
            if (ws.T_Manager.c_resumed != null)
                ws.T_Manager.logResumed(ws);

            KitchenReceipt krcpt = new KitchenReceipt(ws); 
            krcpt.sendItemsToKitchen() ;

            // Short pause after the kitchen dispatch; an interrupt during it is ignored.
            try { Thread.sleep(500); } catch (InterruptedException ie) {}

        }
        // Only one document is produced, and the first matching branch wins. Judging by the log
        // messages, 0 is an invoice, 1 a credit note and 2 a DDT.
        if (!ws.T_Manager.isXctWithSplitPayment() && ws.vex.getVatExemptRate() == -1) {
 
            if (!ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1") &&
                    Parms.automaticInvNc) {
                BaseElvis.logger.info("Going to print credit note for invoice " + ws.T_Manager.getRefundInvoiceNum());
                ws.invoice_date = ws.T_Manager.getStartOfTransaction();
                ws.invoice_xact = ws.T_Manager.getTransactionNumber();
                ws.invoice_pos = ws.device_id.deviceid;

                // Invoice data is set before waitLog and before the document is built, in every
                // branch.
                ws.detailXact.setInvoiceData(0, null, ws);

                waitLog(ws);

                new Invoice_Creditnote(ws, 1);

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
            waitLog(ws);

            // The exempt rate and description are copied onto ws only while the document is built,
            // and are reset to -1 and null afterwards.
            if (ws.vex.getVatExemptRate() != -1) {
                ws.setm_VatExemptRate(ws.vex.getVatExemptRate());
                ws.setm_vatExemptDescr(ws.vex.getVatExemptDescription());
            }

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

        if (ws.getDeviceType() == 25 &&
                !ws.T_Manager.getRefundInvoiceNum().equalsIgnoreCase("-1")) {
            ws.guiHandler.loaderHandler.show();

            // The loader stays visible for two seconds before the refund invoice is built.
            try { Thread.sleep(2000); } catch (Exception e) { }
            ws.guiHandler.loaderHandler.hide();
            // This requires at least one customer in customerArray; an empty list throws here.
            ws.customer4Invoice = ws.T_Manager.customerArray.get(0);
            ws.invoice_xact = ws.T_Manager.getTransactionNumber();
            ws.invoice_date = ws.T_Manager.getStartOfTransaction();
            ws.invoice_pos = ws.device_id.deviceid;
            ws.detailXact.setInvoiceData(0, null, ws);
            new Invoice_Creditnote(ws, 0);
        }
        
        // The email is logged before T_Manager can be replaced below, so it takes this
        // transaction's number.
        if (sendemailrequest) {
            SamMain.logger.info ("Email requested, log to rdb_log_email");
            ws.T_Manager.logEmail(email, ws.T_Manager.getTransactionNumber(),ws);
        }

        // A non-empty originalPluA keeps the same manager through a partial reset. Otherwise the
        // transaction is closed and a fresh manager is created.
        if (ws.T_Manager.originalPluA.size() != 0) {
            ws.T_Manager.resetAll(true, false);
        }
        else {
            checkForResumedXactToDelete(ws);

            ws.T_Manager = new TransactionManager(ws);

        }

        ws.cashMobileNik = null;

        // This is evaluated on whichever manager is in place after the reset or replacement above.
        if (ws.T_Manager.originalPluA.size() > 0 && ws.T_Manager.splitItemsStillToPay()) {
            SamMain.logger.info("Split payment in progress Skip close cart = TRUE");
            ws.T_Manager.cleanCart(true, true, ws);
        }
        else {
            SamMain.logger.info("NO Split payment in progress Skip close cart = FALSE");
            if (ws.getDeviceType() == 17)
                ws.T_Manager.cleanCart(false, false, ws);
            else
                ws.T_Manager.cleanCart(false, true, ws);
        }

        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Sales Bridge promo for order ", ws);
        ws.T_Manager.deleteSalesBridgeLocalPromo("## --> Manual", ws);

        if (ws.deviceOptions.n0_pickup_alert > 0) {
            BaseElvis.logger.info("CASH IN THE DRAWER " + ws.getCashInTheDrawer() + "  ALERT " + ws.deviceOptions.n0_pickup_alert);

            // The alert appears only when the cash strictly exceeds a positive threshold.
            if (ws.getCashInTheDrawer() > ws.deviceOptions.n0_pickup_alert)
                ws.dialogMsg(ws.lh.getMsg(51369, 0), ws.lh.getMsg(51370, 0), "notfound.png");
        }

        // Coin return
        try {
            // Messages keep being processed until the dispenser is idle or the session stops, so
            // the dispenser's events are handled. Errors in coin return are only logged and do not
            // reach the caller.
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
     * Settles the loyalty bookings made in the transaction. The loop ends at the first line with
     * no booking result or with an item type other than 21, so later lines are not processed. Each
     * handled line must have at least one Premio, since get(0) is read unconditionally.
     */
    private void finalizeBookingOperation(Sam_2 ws) {        // finalize booking operation if so
        for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
            Plu plu = ws.T_Manager.pluArray[i];
            PrenotazioneFinishResult prenotazioneFinish = null;

            if (plu.prenotazioneLineItemAddResult == null || plu.itemType != 21)
                return;

            // Lines booked as "RP" are neither finished nor cancelled; other lines are cancelled
            // when voided and finished otherwise.
            if (!"RP".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {
                if (plu.voided ) {
                    prenotazioneFinish = SamMain.fidClient.prenotazioneFinish(plu.prenotazioneLineItemAddResult, "Cancel");
                }
                else {
                    prenotazioneFinish = SamMain.fidClient.prenotazioneFinish(plu.prenotazioneLineItemAddResult, "Finish");
                }
            }

            SamMain.logger.info("plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione: " + plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione);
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
                ws.dialogMsg("Prenotazione Premi", "finalizzazione/cancellazione KO", null);
                ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                ws.nsf.printBookingErrorBilling(plu, getContributionItem(ws, plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo), ws);

                continue;

            }
            // Both "RI" and "RP" lines get a withdrawal receipt, plus one coupon print per coupon
            // when any are present.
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

            if ("PR".equalsIgnoreCase(plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).Prenotazione)) {
                ws.nsf.printBookingReceipt(plu, getContributionItem(ws, plu.prenotazioneLineItemAddResult.Premi.Premio.get(0).CodEANContributo), ws);
            }
        }
    }

     /**
      * Returns the first line whose code starts with the given prefix, or null when the prefix is
      * null or nothing matches. An empty prefix matches the first line.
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
     



}
