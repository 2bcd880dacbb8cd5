package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;

import rtresponses.CyviRelResponseSignature;

import peldeTra.AcceptedMealVouchers;
import peldeTra.ComandaList;
import peldeTra.ElvisDepartment;
import peldeTra.ReturnPoints;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * Holds the state of one sale on the SAM terminal: items, tenders, discounts, points, fiscal
 * results and the status shown on the relay. It is Cloneable through Object.clone, so a copy
 * shares every array, list and map with the original.
 */
public class TransactionManager implements Cloneable, MsgConstants  {
    Date        date = new Date();
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat simpleHourformat = new SimpleDateFormat("HH:mm:ss");
    ArrayList<Customer> customerArray = new ArrayList<Customer>();
    ArrayList<Plu> originalPluA = new ArrayList<Plu>();
    ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
    HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();
    public boolean digitalCouponUsedAsDiscount = false;
    public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();

    public Plu pluArray[] = new Plu[Parms.maxItem];
    ElvisDepartment ed[];
    /**
     * Fixes the size of tenderArray. A transaction can hold at most this many tender records.
     */
    public final int MAX_PAYMENTS = 50;
    public TenderRecord tenderArray[] = new TenderRecord[MAX_PAYMENTS];
    private TenderRecord tenderRecords[];
    private HtmlReceipt hRcpt;
    private EcommerceReceipt eRcpt;
    
    private TransactionList t_resumed = null;
    private Sam_2 g_ws;
    private TransactionList transArray[] = null;
    private Plu resumePluArray[] = null;
    private CyviRelResponseSignature srtResponse = null;
    private String campaignDescrForBollini = "";
    private String szDailyClosResult = "n/a";
    private String customerDetails = null;

    private String szStartOfTransaction;
    public  Date   dtStartOfTransaction;
    public boolean useScontrinoChiaroForBottomLine = false;
    public boolean useCustomizedLayoutForBottomLine = false; 
    private boolean paymentInProgress = false;
    private boolean transInProgress = false;
    private boolean mailReceipt = false;
    private boolean offlineRefundXct = false;
    private boolean xctWithSplitPayment = false;
    /**
     * Held as a string and starts as "-1" until setRefundInvoiceNum stores a number.
     */
    private String refundInvoiceNum  = "-1";
    private String refundInvoiceDate = "";
    private int transactionNumber = 1234;
    private int itemCount = 0;
    private int comboItemCount = 0;
    private int refundVoucherCount = 0;
    public  int tenderCount = 0;
    private int roundTotal = 0;
    private int xact_type = 0;
    private int acceptedDigitalCoupon = 0;
    private boolean bUserInput = false;
    public  Receipt receipt      = new Sam.Receipt();
    private boolean hasComment = false;
    private String  commentToPrint = "";

    /**
     * These are the only values detectSamStatus assigns. setSamStatus itself accepts any string.
     */
    static final String STATUS_IDLE 		= "IDLE";
    static final String STATUS_SELLING = "SELLING";
    static final String STATUS_SUPERVISOR = "SUPERVISOR";
    static final String STATUS_PAYMENT = "PAYMENT";
    static final String STATUS_LOCKED = "LOCKED";
    private String samStatus = STATUS_IDLE;
    
    private String samError = null;
    private String samErrorLevel = null;

