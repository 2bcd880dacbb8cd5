package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;

import jwebsocket.ParmVal;
import peldeTra.TenderRecord;
import peldeTra.UtilityQtyValue;

public class Payment implements MsgConstants {
    
    /**
     * Accept one digital coupon as a payment. Return 0 once a tender with the PIM reward value has
     * been added, and -1 on every cancel or refusal.
     */
    int handleDigitalCoupon(int code, String type, int amt, int ticketQty, String szCustData, String szAccData, Sam_2 ws){
        Customer customer;
        String response;
        int retries = 200;
        JsonObjectNodeBuilder parm;
        UtilityQtyValue cpnAndValue = new UtilityQtyValue();
        String[] waitFor = new String[2];
        
        // every coupon must have an associated fidelity card
        try {
            // Only the first customer is used, and only that customer's first loyalty card is sent
            // with every service call.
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
        // The scanner is enabled only while the code is being entered, and it is disabled again
        // before any exit.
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
        // Wait for either typed input or a lookup event. The string "-1" means the operator
        // cancelled.
        String couponCode = ws.waitSyncCallBack.execute(waitFor, true);
        Scanner.enable(ws, false);
        parm = null;
        // The close message needs no parameters.
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", parm, null, null, 0, ws);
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
        // A successful check leaves the coupon held for this transaction. Every later refusal
        // therefore calls the uncheck service to release it.
        response = SamMain.fidClient.onCheckFixValueDigitalCoupons(couponCode, 
                customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid);
        
        // A null answer means the service gave no usable reply. The coupon is refused without an
        // uncheck.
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
        // ReturnCode must be a decimal integer string. The value 1 means the service refused the
        // coupon.
        if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
            // coupon error or already blocked
            if (dcanswer.PosMessage.contains("impegnato")) {
                // coupon is locked: try to unlock it
                response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode, 
                        customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, 
                        ws.device_id.deviceid, dcanswer.PromoCode);
                dcanswer = SamMain.fidClient.processResponse(response);
                // Even when the unlock succeeds, this attempt still ends with -1, so the operator
                // has to enter the coupon again.
                if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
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
        // Reset the PIM flags before sending, so a result left over from an earlier voucher cannot
        // end the wait loop at once.
        ws.pim.hp.setApplyRwdReceived(false);
        ws.pim.hp.setPimErrorOccurred(false);
        ws.pim.hp.setPimErrorDescr(null);
        ws.pim.hp.sendVoucherToPim(dcanswer.PromoCode, 0);
        // wait until PIM returns to apply reward
        do {
            // Poll PIM every 10 ms until it applies the reward, reports an error, or the retry
            // budget runs out. With retries at 200 the body runs at most 201 times, about 2 s plus
            // processing time. A timeout does not return here; it falls through to the reward
            // lookup, which then finds nothing.
            try {
                Thread.sleep(10);
                ws.pim.processPimMsg();
            } catch (InterruptedException e) {
            }
        } while (!ws.pim.hp.isApplyRwdReceived() && !ws.pim.hp.isPimErrorOccurred() && retries-- > 0);
        MainElvis.logger.info("======> applyRwdReceived is: "+ws.pim.hp.isApplyRwdReceived()+" pimErrorOccurred is: "+ws.pim.hp.isPimErrorOccurred());
        
        // The lookup runs whatever ended the loop. A null result covers both a PIM error and a
        // timeout.
        cpnAndValue = ws.pim.hp.getNumAndRewardOfDigitalCouponRedeemable(dcanswer.PromoCode);
        int acceptedCoupons = ws.T_Manager.getAcceptedDigitalCoupon();
        
        // no reward found
        if (cpnAndValue == null) {
            String errorDescr;
            // A PIM error means the promo code was rejected. Otherwise no reward was returned in
            // time.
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
            dcanswer = SamMain.fidClient.processResponse(response);
            if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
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
            // Clear the PIM error state so it does not affect later PIM handling.
            ws.pim.hp.setPimErrorOccurred(false);
            ws.pim.hp.setPimErrorDescr(null);
            return -1;
        }
        // reward found but no more coupons can be accepted: uncheck the coupon
        if (cpnAndValue.quantity == 0 || acceptedCoupons+1 > cpnAndValue.quantity) {
            // Refuse when the reward allows no coupons, or when one more would exceed the limit.
            // For example, quantity 2 with 2 already accepted gives 3 > 2 and is refused.
            String info1 = ws.lh.getMsg(51523, 0);
            String info2 = ws.lh.getMsg(51524, 0);
            String info3 = ws.lh.getMsg(51525, 0);
            // When the reward allows none and none have been accepted yet, the message names the
            // reward value instead of the limit.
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
            // Release the coupon held by the check, because it will not be used as a tender.
            response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(dcanswer.CouponCode, customer.loyalty[0].sz_code, 
                    ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid, dcanswer.PromoCode);
            dcanswer = SamMain.fidClient.processResponse(response);
            if (Integer.parseInt(dcanswer.ReturnCode) == 1) {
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
        // The accepted counter is raised before the tender is built. The tender amount is the
        // reward value from PIM, and the fields that depend on the tender code come from the
        // transaction manager.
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
        // Record which promo code each entered coupon was redeemed under.
        ws.T_Manager.usedDigitalCoupons.put(couponCode, dcanswer.PromoCode);
        return 0;
    }
    
}
