/*
 * Runs a whole payment session from the constructor. A negative balance due first goes through
 * refund-voucher handling. The tender list is then sent to the GUI, and a loop waits for tender
 * selections, line voids, a full void or a step back to sales, until the balance plus rounding
 * reaches zero, an exit path returns, or the session stops. Each selection is checked against
 * exclusions, change, maximum-amount and ticket limits, registered with PIM through
 * waitPIMTenderProcessing, and dispatched on its tender group to a Payment handler; a handler that
 * fails is undone by a void call to PIM. The helpers share the instance fields, and allTenders and
 * splitTenderId are filled only by sendTenderList, so it must run before any code that reads them.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.InfoDialog;
import peldeTra.PaymentDetails;
import peldeTra.PaymentLog;
import peldeTra.TenderDetails;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * One instance serves one payment session, because the constructor itself runs the selection loop
 * and only returns when that session ends.
 */
public class TenderHandling implements MsgConstants { 
	/**
	 * Sum of the item amounts that may not be paid with the selected tender; calcTenderExclusions
	 * recomputes it for every selection, and the constructor and inputValidation read it.
	 */
	private int excludeAmount; 
	/**
	 * Sum of the item amounts bound to the selected tender with a FORCE action; when positive it
	 * replaces the amount to pay instead of being subtracted.
	 */
	private int forceAmount; 
	/**
	 * Tender records stored by InitTenderArray; the device-type-28 path matches API tender ids
	 * against them, so they are present only after sendTenderList has run at least once.
	 */
	private TenderRecord allTenders[];
	/**
	 * Id of the record whose tender_type is SPLIT-PAYMENT, captured while InitTenderArray builds
	 * the list and looked up by performSplitPayment.
	 */
	private int splitTenderId;
        /**
         * Set by askCustomerData and handed to the cash-like, order and digital coupon handlers;
         * the loop nulls both strings after every attempt that reaches a handler, so the data of
         * one tender never reaches the next.
         */
        private String szCustomerData = null;
        private String szAccountData = null;
        /**
         * Bollini earned in the transaction, refreshed on every sendTenderList call and shown in
         * the dialog only while scontrinoInChiaro is on.
         */
        private int bolliniFromReceipt = 0;
        /**
         * Voucher value stored by sellRefundItem after it sells the refund item; it becomes the
         * amount of the return voucher tender.
         */
        private int refundTotalAmount = 0;
	
