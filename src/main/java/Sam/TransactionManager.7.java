package Sam;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jwebsocket.ParmVal;

import peldeTra.AcceptedMealVouchers;

public class TransactionManager implements Cloneable, MsgConstants {
    Date date = new Date();
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
    public Plu pluArray[] = new Plu[Parms.maxItem];
    private Sam_2 g_ws = null;
    private String szStartOfTransaction;
    public Date dtStartOfTransaction;
    private boolean transInProgress = false;
    private int manualDiscPerc = 0;
    private int manualDiscAmt = 0;
    ReasonCodeRecords[] rCodes;
    private int celiacAmount = 0;
    private int maxTicketAmount = 0;
    private int maxPercTicketAmount = 0;
    private int runningTotal = 0;
    private int balanceDue = 0;

    public void injectManualTotPromo(String reason, String descr, String rwdType, String rwd, boolean isEcommerce, Sam_2 ws) {
        String szQuery, szPromoFunction = "apply_promo_on_total";
        String szHostId;
        String q_result;
        String deleteOld = "";
        int myStore;

        if(isEcommerce) {
            szPromoFunction = "apply_promo_on_total_ecommerce";
        }

        // A description shorter than 2 characters is replaced according to reward type. "1310" is
        // also remapped, so it is stored with reward id 310. Other types keep the short
        // description.
        if (descr==null || descr.length()<2) {
            switch (rwdType) {
                case "309":
                    descr = ws.lh.getMsg(51768, 0);
                    break;
                case "310":
                    descr = ws.lh.getMsg(51769, 0);
                    break;
                case "329":
                    descr = ws.lh.getMsg(51768, 0);
                    break;
                case "339":
                    descr = ws.lh.getMsg(51768, 0);
                    break;
                case "1310":
                    descr = "SCONTO FIDELITY CARD";
                    rwdType = "310";
                    break;
            }
        }

        String rwdTypeValue;
        String rwdValue;
        // Non-numeric reward input is rejected here, so nothing is deleted or inserted for it.
        try {
            rwdTypeValue = sqlNumber(rwdType);
            rwdValue = sqlNumber(rwd);
        } catch (NumberFormatException e) {
            MainElvis.logger.severe("Invalid reward type or value for manual promo: " + rwdType + " / " + rwd);
            return;
        }
        String transactionNumber = sqlText(String.valueOf(ws.T_Manager.getTransactionNumber()));

        // This must be read before the next line fills in dtStartOfTransaction. A promo injected
        // before any transaction also sets the start date as a side effect, so later calls see it
        // as non-null.
        boolean isBeforeTransaction = dtStartOfTransaction == null;
        dtStartOfTransaction = dtStartOfTransaction == null ? new Date() : dtStartOfTransaction;
        // The promo is valid for one hour from the transaction start, e.g. a start of 10:15:00
        // gives an end of 11:15:00.
        Date endDate = new Date(dtStartOfTransaction.getTime() + 60 * 60 * 1000);  // PromoDate added +1h
        String dtStartOfPromo = simpleDateformat.format(dtStartOfTransaction);
        String dtEndOfPromo = simpleDateformat.format(endDate);
        // The host id has the form reason-transaction-MANINJ, e.g. "1-42-MANINJ". getLastPromoId
        // finds it by substring match.
        szHostId = reason + "-" + ws.T_Manager.getTransactionNumber() + "-MANINJ";
        myStore = ws.LookupStore_id != 0 ? ws.LookupStore_id : ws.Store_id;

        // The new N0_ID is computed inside the INSERT from the current maximum plus 10000, plus
        // 10000 again. For example, a maximum of 30001 gives 50001, and an empty table gives 10001
        // + 10000 = 20001.
        szQuery = "INSERT INTO promodef.action VALUES" +
                "((SELECT coalesce(MAX(N0_ID) + 10000, 10001) + 10000 FROM promodef.action), " + //N0_ID
                ws.Company_id + ", " +
                ws.Logo_id + ", " +
                myStore + ", " + //N0_STORE_ID
                "NULL, " +
                "0, " +
                "0, " +
                "'" + String.valueOf(descr).replace("'", "''") + "', " +
                1500 + ", " +
                "0, " +
                "'" + sqlText(szHostId) + "', " +
                "null, " +
                "null, " +
                "true, " +
                rwdTypeValue + ", " + //N0_REWARD_ID
                rwdValue + ", " + //N0_REWARD_VALUE
                "'TERM_ID', " +
                "'" + sqlText(String.valueOf(ws.device_id.deviceid)) + "'," +
                "'TOTAL', " +
                "'EMPTY', " +
                "'TRG_XACT_AMT', " +
                "'>=', " +
                "100, " +
                "100000, " +
                "0, " +
                "'ALL', " +
                "'EMPTY', " +
                "NULL, " +
                "NULL, " +
                "'" + szPromoFunction + "', " +
                "'" + dtStartOfPromo + "', " +
                "'" + dtEndOfPromo + "', " +
                "false, " +
                "true, " +
                "NULL, " +
                "'" + String.valueOf(ws.operatorName).replace("'", "''") + "', " +
                "'" + transactionNumber + "', " +
                "100, " +
                "now(), " +
                "now(), " +
                "NULL, " +
                "'SAM', " +
                "NULL);";

        // Delete manual promos of this store left over from other transactions
        deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_updated_by <> '" + transactionNumber + "'" + " AND n0_store_id = " + myStore;

        // The delete must run before the insert. It keeps the TERM_ID rows written by the current
        // transaction number, which the UPDATE fallback below relies on.
        SamMain.logger.info("Delete old manual promo: " + deleteOld);
        q_result = SendYB.execute(1001, deleteOld, ws);

        SamMain.logger.info("Injecting promo: " + szQuery);
        q_result = SendYB.execute(1001, szQuery, ws);


        MainElvis.logger.info("Executed query with result-> " + q_result);



        // Only the insert result decides this branch, because the delete result has already been
        // overwritten.
        if (!BaseElvis.isQueryResultOk(q_result)) {
            MainElvis.logger.severe("SQL Error occurred while inserting temporary promo! Attempting update....");
            // The insert failed: update the reward value of this transaction's promo instead.
            szQuery = "UPDATE promodef.action SET n0_reward_value = " + rwdValue + " WHERE sz_updated_by = '" + transactionNumber
                    + "' AND sz_trigger_code_type = 'TERM_ID' AND n0_reward_id = " + rwdTypeValue;
            q_result = SendYB.execute(1001, szQuery, ws);
            MainElvis.logger.info("Executed UPDATE query with result-> " + q_result);
            // If the fallback also fails, the PIM total is not resent.
            if (!BaseElvis.isQueryResultOk(q_result)) {
                return;
            }
        }

        // Invio del totale al PIM per il calcolo dei vari totali,
        // solo se sto facendo sconto totale durante la spesa, no prima!
        if(!isBeforeTransaction){
            ws.pim.hp.sendSyncTotalToPim(ws.T_Manager.getBalanceDue());
        }
    }

