package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants {

    /**
     * Runs one card payment or refund on the PIN pad and blocks until the terminal answers. It
     * returns 0 when a tender was added and -1 when there is no PIN pad, an abort is not confirmed
     * in time, or the terminal declines, so the caller can offer another tender. The amount may
     * grow by a cashback.
     */
    int handleEft(int m_id, int amount, String sz_payment_type, Sam_2 ws) throws RemoteException {
        Date date = new Date();
        // Taken before any terminal traffic and stored on the tender as the payment start time.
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

        // Cashback is offered only when change is allowed for this tender and the amount covers
        // the whole balance due.
        boolean changeAllowed = ws.T_Manager.getChangeAllowed(m_id) && (amount >= ws.T_Manager.getBalanceDue());

        // Stays -1 when no cashback was asked for, and -1 is what goes out as CashBackAmount in
        // the default request and the dialog.
        int cashBackAmount = -1;

        if (changeAllowed) {
            String tmpTitle = "CashBack Request";
            String tmpMessage = "Would you like to add a CashBack?";
            boolean bResp = ws.AreYouSure(tmpTitle, tmpMessage);
            if (bResp) {
                cashBackAmount = promptForAmount(null, "Enter CashBack Amount", ws);

                // Only a positive cashback is added, so the terminal is charged for goods plus
                // cashback. For example, 2000 with a cashback of 500 is sent as 2500.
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
        // Init is sent before EnableBilling, and both are sent before the payment request.
        ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, ws);
        ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "EnableBilling", 0, ws);

        // Sets the card type and the discountable total for the known payment types. Most use the
        // full amount, cashback included. One uses the transaction's discountable total. The
        // celiachia type only raises its flag, so its discountable total stays 0. Unknown types
        // keep card type 0.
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


        // Recorded before the request is sent, so it is in place when the reply arrives.
        EftResp.setEftTenderType(myNo0tenderType);
        EftResp.setSzTenderType(sz_payment_type);

        switch (sz_payment_type) {

            case "WINEPTS_CONAD_CARD":
                parm = ws.jsonFactory.BuildParms(
                        new ParmVal("Amount", amount),
                        new ParmVal("DiscountableAmt", discountableTotalByGCC),
                        new ParmVal("AppliedDiscount", ws.T_Manager.getAppliedDiscountByGCC())
                );
                break;
            case "WINEPTS_CONAD_PAY":
                // Only the first loyalty code of the first customer is sent as the card number.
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
                // These card types get no abort callback in the standard dialog: CancelCallback
                // becomes "NONE".
                abortButtonVisible = false;
                break;
            default:
                parm = ws.jsonFactory.BuildParms(new ParmVal("Amount", amount), new ParmVal("CashBackAmount", cashBackAmount), new ParmVal("Xact", ws.T_Manager.getTransactionNumber()),
                        new ParmVal("PosId", ws.device_id.devicenumber), new ParmVal("IsBpe", "false"), new ParmVal("IsCeliachia", isCeliachia)
                );
                break;
        }

        // A balance due of zero or less turns the request into a Refund instead of a Payment.
        if (ws.T_Manager.getBalanceDue() <= 0) {
            ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Refund", 0, ws);
        } else {
            ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Payment", 0, ws);
        }

        BaseElvis.logger.infoFlush("=====>>>> Starting EFT transaction Eft.Payment(" + ws.formatCurrency.getFormatted(amount) + ")");
        EftResp.setInsideEFTxact(true); //set mutex

        // mostra a operatore l'importo inviato al POS
        String paymentText = "Importo inviato al POS: " + ws.formatCurrency.getFormatted(amount);
        if( cashBackAmount > 0 ) {
            paymentText += " - CashBack: " + ws.formatCurrency.getFormatted(cashBackAmount);
        }

        // Device type 20 uses the overlay dialog. Its displayed balance is clamped at 0, so a
        // negative amount shows 0.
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

        // These flags must be cleared before the wait loop, or a stale response would end it at
        // once.
        JhimError.lastError = false;

        EftResp.billingDone = false;
        EftResp.gotResp = false;
        EftResp.setCurrentAmount(amount, cashBackAmount);

        // after this delay the dialog switches to the abort message
        final long ABORT_WATCHDOG_TIMEOUT = 40000L;
        // After 40 s with no reply, the condition below switches the dialog to the abort message,
        // even with no operator action. Starting at t = 0 ms, that happens from t = 40000 ms.
        long abortTimeout = ABORT_WATCHDOG_TIMEOUT + Calendar.getInstance().getTimeInMillis();

        // Ends on a terminal response or when the session stops. After a stop, gotResp can still
        // be false, and then the failure branch below runs.
        while (!EftResp.gotResp && !ws.isStopped()) {
            JhimError.lastError = false;
            String ret = ws.waitSync.execute("JHIM", true);

            // ---------------------------------
            // CUSTOM - check if ABORT button has pushed from operator
            // send <Abort> if button pushed
            // switch message on display to ...annullamento...

            if("-1".equals(ret)) {  //Abort
                // Abort is sent only once, and it shortens the deadline to 5 s from the press.
                if (!requestAbort) {
                    //Send abort request to JHIM instance:
                    BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module.");
                    ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, ws);
                    abortTimeout = Calendar.getInstance().getTimeInMillis() + 5000;
                    requestAbort = true;
                }
                //Abort not confirmed in time: close dialog and exit
                if (requestAbort && abortTimeout < Calendar.getInstance().getTimeInMillis()) {
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, ws);
                    return -1;
                }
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

        // Success needs a response, a non-null body and ReturnCode 0. Anything else goes to the
        // failure branch.
        if (EftResp.gotResp && (EftResp.eftResponse != null) && (EftResp.eftResponse.ReturnCode == 0) ) {
            TenderRecord tender = findEftTender(EftResp.eftResponse.acquirer, ws);

            // An acquirer with no matching tender is reported to the operator, and the payment is
            // still booked under a default tender built from m_id.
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
                BaseElvis.logger.warning("Input amount was " + amount + " amount paid is " + EftResp.eftResponse.amountPaid );
                tender.amount = EftResp.eftResponse.amountPaid;
            } else {
                tender.amount = amount;
            }

            if(tender.tender_type == null) {
                BaseElvis.logger.warning("Tender Type for id [" + m_id + "] is null assign the one passed as argument: " + sz_payment_type );
                tender.tender_type = sz_payment_type;
            }

            tender.bCreditCard = true;
            tender.dt_start_pay = dtStartPayment;

            //Conad cards: PAN is stored as digital coupon code
            if ( (n_card_type == 4) ||                                              //CONAD_CARD88
                    (n_card_type == 9) ||                                           //CONAD_CARD_STANDARD
                    (n_card_type == 7) ||                                           //CONAD_GIFT_CARD
                    (sz_payment_type.equalsIgnoreCase("WINEPTS_CONAD_CARD")) ) {    //WINEPTS_CONAD_CARD

                BaseElvis.logger.info("Assigining PAN " + EftResp.eftResponse.PAN + " to digitalCoupn field...");
                tender.szCouponCode = new String(EftResp.eftResponse.PAN);
            }

            // The tender is added before waiting for billing, so it stays even if billing never
            // arrives.
            ws.T_Manager.addTender(tender);

            //Check for pending responses from EFT terminal such as BILLING
            BaseElvis.logger.infoFlush("Waiting for Billing...");

            // Ends when billing is done, when the session stops, or when the connector reports an
            // error on an empty reply. Close is sent in every case.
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
            ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, ws);
            EftResp.setInsideEFTxact(false);  //Reset mutual exclusion flag

            if (isCeliachia) {
                // The celiac amount still payable drops by what was charged. For example, 3000 -
                // 1200 leaves 1800.
                int celiachiaDebt = ws.T_Manager.getCeliacAmount(true) - amount;
                BaseElvis.logger.info("Completed CELIACHIA payment succesfully, set to " + celiachiaDebt + " payable amount");
                ws.T_Manager.setCeliacAmount(celiachiaDebt);
            }

            int n0amount = EftResp.getGccDiscountAmount();
            // The discount is injected before the balance-due check below, so that check runs
            // after the promo is applied.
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
                    // Change is logged only when the balance plus rounding is still zero or less.
                    // For example, -50 with rounding 20 gives -30 and is logged, while -10 with
                    // rounding 20 gives 10 and is not. endOfTransaction runs either way.
                    if (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {

                        SamMain.logger.info("logging change for EFT: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));

                        // Log tender for change
                        int id;
                        id = getTenderForChange(ws);

                        TenderRecord currentTender = new TenderRecord();

                        // -1 means no change tender is configured, so fixed cash values are used.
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


                        // Logged only below the rounding total. For example, balance -50 with
                        // rounding 20 is logged, and balance 0 with rounding 0 is not.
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


                    endOfTransaction(ws.T_Manager.getOpenDrawer(m_id), ws);
                    return 0;

                } // try
                catch (RemoteException re) {
                    // The payment tender is already added, so this still reports success.
                    SamMain.logger.severe("Remote exception on endOfTransaction " + re.toString());
                    return 0;
                }

            } // if

            if ( ws.getDeviceType() == 20 ) {
                ws.guiHandler.overlayDialog.close(false);
            } else {
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            }

            return 0;

        } else  {
            // On failure the terminal session is closed. Device type 20 shows the error for 2 s.
            // Other devices wait for the operator before closing the dialog.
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

                ws.waitSync.execute("GENERIC_INPUT", false);
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
            }

            //Force operator to switch tender
            return -1;
        }

    }

}