    int tempBookedPoints = 0;
    int tempWithdrawalPoints = 0;
    int tempDirectPoint = 0;
    int ptsConvertedInMoney = 0;
    int campaignIdToLog = 0;
    int initiativeIdToLog = 0;
    int sequenceToLog = 0;
    Customer customer =  new Customer();
    boolean xactVoided = false;
    public ArrayList<NewReceiptLines>   logreceipt = new ArrayList<NewReceiptLines>();
    private int manualDiscPerc,manualDiscAmt;
    private int discReasonCode;
    private String discReasonCodeDescription;
    ReasonCodeRecords rCodes[];
    private int returnedPoints = 0;
    public int roundLogged = 0;
    public int comboSum = 0;
    private String cig_code = null;
    private String cup_code = null;
    private boolean exporter = false;
    private boolean exemptCust = false;
    private int docType = 0;
    private boolean ddtWithoutAmounts = false;
    private int expDocType = 0;
    private boolean preBill = false;
	private boolean isBookingTrans = false;
    /**
     * The unclamped value. getCeliacAmount(false) caps it at the balance due.
     */
    private int celiacAmount = 0; // the original celiac amount
    /**
     * getMaxPercTicketAmount caps maxPercTicketAmount at the balance due; this field is not capped
     * anywhere in this class.
     */
    private int maxTicketAmount = 0;
    private int maxPercTicketAmount = 0;
    private int runningTotal = 0;
    private int appliedDiscountByGCC = 0;
    private int discountableTotal = 0; //Totale dei prodotti scontabili
    private int balanceDue = 0;
    private int itemVoided = 0;
    private int itemLines = 0;
    private int changeAmt = 0;
    private int discTotPerc = 0,discTotAllw = 0,discItemSum = 0;
    private int totPoints = 0,itemPoints = 0;
    private int discRefundItem = 0;
    /**
     * originalAmount starts at -1 until a setter stores a value, unlike the amounts that start at
     * 0.
     */
    private int originalXact = 0,originalAmount = -1;
    private int comandaOrigXact = -1;
    /**
     * The fiscal printer fields start at -1 and keep that value until their setters are called.
     */
    private int fiscalCancelResult = -1;
    private int fiscalPrinterTotal = -1;
    private int fiscalReceiptNumber = -1;
    private int nonFiscalReceiptNumber = -1;
    private int fiscalPrinterGrandTotal = -1;
    private int zReadRequired = -1;
    private int employeeDiscount = 0;
    private int howManyEmployeeDisc = 0;
	public  boolean bl_pre_pay_card = false;
	public  boolean bl_voucher = false;
    public  boolean bl_loyalty = false;
    private boolean invoice = false;

    private boolean automaticPrintInvoice = false;
    private boolean automaticPrintCreditNote = false;
    public  HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();
    public EftBilling billing, UPBbilling;
    public ComandaList c_resumed = null;

    public boolean needUPBConfirm = false;
    public String customerToInvoice = null;

    public int splitTenderAmount = 0;
    public int printDirectVoucher = 0;
    private String defaultItemRefCode = null; // this stores the selected ref code
    private List<String> voucherList = new ArrayList<String>();
    private final int TOT_DISC_TYPE = 1; // if discReasonCodeType == 1, the code refers to a total discount reason code
    private final int ITM_DISC_TYPE = 0; // if discReasonCodeType == 0, the code refers to a item discount reason code
    public boolean processAllContingents = false;

    public boolean isBookingTrans() {
        return isBookingTrans;
    }

    public boolean isDdtWithoutAmounts() {
        return ddtWithoutAmounts;
    }

    public void setDdtWithoutAmounts(boolean ddtWithoutAmounts) {
        this.ddtWithoutAmounts = ddtWithoutAmounts;
    }

    public int getExpDocType() {
        return expDocType;
    }