    /**
     * Null becomes the SQL literal null. Text that is not a number throws NumberFormatException.
     * toPlainString drops exponents, e.g. " 1E+3 " becomes "1000".
     */
    private static String sqlNumber(String value) {
        if (value == null) {
            return "null";
        }
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Doubles single quotes. Null becomes the text "null".
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns n0_id of the highest-id row whose host id contains hostid, or 0 when nothing
     * matches. The match is by substring, so "1-4" also matches "1-42-MANINJ".
     */
    int getLastPromoId(String hostid, Sam_2 ws) {
        String szQuery;
        String q_result;
        szQuery = "SELECT * FROM promodef.action WHERE sz_host_id ilike '%" + String.valueOf(hostid).replace("'", "''") + "%' ORDER BY n0_id DESC LIMIT 1";
        q_result = SendYB.execute(1003, szQuery, ws);
        // A failed query is only logged, and parsing still proceeds.
        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length()<10) {
            Sam_2.logger.info("Error executing query:"+szQuery);
        }
        if (!q_result.contains("NO RECORD FOUND")) {
            ElvisPromoRecord[] elvisPromoRecord = BaseElvis.gson.fromJson(q_result, ElvisPromoRecord[].class);
            if (elvisPromoRecord != null && elvisPromoRecord.length >0) {
                return elvisPromoRecord[0].n0_id;
            }
        }
        return 0;
    }

