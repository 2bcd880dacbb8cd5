package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import gloryBeacon.Beacon;
import java.rmi.RemoteException;
import java.util.Calendar;

import json.JsonMessage;

import jwebsocket.ParmVal;
import peldeTra.InfoDialog;

public class Payment implements MsgConstants {
    private int roundValue = 0;

    /**
     * Runs one cash payment on the Glory station for tender id and amount amt (cents), rounding
     * amt first. Returns 0 when the payment ends normally and -1 when the station is busy, offline
     * or not ready, on a generic error, or when the payment is aborted.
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
        long timeoutForPaym = 550000;
        long now = 0L;
        boolean isOnline = Glory.isOnline(ws);
        int roundMode = 1;

        if (Parms.useBeacon) {
            // Another payment already holds the station. The user only acknowledges, and the state
            // is left busy for the holder.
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
                // The station is marked busy and broadcast before any money is handled, so other
                // stations see it as occupied.
                Beacon.status.glory.setState("busy");
                SamMain.logger.info("Set Glory BUSY. Start Payment phase.");
                if ( Parms.useBeacon && (SamMain.beaconClient != null)) SamMain.beaconClient.sendBeaconPacket();
            }
        }

        // When the station is offline the notice stays for 5 s, then the state is forced to free
        // and the shared amount strings are cleared.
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

        // Status is read twice, 500 ms apart, and the payment starts only if both reads report OK.
        boolean isStatusOK = Glory.Status(ws);
        try { Thread.sleep(500); }
        catch (InterruptedException ignored) {}
        boolean isStatusOK2 = Glory.Status(ws);
        int round = 0;
        int netTotal = ws.T_Manager.getNetTotal();
        // The remainder is taken before the total is made positive, so a negative total gives a
        // negative remainder and Math.abs makes it positive. A paymentRoundVal of 0 throws
        // ArithmeticException here.
        int modulo = Math.abs(netTotal % Parms.paymentRoundVal);
        netTotal = Math.abs(netTotal);
        SamMain.logger.info("(ABS) netTotal: " + netTotal +
                " modulo: " + modulo +
                " paymentRoundMode: " + Parms.paymentRoundMode);
        // With a step of 5, remainders 3 and 4 round up and 0 to 2 round down. Example: 1233
        // becomes 1235 (+2) and 1232 becomes 1230 (-2). With other steps the threshold is 5, so
        // with a step of 10, 1237 becomes 1240 (+3) and 1235 becomes 1230 (-5). An unknown mode
        // leaves round at 0.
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
            // Rounding down always subtracts the remainder. Example: 1238 with a step of 5 gives
            // -3, so 1235.
            round = netTotal % Parms.paymentRoundVal;
            roundMode = -1;
        }
        // The sign carries the direction: +2 means add 2, -3 means subtract 3.
        roundValue = round * roundMode;
        SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() +
                "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + roundValue);
        ws.T_Manager.setRoundTotal(roundValue);
        // amt is raised or lowered by the rounding total read back from T_Manager, so the dialogs
        // and the deposit use the rounded amount.
        amt = amt + ws.T_Manager.getRoundTotal();

        if (isStatusOK && isStatusOK2) {
            if (ws.getDeviceType()==20) {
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
            Glory.setListeningAsyncStatus(true);
            ws.setAmtToDeposit(amt);
            Glory.setTenderId(id);
            int totalMoneyBefore, totalMoneyAfter;
            // The inventory total must be read before Change() so the later comparison covers only
            // this transaction.
            BaseElvis.logger.info("Glory inventory total before Change(): " + (totalMoneyBefore = Glory.InventoryTotal(ws)));
            gcm.Change(amt,ws);
            BaseElvis.logger.warning("#################### START Cash management");
            Glory.setcMPaymentPhase(true);
            Calendar rightNow = Calendar.getInstance();
            now = paymentLoop = rightNow.getTimeInMillis();
            // Each pass drives the message spooler, which delivers the device events that end the
            // loop. The loop has no sleep.
            do{
                ws.messageSpooler.execute();
                if (!Lock.isLocked()) {
                    // The lock may expire during a long cash management: lock again
                    BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
                    Lock.GetLock(ws, 600);
                }

                rightNow = Calendar.getInstance();
                now = rightNow.getTimeInMillis();
                // After 550000 ms (about 9 minutes) a cancel is sent, once only. The loop still
                // waits for completion, a stop or an error.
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
            // On a generic error a cancel is sent, the state is set to free, the strings are
            // cleared and -1 is returned. Change pickup and the inventory check are skipped.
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
            // The sale is closed only when the result is 0 or 10 and nothing is left to pay. A
            // RemoteException is logged and the flow goes on.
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
            // The scanner stays off while change is being picked up.
            Scanner.enable(ws,false);
            if (!Lock.isLocked()) Lock.GetLock(ws, 600);             // Lock again if expired

            Glory.waitChangePickUp(ws);
            // The result is read again because it can change while the change is picked up.
            transactionResult = gcm.getTransactionResult();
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
            now =  startIdleLoop = rightNow.getTimeInMillis();
            // The wait for idle is 3 s after a normal result and 5 s otherwise. On timeout the
            // inventory check is skipped.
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

            if (Glory.thereIsAnErrorEvent()) {
                BaseElvis.logger.info("SONO IN WAIT SYNC");
                try{Thread.sleep(5000L);} catch(InterruptedException e){e.printStackTrace();}
            }
            new JsonMessage("GUI","INFO_DIALOG_CLOSE",null,null,null,null,0,null,ws);
            if (ws.getDeviceType()==20) ws.guiHandler.overlayDialog.close(false);
            // Do IN-OUT inventory if idle has been received and the received transaction is not a partial deposit

            if (bSkipInventory || Glory.getPartialDeposited()!=0){
                BaseElvis.logger.warning("Glory inventory SKIPPED because GLORY is NOT in idle state or mixed payment!");
            }
            else {
                // Glory in idle state and this is not the partial deposit.
                int depositedByGlory = gcm.getTotalDeposited();
                int toBeDeposited = ws.getAmtToDeposit();
                int changeDispensed = Glory.getChangeDispensed();

                BaseElvis.logger.info("Glory inventory total after Change(): " + (totalMoneyAfter = Glory.InventoryTotal(ws)));
                int totalDifference = totalMoneyAfter - totalMoneyBefore;
                // The expected difference is deposited minus change dispensed. Example: 10000
                // before, 2000 deposited and 500 change give 11500 after.
                if (totalDifference != (depositedByGlory - changeDispensed)) {
                    // The mismatch can be reported only if both inventory totals are available
                    if (totalMoneyBefore != -1 && totalMoneyAfter != -1) {
                        // Example: 1500 to deposit, 2000 deposited and 500 change give 0.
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
                        // The text names the before inventory when that total is -1, otherwise the
                        // after inventory.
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
            if(ws.getDeviceType()==20) Scanner.enable(ws,false);
            else Scanner.enable(ws,true);
            isCancelOK = Glory.isCancelOK();
            isCancelTransaction = Glory.isCancelTransaction();
            // A result of 1, or a cancel that was both requested and confirmed, counts as an
            // abort.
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
            if (ws.getDeviceType() != 20) {
                String answer = "";
                ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                int billStatus = Glory.getBillStatus();
                int coinStatus = Glory.getCoinStatus();
                SamMain.logger.info("billStatus " + billStatus);
                SamMain.logger.info("coinStatus " + coinStatus);

                // A bill or coin status of 1500 or -1 is reported to the user as busy.
                if (billStatus == 1500 || coinStatus == 1500 ||  billStatus == -1 || coinStatus == -1 ) {
                    ws.dialogMsg("Attenzione", "Sistema Glory occupato", "notfound.png");
                    answer = ws.waitSync.execute("GENERIC_INPUT", false);
                    ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
                    return -1;
                }
                else {
                    if (!Glory.showGloryStatus(ws)) {
                        Glory.Reset(ws);
                        answer = ws.waitSync.execute("GENERIC_INPUT", false);
                        return -1;
                    }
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
            // A negative amt means change is owed, so the receipt gets its positive value.
            if (amt<0) Glory.printMissingChangeReceipt(amt*-1, amt,ws);
            Glory.szToPay = "";Glory.szDeposit = "";Glory.szChangerStatus = "";
            return -1;
        }
    }

    /**
     * Starts a deposit on the JavaPOS changer and waits for replies. Returns -1 only on ABORT_CM.
     * CM_CLOSED, a zero balance or a stop return 0.
     */
    public int handleJavaposCM(int id, int amt, Sam_2 ws) {
        Changer.setbInside(false);
        ws.jsonFactory.sendJson("JHIM", "CASHM", null, "Changer", "deposit", 0, ws);

        do {
            String ret = ws.waitSync.execute("JHIM", false);
            // A null reply or any other reply keeps the loop waiting.
            if (ret != null) {

                if (ret.equalsIgnoreCase("ABORT_CM")) {
                    SamMain.logger.warning("Deposit Operation aborted by user");
                    Changer.setbInside(false);
                    // The deposit is ended with code 1 before returning.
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

}