    public void setExpDocType(int expDocType) {
        this.expDocType = expDocType;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public boolean isExemptCust() {
        return exemptCust;
    }

    public void setExemptCust(boolean exemptCust) {
        this.exemptCust = exemptCust;
    }

    public void setExporter(boolean exporter) {
        this.exporter = exporter;
    }

    public void setCup_code(String cup_code) {
        this.cup_code = cup_code;
    }

    public void setCig_code(String cig_code) {
        this.cig_code = cig_code;
    }

    /**
     * index is 1-based: index 1 writes pluArray[0]. An index of 0 or above maxItem throws
     * ArrayIndexOutOfBoundsException, and an empty slot throws NullPointerException.
     */
    public void setComboItemPrice(int comboSum, int index){
        this.pluArray[index-1].comboItemPrice=comboSum;
    }

    /**
     * Same 1-based index as setComboItemPrice. The department is stored as its decimal string.
     */
    public void setComboItemDept(int dept, int index){
        this.pluArray[index-1].dept=String.valueOf(dept);
    }

    public int getRefundVoucherCount() {
        return refundVoucherCount;
    }

    public int getAcceptedDigitalCoupon() {
        return acceptedDigitalCoupon;
    }

    public int getPtsConvertedInMoney() {
        return ptsConvertedInMoney;
    }

    public int getCampaignIdToLog() {
        return campaignIdToLog;
    }

    public int getInitiativeIdToLog() {
        return initiativeIdToLog;
    }

    public int getReturnedPoints() {
        return returnedPoints;
    }

    public String getCig_code() {
        return cig_code;
    }

    public String getCup_code() {
        return cup_code;
    }

    public boolean isExporter() {
        return exporter;
    }

    public void setRefundVoucherCount(int refundVoucherCount) {
        this.refundVoucherCount = refundVoucherCount;
    }

    public void setAcceptedDigitalCoupon(int acceptedDigitalCoupon) {
        this.acceptedDigitalCoupon = acceptedDigitalCoupon;
    }

    public void setPtsConvertedInMoney(int ptsConvertedInMoney) {
        this.ptsConvertedInMoney = ptsConvertedInMoney;
    }

    public void setCampaignIdToLog(int campaignIdToLog) {
        this.campaignIdToLog = campaignIdToLog;
    }

    public void setInitiativeIdToLog(int initiativeIdToLog) {
        this.initiativeIdToLog = initiativeIdToLog;
    }

    public void setReturnedPoints(int returnedPoints) {
        this.returnedPoints = returnedPoints;
    }

    public void setManualDiscPerc(int val){manualDiscPerc = val;}
    public void setManualDiscAmt(int val){manualDiscAmt = val;}
    public void setdiscReasonCode(int val){discReasonCode = val;}
    public void setdiscReasonCodeDescr(String val){discReasonCodeDescription = val;}

	public void setBookingTrans(boolean isBookingTrans) {
		this.isBookingTrans = isBookingTrans;
	}

    /**
     * Works out the status from scratch and sets the relay to match. The checks run in priority
     * order: a lock beats supervisor mode, and both return before the selling checks. When a
     * payment is in progress the status becomes PAYMENT, but the relay keeps the colour chosen by
     * the selling branch.
     */
    public void detectSamStatus() {
        if (g_ws.LOCKED) {
            setSamStatus(STATUS_LOCKED);
            Relay.setState(RelayState.OFF, g_ws);
            return;
        }

        if (g_ws.supervisor.supervisorMode) {
            setSamStatus(STATUS_SUPERVISOR);
            Relay.setState(RelayState.BUSY, g_ws);
            return;
        }

        // A sale counts as started once an item is registered, or on device type 20 when the scale
        // state is not "tare".
        Boolean isSelling = false;
        if (getItemCount() > 0) {
            isSelling = true;
        }

        if (!isSelling) {
            if ((g_ws.getDeviceType() == 20) && (!Scale.state.equals("tare"))) {
                isSelling = true;
            }
        }

        if (isSelling) {
            // An error at "danger" level, a wait for the supervisor or a scale weight error all
            // take priority over the payment-approval warning.
            if (((samErrorLevel != null) && (samErrorLevel.equals("danger"))) || (g_ws.supervisor.waitingForSupervisor) || Scale.state.equals("plu:weight:error")) {
                Relay.setState(RelayState.DANGER, g_ws);
            } else if (g_ws.supervisor.requireSupervisorForPayment) {
                Relay.setState(RelayState.WARNING, g_ws);
            } else {
                Relay.setState(RelayState.SUCCESS, g_ws);
            }
            setSamStatus(STATUS_SELLING);
        } else {
            Relay.setState(RelayState.OFF, g_ws);
            setSamStatus(STATUS_IDLE);
        }

        if (isPaymentInProgress()) {
            setSamStatus(STATUS_PAYMENT);
        }
    }

    /**
     * Logs only when the status really changes, so calling this again with the same value leaves
     * no log line.
     */
    public void setSamStatus(final String status) {
        if (!samStatus.equals(status)) {
            BaseElvis.logger.finest("NEW SAM STATUS IS "+status);
        }
        samStatus = status;
    }
    /**
     * Index 2 of the stack trace is the method that called this one: index 0 is getStackTrace and
     * index 1 is setSamError. That caller goes into the log line.
     */
    public void setSamError(final String err) {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        StackTraceElement e = stacktrace[2];  
        if (err != null) {
            samError = err;
            samErrorLevel = "danger";
        } else {
            samError = null;
            samErrorLevel = g_ws.supervisor.requireSupervisorForPayment ? "warning" : null;
        }
        SamMain.logger.info("Set SAM ERROR to: '" + samError + "' - Caller: " + e.getClassName() + "." + e.getMethodName());
    }
    public String getSamStatus() {
        return samStatus;
    }
    public String getSamError() {
        return samError;
    }
    public String getSamErrorLevel() {
        return samErrorLevel;
    }

    public String getCommentToPrint() {
        return commentToPrint;
    }
    public void setCommentToPrint(String comment) {
        commentToPrint = comment;
    }

    public void setXACTVoided(boolean isVoided){
        this.xactVoided = isVoided;
    }
    
    public boolean isbUserInput() {
		return bUserInput;
	}

	public boolean hasComments() {
        return hasComment;
    }
    public void SetHasComments(boolean hasComm) {
        hasComment = hasComm;
    } 

    /**
     * resetAll runs before the department table is loaded. The table is loaded only when both
     * Logo_id and Company_id are set, meaning neither is -1 or 0.
     */
    public TransactionManager(Sam_2 ws) throws RemoteException {
        Sam_2.logger.info("## new TransManager hasComment =  " + hasComment);
        g_ws = ws;
        g_ws.ecommerceOrder = null;
        resetAll(false, false);
        if (((this.g_ws.Logo_id != -1) && (this.g_ws.Company_id != -1)) &&
           ((this.g_ws.Logo_id != 0) && (this.g_ws.Company_id != 0)))
                loadDepartmentTable();
        if (originalPluA.size() > 0) {
            originalPluA.clear();
		}
    }
    /**
     * This constructor skips resetAll and the department table. Every field keeps its declared
     * start value, and the only action is to show the salutation on the display.
     */
    public TransactionManager(Sam_2 ws, boolean sellNotAllowed) throws RemoteException {
        Sam_2.logger.info("## new TransManager sellnotallowed = "+sellNotAllowed+", hascomment = " + hasComment);
        g_ws = ws;
        g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg, 0, 0, g_ws);
    }   