    public void deleteSalesBridgeLocalPromo(String hostid, Sam_2 ws) {
        int index = getLastPromoId(hostid, ws);
        // A result of 0 means no match, so nothing is deleted.
        if (index == 0) return;

        String szQuery = "DELETE FROM promodef.action WHERE n0_id = " + index;
        String q_result = SendYB.execute(1001, szQuery, ws);
        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length()<10) {
            Sam_2.logger.info("Error executing query:"+szQuery);
        }
    }

    /**
     * discType 0 checks the item limits, and any other value checks the total limits. A limit of 0
     * or less disables its check. Reward types other than 1, 309 and 310 are never over the limit.
     * When over the limit, the error dialog is shown before returning true.
     */
    private boolean discountOverLimit(int discType, String szRwdType, int newManDisc ) {
                /*
                Reward type:
                    1, 309 -> percentage
                    310 -> amount
                discType 0 -> item, otherwise total
                 */
        int rwdType = Integer.parseInt(szRwdType);
        // API devices have no discount limit
        if(g_ws.getDeviceType() == 28){
            SamMain.logger.info("DO NOT CHECK discount limit for API device");
            return false;
        }

        SamMain.logger.info("Checking discount limit type" + discType + " rwtype " + szRwdType +
                " disc " + newManDisc + " max item Perc. " + Parms.maxItemPercentageManDiscount +
                " max item allow. " + Parms.maxItemAllowanceManDiscount +
                " max Tot Perc. " + Parms.maxTotalPercentageManDiscount +
                " max Tot allow. " + Parms.maxTotalAllowanceManDiscount);
        boolean isOverLimit = false;
        switch (rwdType) {
            case 1:
            case 309:   // Perc
                if (discType == 0) isOverLimit = (Parms.maxItemPercentageManDiscount > 0 &&
                        (newManDisc > Parms.maxItemPercentageManDiscount));
                else isOverLimit = (Parms.maxTotalPercentageManDiscount > 0 &&
                        (newManDisc > Parms.maxTotalPercentageManDiscount));
                break;

            case 310:		// Allow
                if (discType == 0) isOverLimit = (Parms.maxItemAllowanceManDiscount > 0 &&
                        (newManDisc > Parms.maxItemAllowanceManDiscount));
                else isOverLimit = (Parms.maxTotalAllowanceManDiscount > 0 &&
                        (newManDisc > Parms.maxTotalAllowanceManDiscount));
                break;
        }

        if (isOverLimit) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(140, 0), "notfound.png");
        }
        return isOverLimit;
    }

    public boolean updateTotalManualDiscount(int val, String szRwdType, Sam_2 ws) {
        String szReason = "";
        String szReasonDescr = "";
        // Reward type "310" uses the manual amount. Every other type uses the manual percentage.
        String szManDisc = ((szRwdType.equalsIgnoreCase("310")) ? Integer.toString(manualDiscAmt) : Integer.toString(manualDiscPerc));
        int newManTotDisc = Integer.parseInt(szManDisc);
        if (val == -1) {
            // default reason for manual discount
            szReason = "1";
        } else {
            // val is a 1-based index into rCodes. -1 selects the default reason.
            szReason = rCodes[val - 1].code;
            String szv = String.valueOf(val);
            szReasonDescr = rCodes[val - 1].descr.trim() + "-" + szv;
        }

        if (discountOverLimit(1, szRwdType, newManTotDisc)) return false;

        // An amount discount may not exceed the balance due.
        if (("310".equalsIgnoreCase(szRwdType)) && getBalanceDue() < newManTotDisc) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(140, 0), "notfound.png");
            return false;
        }
        // A percentage must be above 0 and at most 10000.
        if (("309".equalsIgnoreCase(szRwdType)) && (newManTotDisc <= 0 || newManTotDisc > 10000)) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), ws.lh.getMsg(50252, 0) + newManTotDisc + ws.lh.getMsg(51607, 0), "notfound.png");
            return false;
        }


        // Tiene conto del perc_disc_mode: il tipo di reward passato a elvis dipende dall'arrotondamento
        if (("309".equalsIgnoreCase(szRwdType))) {
            // Any mode other than 1, 0 and -1 leaves the type at "309".
            if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
                szRwdType = "329";
            }else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
                szRwdType = "309";
            }else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
                szRwdType = "339";
            }
        }

        MainElvis.logger.warning("Total reward type is " + szRwdType);

        injectManualTotPromo(szReason, szReasonDescr, szRwdType, szManDisc, false, ws);
        return true;
    }

    public boolean updateManualDiscount(int id, int val, Sam_2 ws) {
        String szReason = "";
        String szReasonDescr = "";
        String szRwdType = "";
        float perDisc = 0;

        // A nonzero amount takes precedence over the percentage.
        String szManDisc = (manualDiscAmt != 0 ? Integer.toString(manualDiscAmt) : Integer.toString(manualDiscPerc));

        float percOff = 0;
        // The old discount is saved before pluArray[id-1].discount is overwritten. It is used to
        // reverse the previous discount in the ticket, celiac and item-discount totals.
        int ori_discount = pluArray[id-1].discount;
        int newManDisc = Integer.parseInt(szManDisc);
        // Sconto automatico già applicato alla riga
        HandlePromo hp = ws.pim.hp;
        int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
        int totDiscItem = getDiscItemSum();

        // API devices always use the default reason and ignore val.
        if (val == -1 || ws.getDeviceType() == 28) {
            // default reason for manual discount
            szReason = "1";
            szReasonDescr = ws.lh.getMsg(51448, 0);
        } else {
            szReason = rCodes[val - 1].code;
            szReasonDescr = rCodes[val - 1].descr;
        }
        szRwdType = (manualDiscAmt != 0 ? "310" : "309");
        MainElvis.logger.info("Reason = " + szReason + " reason descr = " + szReasonDescr+ " szRewardType = " + szRwdType);
        if (discountOverLimit(0, szRwdType, newManDisc)) return false;

        // Sconto a percentuale
        if((szRwdType.equalsIgnoreCase("1") || szRwdType.equalsIgnoreCase("309"))){
            // The percentage applies to the extended price after the automatic discount. For
            // example, price 333, qty 1 and 10% give 33.3, which becomes 34 with ceil, 33 with
            // round and 33 with floor.
            int extPrice= pluArray[id - 1].price * pluArray[id - 1].qty - automaticDisc;
            percOff = newManDisc;
            perDisc = (float) extPrice * percOff / 100;
            // Arrotondamento secondo perc_disc_mode
            if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
                newManDisc = (int)Math.ceil(perDisc);
            }else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
                newManDisc = (int)Math.round(perDisc);
            }else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
                newManDisc = (int)Math.floor(perDisc);
            }
            // Aggiungo la percentuale alla reason description
            MainElvis.logger.info("Float Perc Disc value = " + perDisc + " round disc " + newManDisc + " perc_disc_round_mode = " + g_ws.deviceOptions.n0_perc_disc_mode);
            szReasonDescr = szReasonDescr + "(" + percOff + "%)";
        }
        // Controllo che il prezzo sia maggiore dello sconto altrimenti il prezzo rappresenterebbe un reso!
        if (pluArray[id - 1].price * pluArray[id - 1].qty < (automaticDisc + newManDisc)) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(140, 0), "notfound.png");
            return false;
        }
        // Rimuovo la quantità dall'iva esenzioni
        updateVatTable(pluArray[id-1], true);

        ws.pim.hp.updManualDiscountMap(id, newManDisc, szReason, szReasonDescr, (int)percOff, szRwdType);

        pluArray[id - 1].discount = newManDisc;

        //Ricalcolo parametri voucher
        if ((pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)) {
            if(ws.deviceOptions.excludeDiscountedItemFromTicket) {
                // The whole extended price is removed from the ticket-payable amount, not just the
                // discount, and the percentage cap is then recomputed.
                maxTicketAmount -= (pluArray[id - 1].price * pluArray[id - 1].qty);

                if(g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
                    if (g_ws.deviceOptions.n0_perc_disc_mode == 1) {
                        maxPercTicketAmount =  (int)Math.ceil(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
                    }else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
                        maxPercTicketAmount =   Math.round(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
                    }else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
                        maxPercTicketAmount =   (int)Math.floor(maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
                    }
                    SamMain.logger.info("After MANUAL DICOUNT maxPercTicketAmount: " + maxPercTicketAmount + " maxTicketAmount:" + maxTicketAmount);
                }
            }else {
                // Swaps the old discount for the new one, e.g. old 50 and new 80 lower the amount
                // by 30.
                maxTicketAmount += ori_discount;
                maxTicketAmount -= pluArray[id - 1].discount;
            }
        }
        if(pluArray[id-1].bl_celiac) {
            celiacAmount += ori_discount;
            celiacAmount -= pluArray[id - 1].discount;
        }
        //Sconto totale item
        totDiscItem -= ori_discount;
        totDiscItem += pluArray[id - 1].discount;
        setDiscItemSum(totDiscItem);
        // Mando al gui lo sconto
        String szdiscount = ws.formatCurrency.getFormatted(automaticDisc +  pluArray[id - 1].discount);
        // ws.lastId is used when set, otherwise id. It must be numeric, or parseInt throws.
        ParmVal PLU = new ParmVal("Id", Integer.parseInt((ws.lastId != null ? ws.lastId : Integer.toString(id))));
        ParmVal PRICE = new ParmVal("Discount", szdiscount);
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(PLU, PRICE);
        ws.jsonFactory.sendJson("GUI", "DISCOUNT", parm, null, null, 0, ws);
        g_ws.pim.hp.updateGuiTotals(false, ws);
        g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id-1]);
        // Rimetto la riga nella tabella IVA
        updateVatTable(pluArray[id-1], false);
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: "  + celiacAmount + " maxTicketAmount: "  + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        // Both inputs are cleared so the next discount starts from zero.
        manualDiscAmt = 0;
        manualDiscPerc = 0;
        return true;
    }


    public void handleReturnDiscounts(int id, int disc, String reason, String reasonDescr, Sam_2 ws) {
        // Only the refund discount sum and the PIM modifier are updated here.
        int totDiscItem = getDiscRefundItem();
        totDiscItem += disc;
        setDiscRefundItem(totDiscItem);
        g_ws.pim.hp.sendModifierToPim(id, 6, pluArray[id-1]);
    }

    public void initStartOfTransaction(boolean isSaleTransaction) {
        // date and dtStartOfTransaction refer to the same Date object.
        dtStartOfTransaction = date = new Date();
        SamMain.logger.info("[XACTManager] START Transaction Date: " + simpleDateformat.format(date) );
        szStartOfTransaction = simpleDateformat.format(date);
        // A non-sale transaction only records the start time. It does not set transInProgress or
        // reset the voucher lists.
        if(isSaleTransaction) {
            g_ws.pim.hp.sendBeginXactToPim();
            transInProgress = true;

            Drawer.setCloseDialog(false);
            upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
            /* Inizializzazione buoni tabacchi. */
            UPBRequest.usedVoucher = new ArrayList<>();
        }
    }
}
