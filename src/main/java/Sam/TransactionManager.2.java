package Sam;

import centralassets.Voucher;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import java.util.ArrayList;
import java.util.List;

import peldeTra.AcceptedMealVouchers;
import peldeTra.ElvisDepartment;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants
{

    ArrayList<Customer> customerArray = new ArrayList<>();
    ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<>();

    public Plu[] pluArray = new Plu[Parms.maxItem];
    ElvisDepartment ed[];

    public TenderRecord[] tenderArray = new TenderRecord[50]; // transaction tender array
    private TenderRecord[] tenderRecords;
    private Sam_2 g_ws;

    private boolean paymentInProgress = false;
    private int itemCount = 0;
    private int comboItemCount = 0;
    public int tenderCount = 0;

    private int roundTotal = 0;
    private int xact_type = 0;
    Customer customer = new Customer();

    private int maxTicketAmount = 0;
    private int maxPercTicketAmount = 0;
    private int balanceDue = 0;
    private int itemVoided = 0;
    private int itemLines = 0;

    private int discTotPerc = 0; // total discount - perc
    private int discTotAllw = 0; // total discount - allw
    private int discItemSum = 0;
    private int discRefundItem = 0;

    private List<String> voucherList = new ArrayList<>();

    /**
     * The percentage cap wins whenever it is nonzero, and the fixed cap is used only when it is
     * zero. The entered amount is kept only if it is above zero and strictly below both the cap
     * and the balance due; otherwise the smaller of cap and balance is returned. Example: cap
     * 1000, balance 700. Input 500 returns 500, while input 800 or 0 returns 700.
     */
    public int getMaxTicketAmount(int inputAmt)
    {
        if (maxPercTicketAmount != 0)
        {
            if (inputAmt > 0 && inputAmt < maxPercTicketAmount && inputAmt < balanceDue)
            {
                return inputAmt;
            }
            return maxPercTicketAmount > balanceDue ? balanceDue : maxPercTicketAmount; // capped at balance due
        }
        else
        {
            if (inputAmt > 0 && inputAmt < maxTicketAmount && inputAmt < balanceDue)
            {
                return inputAmt;
            }

            return maxTicketAmount > balanceDue ? balanceDue : maxTicketAmount;  //se balance due < max ticq => ritorno balance else ritorno maxTicq
        }
    }

    public int getMaxTicketAmount()
    {
        return maxTicketAmount;
    }

    /**
     * Example: running 10000, perc 500, allw 200, item discounts 300, refunded item discount 100
     * gives 9100. roundTotal is only logged here and is not part of the result.
     */
    public int getNetTotal()
    {

        SamMain.logger.finest("runningTotal: " + getRunningTotal() + " roundTotal: " + roundTotal);
        return (getRunningTotal() - getTotalDiscount() - getDiscItemSum() + getDiscRefundItem());

    }

    public int getGiftItemType()
    {
        if (pluArray != null)
        {
            for (int i = 0; i < pluArray.length; i++)
            {
                if (pluArray[i].itemType == 11)
                {
                    return pluArray[i].itemType;
                }
                if (pluArray[i].itemType != 11)
                {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * The part before 'T' must be three dash-separated fields A-B-C, which come back joined as
     * CBA. Returns null when nothing follows the 'T', because split drops trailing empty strings,
     * or when the date part does not have three fields. The argument must not be null.
     */
    public String GetDateForRTRefund(String date)
    {
        String szFormattedDate = "";

        String[] splitDateTime = date.split("T");
        if (splitDateTime.length > 1)
        {
            String[] splityyyMMdd = splitDateTime[0].split("-");
            if (splityyyMMdd.length == 3)
            {
                szFormattedDate = String.format("%s%s%s", splityyyMMdd[2], splityyyMMdd[1], splityyyMMdd[0]);
                return szFormattedDate;
            }
        }
        return null;

    }

    public int getDiscItemSum()
    {
        return this.discItemSum;
    }

    public int getDiscRefundItem()
    {
        return this.discRefundItem;
    }

    public int getTotalPercDisc()
    {
        return this.discTotPerc;
    }

    public int getTotalAllwDisc()
    {
        return discTotAllw;
    }

    public int getTotalDiscount()
    {
        return (discTotPerc + discTotAllw);
    }

    /**
     * Unlike getNetTotal, this sum leaves out discRefundItem.
     */
    public int getAllDiscount()
    {
        return (discTotPerc + discTotAllw + discItemSum);
    }

    /**
     * Voided lines and combo component lines are not counted as sold items.
     */
    public int getItemCount()
    {
        return itemCount - itemVoided - comboItemCount;
    }

    /**
     * At least one line must exist; with itemLines at 0 this indexes -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getLastSoldItemType()
    {
        return pluArray[itemLines - 1].itemType;
    }

    public boolean lastSoldItemIsVoided()
    {
        return (pluArray[itemLines - 1].voided);
    }

    public boolean isPaymentInProgress()
    {
        return paymentInProgress;
    }

    public String getTndTypeFromDB(int id)
    {
        String szQuery = "SELECT " + "sz_type FROM tender_type " + "WHERE " + "n0_id = " + id;
        String q_result = null;

        q_result = SendYB.execute(1002, szQuery, g_ws);
        if (BaseElvis.isQueryResultOk(q_result))
        {
            return q_result;
        }

        return null;
    }

    /**
     * Returns the amount even for a voided tender, and 0 for an empty slot.
     */
    public int getTndAmtByInd(int ind)
    {
        if (tenderArray[ind] != null)
        {
            return tenderArray[ind].amount;
        }
        else
        {
            return 0;
        }

    }

    /**
     * -1 marks a voided tender. The slot must be filled, or this throws NullPointerException.
     */
    public int getTenderIdByInd(int ind)
    {
        if (tenderArray[ind].bVoided)
        {
            return -1;
        }

        return tenderArray[ind].n0_id;
    }

    public String getCouponCode(int ind)
    {
        if (tenderArray[ind].bVoided)
        {
            return null;
        }
        return tenderArray[ind].szCouponCode;
    }

    /**
     * Voided tenders count as 0. Unlike getTndAmtByInd, an empty slot throws NullPointerException
     * here.
     */
    public int getTndAmountByInd(int index)
    {
        if (!tenderArray[index].bVoided)
        {
            return tenderArray[index].amount;
        }
        return 0;
    }

    /**
     * Adds every live tender with this id among the first tenderCount slots, so repeated payments
     * with one tender add up. Returns 0 when none match.
     */
    public int getTndAmount(int id)
    {
        int toReturn = 0;
        for (int i = 0; i < tenderCount; i++)
        {
            if (tenderArray[i] != null)
            {
                if (tenderArray[i].n0_id == id && !tenderArray[i].bVoided)
                {
                    toReturn += tenderArray[i].amount;
                }
            }
        }

        SamMain.logger.info("Get Tnd amount for tender id " + id + " tendercount is " + tenderCount + " value is " + toReturn);

        return toReturn;
    }

    /**
     * replaceFirst fills only the first occurrence of each placeholder. On failure error 0034 is
     * raised and ed is left unchanged.
     */
    private void loadDepartmentTable()
    {
        String query = ElvisDepartment.queryGetAllDept;
        String q_result = null;

        query = query.replaceFirst(":<logoId>", "" + g_ws.Logo_id);
        query = query.replaceFirst(":<companyId>", "" + g_ws.Company_id);

        BaseElvis.logger.info("Executing: " + query);
        q_result = SendYB.execute(1003, query, g_ws);
        BaseElvis.logger.info("Result is: " + q_result);

        if (!BaseElvis.isQueryResultOk(q_result))
        {
            g_ws.errorManager.exec("SAM", "0034", g_ws);
            return;
        }

        try
        {
            ed = BaseElvis.gson.fromJson(q_result, ElvisDepartment[].class);
        }
        catch (Exception ex)
        {
            BaseElvis.logger.logException(ex);

            g_ws.errorManager.exec("SAM", "0034", g_ws);
        }
    }

    /**
     * ed stays null after a failed load, so each later call runs the query again.
     */
    public String getHostDept(int deptId)
    {
        if (ed == null)
        {
            loadDepartmentTable();

            if (ed == null)
            {
                g_ws.errorManager.exec("SAM", "0034", g_ws);
                return null;
            }
        }

        for (int e = 0; e < ed.length; e++)
        {
            if (deptId == ed[e].n0_dept_id)
            {
                return ed[e].sz_host_dept_no;
            }
        }

        return null;
    }

    /**
     * True as soon as one live tender is not among the cash-like types listed. Voided and empty
     * slots never make a payment mixed.
     */
    public boolean mixedPayment()
    {

        if (tenderArray == null)
        {
            return false;
        }

        SamMain.logger.finer("tenderCount is: " + tenderCount);
        for (int i = 0; i <= tenderCount; i++)
        {
            if (tenderArray[i] != null && !tenderArray[i].bVoided)
            {

                SamMain.logger.finer("tenderArray[" + i + "]: " + tenderArray[i].tender_type);

                switch (tenderArray[i].tender_type)
                {
                    case "CASHMANAGEMENT":
                    case "ROUNDING":
                    case "ARROTONDAMENTO":
                    case "ROUNDING_ABS":
                    case "CASH":
                    case "GUNNEBO_SAFEPAY":
                        break;
                    default:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * New objects are assigned rather than the old ones being cleared, so an array obtained
     * earlier from getTenderArray still holds the old records. voucherList is not touched here.
     */
    public void cleanPayments()
    {
        upbMealVouchers = new ArrayList<>();

        tenderArray = new TenderRecord[50]; // transaction tender array
        tenderCount = 0;
    }

    /**
     * A null argument releases every code and then empties the list. A code releases and removes
     * only its first match. A failed release is logged and the loop goes on; with a null argument
     * the list is emptied even if some releases failed.
     */
    void releaseVouchers(String voucherToRelease)
    {
        if (voucherList != null)
        {

            for (int i = 0; i < voucherList.size(); i++)
            {
                SamMain.logger.info("PROCESSING VOUCHER CODE: " + voucherList.get(i));
                if (voucherList != null)
                {
                    Voucher v = new Voucher();
                    try
                    {
                        //if voucher to release is null release all
                        if (voucherToRelease == null || voucherToRelease.equals(voucherList.get(i)))
                        {
                            SamMain.logger.info("RELEASE Voucher code: " + voucherList.get(i));
                            v.releaseVoucher(voucherList.get(i));
                            if (voucherToRelease != null)
                            {
                                voucherList.remove(i);
                                break;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        SamMain.logger.warning("Error releasing voucher: " + voucherList);
                    }
                }

            }

            if (voucherToRelease == null)
            {
                voucherList = new ArrayList<>();
            }
        }
    }

    /**
     * itemInd -1 covers every line up to getItemLines(); any other value covers that single line,
     * which must exist. Only lines that are live, have a code starting with "98" and carry a
     * coupon answer are released.
     */
    void releaseDitechVouchers(boolean waitForPim, int itemInd, Sam_2 ws)
    {

        int retries = 200;

        if (pluArray != null)
        {
            int startLoop;
            int endLoop;

            if (itemInd == -1)
            {
                startLoop = 0;
                endLoop = ws.T_Manager.getItemLines();
            }
            else
            {
                startLoop = itemInd;
                endLoop = itemInd + 1;
            }

            for (int i = startLoop; i < endLoop; i++)
            {
                if (!pluArray[i].voided && pluArray[i].code.startsWith("98") && pluArray[i].ditechCouponAnswer != null)
                {
                    // customerArray must hold at least one customer, and that customer at least
                    // one loyalty entry.
                    Customer customer = customerArray.get(0);

                    SamMain.fidClient.setHttpConnTimeout(10000);

                    //ritorna una stringa in base alla risposta
                    String response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(pluArray[i].code, customer.loyalty[0].sz_code, ws.Store_id, getTransactionNumber(), ws.operator_id, ws.device_id.deviceid, pluArray[i].ditechCouponAnswer.PromoCode);
                    DitechDigitalCouponCheckAnswer dcanswer = SamMain.fidClient.processResponse(response);

                    if (dcanswer != null)
                    {
                        // Marking the line voided and bumping itemVoided drops it from
                        // getItemCount.
                        pluArray[i].voided = true;
                        itemVoided++;
                        // The reward flag is cleared before the modifier is sent, so the wait loop
                        // below reacts only to a fresh acknowledgement.
                        ws.pim.hp.setApplyRwdReceived(false);
                        this.g_ws.pim.hp.sendModifierToPim(i, 5, pluArray[i]);
                    }
                    else
                    {
                        MainElvis.logger.warning("Ditech voucher release Timeout");
                    }

                }
            }

            if (waitForPim)
            {
                MainElvis.logger.info("START wait for pim loop");
                // Polls every 10 ms for at most 201 passes, about two seconds, and stops early
                // once the acknowledgement arrives.
                do
                {
                    try
                    {
                        Thread.sleep(10);

                        ws.pim.processPimMsg();
                    }
                    catch (InterruptedException exit)
                    {
                    }
                }
                while (!ws.pim.hp.isApplyRwdReceived() && retries-- > 0);

                MainElvis.logger.info("END wait for pim loop");
            }
        }
    }

    /**
     * tenderRecords must already be loaded by getAllDefinedTenders or
     * getAllDefinedNegativeTenders. Returns -1 when no tender matches.
     */
    public int findCashManagementTenderId(Sam_2 ws)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if ("CASHMANAGEMENT".equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id)))
            {
                return tenderRecords[e].n0_id;
            }
        }

        return -1;
    }


    /**
     * The type is compared ignoring case. Returns -1 when nothing matches.
     */
    public int findTenderId(String type, Sam_2 ws)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (type.equalsIgnoreCase(getSzTenderType(tenderRecords[e].n0_id)))
            {
                return tenderRecords[e].n0_id;
            }
        }

        return -1;
    }

    public String getSplitPaymentId(Sam_2 ws)
    {
        String query = TenderRecord.querySplitPaymentId;
        query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
        query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
        query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());

        MainElvis.logger.info("Executing: " + query + "<end>");
        // A null workstation is passed, unlike the other queries in this class.
        String splitId = SendYB.execute(1002, query, null);
        MainElvis.logger.info("Split Payment Tender ID is " + splitId);

        if (!BaseElvis.isQueryResultOk(splitId))
        {
            MainElvis.logger.severe("ATTENTION! tender type SPLIT-PAYMENT not defined in local DB");
            return null;
        }

        return splitId;
    }

    /**
     * The later assignments override the earlier ones: xact_type 13 beats device types 20, 22 and
     * 26, which beat a current eureCart order, which beats ecommerce.
     */
    public void getAllDefinedTenders(Sam_2 ws, int language, boolean isEcommerce)
    {
        String szQuery = TenderRecord.queryAll;
        if (isEcommerce)
        {
            szQuery = TenderRecord.queryAllEcommerce;
        }
        if (SamMain.eureCartClient.currentOrder != null)
        {
            szQuery = TenderRecord.queryEureCartTender;
        }

        if ((ws.getDeviceType() == 22) || (ws.getDeviceType() == 20) || (ws.getDeviceType() == 26))
        {
            szQuery = TenderRecord.queryCassaBarSelf;
        }
        if (this.xact_type == 13)
        {
            szQuery = TenderRecord.queryCashOnly;
        }
        szQuery = szQuery.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
        szQuery = szQuery.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
        szQuery = szQuery.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());
        szQuery = szQuery.replaceFirst(":<language>", "" + language);

        MainElvis.logger.info((ws.getDeviceType() == 22) ? "Get Tender for BAR_SELF" : "Get ALL TENDERS: " + szQuery);

        String q_result = SendYB.execute(1003, szQuery, ws, ws.dbManager, SamMain.pgPool);
        // A result shorter than 10 characters is treated as a failed read. In that case
        // tenderRecords keeps its previous contents.
        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length() < 10)
        {
            ws.errorManager.exec("SAM", "0014", ws); // error: reading Tender Descriptions from database.
        }
        else
        {
            MainElvis.logger.finer("RESULT: " + q_result);
            // A successful read replaces the whole tender set used by every lookup below.
            tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);

            if (tenderRecords == null)
            {
                ws.errorManager.exec("SAM", "0009", ws); // no tender defined at all!
            }
            else
            {

                for (int e = 0; e < tenderRecords.length; e++)
                {
                    if (tenderRecords[e].currency != null)
                    {
                        SamMain.logger.info("[" + e + "].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + " n0_tender_type = " + tenderRecords[e].n0_tender_type + " n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);

                    }
                    else
                    {
                        SamMain.logger.info("TenderRecord[" + e + "].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
                    }
                	
                }
            }
        }
    }

    /**
     * This replaces tenderRecords, so every later lookup sees only the negative-transaction
     * tenders until the next load.
     */
    public void getAllDefinedNegativeTenders(Sam_2 ws, int language)
    {
        String szQuery = TenderRecord.queryNegativeTenders;

        szQuery = szQuery.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
        szQuery = szQuery.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
        szQuery = szQuery.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());
        szQuery = szQuery.replaceFirst(":<language>", "" + language);

        MainElvis.logger.info(("Get ALL TENDERS for negative Transaction: " + szQuery));

        String q_result = SendYB.execute(1003, szQuery, ws);

        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length() < 10)
        {
            ws.errorManager.exec("SAM", "0014", ws); // error: reading Tender Descriptions from database.
        }
        else
        {
            MainElvis.logger.finer("RESULT: " + q_result);

            tenderRecords = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);

            if (tenderRecords == null)
            {
                ws.errorManager.exec("SAM", "0009", ws); // no tender defined at all!
            }
            else
            {

                for (int e = 0; e < tenderRecords.length; e++)
                {
                    if (tenderRecords[e].currency != null)
                    {
                        SamMain.logger.info("TenderRecord[" + e + "].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " n0_tender_id = " + tenderRecords[e].n0_id + " n0_buy_rate = " + tenderRecords[e].currency.n0_buy_rate);
                    }
                    else
                    {
                        SamMain.logger.info("TenderRecord[" + e + "].tndidtolog = " + tenderRecords[e].n0_tender_id_to_log + " no currency defined");
                    }
                }
            }
        }
    }

    public String getTndDefaultDescr(int tndId)
    {
        if (tenderRecords == null)
        {
            return null;
        }

        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].sz_default_descr;
            }
        }

        return null;
    }

    /**
     * The lookups below return the first record with a matching id. Their not-found defaults
     * differ: 0, null, -1, or true.
     */
    public int getN0TenderType(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].n0_tender_type;
            }
        }

        return 0;
    }


    public int getRTPaymentId(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].n0_rt_payment_id;
            }
        }

        return 0;
    }

    public int getRTNotPaidSubtypeId(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].n0_rt_notpaid_subtype_id;
            }
        }

        return 0;
    }


    public String getSzTenderType(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].tender_type;
            }
        }

        return null;
    }


    /**
     * Transaction type 13 never forces amount entry, whatever the tender is set to.
     */
    public boolean getForceAmountEntry(int tndId)
    {
        if (xact_type == 13)
        {
            return false;
        }

        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].bl_force_amount_entry;
            }
        }

        return false;
    }

    /**
     * Transaction type 13 always blocks input, whatever the tender is set to.
     */
    public boolean getInputNotAllowed(int tndId)
    {
        if (xact_type == 13)
        {
            return true;
        }

        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                return tenderRecords[e].bl_input_not_allowed;
            }
        }

        return false;
    }


    public boolean getChangeAllowed(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                SamMain.logger.info("Tender[" + e + "].changeAllowed = " + tenderRecords[e].bl_change_allowed + " Tender ID: " + tenderRecords[e].n0_id + " Tender Id to Log: " + tenderRecords[e].n0_tender_id_to_log);
                return tenderRecords[e].bl_change_allowed;
            }
        }

        //se non trova nulla ritorno true
        return true;
    }

    /**
     * -1 means the tender is unknown, not that it has no limit.
     */
    public int getMaxAmount(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                SamMain.logger.info("Tender[" + e + "].maxamount = " + tenderRecords[e].n2_max_amount + " Tender ID: " + tenderRecords[e].n0_id);
                return tenderRecords[e].n2_max_amount;
            }
        }

        return -1;
    }

    /**
     * Returns the loaded record itself, so changes to it alter the tender definition for later
     * lookups.
     */
    public TenderRecord getTenderRecordById(int tndId)
    {
        TenderRecord tnd = new TenderRecord();
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                tnd = tenderRecords[e];
                return tnd;
            }
        }
        return null;
    }

    public TenderRecord getTenderRecordByIDToLog(int tndId)
    {
        TenderRecord tnd = new TenderRecord();
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_tender_id_to_log == tndId)
            {
                tnd = tenderRecords[e];
                return tnd;
            }
        }
        return null;
    }

    public TenderRecord[] getTenderArray()
    {
        return tenderArray;
    }

    /**
     * Returns the live record from the transaction array. Empty and voided slots both give null.
     */
    public TenderRecord getTenderArrayByInd(int ind)
    {
        if (tenderArray[ind] == null)
        {
            return null;
        }

        TenderRecord tnd = new TenderRecord();

        if (!tenderArray[ind].bVoided)
        {
            tnd = tenderArray[ind];
            SamMain.logger.info("Tender[" + ind + "].Amount = " + tenderArray[ind].amount);
            return tnd;
        }
        return null;
    }

    public boolean getOpenDrawer(int tndId)
    {
        for (int e = 0; e < tenderRecords.length; e++)
        {
            if (tenderRecords[e].n0_id == tndId)
            {
                BaseElvis.logger.info("OPEN DRAWER required for tender ID IS " + tenderRecords[e].bl_open_drawer);
                return tenderRecords[e].bl_open_drawer;
            }
        }

        // Unknown tender ids open the drawer.
        return true;
    }

}