    /**
     * A shallow copy. pluArray, tenderArray, receipt and the other collections are the same
     * objects in the clone and in the original.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void setDiscountableTotal(int discountableTotal) {
        this.discountableTotal = discountableTotal;
    }
    
    public void setAppliedDiscountByGCC(int appliedDiscountByGCC) {
        this.appliedDiscountByGCC = appliedDiscountByGCC;
    }

    public void setRunningTotal(int runningTotal) {
        this.runningTotal = runningTotal;
    }

    public void setzReadRequired(int zReadRequired) {
        this.zReadRequired = zReadRequired;
    }

    public void setAutomaticPrintCreditNote() {
        SamMain.logger.info("#### SET Automatic CreditNote");
        automaticPrintCreditNote = true;
    }

    public void setAutomaticPrintInvoice() {
        SamMain.logger.info("#### SET Automatic Print Invoice");
        automaticPrintInvoice = true;
    }

    /**
     * Appends to the list. Adding the same code twice stores it twice.
     */
    void setVoucherCode(String code) {
        voucherList.add(code);
        SamMain.logger.info("VOUCHER CODE: "+code+" added to LIST");
    }

    public void setMaxPercTicketAmount(int maxPercTicketAmount) {
        this.maxPercTicketAmount = maxPercTicketAmount;
    }

    /**
     * Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" into "yyyy-MM-dd HH:mm:ss", the same layout as
     * simpleDateformat. A null argument throws NullPointerException.
     */
    public void setRefundInvoiceDate(String refundInvoiceDate) {
        this.refundInvoiceDate = refundInvoiceDate.replace("T", " ");
    }

    public void setRefundInvoiceNum(String refundInvoiceNum) {
        this.refundInvoiceNum = refundInvoiceNum;
    }

    public void setbUserInput(boolean bUserInput) {
        this.bUserInput = bUserInput;
    }

