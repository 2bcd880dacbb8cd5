package Sam;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelNotInitializedException;

import rtresponses.CyviRelResponseSignature;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentPayment;
import peldeTra.ActionPvar;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {
    ArrayList<Customer> customerArray = new ArrayList<>();
    public Plu[] pluArray = new Plu[Parms.maxItem];
    public TenderRecord[] tenderArray = new TenderRecord[50];
    private Sam_2 g_ws;
    private CyviRelResponseSignature srtResponse = null;
    private String szStartOfTransaction;
    public int tenderCount = 0;

    int tempBookedPoints = 0;
    int tempWithdrawalPoints = 0;
    int tempDirectPoint = 0;
    int ptsConvertedInMoney = 0;
    int campaignIdToLog = 0;
    int initiativeIdToLog = 0;

    public HashMap<Integer, VatTable> vatTable = new HashMap<>();

    private int logCustomerDetails(int sequence, Sam_2 ws) {
        int localSeq = sequence;
        int tmpcampaign = campaignIdToLog;
        int tmpinitiative = initiativeIdToLog;
        for (int i = 0; i < customerArray.size(); i++) {
            Customer cust = customerArray.get(i);
            // Customers whose first loyalty code contains "#CUSTID#" get no entries at all. A
            // customer without loyalty data gets a single CUSTOMER entry. A non-null loyalty array
            // is expected to have at least one element.
            if (cust.loyalty == null || !cust.loyalty[0].sz_code.contains("#CUSTID#")) {
                if (cust.loyalty == null) {
                    logCustAccount(cust, "", "", "CUSTOMER", 0, "", localSeq++, ws);
                }
                else {
                    // Visits, balance and discount are logged with campaign and initiative zero.
                    // The saved ids are put back below, before any points are logged.
                    campaignIdToLog = 0;
                    initiativeIdToLog = 0;
                    logCustAccount(cust, "PLUS", "COUNTERS", "visits", 1, "", localSeq++, ws);
                    logCustAccount(cust, "PLUS", "COUNTERS", "balance", getNetTotal(), "", localSeq++, ws);
                    // A nonzero refund discount is logged as MINUS. Otherwise the receipt's
                    // customer discount is logged as PLUS, even when it is zero.
                    if (getDiscRefundItem() != 0) {
                        logCustAccount(cust, "MINUS", "COUNTERS", "discount", getDiscRefundItem(), "", localSeq++, ws);
                    }
                    else {
                        logCustAccount(cust, "PLUS", "COUNTERS", "discount", ws.receiptDetails.getCustomerDiscount(), "", localSeq++, ws);
                    }
                    campaignIdToLog = tmpcampaign;
                    initiativeIdToLog = tmpinitiative;
                    setCampaignIdToLog(tmpcampaign);
                    setInitiativeIdToLog(tmpinitiative);

                    if (tempBookedPoints != 0) {
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_booked", tempBookedPoints, "", localSeq++, ws);
                    }
                    if (tempWithdrawalPoints != 0) {
                        // withdrawn points leave the booked counter and are added to the spent counter
                        logCustAccount(cust, "MINUS", "COUNTERS", "points_booked", tempWithdrawalPoints, "", localSeq++, ws);
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempWithdrawalPoints, "", localSeq++, ws);
                    }
                    if (tempDirectPoint != 0) {
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempDirectPoint, "", localSeq++, ws);
                    }

                    MainElvis.logger.info("Check if points have been converted in Money. Converted: " + ptsConvertedInMoney);
                    // Converted points take the campaign and initiative of the first counter with
                    // useforpayments set. If no counter has it, the ids already set stay in use.
                    // The ids are not restored afterwards, so later entries for this customer keep
                    // them.
                    if (ptsConvertedInMoney != 0) {
                        for (int e = 0; e < cust.counters.length; e++) {
                            if (cust.counters[e].useforpayments) {
                                campaignIdToLog = cust.counters[e].n0_campaign_id;
                                initiativeIdToLog = cust.counters[e].n0_initiative_id;
                                MainElvis.logger.info("Converted points belong to Campaign: " + campaignIdToLog + " Initiative: " + initiativeIdToLog);
                                break;
                            }
                        }
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", ptsConvertedInMoney, "", localSeq++, ws);
                    }

                    int points = getTotalPoints();
                    if (points != 0) {
                        localSeq = logCustAccountPoints(cust, localSeq, ws);
                    }
                    // The sequence is handed to hp and read back because checkForMissingPromovar
                    // may log entries of its own. The customer it returns replaces the local one.
                    ws.pim.hp.setLocalLogSeq(localSeq);
                    cust = ws.pim.hp.checkForMissingPromovar(cust);
                    localSeq = ws.pim.hp.getLocalLogSeq();
                    if (cust.promovars != null) {
                        localSeq = updatePromovarCounters(cust, localSeq);
                    }
                }
            }
        }
        // Returns the next unused sequence number. If nothing was logged, this equals the input.
        return localSeq;
    }

    /**
     * Logs one PROMOVARS entry per promovar whose action lookup succeeds and whose counter type is
     * known. The sequence advances only when an entry is written.
     */
    private int updatePromovarCounters(Customer cust, int sequence) {
        ActionPvar actionPvar = new ActionPvar();
        String szCounterType = null;
        int promoId = 0;
        int localSeq = sequence;
        int tmpcampaignId = 0;
        int tmpintiativeId = 0;
        boolean bLogPromovar = true;
        for (int e = 0; e < cust.promovars.length; e++) {
            MainElvis.logger.info("Processing Promovar entry: " + cust.promovars[e].sz_variable);

            actionPvar = getCounterTypeAndPid(cust.promovars[e].sz_variable);

            if (actionPvar == null) {
                MainElvis.logger.warning("Falied query on promodef.Action_limits: do not process " + cust.promovars[e].sz_variable);
            }
            else {
                szCounterType = actionPvar.promovar_descr;
                promoId = actionPvar.action_id;
                int counterValue = 0;
                bLogPromovar = true;
                // Each entry is logged under the action's own campaign and initiative. The
                // previous ids are restored after it, so one promovar's ids never leak into the
                // next.
                tmpcampaignId = campaignIdToLog;
                tmpintiativeId = initiativeIdToLog;
                campaignIdToLog = actionPvar.campaign_id;
                initiativeIdToLog = actionPvar.initiative_id;
                switch (szCounterType) {

                    // Quantity types count 1 per transaction. Amount types use the net total. RWD
                    // types use the rewards recorded for this promo id.
                    case "QTY_TRANSACTION":
                        counterValue = 1;
                        break;

                    case "AMT_TRANSACTION":
                        counterValue = getNetTotal();
                        break;

                    case "QTY_CUMULATIVE":
                        counterValue = 1;
                        break;

                    case "AMT_CUMULATIVE":
                        counterValue = getNetTotal();
                        break;

                    case "QTY_RWD":
                        counterValue = g_ws.pim.hp.getItemsRewardedForPid(promoId);
                        break;

                    case "AMT_RWD":
                        counterValue = g_ws.pim.hp.getRewardValueForPid(promoId, false);
                        break;

                    // An unknown counter type is only warned about, and its entry is skipped.
                    default:
                        MainElvis.logger.warning("Invalid Promovar COUNTER TYPE: " + szCounterType);
                        bLogPromovar = false;
                        break;
                }
                if (bLogPromovar) {
                    logCustAccount(cust, "PLUS", "PROMOVARS", cust.promovars[e].sz_variable, counterValue, promoId + "", localSeq++, g_ws);
                }
                campaignIdToLog = tmpcampaignId;
                initiativeIdToLog = tmpintiativeId;
            }
        }
        return localSeq;
    }

    /**
     * Matches by prefix and ignores case: "ABC" finds any descriptor starting with "abc", limited
     * to this store. When several rows match, only the first is used. Returns null when the query
     * fails or the result parses to null.
     */
    private ActionPvar getCounterTypeAndPid(String pvar) {
        // Single quotes in the name are doubled so they cannot end the SQL literal. String.valueOf
        // turns a null name into the text "null".
        String szQuery = "SELECT n0_action_id as action_id, sz_counter_type as promovar_descr, a.n0_campaign_id as campaign_id, a.n0_initiative_id as initiative_id "
                + "FROM promodef.action_limits al "
                + "INNER JOIN promodef.action as a ON a.n0_id = al.n0_action_id "
                + "WHERE sz_promovar_descr ILIKE '" + String.valueOf(pvar).replace("'", "''") + "%'"
                + " AND a.n0_store_id = " + g_ws.Store_id;

        String q_result = SendYB.execute(1003, szQuery, g_ws);
        MainElvis.logger.info("Promo Limits Counter and Type Result: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            ActionPvar[] actLim = BaseElvis.gson.fromJson(q_result, ActionPvar[].class);
            if (actLim == null) {
                return null;
            }
            return actLim[0];
        }
        else {
            return null;
        }
    }

    /**
     * Sums earned points per "<campaignId>,<initiativeId>" key and logs one "points" entry for
     * each key with a nonzero sum. Only entries without a voucher, with promo id other than -2 and
     * reward type 311 count. The last logged key's ids remain set afterwards.
     */
    private int logCustAccountPoints(Customer cust, int seq, Sam_2 ws) {
        int localSeq = seq;
        SamMain.logger.info("");
        Set<String> kset = ws.pim.hp.pointsByAction.keySet();
        for (String k : kset) {
            int ptsEarned = 0;
            Set<PluDiscount> p = ws.pim.hp.pointsByAction.get(k);
            for (PluDiscount pdisc : p) {
                if (pdisc.n0_voucher_id == 0 && pdisc.n0_promo_id != -2) {
                    int rwdType = ws.pim.hp.getRewardType(pdisc.n0_promo_id + "");
                    if (rwdType == 311) {
                        ptsEarned = ptsEarned + pdisc.n0_points;
                    }
                }
            }
            if (ptsEarned != 0) {
                // key format: "<campaignId>,<initiativeId>"
                String[] tmp = k.split(",");
                campaignIdToLog = Integer.parseInt(tmp[0]);
                initiativeIdToLog = Integer.parseInt(tmp[1]);
                logCustAccount(cust, "PLUS", "COUNTERS", "points", ptsEarned, "", localSeq++, ws);
            }
        }
        return localSeq;
    }

    /**
     * Voided lines never count. Only a line with a positive n0Kitchen makes this true.
     */
    public boolean atleastOneItemToKitchen() {
        int lines = getItemLines();
        for (int i = 0; i < lines; i++) {
            if (pluArray[i].voided == true)
                continue;
            if (pluArray[i].n0Kitchen > 0)
                return true;
        }
        return false;
    }

    /**
     * Comment order on the document is fixed. VAT lines come first, in HashMap key order rather
     * than sorted by rate. Then the fiscal code and lottery code, each only if present. Then the
     * signature block, only when a signature response exists.
     */
    private ArrayList<RTFiscalDocumentComment> addVatDetails() {
        ArrayList<RTFiscalDocumentComment> vatItems = new ArrayList<RTFiscalDocumentComment>();
        RTFiscalDocumentComment vatItem;
        Set<Integer> s = vatTable.keySet();

        String lotteryCode = g_ws.nsf.getLotteryCode();
        String cf_iva = g_ws.nsf.getScontrinoParlanteData();
        Iterator<Integer> vIterator = s.iterator();
        while (vIterator.hasNext()) {
            int szVatRate = vIterator.next();
            VatTable v = vatTable.get(szVatRate);
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription(v.taxIdentifier + ": " + v.taxDescription);
            vatItems.add(vatItem);
        }
        if (cf_iva != null) {
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription("Codice Fiscale: " + cf_iva);
            vatItems.add(vatItem);
        }
        if (lotteryCode != null) {
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription("Codice Lotteria: " + lotteryCode);
            vatItems.add(vatItem);
        }
        
        if (srtResponse != null) {
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription(szStartOfTransaction + " DOC. " + srtResponse.getzNumber() + ":" + srtResponse.getDocNumber());
            vatItems.add(vatItem);
            
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription("                 " + srtResponse.getSrtSerialID());
            vatItems.add(vatItem);
            // If the ECR id cannot be read, only that line is dropped and the rest of the
            // signature block is still printed.
            try {
                vatItem = new RTFiscalDocumentComment();
                vatItem.setDescription("            ECR: " + SamMain.srt.getECR());
                vatItems.add(vatItem);
            } catch (CyviRelNotInitializedException | CyviRelDBException ex) {
                MainElvis.logger.warning("Error getting ECR ID");
            }
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription("------------ FIRMA ELETTRONICA -------------");
            vatItems.add(vatItem);
            
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription(srtResponse.getTokenSignature());
            vatItems.add(vatItem);
            
            vatItem = new RTFiscalDocumentComment();
            vatItem.setDescription("--------------------------------------------");
            vatItems.add(vatItem);
        }
        return vatItems;
    }

    private ArrayList<RTFiscalDocumentPayment> addPaymentTotalsToSRTDocument(RTFiscalDocumentHeader header, 
            ArrayList<RTFiscalDocumentComment> preCommentsList, 
            ArrayList<RTFiscalDocumentComment> postCommentsList) {
        ArrayList<RTFiscalDocumentPayment> paymentItems = new ArrayList<RTFiscalDocumentPayment>();
        RTFiscalDocumentPayment paymentItem;
        int totalByCash = 0;
        int totalByEPay = 0;
        int totalByNoPay = 0;
        int totalChange = 0;
        int totalPaid = 0;
        // Scanning stops at tenderCount or at the first empty slot, whichever comes first. Voided
        // tenders are ignored entirely.
        for (int i = 0; i < tenderCount && tenderArray[i] != null; i++) {
            if (tenderArray[i].bVoided == true) {
                    continue;
            }
            // Change entries add no payment item; they only feed totalChange. Because it is
            // subtracted, a change entry of -500 makes totalChange 500. With 2000 cash, totalPaid
            // is then 1500.
            if (tenderArray[i].bIsChange)
                totalChange -= tenderArray[i].amount; 
            else {
                paymentItem = new RTFiscalDocumentPayment();
                paymentItem.setVoidEntryId(0);
                paymentItem.setVoidLastItem(false);
                paymentItem.setAmount(tenderArray[i].amount);                
                if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                    // For NCR servers the tender name is padded or cut to 30 characters, followed
                    // by the formatted amount.
                    paymentItem.setDescription(String.format("%-30.30s       %s", tenderArray[i].tender_type, g_ws.formatCurrency.getFormatted(tenderArray[i].amount)));
                } else 
                    paymentItem.setDescription(tenderArray[i].tender_type);
                switch (tenderArray[i].tender_type) {
                    case "CASH":
                    case "GIFTCARD":
                    case "CHEQUE":
                    case "CREDIT":
                    case "FINANCIAL":
                    case "CASHMANAGEMENT":
                    case "CENTAX":
                    case "INSTALLMENT":
                    case "PARTNERCARD":
                    case "RETURN_VOUCHER":
                    case "SPECIALCARD":
                    case "INTERNAL":
                    case "BITCOIN":
                    case "INDUSTRYVOUCHER":
                    case "FINANZIAMENTO":
                    case "MANEFT":
                        totalByCash += tenderArray[i].amount;
                        paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
                        break;
                    case "CCARD":
                    case "CCARD88":
                    case "BANCOMAT88":
                    case "CONAD_CARD88":
                    case "CONAD_CARD_STANDARD":
                    case "CONAD_GIFT_CARD":
                    case "SEQR":
                    case "BONIFICO":
                    case "CASHMOBILE": {
                        totalByEPay += tenderArray[i].amount;
                        paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Electronic);
                        break;
                    }
                    case "NOTPAID": {
                        totalByNoPay += tenderArray[i].amount;
                        paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.TicketRest);
                        // The quantity is 1000 times the ticket count, so 3 tickets give 3000.
                        paymentItem.setQuantity(1000 * tenderArray[i].numOfTickets);
                        break;
                    }
                    // Unlisted tender types are counted as cash and logged, so new types never
                    // drop out of the totals.
                    default:
                        totalByCash += tenderArray[i].amount;                       
                        paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
                        Sam_2.logger.info(".#Default tender = " + tenderArray[i].tender_type);
                        break;
                }
                paymentItems.add(paymentItem);
            }
        }
        
        // Net paid equals all non-change tenders minus change, matching the worked numbers above.
        totalPaid = totalByCash + totalByEPay + totalByNoPay - totalChange;
        
        if (preCommentsList != null) {
            addPrePaymentComments("------------------------------------------------", preCommentsList);
            addPrePaymentComments("TOTALE COMPLESSIVO      " + g_ws.formatCurrency.getFormatted(totalPaid), preCommentsList);

            // The VAT total is truncated to an int before formatting, so any fractional part is
            // dropped.
            addPrePaymentComments("DI CUI IVA              " + g_ws.formatCurrency.getFormatted((int) getVatTotalAmount()), preCommentsList);
            
        }
        
        // Header totals are set whether or not comment lists were passed.
        header.setTotalEPayAmount(totalByEPay);
        header.setTotalCashAmount(totalByCash);
        header.setTotalNoPayAmount(totalByNoPay);
        header.setChangeAmount(totalChange);
        header.setTotalPaidAmount(totalPaid);

        if (postCommentsList != null) {
            // Each payment category with a zero total still gets a fixed "0,00" line, so all three
            // always appear on the document.
            if (totalByCash == 0) {
                addPostPaymentComments("Pagamento Contante      0,00", postCommentsList);
                Sam_2.logger.info(".#totalByCash is zero = " + header.getTotalCashAmount() + ", totalByEPay=" + header.getTotalEPayAmount());
            }
            if (totalByEPay == 0) {
                addPostPaymentComments("Pagamento Elettronico   0,00", postCommentsList);
                Sam_2.logger.info(".#totalByEPay is zero = " + header.getTotalEPayAmount() + ", totalByCash=" + header.getTotalCashAmount());
            }
            if (totalByNoPay == 0) {
                addPostPaymentComments("Non Riscosso            0,00", postCommentsList);
            }

            addPostPaymentComments("Resto                   " + g_ws.formatCurrency.getFormatted(totalChange), postCommentsList);
            addPostPaymentComments("Importo pagato          " + g_ws.formatCurrency.getFormatted(totalPaid), postCommentsList);
        } else {
            Sam_2.logger.info(".#postCommentsList is null");        
            Sam_2.logger.info(".#totalByCash = " + header.getTotalCashAmount() + ", totalByEPay=" + header.getTotalEPayAmount());
        }
        return paymentItems;
    }
}