	/**
	 * Returns only when the payment completes, the user steps back to sales, the transaction is
	 * voided, the return voucher tender is missing, a refund voucher is refused, the EFT lock
	 * fails or an API tender is unknown; otherwise it loops until ws reports stopped.
	 */
	public TenderHandling(Sam_2 ws) {  
		int inputAmt = 0;
		boolean voidPaymentLine = false;
		boolean forceOpenPaymentDialog = false;
		boolean saveScontrinoChiaro = false;
				
		// A negative balance due means money goes back to the customer, so a refund voucher is
		// sold before any tender is offered.
		if (ws.T_Manager.getBalanceDue() < 0) {
                    // RESO OFFLINE: richiedo i dati del cliente prima di avviare 
                    // la stampa del voucher 
                    if (ws.T_Manager.isOfflineRefundXct()) {
                        ws.returnItem.askForCustomerDetails(ws);
                    }
                    // The balance is read again because asking for customer details may change the
                    // transaction; only without an RT configuration is the voucher taken as a
                    // tender for the credit.
                    if (ws.T_Manager.getBalanceDue() < 0 && !ws.isRTConfigured()) {
                        // Credito del cliente, emetto il voucher e lo include come tender
                        boolean refVoucherSold = sellRefundItem(ws);
                        // On this path sellRefundItem returns the operator's yes or no without
                        // selling an item; on no, nothing is added and control falls through to
                        // the normal tender loop.
                        if (refVoucherSold) {
                            int language = ws.lh.getStoreLangFromDb(ws.Store_id, ws, SamMain.pgPool);
                            // Tenders are reloaded in the store language so that
                            // getTenderForReturnVoucher finds the special record among the current
                            // definitions.
                            ws.T_Manager.getAllDefinedTenders(ws, language, false);
                            TenderRecord tender = new TenderRecord();
                            // Get the special tender
                            tender = ws.T_Manager.getTenderForReturnVoucher();
                            // Without a return-voucher tender the refund cannot be recorded, so
                            // the operator sees an error, an alert is written and the session ends
                            // before the dialog opens.
                            if (tender == null) {
                                ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51726, 0), "notfound.png");
                                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Missing tender for Return Voucher", "Please define it", ws.operator_id, "SAM", ws);
                                SamMain.logger.severe("Missing definition of Return Voucher tender. REFUND NOT possible!");
                                return;
                            } else {
                                // use the amount of money the drawer have to pay 
                                SamMain.logger.info("refundTotalAmount: " + refundTotalAmount);
                                tender.amount = refundTotalAmount;
                                ws.T_Manager.addTender(tender);
                                Payment payment = new Payment();
                                // endOfTransaction(false, ws) closes the transaction with the
                                // voucher tender attached; any exception is only logged, and the
                                // finally block restores the saved flag in every case.
                                try {
                                    // Scontrino in chiaro disabilitato durante la stampa del voucher
                                    saveScontrinoChiaro = Parms.scontrinoInChiaro;
                                    // The voucher is printed with the flag off, and the saved
                                    // value is written back once endOfTransaction ends.
                                    Parms.scontrinoInChiaro = false;
                                    SamMain.logger.fine("Calling endOfTransaction because there is a VOUCHER");
                                    payment.endOfTransaction(false,ws);
                                } catch (Exception ex) {
                                    SamMain.logger.logException(ex);
                                } finally {
                                    //ripristino 
                                    Parms.scontrinoInChiaro = saveScontrinoChiaro;
                                }
                            }
                        }
                    } else {
                        // Reached when the balance is not negative or RT is configured; a second
                        // refund voucher is refused when one is already among the item lines.
                        SamMain.logger.info("REFUND: checking if voucher already sold and if promo for refund voucher exists...");
                        if (refundVoucherAlreadySold(ws)) {
                            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(139, 0), "notfound.png");
                            return;
                        }
                        // Debito del cliente emetto il voucher e lo include come +1 
                        boolean refVoucherSold = sellRefundItem(ws);
                        if (refVoucherSold) {
                            int language = ws.lh.getStoreLangFromDb(ws.Store_id, ws, SamMain.pgPool);
                            ws.T_Manager.getAllDefinedTenders(ws, language, false);
                            TenderRecord tender = new TenderRecord();
                            // Get the special tender
                            tender = ws.T_Manager.getTenderForReturnVoucher();
                            if (tender == null) {
                                ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51726, 0), "notfound.png");
                                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Missing tender for Return Voucher", "Please define it", ws.operator_id, "SAM", ws);
                                SamMain.logger.severe("Missing definition of Return Voucher tender. REFUND NOT possible!");
                                return;
                            } else {
                                // With RT the voucher tender carries the voucher value; without it
                                // a zero-amount voucher tender is added, so the receipt shows a 0
                                // voucher.
                                if (ws.isRTConfigured()) {
                                    // use the amount of money the drawer have to pay 
                                    SamMain.logger.info("refundTotalAmount: " + refundTotalAmount);
                                    tender.amount = refundTotalAmount;
                                } else {
                                    // Print 0 Euro Voucher on debit
                                    tender.amount = 0;
                                }
                                ws.T_Manager.addTender(tender);
                                Payment payment = new Payment();
                                try {
                                    // Scontrino in chiaro disabilitato durante la stampa del voucher
                                    saveScontrinoChiaro = Parms.scontrinoInChiaro;
                                    // The flag is cleared only when it was on, and
                                    // useScontrinoChiaroForBottomLine then records that the bottom
                                    // line still needs it; finally restores the saved value even
                                    // after a RemoteException.
                                    if (Parms.scontrinoInChiaro) {
                                        Parms.scontrinoInChiaro = false;
                                        ws.T_Manager.useScontrinoChiaroForBottomLine = true;
                                    }
                                    payment.endOfTransaction(false,ws);
                                } catch (RemoteException re) {
                                    SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
                                } finally {
                                    Parms.scontrinoInChiaro = saveScontrinoChiaro;
                                    SamMain.logger.info("AFTER VOUCHER PRINTING Parms.scontrinoInChiaro "+ Parms.scontrinoInChiaro);
                                }
                            }
                        } else {
                            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(139, 0), "notfound.png");
                            return;
                        }               
                    }
                }

	    // With no sold and no voided items there is nothing to pay, so no dialog is opened.
	    if (ws.T_Manager.getItemCount() == 0 && ws.T_Manager.getItemVoidedCnt() == 0) {
            return;
        }

        int language = ws.lh.getStoreLangFromDb(ws.Store_id, ws, SamMain.pgPool);

        // Use special tender list
        if (ws.T_Manager.getBalanceDue() < 0 && !ws.isRTConfigured()) {
            ws.T_Manager.getAllDefinedNegativeTenders(ws, language);
        } else {
            ws.T_Manager.getAllDefinedTenders(ws, language, false);
        }

        ws.T_Manager.setPaymentInProgress(true);

        // Opens the dialog (update false, so no payments log) and, through InitTenderArray, fills
        // allTenders and splitTenderId; the split payment below depends on this order.
        sendTenderList(false,ws);

        // A split-payment transaction adds its VAT tender before any user choice, and the list is
        // resent as an update so the new entry appears in the log.
        if (ws.T_Manager.isXctWithSplitPayment()) {
            performSplitPayment(ws);
            sendTenderList(true,ws);
        }

        // The wait ends on any of these four commands; which one arrived is read back from
        // ws.waitSync.getCommand().
        String waitFor[] = new String[4];

        waitFor[0] = "ID_SELECTED";
        waitFor[1] = "VOID_ALL";
        waitFor[2] = "CMD_ASK_SUPERVISOR_MODE";
        waitFor[3] = "GENERIC_INPUT";
        /* Disable barcode reader */
        Scanner.enable(ws,false);

        /* Activate GLORY*/
        Glory.startStatusListener(this, ws);
        // Attempt to pay with Glory but it is BUSY!
        if (Parms.useBeacon && Glory.isBusy && ws.getDeviceType() == 20) {
            // On device type 20 with beacons in use, a busy changer only causes a spoken warning;
            // the loop still starts.
            SamMain.logger.warning("Attempt to pay with Glory but it is BUSY!!!!");
            ws.guiHandler.speechHandler.say(ws.lh.getMsg(51476, 0));
        }

        // Each pass handles one GUI event; continue goes back to the wait, and the loop ends when
        // ws reports stopped.
        do {
            // Reset on every pass, so handlers receive -1 unless this pass decoded a ticket
            // quantity.
            int ticketQty = -1;
            // Cleared on every pass and set again below when an amount was pre-entered, so a
            // manual entry never sticks to the next tender.
            ws.T_Manager.setbUserInput(false);
            // Device type 28 does not wait for a GUI command; its tender comes from
            // ws.apiPaymentData below.
            if (ws.getDeviceType() != 28) {
            ws.waitSync.execute(waitFor, false);
            }

            // VOID_ALL ends the session only when the operator is authorised, no blocking tender
            // exists and the void is confirmed; otherwise the command is cleared and the loop
            // waits again.
            if ("VOID_ALL".equalsIgnoreCase(ws.waitSync.getCommand())) {
		if (isVoidCurrentPerformed(ws)) 
		    return;
		else
		    continue;
            }

            int idSelected = -1;
            // controllo per eccezione che verifica il caso in cui il parametro 
            // richiesto al json non sia presente.
            try{
                // parseInt throws NumberFormatException, a subclass of IllegalArgumentException,
                // for null or non-numeric text, so a missing and a malformed TndId both become -1,
                // the step-back choice.
                idSelected = Integer.parseInt(ws.jsonFactory.getParmsString("TndId"));
            }catch(IllegalArgumentException e){
                BaseElvis.logger.severe("Missing or NULL TndId JSON field go back to cart");
                idSelected = -1 ;
            }

            if (idSelected == -1) {
                BaseElvis.logger.warning("User wants to step back to sales. Selection is: " + idSelected);
            }
            
            try {
                // A missing or non-numeric amount becomes 0, which later means either the whole
                // balance due or an amount prompt, depending on the tender.
                inputAmt = Integer.parseInt(ws.jsonFactory.getParmsString("TndAmt"));
            } catch(IllegalArgumentException e) {
                BaseElvis.logger.warning("Missing TndAmt JSON field, assume value 0");
                inputAmt = 0;
            }
            try {
                // Without a Void field the selection is treated as a payment, never as a line
                // void.
                voidPaymentLine = ws.jsonFactory.getParmsBoolean("Void");
            } catch (IllegalArgumentException e) {
                BaseElvis.logger.warning("Missing Void JSON field");
                voidPaymentLine = false;
            }
            if (ws.getDeviceType() == 28)
            {
                // API request rules: a positive Id must equal a record's n0_id, while an Id of -1
                // with a positive HostId must equal n0_tender_id_to_log; when several records
                // match, the last one wins. Example: HostId 7 and records with n0_tender_id_to_log
                // 7 and n0_id 12 selects tender 12.
                if(ws.apiPaymentData != null)
                {
                    BaseElvis.logger.info("API Payment Data found, using it!");
                    BaseElvis.logger.info("API Payment ID: " + ws.apiPaymentData.Id + ", Host ID: " + ws.apiPaymentData.HostId + ", Balance Due: " + ws.T_Manager.getBalanceDue());
                    BaseElvis.logger.info("API Tenders: " + allTenders.length);
                    // Check if we have a host id
                    if(ws.apiPaymentData.HostId > 0 && ws.apiPaymentData.Id == -1)
                    {
                        for(TenderRecord _tr: allTenders)
                        {
                            // Check if tender id is valid
                            if(_tr.n0_tender_id_to_log == ws.apiPaymentData.HostId)
                            {
                                idSelected = _tr.n0_id;
                            }
                        }
                    }
                    if(ws.apiPaymentData.Id > 0)
                    {
                        for(TenderRecord _tr: allTenders)
                        {
                            // Check if tender id is valid
                            if(_tr.n0_id == ws.apiPaymentData.Id)
                            {
                                idSelected = _tr.n0_id;
                            }
                        }
                    }

                    // An unknown API tender sends API_ERROR to the GUI and ends the session
                    // without voiding anything.
                    if(idSelected == -1)
                    {
                        BaseElvis.logger.warning("API Payment Data not valid, go back to cart");
                        ws.jsonFactory.sendJson("GUI", "API_ERROR", ws.jsonFactory.BuildParms(new ParmVal("reason", "API Payment Failed because Tender not found!")), null, null, 0, ws);
                        return;
                    }
                
                    // An API payment always pays the whole balance due and never voids a line.
                    inputAmt = ws.T_Manager.getBalanceDue();
                    voidPaymentLine = false;
		}
                // Cleared after each pass so the same API request is not applied twice.
                ws.apiPaymentData = null;
            }

            BaseElvis.logger.info("Tender ID selected by user is: " + idSelected + " inputAmt " + inputAmt + " voidPaymentLine " + voidPaymentLine);

            // A void request carries the payments-log index, because the tender id alone cannot
            // tell apart several entries paid with the same tender.
            if (voidPaymentLine == true) {
                int voidIndex = -1;

                try {
                    voidIndex = Integer.parseInt(ws.jsonFactory.getParmsString("Index"));
                } catch (IllegalArgumentException e) {
                    BaseElvis.logger.warning("Missing Index JSON field");
                    voidIndex = -1;
                }
		
		/* Have to check here index because even if the TENDER ID matches
		   the index could be a different one. */
		if (voidIndex >= 0 && voidIndex < ws.T_Manager.getTenderCount()) {
                    // An index outside 0..getTenderCount()-1 is ignored silently; for a valid one
                    // the operator must confirm, and isTenderVoidable then refuses card and
                    // rounding tenders with its own dialog.
                    boolean voidLine = ws.AreYouSure(ws.lh.getMsg(50000, 0),ws.lh.getMsg(50001, 0));
                    if (voidLine)
                    {
                            if(!isTenderVoidable(ws.T_Manager.tenderArray[voidIndex].tender_type, ws)) {
                                BaseElvis.logger.warning("Attempt of Voiding Tender ID " + idSelected + " at index " + voidIndex + " refused ! Tender type is " + ws.T_Manager.tenderArray[voidIndex].tender_type);
                            } else {
                                BaseElvis.logger.info("^^^^^^^^^^^^^ Voiding Tender ID " + idSelected + " index " + voidIndex);

                                boolean entryVoided = ws.T_Manager.voidTenderEntry(voidIndex);

                                if (entryVoided == true) {
                                    // Only when nothing remains on that tender id after the void
                                    // is PIM told to void the tender; an entry that could not be
                                    // voided leaves PIM untouched.
                                    int tndAmount = ws.T_Manager.getTndAmount(idSelected);
                                    if (tndAmount <= 0)
                                    {
                                        ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                0, true, ws);
                                    }
                                } 

                                // The list is resent after every voidable attempt, voided or not,
                                // so the GUI log matches tenderArray.
                                sendTenderList(true,ws);
                            }
                        }
                }   
            } else if (idSelected == -1) {                
                // Nothing has been paid when the balance still covers the discounted running
                // total. Example: running total 5000, discounts 500, balance 4500 gives 4500 >=
                // 4500, so the dialog closes and sales resume; after a 1000 payment the balance is
                // 3500 and the else branch demands voiding first.
                if (ws.T_Manager.getBalanceDue() >= ws.T_Manager.getRunningTotal() - ws.T_Manager.getAllDiscount()) {
                    ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
                    try {
                        // The cart is reset only when originalPluA holds lines; a RemoteException
                        // is only logged and the step back still completes.
                        if (ws.T_Manager.originalPluA.size() != 0) {
                            ws.T_Manager.setRoundTotal(0);
                            ws.T_Manager.resetAll(false, true);
                            ws.T_Manager.cleanCart(false, true, ws);
                        }
                    } catch (RemoteException e) {
                        BaseElvis.logger.severe("Error resetting transaction data!!!");
                    }
                    // When the wait ended on CMD_ASK_SUPERVISOR_MODE the supervisor prompt follows
                    // the step back; the command is then cleared so no later wait reads it again.
                    String lastCommand = ws.waitSync.getCommand();
                    if (lastCommand != null) {
                        if ("CMD_ASK_SUPERVISOR_MODE".equalsIgnoreCase(lastCommand)) {
                            ws.supervisor.promptForSupervisor();
                        } 
                        ws.waitSync.setCommand(null);
                    }
                    // Leaving payment stops the status listener and turns the scanner back on,
                    // undoing what was started before the loop.
                    Glory.stopStatusListener();
                    /* Enable barcode reader */
                    Scanner.enable(ws,true);
                    // The static flag is cleared here and in voidAllPartialPayments, which are the
                    // two step-back exits.
                    Sam_2.samPaymentInProgress = false;
                    return;
                } else {
                    // Partial payments exist, so going back requires every entry to be voidable
                    // and voided.
                    BaseElvis.logger.info("Before to step back to Sales. BalanceDue = " + 
                            ws.T_Manager.getBalanceDue() + ", RunningTotal = " + ws.T_Manager.getRunningTotal() + 
                            ", AllDiscount = " + ws.T_Manager.getAllDiscount());
                    // It is required to void all partial payments before to step back to sale...
                    // but if user is doing an EFT partial payment it is not possible to allow that!
                    if (isAllowedToGoBackToSales(ws)) {
                        // True only after the operator confirmed and each entry was voided;
                        // otherwise the loop waits for another choice and the transaction stays in
                        // payment.
                        if (voidAllPartialPayments(ws)) {
                            return;
                        } else {
                            BaseElvis.logger.warning("It is NOT possible to void all tenders. Transaction MUST be completed!");
                        }
                    }
                }
            } else {
                // Check tender amount entries max count (50 entries)
                if (ws.T_Manager.getTenderCount() >= (50 - 3) && inputAmt < ws.T_Manager.getBalanceDue()) {
                    // From 47 entries on, a tender that does not cover the whole balance due is
                    // refused, so the last entries remain for tenders that close the transaction.
                    // Example: 47 entries, balance 2000, input 500 is refused, while input 0 or
                    // 2000 passes.
                    ws.dialogMsg(ws.lh.getMsg(50004, 0), ws.lh.getMsg(50005, 0), "notfound.png");
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    continue;
                }
                // A null group is only logged; rc stays -2 and the pass ends with no payment and
                // no GUI message.
                String tenderGrp = ws.T_Manager.getSzTenderType(idSelected);
                int discountedAmt = -1;
                int rc = -2;

                if (tenderGrp == null) {
                    // Check if tender group is valid
                    SamMain.logger.severe("Missing tender type for tender ID " + idSelected);
                } else if (tenderGrp.equalsIgnoreCase("WINEPTS_CONAD_PAY") && !ws.T_Manager.isCustomerDefined()) {
                    // This group needs a customer on the transaction; without one the operator is
                    // told so and the pass ends.
                    ws.dialogMsg(ws.lh.getMsg(51708, 0), "Carta fedeltà richiesta!", "notfound.png");
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    inputAmt = 0;
                } else if (ws.T_Manager.getInputNotAllowed(idSelected) && inputAmt != 0) {
                    // Check amount entry not allowed            
                    ws.dialogMsg(ws.lh.getMsg(50006, 0), ws.lh.getMsg(50007, 0), "notfound.png");
                    // Tenders flagged by getInputNotAllowed accept no pre-entered amount; after
                    // the dialog the pass ends and the tender must be chosen again.
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    inputAmt = 0;
                } else if (ws.T_Manager.getBalanceDue() > 0 && !ws.T_Manager.getChangeAllowed(idSelected) && inputAmt > ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) {
                    // Check CHANGE not allowed
                    ws.dialogMsg(ws.lh.getMsg(50008, 0), ws.lh.getMsg(50009, 0), "notfound.png");
                    // Reached when change is not allowed and the entered amount exceeds balance
                    // plus rounding. Example: balance 1000, rounding 0, input 2000 is refused and
                    // the list redrawn.
                    ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    SamMain.logger.warning("Check change NOT allowed redraw tender list...");
                    inputAmt = 0;
                    sendTenderList(true,ws);
                } else {
                    // A tender id already holding an amount is voided on PIM before being
                    // processed again, so PIM does not count that amount twice.
                    int tndAmount = ws.T_Manager.getTndAmount(idSelected);
                    if (tndAmount != 0) {
                        SamMain.logger.info("tndId " + idSelected+" tndGroup "+tenderGrp+ " voiding amount already paid "+tndAmount);
                        ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                            0, true, ws);
                    }

                    // Fills excludeAmount and forceAmount for this tender from the item lines
                    // before toPay is computed.
                    calcTenderExclusions(idSelected, ws); // NotAllowed Excluded and Forced Amount

                    // Use BalanceDue from PIM
                    int toPay = ws.T_Manager.getBalanceDue();

                    // Only a positive balance is adjusted. Example: balance 10000 with 2500
                    // excluded gives toPay 7500; if 3000 is forced as well, toPay becomes 3000,
                    // because the force replaces the result instead of being combined with it.
                    if (toPay > 0) {
                        SamMain.logger.finest("^^^^^^ > Balance Due before exclusion " + toPay);

                        if (excludeAmount > 0) {
                            toPay -= excludeAmount;
                        }

                        if (forceAmount > 0) {
                            toPay = forceAmount;
                        }

                        // Every item is excluded for this tender, so nothing may be paid with it
                        // and the operator must choose another.
                        if (toPay == 0) {
                            ws.dialogMsg(ws.lh.getMsg(50010, 0), ws.lh.getMsg(50011, 0), "notfound.png");
                            ws.waitSync.execute("GENERIC_INPUT", false);
                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                            continue; // not a valid tender try again!
                        } else {
                            SamMain.logger.finest("^^^^^^ > Balance Due AFTER exclusion/force " + toPay + " exclude: " + excludeAmount + " forced: " + forceAmount);
                        }
                    } 

                    // This group needs ws.cashMobileNik; without it the operator sees a message
                    // and the pass ends.
                    if (tenderGrp.equals("CASHMOBILE") && (ws.cashMobileNik == null)) {
                        ws.dialogMsg(ws.lh.getMsg(86, 0), ws.lh.getMsg(87, 0), null);
                        ws.waitSync.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    } else {
                        int tenderDiscount;

                        // A partial amount is sent to PIM as entered, and discountedAmt is what
                        // remains after the tender discount. Example: balance 5000, input 2000,
                        // discount 200 gives discountedAmt 1800. Otherwise the whole balance is
                        // sent, and discountedAmt is the balance read again after processing, or 0
                        // when there is no discount.
                        if (inputAmt > 0 && inputAmt < ws.T_Manager.getBalanceDue()) {
                            tenderDiscount = ws.T_Manager.waitPIMTenderProcessing(idSelected, tenderGrp,
                                    inputAmt, false, ws);
                            discountedAmt = inputAmt - tenderDiscount;
                        } else {
                            tenderDiscount = ws.T_Manager.waitPIMTenderProcessing(idSelected, tenderGrp,
                                    ws.T_Manager.getBalanceDue(), false, ws);
                            if (tenderDiscount > 0) {
                                discountedAmt = ws.T_Manager.getBalanceDue();
                            } else {
                                discountedAmt = 0;
                            }
                        }

                        SamMain.logger.infoFlush("*** tndId "+idSelected+" tndGroup "+tenderGrp+" inputAmt "+inputAmt+" tenderDiscount "+tenderDiscount+" discountedAmt "+discountedAmt);

                        // A tender discount must be accepted: the dialog shows the discount and
                        // the amount to pay; refusing voids the tender on PIM and restarts the
                        // wait, while accepting the loyalty-card group records the discount
                        // through setAppliedDiscountByGCC.
                        if (tenderDiscount != 0) {
                            String szDiscTitle = ws.lh.getMsg(51392, 0)+" € "+
                                    ws.formatCurrency.getFormatted(tenderDiscount)+" "+
                                    ws.T_Manager.getTndDefaultDescr(idSelected);
                            String szDiscQuestion = ws.lh.getMsg(51460, 0)+" € "+
                                    ws.formatCurrency.getFormatted(discountedAmt)+"?";

                            boolean proceedWithPayment = ws.AreYouSure(szDiscTitle, szDiscQuestion);
                            if (!proceedWithPayment) {
                                ws.T_Manager.waitPIMTenderProcessing(idSelected, tenderGrp,
                                    0, true, ws);                                    
                                continue;
                            }else if(tenderGrp.equalsIgnoreCase("WINEPTS_CONAD_PAY")){
                                ws.T_Manager.setAppliedDiscountByGCC(tenderDiscount);
                            }
                        }

                        // A non-zero amount here came from the GUI or an API request.
                        if (inputAmt != 0) {
                            // A PRE-ENTERED Amount must appear as a Manual Entry
                            ws.T_Manager.setbUserInput(true);
                        }

                        // Device type 17 and the NOTPAID group always go through the amount prompt
                        // below; any other case without a mandatory entry and without an amount
                        // pays the whole balance.
                        if (ws.getDeviceType() != 17 && !"NOTPAID".equalsIgnoreCase(tenderGrp)) {
                            // Without a mandatory amount entry the whole balance due is paid
                            if (ws.T_Manager.getForceAmountEntry(idSelected) == false && inputAmt == 0) {
                                inputAmt = ws.T_Manager.getBalanceDue();
                            }
                        } else {
                            // Device type 28 never shows the prompt and keeps the amount it was
                            // given.
                            if(ws.getDeviceType() != 28) {
                                // Ask the amount to the operator
                                inputAmt = askUserInput(toPay, tenderGrp, ws);
                                if (inputAmt == -1) {
                                    // User is doing re-selection of tender skip the rest!
                                    ws.T_Manager.waitPIMTenderProcessing(idSelected, tenderGrp,
                                        0, true, ws);
                                    sendTenderList(true,ws);
                                    continue;
                                } else if ("NOTPAID".equalsIgnoreCase(tenderGrp) && inputAmt > 1000000) {
                                    // Ticket quantity is encoded in the millions
                                    ticketQty =  (inputAmt / 1000000);
                                    inputAmt = inputAmt % 1000000;
                                    SamMain.logger.info("Ticket QTY = "+ ticketQty +" - Single Ticket Value = "+inputAmt);
                                    inputAmt = inputAmt * ticketQty;
                                    SamMain.logger.info("Total paid with Ticket = "+inputAmt);
                                }
                            }
                        }
                                                    
                        int giftitemcode = ws.T_Manager.getGiftItemType();
                        SamMain.logger.info("ARTICOLO  GIFTITEM : " + giftitemcode);
                        // A zero amount on a tender with mandatory entry is voided on PIM and
                        // refused, except for gift item type 11 and home delivery devices, where
                        // the zero amount continues to the next steps.
                        if (inputAmt == 0 && giftitemcode != 11 && !ws.isHomeDelivery(ws.device_id.devicetype) && ws.T_Manager.getForceAmountEntry(idSelected) == true) {
                            // When inputAmt == 0 we avoid to send a payment request 0 EUROS.
                            ws.T_Manager.waitPIMTenderProcessing(idSelected, tenderGrp,
                                    0, true, ws);
                            ws.dialogMsg(ws.lh.getMsg(50012, 0), ws.lh.getMsg(50013, 0), "notfound.png");

                            ws.waitSync.execute("GENERIC_INPUT", false);
                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                            continue; // not a valid tender try again!
                        } else {
                            int inputAmount = 0;

                            // Order of precedence: the PIM balance for no-input tenders, then the
                            // discounted amount, then the entered amount, then the balance due.
                            if (ws.T_Manager.getInputNotAllowed(idSelected)) {
                                // If input amount not allowed use the BalanceDue...period!
                                // Because all rules have been already calculated by handlePromo which updated BalanceDue
                                inputAmount = ws.T_Manager.getBalanceDue();
                            } else if (discountedAmt > 0) {
                                inputAmount = discountedAmt;
                            } else if (inputAmt != 0) {
                                inputAmount = inputAmt;
                            } else {
                                inputAmount = ws.T_Manager.getBalanceDue();
                            }

                            inputAmount = Math.abs(inputAmount); // convert just in case of negative amount

                            // Validation runs only while money is owed; when it fails it has
                            // already shown its own dialog and resent the list, so only the PIM
                            // void remains here.
                            if (ws.T_Manager.getBalanceDue() > 0 && inputValidation(idSelected, inputAmount, tenderGrp, toPay, ws) == false) {
                                SamMain.logger.info("^^^^^^ > inputValidation returns false");
                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null, 
                                        0, true, ws);
                                continue; // not a valid amount try again!
                            } else if ((!"NOTPAID".equalsIgnoreCase(tenderGrp) &&
                                    !"UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tenderGrp) &&
                                    !"UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tenderGrp) ||
                                        ws.T_Manager.getMaxTicketAmount(inputAmount) != 0) &&
                                    (!"WINEPTS_CELIACHIA".equalsIgnoreCase(tenderGrp) ||
                                        ws.T_Manager.getCeliacAmount(false) != 0)) {
                                // The handlers run unless a ticket or meal-service group has a
                                // zero maximum ticket amount for this input, or the celiac group
                                // has a zero celiac amount; those cases go to the error branch at
                                // the end.
                                SamMain.logger.infoFlush("^^^^^^ Starting Payment phase for tender Group: "+tenderGrp);
                                Payment payment = new Payment();
                                // Identify tender group and handle it properly
                                switch (tenderGrp) {
                                    case "CASHMANAGEMENT":
                                        // Two checks stop this tender before the device is used:
                                        // cash management disabled, or the device not online. Both
                                        // stop the listener and leave rc at -2, so the payment is
                                        // not complete.
                                        if(ws.disableCashMng)
                                        {
                                            Glory.stopStatusListener();
                                            ws.dialogMsg(ws.lh.getMsg(31, 0), "Metodo di pagamento Disabilitato", null);
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                            break;
                                        }
                                        if(!Glory.isOnlineStatus())
                                        {
                                            Glory.stopStatusListener();
                                            ws.dialogMsg(ws.lh.getMsg(31, 0), "CashMng Offline pagamento non disponibile", null);
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                            break;
                                        }
                                        // Transaction type 13 with the matching changer type pays
                                        // out the whole balance with handleCashOut; any other case
                                        // collects inputAmount through handleCashManagement.
                                        if(ws.accountability.getXactType() == 13 && "GLORY".equalsIgnoreCase(Parms.changerType))
                                        {
                                            rc = payment.handleCashOut(idSelected, 
                                                                    ws.T_Manager.getBalanceDue(), ws);

                                            if (rc == -1) {
                                                // The payment dialog is opened a second time, unless
                                                // the transaction was cancelled on the Glory
                                                if (Glory.isCancelOK() && Glory.isCancelTransaction()) {
                                                    forceOpenPaymentDialog = false;
                                                } else {
                                                    forceOpenPaymentDialog = true;
                                                }
                                            }
                                        }else{
                                            // On -1 the tender is voided on PIM with the same
                                            // amount, so PIM no longer counts the failed cash
                                            // payment.
                                            rc = payment.handleCashManagement(idSelected, 
                                                                    inputAmount, ws);
                                            if (rc == -1) {
                                                // Void the tender on PIM
                                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);

                                                // The payment dialog is opened a second time, unless
                                                // the transaction was cancelled on the Glory
                                                if (Glory.isCancelOK() && Glory.isCancelTransaction()) {
                                                    forceOpenPaymentDialog = false;
                                                } else {
                                                    forceOpenPaymentDialog = true;
                                                }
                                            }
                                        }

                                        // The flag is read after the switch, where the tender list
                                        // is resent.
                                        MainElvis.logger.info("forceOpenPaymentDialog: " + forceOpenPaymentDialog);

                                        break;
                                    case "GUNNEBO_SAFEPAY":
                                        // When this tender's device is offline, its status
                                        // messages are shown and the dialog is reopened; rc stays
                                        // -2.
                                        boolean _gunneboAvailable = Gunnebo.checkOnlineStatus(ws);
                                        if (_gunneboAvailable==false){
                                            String message = "";
                                            // One message is shown as it is; with several, each is
                                            // followed by "<br>". Example: messages A and B become
                                            // "A<br>B<br>".
                                            if (Gunnebo.statusMessages.size() > 0) {
                                                if (Gunnebo.statusMessages.size() == 1) {
                                                    message = Gunnebo.statusMessages.get(0);
                                                }
                                                if (Gunnebo.statusMessages.size() > 1) {
                                                    for (int i = 0; i < Gunnebo.statusMessages.size(); i++) {
                                                        message = message + Gunnebo.statusMessages.get(i) + "<br>";
                                                    }
                                                }    
                                            }
                                            // When none of these status bits is set the dialog
                                            // button only closes it; when any one is set, the
                                            // button sends CMD_CM_OPEN_BILL_COVER_FROM_PAY
                                            // instead.
                                            if(!Gunnebo.statusBits.contains(0x10)
                                                    && !Gunnebo.statusBits.contains(0x11)
                                                    && !Gunnebo.statusBits.contains(0x12)
                                                    && !Gunnebo.statusBits.contains(0x14)
                                                    && !Gunnebo.statusBits.contains(0x15)
                                                    && !Gunnebo.statusBits.contains(0x17))
                                            {
                                                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null,null, 0, 
                                                        new InfoDialog("ERRORE", "", message, "", "", "OK", "INFO_DIALOG_CLOSE"), ws);
                                            }else
                                            {
                                                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null,null, 0, 
                                                        new InfoDialog("ERRORE", "", message, "", "", "APRI TESTA BANCONOTE", "CMD_CM_OPEN_BILL_COVER_FROM_PAY"), ws);
                                            }
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                                            forceOpenPaymentDialog = true;
                                            break;
                                        }
                                        // An online device collects the amount like cash
                                        // management; on -1 the tender is voided on PIM with that
                                        // amount.
                                        rc = payment.handleCashManagement(idSelected, 
                                                                inputAmount, ws);
                                        if (rc == -1) {
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }
                                        break;
                                    case "WINEPTS_CONAD_CARD":
                                    case "BANCOMAT88":
                                    case "CONAD_CARD88":
                                    case "CONAD_GIFT_CARD":
                                    case "WINEPTS_CELIACHIA":
                                    case "CCARD":
                                    case "CCARD88":
                                    case "WINEPTS_CONAD_PAY":
                                    case "CONAD_CARD_STANDARD":
                                        /* EFT electronic funds transfer  */
                                        int amountToPay; 
                                        
                                        // The celiac tender pays at most the celiac amount.
                                        // Example: inputAmount 3000 and celiac amount 2000 give
                                        // 2000; input 1500 stays 1500.
                                        if (tenderGrp.equalsIgnoreCase("WINEPTS_CELIACHIA")){     
                                             if (inputAmount < ws.T_Manager.getCeliacAmount(false)) 
                                                 amountToPay = inputAmount;
                                             else
                                                amountToPay = ws.T_Manager.getCeliacAmount(false);
                                        }else{
                                             amountToPay = inputAmount;
                                        }
                                        
                                        MainElvis.logger.info("Going to lock JHIM for EFT Payment... to pay: "+amountToPay);
                                        // The terminal lock must be obtained, called with 600,
                                        // before any card payment; on failure the dialog closes,
                                        // the tender is voided and the whole session ends.
                                        if (Lock.GetLock(ws, 600) != 1) {
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            MainElvis.logger.info("Lock JHIM failed, close PAYMENT Dialog...");
                                            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);
                                            MainElvis.logger.info("Lock JHIM failed, send void tender to PIM...");
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                            return;
                                        }
                                        try {
                                            // Scales are muted only for the card transaction;
                                            // setInsideEFTxact(false) follows the call, and any
                                            // non-zero rc voids the full inputAmount on PIM, not
                                            // the capped amount.
                                            Scale.setMute(true); //Disable Scales
                                            rc = payment.handleEft(idSelected, amountToPay, tenderGrp, ws);
                                            EftResp.setInsideEFTxact(false);
                                            if (rc != 0) {
                                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                        inputAmount, true, ws);
                                            }
                                        } catch (RemoteException e) {
                                            MainElvis.logger.logException(e);
                                            Scale.setMute(false);
                                        }
                                        Scale.setMute(false);
                                        break;
                                    case "MANEFT":
                                    case "BONIFICO":
                                    case "NOTPAID":
                                    case "INDUSTRYVOUCHER":
                                    case "PARTNERCARD":
                                    case "FINANCIAL":
                                    case "INVOICE_NOT_PAID":
                                    case "CASH_LIKE":
                                    case "E-COMMERCE":
                                    case "CASH":
                                    case "INSTALLMENT":
                                    case "FINANZIAMENTO":
                                    case "BITCOIN":
                                    case "SPECIALCARD":
                                    case "INTERNAL":
                                    case "CENTAX":
                                    case "CHEQUE":
                                        // Tickets pay at most getMaxTicketAmount of the amount,
                                        // and the decoded quantity goes with them; all other
                                        // groups in this block pay inputAmount with ticketQty -1.
                                        if ("NOTPAID".equalsIgnoreCase(tenderGrp)) {
                                            // Tickets value is restricted to the ticket maximum
                                            int allowedAmt = ws.T_Manager.getMaxTicketAmount(inputAmount);
                                            rc = payment.handleCash(idSelected, tenderGrp, allowedAmt,
                                                    ticketQty, szCustomerData, szAccountData, ws);
                                        } else {
                                            rc = payment.handleCash(idSelected, tenderGrp, inputAmount,
                                                    ticketQty, szCustomerData, szAccountData, ws);
                                        }
                                        break;
                                    case "RETURN_VOUCHER":
                                        try {
                                            // Both -1 and -2 void the tender on PIM with amount 0.
                                            rc = payment.handleReturnVoucher(idSelected, tenderGrp, false, ws);
                                            if (rc == -1 || rc == -2) {
                                                // VOID TENDER in PIM
                                                inputAmount = 0;                                           
                                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                        inputAmount, true, ws);
                                            }
                                        } catch (RemoteException e) {
                                            MainElvis.logger.logException(e);
                                        }
                                        break;
                                    case "EURECART_ORDER_CLOSE":
                                        // rc is not assigned here, so it stays at -2 and the
                                        // completion check below never fires for this group.
                                        payment.handleEureCartOrder(idSelected, tenderGrp,
                                                inputAmount, ticketQty, szCustomerData, szAccountData,  ws);
                                        
                                        break;
                                    case "UPB_PAPER_MEAL_SERVICE":   
                                        // Both meal-service tenders are capped by
                                        // getMaxTicketAmount; on -1 they are voided on PIM with
                                        // amount 0.
                                        rc = payment.handleUPBPaperMealService(idSelected, tenderGrp, 
                                                ws.T_Manager.getMaxTicketAmount(inputAmount), ws);  
                                        if (rc == -1) {
                                            inputAmount = 0;
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }
                                        break; 
                                    case "UPB_ELECT_MEAL_SERVICE": 
                                        rc = payment.handleUPBElectronicMealService(idSelected, tenderGrp, 
                                                ws.T_Manager.getMaxTicketAmount(inputAmount), ws);  
                                        if (rc == -1) {
                                            inputAmount = 0;
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }
                                        break; 
                                    case "GIFTCARD":
                                        SamMain.logger.info("Gift amount is "+inputAmount);
                                        try {
                                            // On -1 any open info dialog is closed before the
                                            // tender is voided with amount 0; a RemoteException is
                                            // only logged and leaves rc as it was.
                                            rc = payment.handleGiftCard(idSelected, 
                                                    inputAmount, tenderGrp, ws);
                                            
                                            if (rc == -1) { 
                                              ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws); 
                                              inputAmount = 0;
                                              ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                      inputAmount, true, ws);
                                            }
                                        } catch (RemoteException e) {
                                            MainElvis.logger.logException(e);
                                        }
                                        break;
                                    case "DIGITALCOUPON":                                                
                                        // The digital coupon handler gets the same customer and
                                        // account data as the cash-like groups; -1 voids the
                                        // tender with amount 0.
                                        rc = payment.handleDigitalCoupon(idSelected, tenderGrp, inputAmount, ticketQty, szCustomerData, szAccountData, ws);
                                        if (rc == -1) {
                                            // VOID TENDER in PIM
                                            inputAmount = 0;
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }
                                        break;
                                    case "FIDELITY_POINT":
                                        // The customer points, converted in money, can pay the tender
                                        int ptsConvertedInAmt = checkPointPaymentAllowed(idSelected, ws);

                                        BaseElvis.logger.info("Tender ID for FIDELITY_POINT: " + idSelected + " Amount to pay with points: " + ptsConvertedInAmt);
                                        if (ptsConvertedInAmt != -1) {
                                            JsonObjectNodeBuilder parmpoint = ws.jsonFactory.BuildParms(
                                                    new ParmVal("Title", ws.lh.getMsg(51322, 0)),
                                                    new ParmVal("Question", ws.lh.getMsg(51590, 0) +
                                                        ws.formatCurrency.getFormatted(ptsConvertedInAmt) +
                                                        ws.lh.getMsg(51591, 0) + ws.formatCurrency.getFormatted(toPay)),
                                                    new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
                                                    new ParmVal("NoLabel", ws.lh.getMsg(298, 0)));
                                            ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parmpoint, null, null, 0, ws);
                                            // The callback wait blocks until the GUI answers; only
                                            // YES pays, and any other answer resets the converted
                                            // points and voids the tender.
                                            String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                                            SamMain.logger.info("Customer choice: " + answer);
                                            ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

                                            if (answer.equalsIgnoreCase("YES")) {
                                            rc = payment.handleCash(idSelected, tenderGrp, 
                                                ptsConvertedInAmt, 0, szCustomerData, szAccountData, ws);
                                            } else {
                                                ws.T_Manager.setPtsConvertedInMoney(0);
                                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                        inputAmount, true, ws);
                                            }
                                        } else {
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }

                                        break;
                                    case "CREDIT":
                                        // The credit method shows its own dialog when it refuses;
                                        // when it accepts, the customer sees the amount and the
                                        // credit left, limit minus balance.
                                        int creditresp = checkCreditPaymentAllowed(inputAmount, ws);
                                        if (creditresp != -1) {
                                            Customer customer = ws.T_Manager.customerArray.get(0);
                                            // Example: limit 50000 and balance 42000 show 80.00 of
                                            // remaining credit, assuming formatted amounts in
                                            // hundredths.
                                            int creditLimit = customer.getSystemCampaignCreditLimit(customer.counters);
                                            int creditBalance = customer.getSystemCampaignCreditBalance(customer.counters);
                                            JsonObjectNodeBuilder parmcredit = ws.jsonFactory.BuildParms(
                                                    new ParmVal("Title", ws.lh.getMsg(51323, 0)),
                                                    new ParmVal("Question", ws.lh.getMsg(51324, 0) +
                                                        ws.formatCurrency.getFormatted(inputAmount) +
                                                        ws.lh.getMsg(51347, 0) +
                                                        ws.formatCurrency.getFormatted(creditLimit - creditBalance) + "€"),
                                                    new ParmVal("YesLabel", ws.lh.getMsg(299, 0)),
                                                    new ParmVal("NoLabel", ws.lh.getMsg(298, 0)));
                                            ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parmcredit, null, null, 0, ws);
                                            String answercredit = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
                                            SamMain.logger.info("Risposta del Customer : " + answercredit);
                                            ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

                                            if (answercredit.equalsIgnoreCase("YES")) {
                                                rc = payment.handleCash(idSelected, tenderGrp, 
                                                    inputAmount, 0, szCustomerData, szAccountData, ws);
                                            } else {
                                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                        inputAmount, true, ws);
                                            }
                                        } else {
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                        }
                                        break;
                                    case "CASHMOBILE":
                                        try {
                                            rc = payment.handleCashMobile(idSelected, inputAmount, ws);
                                            if (rc == -1) {
                                            // VOID TENDER in PIM
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);
                                            }
                                        } catch (RemoteException e) {
                                            MainElvis.logger.logException(e);
                                        }
                                        break;
                                    default:
                                            // An unknown group is voided on PIM, reported to the
                                            // operator and written as an alert; rc stays -2.
                                            BaseElvis.logger.severe("Invalid tenderGrp: " + tenderGrp);
                                            ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                                    inputAmount, true, ws);

                                            ws.dialogMsg(ws.lh.getMsg(51342, 0), 
                                                ws.lh.getMsg(51605, 0) + tenderGrp + ws.lh.getMsg(51606, 0), null);
                                            ws.waitSync.execute("GENERIC_INPUT", false);
                                            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                                            BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Invalid Tender type", "Tender type " + tenderGrp + " is not supported!", ws.operator_id, "SAM", ws);
                                    break;
                                }

                                // The session ends only on rc 0 with balance plus rounding at
                                // zero; any other outcome, including a successful partial payment,
                                // returns to the wait.
                                if (rc == 0) {
                                    if (ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal() == 0) {
                                        Glory.stopStatusListener();
                                        SamMain.logger.info(">>> Transaction completed! <<<");
                                        // The lock taken before card payments is released in this
                                        // class only here, on completion.
                                        Lock.release(this.getClass().getCanonicalName(), ws);
                                        return; // all done
                                    }
                                }
                                // ELSE PAYMENT NOT COMPLETE

                                SamMain.logger.info("... go to ask another tender...");

                                // Cleared after every attempt so the data entered for one tender
                                // cannot reach the next handler.
                                szCustomerData = null;
                                szAccountData = null;
                                /* Must close the popup dialog in order to allow the next payment
                                 */
                                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null,
                                        "Dialog", "InfoDialogClose", 0, ws);

                                // Both branches resend the list as an update; after a changer
                                // error the flag is also reset so the next pass starts clean.
                                if (forceOpenPaymentDialog) {
                                    SamMain.logger.info("Reopening PAYMENT DIALOG after GLORY error...");
                                    sendTenderList(true,ws);
                                    forceOpenPaymentDialog = false;
                                } else {
                                    sendTenderList(true,ws);
                                }
                            } else {
                                // Reached when the ticket or celiac amount is zero; the tender is
                                // voided with amount 0 so PIM keeps no trace of it.
                                ws.dialogMsg(ws.lh.getMsg(51708, 0)+"!", 
                                            ws.lh.getMsg(51861, 0)+"  "+ws.T_Manager.getTndDefaultDescr(idSelected), "notfound.png");
                                ws.waitSync.execute("GENERIC_INPUT", false);
                                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

                                // Void the amount in case maximum ticket amount was reached!
                                ws.T_Manager.waitPIMTenderProcessing(idSelected, null,
                                            0, true, ws);
                            }
                        }
                    }
                }
            }
        } while (!ws.isStopped());
    }
	
	// Sum of the non voided amounts already paid with the given tender id
	public int getMultipleTndAmountSum(int tenderId, Sam_2 ws) { 
		// Example: entries for tender 3 of 1000, 500 (voided) and 250 give 1250; voided entries
		// and other ids are skipped.
		int tndSum = 0;
		
		for (int i = 0; i < ws.T_Manager.getTenderCount(); i++) {
			if (ws.T_Manager.tenderArray[i].bVoided == false &&
			    ws.T_Manager.tenderArray[i].n0_id == tenderId) {
				SamMain.logger.info("looking for n0_id["+tenderId+"].tenderArray["+i+"].n0_id["+ws.T_Manager.tenderArray[i].n0_id+"].amount["+ws.T_Manager.tenderArray[i].amount+"]");
			    tndSum += ws.T_Manager.tenderArray[i].amount;
			}
		}
		
		SamMain.logger.info("tndSum: " + tndSum);
		
		return tndSum;
	}

    /**
     * Returns -1 after its own dialog when no customer is set or the amount exceeds the credit
     * left, otherwise 0. Only the first customer in customerArray is used.
     */
    private int checkCreditPaymentAllowed(int tot, Sam_2 ws) {
        if (!ws.T_Manager.isCustomerDefined()) {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51349, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
        Customer customer = ws.T_Manager.customerArray.get(0);
        int crdlmt=customer.getSystemCampaignCreditLimit(customer.counters);
        int crdblnc=customer.getSystemCampaignCreditBalance(customer.counters);
        // Available credit is limit minus balance, inclusive. Example: limit 50000, balance 45000
        // leaves 5000; tot 5000 returns 0 and tot 5001 returns -1.
        if(tot<=crdlmt-crdblnc) {        
            SamMain.logger.info("Credit payment not allowed Limit is " +crdlmt + " balance is "+crdblnc);
            return 0;
        } else {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51352, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            SamMain.logger.info("Credit payment "+tot+" over limit "+crdlmt);
            return -1;
        }
    }	

    /**
     * Three steps in order: authorisation, the blocking-tender check, then the confirmed void; a
     * failure in the first two clears the command and resends the list.
     */
    private boolean isVoidCurrentPerformed(Sam_2 ws) {
    	// The command is wrapped in dollar signs for the check. Example: VOID_ALL is checked as
    	// "$VOID_ALL$" for the operator's group.
    	if (ws.checkOperatorAuth.exec("$"+ws.waitSync.getCommand()+"$", 
    		ws.operatorLogIn.getGroup(), ws) == false) {
            SamMain.logger.warning("User is NOT AUTHORIZED to perform "+
                    ws.waitSync.getCommand());
            ws.waitSync.setCommand(null);
            sendTenderList(true,ws);
            return false;
        } else if (isAllowedToGoBackToSales(ws) == false) {
            ws.waitSync.setCommand(null);
            sendTenderList(true,ws);
            return false;
	}

    	// Only a confirmed void turns the scanner back on and ends the session.
    	if (voidPartialPayAndXact(ws)) {
            Scanner.enable(ws,true);
            return true;
    	}
                
    	return false;
    } 
	
    /**
     * Returns the operator's first answer, except that a refused digital-coupon question or an
     * entry that cannot be voided returns false.
     */
    private boolean voidAllPartialPayments(Sam_2 ws) {
        boolean voidPartialPayments = ws.AreYouSure(ws.lh.getMsg(82, 0),ws.lh.getMsg(83, 0));
        boolean isVoidable = true;

        if (voidPartialPayments == true){
            int howMany;
            int tenderId;
            boolean bVoidDigitalCoupons = false;

            howMany = ws.T_Manager.getTenderCount();

            SamMain.logger.info("Start voiding all partial payments before to step back to Sale state...");

            // The first pass only asks: every live digital-coupon entry needs its own
            // confirmation, and one refusal ends before anything is voided.
            for (int i = 0; i < howMany; i++) {
                tenderId = ws.T_Manager.getTenderIdByInd(i);

                if (tenderId != -1) {
                    if ("DIGITALCOUPON".equalsIgnoreCase(ws.T_Manager.getSzTenderType(tenderId)) ) {
                        bVoidDigitalCoupons = ws.AreYouSure(ws.lh.getMsg(51638, 0),ws.lh.getMsg(51639, 0));

                        if (bVoidDigitalCoupons == false) {
                            return false;
                        }
                    }
                }
            }

            // The second pass voids each live entry and then tells PIM; the first entry that
            // cannot be voided stops the loop, and earlier entries stay voided.
            for (int e = 0; e < howMany; e++) {
                tenderId = ws.T_Manager.getTenderIdByInd(e);

                if (tenderId != -1) {
                    isVoidable = ws.T_Manager.voidTenderEntry(e);

                    if (isVoidable == false) {
                        SamMain.logger.warning("Tender id "+tenderId+" CANNOT be Voided");
                        return false;
                    }

                    ws.T_Manager.waitPIMTenderProcessing(tenderId, null,
                            0, true, ws);
                }
            }
            
            // After all entries are voided, the vouchers are released, payments cleaned and
            // rounding cleared, so the sale resumes with no payment state.
            ws.T_Manager.releaseVouchers(null);
            
            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

            ws.T_Manager.setRoundTotal(0);
            ws.T_Manager.cleanPayments();
            
            /* Disable GLORY */
            Glory.stopStatusListener();
            /* Enable barcode reader */
            Scanner.enable(ws,true);
            // The pole display shows the label and net total, each right-aligned in 20 characters.
            String lCurrency = ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal());
            String cuDisp = String.format("%20s%20s",ws.lh.getMsg(371, 0),lCurrency);			
            ws.display2x20.Out(cuDisp,0,0,ws);
            Sam_2.samPaymentInProgress = false;
        }
		
        return voidPartialPayments;
    }
	
    /**
     * Scans every live entry; card-type entries block the step back, and the operator is told once
     * however many block it.
     */
    private boolean isAllowedToGoBackToSales(Sam_2 ws) {
        int howMany = ws.T_Manager.getTenderCount();
        boolean isAllowed = true;

        for (int e = 0; e < howMany; e++) {
            if (ws.T_Manager.tenderArray[e].bVoided == false) {
                switch (ws.T_Manager.tenderArray[e].tender_type) {
                case "CONAD_CARD_STANDARD":
                case "CONAD_CARD88":
                case "BANCOMAT88":
                case "WINEPTS_CONAD_CARD":
                case "WINEPTS_CELIACHIA":
                case "CCARD88":
                case "MANEFT":
                case "CONAD_GIFT_CARD":
                    isAllowed = false;
                    break;
                case "UPB_ELECT_MEAL_SERVICE":
                	// An electronic meal-service entry blocks only when vouchers were used, a
                	// request object exists and no confirmation is needed; when confirmation is
                	// needed the request is marked for voiding, even if another entry blocks the
                	// step back.
                	if (UPBRequest.usedVoucher != null && UPBRequest.usedVoucher.size() > 0 && ws.UPBr != null) {
                		if (ws.T_Manager.needUPBConfirm == false) {
                			// Can't void a UPB confirmation that is placed automatically after the tender was added
                			SamMain.logger.warning("UPB Electronic with immediate confirm cannot be voided!");
                			isAllowed = false;
                		}
                		else {
                			ws.UPBr.setVoidElectronicUPB(true);
                		}
                	}
                	break;
                default:
                    break;
                }
            }
        }

        if (isAllowed == false) {
            ws.dialogMsg(ws.lh.getMsg(51640, 0), ws.lh.getMsg(51641, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

            SamMain.logger.warning("EFT partial payment done! Not possible to step back to sales activities!");
        }

        return isAllowed;
    }
    
    /**
     * Card and meal-service tenders, and rounding tenders, are refused with different messages;
     * any other type, including an unknown one, is voidable.
     */
    private boolean isTenderVoidable(String tndType, Sam_2 ws) {
        String warningMsg = null;
        boolean notAllowed = false;

        switch (tndType) {
            case "CONAD_CARD_STANDARD":
            case "CONAD_CARD88":
            case "BANCOMAT88":
            case "WINEPTS_CONAD_CARD":
            case "WINEPTS_CONAD_PAY":
            case "WINEPTS_CELIACHIA":
            case "CCARD88":
            case "CONAD_GIFT_CARD":
            case "UPB_ELECT_MEAL_SERVICE":
                warningMsg = ws.lh.getMsg(51643, 0);
                notAllowed = true;
                break;
            case "ROUNDING":
            case "ROUNDING_ABS":
            case "ARROTONDAMENTO":
                warningMsg = ws.lh.getMsg(51642, 0);
                notAllowed = true;
                break;
            default:
                break;
        }
        
        if (notAllowed == true) {
            ws.dialogMsg(ws.lh.getMsg(50000, 0), warningMsg, "notfound.png");
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return false;
        }
        
        return true;
    }
    /**
     * Returns the money value of the customer's points, or -1 after a dialog when no customer is
     * set, the tender has no currency or a zero buy rate, or the points are below the minimum.
     */
    private int checkPointPaymentAllowed(int tenderid, Sam_2 ws) {
        Customer customer = null;
        TenderRecord tenderPoint = ws.T_Manager.getTenderRecordById(tenderid);
        int availablePoints = 0;
        int pointsConverted = 0;
        
        if(ws.T_Manager.isCustomerDefined()) {
            customer = ws.T_Manager.customerArray.get(0);
        }
        
        if (!ws.T_Manager.isCustomerDefined()) {
            ws.dialogMsg(ws.lh.getMsg(51348,0), ws.lh.getMsg(51349,0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
                
        // Points already booked in this transaction are passed in, so they are not offered twice.
        availablePoints = customer.getAvailablePts4Payment(ws.T_Manager.tempBookedPoints);
        SamMain.logger.info("Available Points for Payment: " + availablePoints);
        
        // A currency id of 0 or a null currency means the tender has no conversion.
        if (tenderPoint.n0_currency_id == 0 || tenderPoint.currency == null) {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51350, 0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
        
        if (tenderPoint.currency.n0_buy_rate == 0) {
            ws.dialogMsg(ws.lh.getMsg(51348, 0), ws.lh.getMsg(51350,0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        }
        
        // The minimum is compared in points before any conversion.
        if (availablePoints < tenderPoint.currency.n0_min_amount) {
            ws.dialogMsg(ws.lh.getMsg(51348,0), ws.lh.getMsg(51351,0), null);
            ws.waitSync.execute("GENERIC_INPUT", false);
            ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            return -1;
        } else {
            // Conversion: points are divided by the currency min amount,
            // then by the buy rate to get the money amount (integer division)
            availablePoints = availablePoints / tenderPoint.currency.n0_min_amount; 
            ws.T_Manager.setPtsConvertedInMoney(availablePoints);
            // Example: 2500 points with minimum 100 give 25 units, stored through
            // setPtsConvertedInMoney; a buy rate of 5 then gives 5. Remainders are dropped at both
            // divisions.
            pointsConverted = availablePoints / tenderPoint.currency.n0_buy_rate;
            SamMain.logger.info("It is possible to pay: " + ws.formatCurrency.getFormatted(pointsConverted) + " points used: " + availablePoints);
        }
        
        return pointsConverted;
    }
    
    /**
     * Does nothing when splitTenderId does not name a tender; otherwise adds one tender whose
     * amount is the VAT summed over all rates and sends it to PIM as a payment.
     */
    private void performSplitPayment(Sam_2 ws) {
    	TenderRecord tender = new TenderRecord();
    	int vatRate;
    	long vatAmt;
    	VatTable v;
    	Set<Integer> s = ws.T_Manager.vatTable.keySet();

    	// The record returned by getTenderRecordById is added to the amount below as it is, so its
    	// amount is the starting sum.
    	tender = ws.T_Manager.getTenderRecordById(splitTenderId);
    	
    	if (tender != null) {
            Iterator<Integer> vIterator = s.iterator();

            while (vIterator.hasNext()) {
                int szVatRate = vIterator.next();
                vatRate = szVatRate;
                v = ws.T_Manager.vatTable.get(szVatRate);
                SamMain.logger.info("Amount sold for VAT "+szVatRate+" is:"+v.amount);
                // Example: v.amount 12200 and vatPercentage 2200 give 12200*2200 = 26840000,
                // divided by 100 + 22 = 122 gives 220000, and divided by 100 gives 2200.
                vatAmt = Math.round( (v.amount * v.vatPercentage) / (100.0 + (v.vatPercentage / 100.0)) / 100.0);		
                SamMain.logger.info("Calculated vat amount for VAT "+szVatRate+" is:"+vatAmt);
                tender.amount += vatAmt;
            }

            BaseElvis.logger.fine("Split payment amount is = " + tender.amount);
            
            // The tender is added locally and sent to PIM with its total as a normal, non-void
            // tender.
            ws.T_Manager.addTender(tender);
            ws.T_Manager.waitPIMTenderProcessing(tender.n0_id, tender.tender_type, tender.amount, false, ws);
    	}
	
    } 

    /**
     * Returns false only when the operator declines; after that, each entry is voided, the
     * transaction voided and the dialog closed, and it returns true.
     */
    private boolean voidPartialPayAndXact(Sam_2 ws) {
    	int e = 0;
    	int howmany = ws.T_Manager.getTenderCount();

    	boolean voidXact = 	ws.AreYouSure(ws.lh.getMsg(70, 0), ws.lh.getMsg(37, 0), "question.png", null);		
        if (voidXact == false) {
            return voidXact;
        }

        // Void all partial payments one by one
        for (e = 0; e < howmany; e++) {
            // The result of each void is not checked, so every index up to the count taken earlier
            // is tried.
            ws.T_Manager.voidTenderEntry(e);
        }   

        // Construction of VoidAll performs the transaction void before the dialog closes.
        new VoidAll(false,ws);
            ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null, 0, ws);

            // Reset only if sales items are defined
            if (ws.T_Manager.originalPluA.size() != 0) {
                try {
                    ws.T_Manager.resetAll(false, true);
                    ws.T_Manager.cleanCart(false, true, ws);
                }
                catch(RemoteException e1) {
                    BaseElvis.logger.severe("Error resetting transaction data!!!");
                }
            }        	

        return true;
    } 
    
    /**
     * Runs the checks in order and stops at the first failure, which shows a dialog, waits and
     * resends the list; on success it may also merge the amount with earlier entries of the same
     * tender.
     */
    private boolean inputValidation(int tndId, int tndAmt, String tndGroup, int maxPay, Sam_2 ws) {
	boolean changeAllowed = ws.T_Manager.getChangeAllowed(tndId);
        int maxAmount = ws.T_Manager.getMaxAmount(tndId);
    	int amtPaidWithThisTender = getMultipleTndAmountSum(tndId, ws);
        
    	// With exclusions, the amount may not exceed maxPay, the toPay worked out by the
    	// constructor. Example: maxPay 7500, amount 8000 is refused.
    	if (excludeAmount > 0) {
            if (tndAmt >  maxPay) {
                ws.dialogMsg(ws.lh.getMsg(51380, 0), ws.lh.getMsg(51381, 0)+
                ws.T_Manager.getTndDefaultDescr(tndId)+" "+ws.formatCurrency.getFormatted(maxPay), "notfound.png");
                ws.waitSync.execute("GENERIC_INPUT", false);
                SamMain.logger.warning("Input Validation (1) Amount over limit");
                sendTenderList(true,ws);
                return false;
            }
	}

    	// Cash may exceed the balance by the rounding total, other groups not at all, unless
    	// change is allowed. Example: balance 1000, rounding 2 and change not allowed: cash 1002
    	// passes, cash 1003 fails, and a card of 1001 fails.
    	if (
    		(tndGroup.equalsIgnoreCase("CASH") && 
    		tndAmt > ws.T_Manager.getBalanceDue()+ws.T_Manager.getRoundTotal() && 
    		changeAllowed == false) || 
    		(tndGroup.equalsIgnoreCase("CASH") == false && 
    		tndAmt > ws.T_Manager.getBalanceDue() &&
		changeAllowed == false)) { 
                ws.dialogMsg(ws.lh.getMsg(50014, 0), ws.lh.getMsg(50015, 0), "notfound.png");
                ws.waitSync.execute("GENERIC_INPUT", false);
                SamMain.logger.warning("Input Validation (2) Change not allowed tndGroup "+tndGroup+" tender Amt "+tndAmt+" BalDue "+ws.T_Manager.getBalanceDue());
                sendTenderList(true,ws);
                return false;
        } 
    	
    	SamMain.logger.info("maxAmount: "+ maxAmount +" tndAmt: "+tndAmt+" amount already paid with this tender: "+ amtPaidWithThisTender);
    	// A positive maximum limits both this amount and the running sum for this tender. Example:
    	// maximum 5000 with 3000 already paid refuses 2500, because 5500 > 5000.
    	if (maxAmount > 0) {
        	if (tndAmt > maxAmount || (tndAmt + amtPaidWithThisTender) > maxAmount) {
	            ws.dialogMsg(ws.lh.getMsg(50016, 0), ws.lh.getMsg(50017, 0) +
	            		ws.formatCurrency.getFormatted(maxAmount), "notfound.png");
	            
	            ws.waitSync.execute("GENERIC_INPUT", false);
	            SamMain.logger.warning("Input Validation (3) Amount over limit using the same tender more than once");
	            sendTenderList(true,ws);
	            return false;
	    	}
        }
    	
    	// A partial payment with a tender already used: void the previous entries
    	// and send the summed amount for the same tender id
    	if (tndAmt < ws.T_Manager.getBalanceDue() && amtPaidWithThisTender > 0) {
		// Example: 1000 already paid with this tender, 500 entered and 2000 due: PIM voids the
		// tender, then receives 1500 as a single amount.
		SamMain.logger.info("Voiding previous entries of tender ID "+tndId);
		ws.T_Manager.waitPIMTenderProcessing(tndId, null,
		ws.T_Manager.getBalanceDue(), true, ws);
		int amtSentToPIM = (tndAmt + amtPaidWithThisTender);
		ws.T_Manager.waitPIMTenderProcessing(tndId, tndGroup,
		amtSentToPIM, false, ws);
	}
    	
    	return true;
    } 
	
    /**
     * Builds the payment dialog data; update false opens it with no payments log, update true
     * refreshes it with the log and the pole display.
     */
    void sendTenderList(boolean update, Sam_2 ws) {
	int balDue = ws.T_Manager.getBalanceDue();
	// Nothing left to pay: show the rounding total
	if (balDue == 0) balDue = ws.T_Manager.getRoundTotal();
						
	// A negative balance, such as a refund, is shown as a positive amount.
	balDue = Math.abs(balDue); // convert just in case of negative amount
			                    		
	String command = update ? "PAYMENT_DIALOG_UPDATE" : "PAYMENT_DIALOG_OPEN";
        String szTotal = ws.lh.getMsg(26, 0)+" "+ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal());
    	String szBalanceDue = ws.lh.getMsg(27, 0)+" "+ws.formatCurrency.getFormatted(balDue);
		String szTotalLabel = ws.lh.getMsg(50372,0);
                String szBalanceDueLabel = ws.lh.getMsg(50370,0);
                String szPaidLabel = ws.lh.getMsg(50371,0);
    	String percDisc =  ws.formatCurrency.getFormatted(ws.T_Manager.getTotalPercDisc());
    	String allowDisc =  ws.formatCurrency.getFormatted(ws.T_Manager.getTotalAllwDisc());
    	String szPimInfo = "Total % Disc "+percDisc+" Total Allowance "+allowDisc;
		
    	TenderDetails tenderArray[] = InitTenderArray(ws);
    	ArrayList<PaymentLog> plog = new ArrayList<PaymentLog>();
    	
		SamMain.logger.info("$$$ szTotalLabel         "+szTotalLabel);
		SamMain.logger.info("$$$ getBalanceDue()      "+balDue);
		SamMain.logger.info("$$$ getCeliacAmount()    "+ws.T_Manager.getCeliacAmount(false));
		SamMain.logger.info("$$$ getMaxTicketAmount() "+ws.T_Manager.getMaxTicketAmount(0)); 
		SamMain.logger.info("$$$ getRunningTotal()    "+ws.T_Manager.getRunningTotal());
		SamMain.logger.info("$$$ getTotalPercDisc()   "+ws.T_Manager.getTotalPercDisc());
		SamMain.logger.info("$$$ getTotalAllwDisc()   "+ws.T_Manager.getTotalAllwDisc());
		SamMain.logger.info("$$$ getDiscItemSum()     "+ws.T_Manager.getDiscItemSum());
		SamMain.logger.info("$$$ getDiscRefundItem()  "+ws.T_Manager.getDiscRefundItem());
		SamMain.logger.infoFlush("$$$ RoundTotal()        "+ws.T_Manager.getRoundTotal());
				
	// Every tender entry, voided or not, goes into the log with its array index, which the GUI
	// sends back as Index for line voids.
	if (update) {
	    int howMany = ws.T_Manager.getTenderCount();
	    TenderRecord t;
	    PaymentLog pl;
	    
	    for (int i = 0; i < howMany; i++) {
	    	t = ws.T_Manager.getTenderArrayByInd(i);
	    	if (t != null) {
	    		pl = new PaymentLog();
	    		pl.Id = t.n0_id;
	    		pl.Descr = t.sz_default_descr;
                        pl.Amt = t.amount;
                        pl.Index = i;
	    		SamMain.logger.info("Tender ind["+i+"] ID["+t.n0_id+"] Descr["+t.sz_default_descr+"] Amount["+t.amount+"]");
	    		plog.add(pl);
	    	}
	    }
	} else {
            // A freshly opened dialog has no payments log, so PaymentsLog is null.
            plog = null;
        }

	PaymentDetails pd = new PaymentDetails();
	pd.Title = ws.lh.getMsg(25, 0);
        pd.Info1 = szTotal;
    	pd.Info2 = szBalanceDue;
    	pd.Info3 = szPimInfo;
    	pd.Button = ws.lh.getMsg(28, 0);
    	pd.Callback = "CALL_ABORT_TENDER"; 
        pd.szTotalLabel = szTotalLabel;
        pd.szBalanceDueLabel = szBalanceDueLabel;
        pd.szPaidLabel = szPaidLabel;
    	pd.ItemCnt = ws.T_Manager.getItemCount(); 
    	pd.n0Total = ws.T_Manager.getNetTotal();
    	pd.n0Discount = ws.T_Manager.getTotalDiscount();
    	pd.n0BalanceDue = balDue;
    	pd.Tenders = tenderArray; 
    	pd.PaymentsLog = plog != null ? plog.toArray(new PaymentLog[plog.size()]) : null;
        pd.disableKeypad = false;
        // Refreshed on every send, so the bollini shown follow the current transaction.
        bolliniFromReceipt = ws.pim.hp.getEarnedBolliniInTransaction();
        
        // With scontrinoInChiaro on, bollini and celiac amount are shown together when either is
        // non-zero; with it off, only a non-zero celiac amount is shown.
        if (Parms.scontrinoInChiaro  &&  (bolliniFromReceipt != 0 || ws.T_Manager.getCeliacAmount(false) != 0) ) {
            pd.szInfo = "BOLLINI / CELIACHIA";
            pd.szInfoValue = "   " + bolliniFromReceipt+ " / " + ws.formatCurrency.getFormatted(ws.T_Manager.getCeliacAmount(false)) + " Euro";   
            SamMain.logger.info("$$$ szInfo() " + pd.szInfo + " $$$ szInfoValue() " + pd.szInfoValue);
        }  else if (Parms.scontrinoInChiaro == false  &&  ws.T_Manager.getCeliacAmount(false) != 0) {
            pd.szInfo = "CELIACHIA";
            pd.szInfoValue = "   " + ws.formatCurrency.getFormatted(ws.T_Manager.getCeliacAmount(false)) + " Euro";            
            SamMain.logger.info("$$$ szInfo() " + pd.szInfo + " $$$ szInfoValue() " + pd.szInfoValue);
        }
        // An active order disables the keypad, so amounts cannot be typed while it is open.
        if(SamMain.eureCartClient.currentOrder != null) pd.disableKeypad = true;
    	new JsonMessage("GUI", command, " ", null, null, null, 0, pd, ws);
    	
        if (update) {
            // update pole display            
            String cuDisp = String.format(ws.lh.getMsg(50372,0)+"  EUR %8.8s" +ws.lh.getMsg(51645, 0)+" EUR %8.8s",
        		ws.formatCurrency.getFormatted(ws.T_Manager.getNetTotal()),ws.formatCurrency.getFormatted(balDue));			
            ws.display2x20.Out(cuDisp,0,0,ws);
	}
    }
    
    /**
     * Returns the tenders to show, or null after reporting error 0014 when no tender records can
     * be loaded; on the way it refreshes allTenders and splitTenderId.
     */
    private TenderDetails[] InitTenderArray(Sam_2 ws) {
    	ArrayList<TenderDetails> tenders = new ArrayList<TenderDetails>();    	
    	
    	// Device type 10 gets three fixed tenders and returns before allTenders is touched.
    	if (ws.getDeviceType() == 10) {
            tenders.add(new TenderDetails(1, "CASH", 0, "cash.png", true, false));
            tenders.add(new TenderDetails(4, "EFT", 0, "Eft.png", false, false));
            tenders.add(new TenderDetails(6, "Gift Card", 0, "giftcard_s.png", false, false));
            return tenders.toArray(new TenderDetails[3]);
    	} else {
            allTenders = ws.T_Manager.getTenderRecords();
    	}
   	    	
    	// An empty cache triggers one reload in the store language before giving up.
    	if (allTenders == null) {
            int language = ws.lh.getStoreLangFromDb(ws.Store_id, ws, SamMain.pgPool);
            
            ws.T_Manager.getAllDefinedTenders(ws, language, false);
            
            allTenders = ws.T_Manager.getTenderRecords();

            if (allTenders == null) {
                ws.errorManager.exec("SAM", "0014", ws);
                return null;
            }
    	}
    	
    	// find the size of the array of valid tenders
    	int tendersCount = 0; 
    	TenderDetails td;
        String szTenderDescr;
        boolean isGlory = false;
    	for (TenderRecord tr : allTenders)         
           	if (tr != null) {
               	// The split-payment record is never displayed; only its id is kept.
               	if ("SPLIT-PAYMENT".equalsIgnoreCase(tr.tender_type))
               		splitTenderId = tr.n0_id;
               	else {
           			// With a cash changer, either the plain cash tender or the device tender is
           			// hidden: while cash management is enabled and the device online, plain CASH
           			// is hidden; when disabled, the device tender is hidden. The same rule repeats
           			// for the second changer type.
           			if ("CASHMANAGEMENT".equalsIgnoreCase(tr.tender_type) ||
           				 "CASH".equalsIgnoreCase(tr.tender_type)) {
           				if ("GLORY".equalsIgnoreCase(Parms.changerType)){
                                                if(!ws.disableCashMng)
                                                {
                                                    if(Glory.isOnlineStatus() && "CASH".equalsIgnoreCase(tr.tender_type))
                                                        continue;
                                                }else{
                                                    if ("CASHMANAGEMENT".equalsIgnoreCase(tr.tender_type))
                                                        continue;
                                                }
                                        }
                                        
                                        if("GUNNEBO".equalsIgnoreCase(Parms.changerType)){
                                            if(!ws.disableCashMng ){
                                                boolean _gunneboAvailable = Gunnebo.checkOnlineStatus(ws);
                                                
                                                if (_gunneboAvailable && "CASH".equalsIgnoreCase(tr.tender_type)) 
                                                    continue; 
                                            }else {
                                                if("GUNNEBO_SAFEPAY".equalsIgnoreCase(tr.tender_type)) 
                                                    continue;
                                            }
                                        }
           			}
               		// Counted before the rounding check, so a rounding tender is counted and then
               		// uncounted below.
               		tendersCount += 1;
                        // Only a cash-management tender with the matching changer type is marked,
                        // and the device status is checked for it.
                        if ("CASHMANAGEMENT".equalsIgnoreCase(tr.tender_type) && "GLORY".equalsIgnoreCase(Parms.changerType))
                                isGlory = true;
                        else
                                isGlory = false;
                        
                        // Display the maximum amount for UPB tenders
                        if(!tr.tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") &&
                        		!tr.tender_type.equalsIgnoreCase("UPB_PAPER_MEAL_SERVICE"))
                        {
                            // Meal-service tenders show the maximum ticket amount after their
                            // name.
                            szTenderDescr = tr.sz_default_descr;
                        }else
                            szTenderDescr = tr.sz_default_descr+" ("+ws.formatCurrency.getFormatted(ws.T_Manager.getMaxTicketAmount())+")";
                        
               		td = new TenderDetails(tr.n0_id,
               				tr.n0_tender_id_to_log,
                                szTenderDescr,
                                0,
                                tr.sz_image, tr.bl_is_cash, isGlory);
                        if (td.IsGlory)  td.verifyGloryStatus();

                       	// Rounding tenders are never shown; the count is decremented for them, so
                       	// tendersCount always equals the list size and toArray uses that exact
                       	// size.
                       	if (ws.T_Manager.isRoundingTender(tr.tender_type)) 
                           	tendersCount -= 1;
                       	else
               				tenders.add(td);
               	}
           	}
        return tenders.toArray(new TenderDetails[tendersCount]);
    }
    
    /**
     * Scans every item line that is not voided, has item type 0 and is bound to this tender id,
     * and adds its net amount to the exclusion or the forced sum according to szTenderAction;
     * other actions add nothing.
     */
    private void calcTenderExclusions(int idSelected, Sam_2 ws) {
    	int price;
        int qty;   
        int arrayDim = ws.T_Manager.getItemLines();
        
        excludeAmount = 0;
        forceAmount = 0;
        
        for (int e=0; e<arrayDim; e++) {
		SamMain.logger.finest("Processing entry ["+e+"] code: "+ws.T_Manager.pluArray[e].code);
		
                if (!ws.T_Manager.pluArray[e].voided && 
                		ws.T_Manager.pluArray[e].itemType == 0 && 
                		ws.T_Manager.pluArray[e].n0TenderId == idSelected ) {
                    price = ws.T_Manager.pluArray[e].price;
                    qty = ws.T_Manager.pluArray[e].qty;

                    if (ws.T_Manager.pluArray[e].szTenderAction.equalsIgnoreCase("NOTALLOWED")) {
                    	// Net amount is price times quantity minus the line discount and the PIM
                    	// discounts of entry e+1. Example: price 250, qty 4, discount 100 and PIM
                    	// discount 50 give 850.
                    	excludeAmount += (price * qty) - ws.T_Manager.pluArray[e].discount -
                        ws.pim.hp.getDiscountsForThisEntry(e+1, 2, 0, false); 
                    } else if (ws.T_Manager.pluArray[e].szTenderAction.equalsIgnoreCase("FORCE")) {
                    	forceAmount += (price * qty) - ws.T_Manager.pluArray[e].discount -
                        ws.pim.hp.getDiscountsForThisEntry(e+1, 2, 0, false);
                    }
                }
            }
        
        SamMain.logger.fine("Tender id "+idSelected+" forceAmount: "+forceAmount+" excludeAmount:"+excludeAmount);
    } 

    /**
     * Returns false when no voucher definition or promotion exists; without RT it returns the
     * operator's answer and sells nothing; with RT it sells the voucher item and returns true.
     */
    private boolean sellRefundItem(Sam_2 ws) {
        BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
        FormatCurrency fc = new FormatCurrency();
        int rewardAmt = 0;
        
        if (bt == null) {
            SamMain.logger.warning("REFUND VOUCHER Not defined into elvis_barcode!");
            return false;
        }
        
        // Both a reference item and a non-zero department are needed to build the item.
        if (bt.sz_default_itemref == null || bt.n0_default_dept == 0) {
            ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51461, 0), "notfound.png");
            SamMain.logger.warning("REFUND VOUCHER: Reference Item or default Dept not defined!");
            return false;
        }
        
        // Figure out the amount of the voucher based on the promos defined
        Set<String> kset = ws.pim.hp.pluDiscByPid.keySet();
        // Only promotion discounts that carry a voucher id are summed.
        for (String k : kset) {
            Set<PluDiscount> p = ws.pim.hp.pluDiscByPid.get(k);        
            for (PluDiscount pdisc : p) {                
                if (pdisc.n0_voucher_id == 0)  continue;   
                
                int rewardId = ws.pim.hp.getRewardType(""+pdisc.n0_promo_id);

                // 318: refund voucher reward
                if (rewardId == 318) {
                    // Discounts are negative, so they are negated. Example: discounts of -1000 and
                    // -500 give 1500.
                    rewardAmt += (pdisc.n2_disc_amt * (-1));   
                } 
            }            
        }
        
        // A zero total means no refund promotion applies, and no voucher is sold.
        if (rewardAmt == 0) {
            SamMain.logger.warning("No promotions defined for REFUND VOUCHER into elvis_promo!");
            return false;
        }
        
        String sz_rewardAmt = fc.getFormatted(rewardAmt);
        
        // Without RT only the confirmation is asked; the item is not sold and refundTotalAmount is
        // not set.
        if (ws.isRTConfigured() == false) {
            return ws.AreYouSure(ws.lh.getMsg(50027, 0),ws.lh.getMsg(50028, 0)+" "+sz_rewardAmt+"?");
        }
        else {
            ws.dialogMsg(ws.lh.getMsg(50027, 0), ws.lh.getMsg(51862, 0)+" "+sz_rewardAmt+" "+ws.lh.getMsg(51528, 0), "notfound.png");
        }
        
        //Let's sell this item!
        Plu plu = new Plu();
        // The item is built from the barcode definition with the voucher value as its price,
        // quantity 1, and no discounts or celiac flag.
        plu.code = bt.sz_default_itemref;
        ws.T_Manager.setDefaultRefItemCode(plu.code);
        plu.descr = bt.sz_default_descr;                
        plu.price = rewardAmt;
        plu.origprice = ""+rewardAmt;
        plu.qty = 1;
        plu.discount = 0;
        plu.voided = false;
        plu.refund = false;
        plu.dept = ""+bt.n0_default_dept;             
        plu.vat = "0000"; //By default we don't apply Vat     
        plu.vatcode = ws.T_Manager.getVatExemptID();

        plu.discountable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = true;
        plu.itemType = 4; // refund voucher card
        ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);    
        // Stored only after the item went to the GUI, so the voucher tender in the constructor
        // uses the sold value.
        refundTotalAmount = rewardAmt;

        return true;        
    }
    
    /**
     * Scans only the first getItemLines lines and returns true on the first refund voucher item.
     */
    private boolean refundVoucherAlreadySold(Sam_2 ws) {
        int numLines = ws.T_Manager.getItemLines();
        
        SamMain.logger.fine("Len is " + ws.T_Manager.pluArray.length);
        
        for (int y=0; y<numLines; y++) {
            SamMain.logger.fine("Going to check "+y);
            
            // 4: refund voucher card
            if (ws.T_Manager.pluArray[y].itemType == 4) {
                SamMain.logger.warning("REFUND VOUCHER already sold. Not possible to sell another one!");
                return true;
            }
        }
        
        return false;
    } 
    
    /**
     * Returns the quantity typed, from 1 to 2 digits with default 1, or -1 when the reply is not a
     * number, such as an abort.
     */
    private int getTicketQty(Sam_2 ws) {
        ArrayList<ParmVal> pArray = new ArrayList<>();
        pArray.add(new ParmVal("Title", ws.lh.getMsg(51646, 0)));
        pArray.add(new ParmVal("Label", ws.lh.getMsg(51647, 0)));
        pArray.add(new ParmVal("Type", "NUMERIC"));
        pArray.add(new ParmVal("Mask", "0"));
        pArray.add(new ParmVal("Minlen", "1"));
        pArray.add(new ParmVal("Maxlen", "2"));
        pArray.add(new ParmVal("Default", "1"));
        pArray.add(new ParmVal("Callbackabort", "CANCEL_INPUT"));   
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
        
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws); 
        pArray.clear();
        String szEnteredQty = ws.waitSync.execute("GENERIC_INPUT", true);
        int numericQty;
                
        try {
            // parseInt also throws NumberFormatException for null, so a missing reply is treated
            // as a change of mind.
            numericQty = Integer.parseInt(szEnteredQty);
        } catch (NumberFormatException e) {
            SamMain.logger.fine("User has changed mind about tender");
            numericQty = -1;
        }
        
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws); 
        
        return numericQty;
    } 
    
    /**
     * For NOTPAID the ticket quantity is asked first and added as millions to the amount; -1 from
     * either prompt means the user went back to the tender choice.
     */
    private int askUserInput(int amtToPay, String tndGrp, Sam_2 ws) { 
        ArrayList<ParmVal> pArray = new ArrayList<>();
        int numOfTickets = -1;                
        //Ask for number of Tickets if NOTPAID group        
        if ("NOTPAID".equalsIgnoreCase(tndGrp)) {            
            numOfTickets = getTicketQty(ws);
            
            // A cancelled quantity prompt returns -1 before the amount prompt opens.
            if (numOfTickets == -1) {
                return numOfTickets;
            }else numOfTickets =  numOfTickets *1000000;                           
        }  
       
        pArray.add(new ParmVal("Title", ws.lh.getMsg(88, 0)));
        pArray.add(new ParmVal("Label", ws.lh.getMsg(89, 0)));
        pArray.add(new ParmVal("Type", "NUMERICCURRENCY"));
        pArray.add(new ParmVal("Mask", "0"));
        pArray.add(new ParmVal("Minlen", "1"));
        pArray.add(new ParmVal("Maxlen", "7"));
        // The prompt allows up to 7 digits and starts with the amount to pay as its default.
        pArray.add(new ParmVal("Default", ""+amtToPay));
        pArray.add(new ParmVal("Callbackabort", "CANCEL_INPUT"));   
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(pArray.toArray(new ParmVal[pArray.size()]));
                
        ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws); 
        pArray.clear();
        String szEnteredAmount = ws.waitSync.execute("GENERIC_INPUT", true);
        int numericInput;
                
        try {
            numericInput = Integer.parseInt(szEnteredAmount);
        } catch (NumberFormatException e) {
            SamMain.logger.fine("User has changed mind about tender");
            numericInput = -1;
        }
        
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws); 
        
        // The quantity is added only when both numbers are positive. Example: 2 tickets and 750
        // return 2000750; a cancelled amount returns -1 without the quantity.
        if ((numOfTickets > 0) && (numericInput > 0)) {
            numericInput += numOfTickets;
        }
        
        return numericInput;
    }  
    /**
     * Sends a text-area input of up to 250 characters; it does not wait for the reply, which comes
     * back as CMD_CUSTOMER_ID or CMD_INPUT_ABORT.
     */
    public void askCustomerId(Sam_2 ws) {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
            new ParmVal("Title",ws.lh.getMsg(50160, 0)),
            new ParmVal("Info1", ws.lh.getMsg(50161, 0)),
            new ParmVal("ConfirmLabel",ws.lh.getMsg(30, 0)),
            new ParmVal("Callbackconfirm","CMD_CUSTOMER_ID"),
            new ParmVal("AbortLabel",ws.lh.getMsg(28, 0)),
            new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
            new ParmVal("Label",ws.lh.getMsg(50162, 0)), 
            new ParmVal("Type","TEXTAREA"),
            new ParmVal("Mask","0"),
            new ParmVal("Minlen","1"),
            new ParmVal("Maxlen", "250"),
            new ParmVal("Default"," ")
            );
        // A null message from Build sends nothing; a send failure is only logged.
        String s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
        if(s != null) {
        	try {
        		ws.sendMessageJs(s);
	        } catch (IOException e) {
	        	MainElvis.logger.logException(e);
	        }                
        }
    }
    
    /**
     * Collects customer data and, for some groups, account data into the instance fields; returns
     * -1 as soon as a reply is "-1", otherwise 0.
     */
    public int askCustomerData(String tndType, Sam_2 ws) {
        
        MainElvis.logger.info("#### PAYMENT DETAILS Tender Type is " + tndType);
        
        openInputDialog(ws.lh.getMsg(51648,0), ws.lh.getMsg(51649, 0), 30, ws);                     
        String szinput = ws.waitSync.execute("GENERIC_INPUT", true);
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws); 
        
        // The customer data is kept for every group that gets this far; BONIFICO needs nothing
        // more.
        if ("-1".equalsIgnoreCase(szinput)) {
            return -1;  
        } else {
            szCustomerData = szinput;  
        }
                
        if ("BONIFICO".equalsIgnoreCase(tndType)) {
            return 0;
        } 
        
        // Financing groups ask for account data of up to 21 characters and keep the reply as it
        // is.
        if ("FINANCIAL".equalsIgnoreCase(tndType) ||         
                "FINANZIAMENTO".equalsIgnoreCase(tndType)) {
            openInputDialog(ws.lh.getMsg(51648,0), ws.lh.getMsg(51650, 0), 21, ws);
            
            szinput = ws.waitSync.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws); 
            
            if ("-1".equalsIgnoreCase(szinput)) {
                return -1;
            } else {
                szAccountData = szinput;
            }                 
        } else if ("CHEQUE".equalsIgnoreCase(tndType)) {  
            openInputDialog(ws.lh.getMsg(51648,0), ws.lh.getMsg(51651, 0), 21, ws);
                        
            szinput = ws.waitSync.execute("GENERIC_INPUT", true);
            ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws); 
            
            if ("-1".equalsIgnoreCase(szinput)) {
                return -1;
            } else {
                // Cheque data is cut to 20 characters. Example: a 21-character reply keeps its
                // first 20; a shorter one is kept whole.
                int maxLen = 20;
                
                if (szinput.length() < maxLen) {
                    maxLen = szinput.length();
                }               
                
                szAccountData = szinput.substring(0,maxLen);
            } 
        }
        
        return 0;
    }
    
    /**
     * Same dialog as askCustomerId but alphanumeric, with the caller's maximum length and the
     * placeholder as both info text and label; callers wait for the reply themselves.
     */
    private void openInputDialog(String title, String placeholder, int maxDataLen, Sam_2 ws) {
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
            new ParmVal("Title",title),
            new ParmVal("Info1", placeholder),
            new ParmVal("ConfirmLabel",ws.lh.getMsg(30, 0)),
            new ParmVal("Callbackconfirm","CMD_CUSTOMER_ID"),
            new ParmVal("AbortLabel",ws.lh.getMsg(28, 0)),
            new ParmVal("Callbackabort", "CMD_INPUT_ABORT"),
            new ParmVal("Label",placeholder),            
            new ParmVal("Type","ALPHANUMERIC"),
            new ParmVal("Mask","0"),
            new ParmVal("Minlen","1"),
            new ParmVal("Maxlen", maxDataLen),
            new ParmVal("Default"," ")
            );
        
        String s = ws.jsonFactory.Build("SAM", "GUI", "GET_INPUT", " ", " ", 0, parm);
        
        if(s != null) {
            try {
                ws.sendMessageJs(s);
            } 
            catch (IOException e) {
                MainElvis.logger.logException(e);
            }                
        }      
    }
}