    public void setCeliacAmount(int celiacAmount) {
        this.celiacAmount = celiacAmount;
    }

    public void setMaxTicketAmount(int maxTicketAmount) {
        this.maxTicketAmount = maxTicketAmount;
    }

    public void set_xact_type(int x_type) {
        xact_type = x_type;
    }

    public void setResumePluArray(Plu[] resumePluArray) {
        this.resumePluArray = resumePluArray;
    }

    public void setFiscalCancelResult(int fiscalCancelResult) {
        this.fiscalCancelResult = fiscalCancelResult;
    }

    public void setNonFiscalReceiptNumber(int nfrNum) {
        this.nonFiscalReceiptNumber = nfrNum;
    }

    public void setFiscalReceiptNumber(int rNum) {
        this.fiscalReceiptNumber = rNum;
    }

    public void setFiscalPrinterTotal(int fiscTot){
        this.fiscalPrinterTotal = fiscTot;
    }

    public void setFiscalPrinterGrandTotal(int grandTot){
        this.fiscalPrinterGrandTotal = grandTot;
    }

    public void setSzDailyClosResult(String szDailyClosResult) {
        this.szDailyClosResult = szDailyClosResult;
    }

    public void setTransArray(TransactionList[] transArray){
        this.transArray = transArray;
    }

    void setCustomerDetails(String cust){
        this.customerDetails = cust;
    }

    void setInvoice(boolean value) {
        SamMain.logger.info("#### Invoice SET "+value);
        this.invoice = value;
    }

    void setDefaultRefItemCode(String defaultItemRefCode){
        this.defaultItemRefCode = defaultItemRefCode;
    }    

    public void setItemPoints(int itemPoints) {
        this.itemPoints = itemPoints;
    }

    void setdiscTotPerc(int amt) {
        this.discTotPerc = amt;
    }

    void setdiscTotAllw(int amt) {
        this.discTotAllw = amt;
    }

    void setDiscTotPoints(int pts) {
        this.totPoints = pts;
    }

    public void setMailReceipt(boolean b) {
        this.mailReceipt = b;
    }

    public void setDiscItemSum(int disc) {
        this.discItemSum = disc;
    }

    public void setDiscRefundItem(int discRefundItem) {
        this.discRefundItem = discRefundItem;
    }

    /**
     * Stores the result of clone(), not the argument itself. A null argument throws
     * NullPointerException.
     */
    public void setResumeLog(TransactionList resumedTrans) {
        this.t_resumed = (TransactionList)resumedTrans.clone();
    }

    /**
     * Stores the result of clone(), like setResumeLog. A null argument throws
     * NullPointerException.
     */
    public void setResumedComanda(ComandaList resumedComanda) {
        this.c_resumed = (ComandaList)resumedComanda.clone();
    }

    public void setTransactionNumber(int xact) {
        this.transactionNumber = xact;
    }

    public void setSzStartOfTransaction(String szStartOfTransaction) {
        this.szStartOfTransaction = szStartOfTransaction;
    }

    /**
     * Re-runs detectSamStatus, so the status and the relay follow the new payment flag straight
     * away. This needs g_ws to be set.
     */
    public void setPaymentInProgress(boolean paymentInProgress) {
        this.paymentInProgress = paymentInProgress;
        detectSamStatus();
    }

    public void setBalanceDue(int balDue) {
        this.balanceDue = balDue;
    }

    public void setComandaOrigXact(int currXact) {
        this.comandaOrigXact = currXact;
    }

    public boolean isOfflineRefundXct() {
        return offlineRefundXct;
    }

    public void setXctWithSplitPayment(boolean xctWithSplitPayment) {
        this.xctWithSplitPayment = xctWithSplitPayment;
    }

     public void setOfflineRefundXct(boolean offlineRefundXct) {
        this.offlineRefundXct = offlineRefundXct;
    }

    public void setRoundTotal(int roundTotal) {
        SamMain.logger.info("#### Setting round Total with  "+roundTotal);
        this.roundTotal = roundTotal;
    }

    public void setCampaignDescrForBollini(String campaignDescrForBollini) {
        this.campaignDescrForBollini = campaignDescrForBollini;
    }

    public int getDiscountableTotal() {
        return discountableTotal;
    }

    public int getAppliedDiscountByGCC() {
        return appliedDiscountByGCC;
    }

    public int getComboItemCount() {
        return comboItemCount;
    }

    /**
     * Every call writes a log line, including repeated reads.
     */
    public boolean getAutomaticPrintInvoice() {
        SamMain.logger.info("#### GET Automatic Print Invoice "+automaticPrintInvoice);
        return automaticPrintInvoice;
    }

    public boolean getAutomaticPrintCreditNote() {
        SamMain.logger.info("#### GET Automatic Print CreditNote "+automaticPrintCreditNote);
        return automaticPrintCreditNote;
    }

    public int getzReadRequired() {
        return zReadRequired;
    }

    public String getRefundInvoiceDate() {
        return refundInvoiceDate;
    }

    public String getCampaignDescrForBollini() {
        return campaignDescrForBollini;
    }

    /**
     * When realValue is false the amount is capped at the balance due. For example, a celiac
     * amount of 1500 with 1000 still due returns 1000. When realValue is true the stored amount
     * comes back unchanged.
     */
    public int getCeliacAmount(boolean realValue) {
        if(realValue) return celiacAmount;
        return celiacAmount > balanceDue ? balanceDue : celiacAmount;
    }

    /**
     * Capped at the balance due in the same way: a limit of 800 with 500 due returns 500.
     */
    public int getMaxPercTicketAmount() {
        return maxPercTicketAmount > balanceDue ? balanceDue : maxPercTicketAmount;
    }

    /**
     * Walks back from the last used line and skips voided items. Returns -1 when itemLines is 0 or
     * every line is voided. Slots 0 to itemLines-1 must be filled.
     */
    public int getLastSoldItemIndex() {
        SamMain.logger.info("#### itemLines is " + itemLines);
        for(int i = itemLines - 1; i >= 0; i--) {
            if(!pluArray[i].voided) {
                return i;
            }
            SamMain.logger.info("#### Continue at index " + i);
        }
        return -1;
    }

    public boolean isXctWithSplitPayment() {
        return xctWithSplitPayment;
    }

    public Plu[] getResumePluArray() {
        return this.resumePluArray;
    }

   boolean getInvoice() {
        SamMain.logger.info("#### Invoice GET");
        return invoice;
    }

    public int get_xact_type() {
        return xact_type;
    }

    /**
     * Returns 0 whenever mixedPayment() is true. The stored roundTotal is kept and returned again
     * once that stops being true.
     */
    public int getRoundTotal() {
        if(mixedPayment()) return 0;
        else return roundTotal;
    }

    public String getRefundInvoiceNum() {
        return refundInvoiceNum;
    }

    public int getFiscalPrinterTotal(){
        return fiscalPrinterTotal;
    }

    public TenderRecord[] getTenderRecords(){
        return tenderRecords;
    }

    public int getFiscalCancelResult() {
        return fiscalCancelResult;
    }

    public int getFiscalReceiptNumber() {
        return fiscalReceiptNumber;
    }

    public int getNonFiscalReceiptNumber() {
        return nonFiscalReceiptNumber;
    }

    public TransactionList[] getTransArray() {
        return this.transArray;
    }

    String getCustomerDetails() {
        return customerDetails;
    }

    public boolean getMailReceipt(){
        return mailReceipt;
    }

    public int getBalanceDue() {
        return balanceDue;
    }

    public int getTenderCount(){
        return tenderCount;
    }

    public int getComandaOrigXact(){
        return this.comandaOrigXact;
    }

    public int getChangeAmt(){
        return changeAmt;
    }

    public int getItemLines() {
        return itemLines;
    }

    public String getStartOfTransaction() {
        return this.szStartOfTransaction;
    }

    public int getTotalPoints(){
        return totPoints;
    }

    public int getItemPoints(){
        return itemPoints;
    }

    public void increaseItemVoidedCnt() {
        itemVoided ++;
    }

    public int getItemVoidedCnt() {
        return itemVoided;
    }
    
    public int getTransactionNumber() {
        return transactionNumber;
    }

    public int getRunningTotal() {
        return runningTotal;
    }
}
