/*
 * Keeps the state of one point-of-sale transaction and the operations that change it: sold lines
 * in pluArray, tenders in tenderArray, the running totals, balance due, discount sums, ticket
 * limits and a VAT table keyed by VAT code. addItem, voidItem and the update methods move these
 * counters together. addTender and voidTenderEntry move balanceDue. resetAll clears everything and
 * draws the next transaction number. logPrintMail closes a sale in one pass: it prints the
 * receipt, builds and stores the RT fiscal document and writes the log records through SendYB.
 * Printer reads send a JHIM message and pump the message spooler until a field changes or 30
 * seconds pass.
 */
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
import centralassets.Voucher;
import zenvifen.MainElvis;
import zenvifen.SendYB;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.JhimConfig;
import java.util.Calendar;
import json.JsonMessage;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;
import quataTo.InventoryResponseData;
import jwebsocket.ParmVal;
import peldeTra.DenominationType;
import argo.jdom.JsonNode;
import zenvifen.XactNumber;
import java.util.Map;
import peldeTra.ItemUnitDescrAndDecimals;
import java.math.BigDecimal;
import zenvifen.TmpData;
import java.util.Iterator;
import java.util.Set;
import zenvifen.FormatCurrency;
import zenvifen.ServerRT;
import java.text.ParseException;
import org.apache.commons.lang3.StringUtils;
import rtexceptions.CyviRelException;
import rtexceptions.CyviRelTypeUnknownException;
import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentDiscount;
import cyvirel.RTFiscalDocumentHeader;
import cyvirel.RTFiscalDocumentItemBase;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import cyvirel.CyviRelAdapterBase;
import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelNotInitializedException;
import peldeTra.ActionPvar;
import Obtevan.Rdb_log_cust_account;
import Obtevan.Rdb_log_tender;
import json.JsonUtil;
import Obtevan.Rdb_log_gift_item;
import Obtevan.Rdb_log_info;
import Obtevan.Rdb_log_item;
import Obtevan.Rdb_log_receipt;
import Obtevan.Rdb_log_ref_item;
import java.util.Collection;
import Obtevan.Rdb_log_fisc;
import Obtevan.Rdb_log;
import Obtevan.Rdb_log_email;
import Obtevan.Rdb_log_eot;
import Obtevan.Rdb_log_invoice;
import Obtevan.Rdb_log_resumed;
import Obtevan.Rdb_log_vat;
import Obtevan.Rdb_log_authorization;
import Obtevan.Rdb_log_voucher;
import zenvifen.BarcodeTable;
import java.text.DateFormat;
import java.util.Locale;

public class TransactionManager implements Cloneable, MsgConstants  {
    /**
     * Shared timestamp. initStartOfTransaction, logReceipt, logHeader, logEot, logResumed,
     * logEmail and logFiscalClosure all overwrite it. The kitchen order block in logPrintMail
     * formats it with simpleHourformat, so it prints whichever of these writes came last.
     */
    Date        date = new Date();
    /**
     * Pattern for the start-of-transaction string and for most log timestamps. The log writers
     * wrap its output in quotes and append ".0", so the stored text has one fractional digit.
     */
    SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat simpleHourformat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Loyalty customers added by addCustomer. Index 0 is treated as the main card by coupon
     * release, gift logging, voucher logging and refund point reversal; those paths read it
     * without a size check, so they need at least one customer.
     */
    ArrayList<Customer> customerArray = new ArrayList<Customer>();
    // Keep a local array to control original item levels when "Ritorno Capo in cassa" is selected
    // I save the object state when "Ritorno Capo in cassa" is clicked: if "annullamento" is clicked, I clear the previous array copy
    // otherwise I delete the current pluArray and copy the original one
    ArrayList<Plu> originalPluA = new ArrayList<Plu>();
    /**
     * Paper meal vouchers accepted in this sale. voidTenderEntry clears bToConfirm on the voucher
     * whose tenderInd matches the voided tender slot. cleanPayments and initStartOfTransaction
     * replace it with a new empty list.
     */
    ArrayList<AcceptedMealVouchers> upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
    /** group digital coupons already used **/
    HashMap<String, String> usedDigitalCoupons = new HashMap<String, String>();
    public boolean digitalCouponUsedAsDiscount = false;
    /**
     * Points to take back on a return, keyed by the original item id (itemidforreturn), each key
     * holding a set of ReturnPoints with campaign, initiative and points. logRefundItem consumes
     * it and resetAll clears it. A HashSetValuedHashMap keeps the values of each key as a set.
     */
    public HashSetValuedHashMap<Integer, ReturnPoints> elvisReturnPoints = new HashSetValuedHashMap<Integer, ReturnPoints>();

    /**
     * Lines are addressed by a 1-based id throughout, so entry id is stored at pluArray[id - 1];
     * capacity is fixed at Parms.maxItem.
     * Only the first itemLines entries are in use.
     */
    public Plu pluArray[] = new Plu[Parms.maxItem];
    /**
     * Department records parsed from ElvisDepartment.queryGetAllDept. The field is null until
     * loadDepartmentTable succeeds; getHostDept triggers that load lazily on first use.
     */
    ElvisDepartment ed[];
    /**
     * Number of tender slots. cleanPayments and resetAll allocate tenderArray with the literal 50,
     * so a change here must be made there as well.
     */
    public final int MAX_PAYMENTS = 50;
    /**
     * Only the first tenderCount entries are read, up to the first null.
     */
    // transaction tender array
    public TenderRecord tenderArray[] = new TenderRecord[MAX_PAYMENTS];
    /**
     * Tender definitions loaded by getAllDefinedTenders or getAllDefinedNegativeTenders. Each
     * lookup by id scans them linearly and returns the first match. Apart from getTndDefaultDescr,
     * the lookups index the array without a null check, so one of the loaders must have run before
     * them.
     */
    private TenderRecord tenderRecords[];
    private HtmlReceipt hRcpt;
    private EcommerceReceipt eRcpt;
    
    /**
     * Resumed transaction set by setResumeLog. When it is non-null, logHeader sets BL_RESUMED and
     * logPrintMail calls logResumed for a transaction that is not voided.
     */
    private TransactionList t_resumed = null;
    private Sam_2 g_ws;
    private TransactionList transArray[] = null;
    private Plu resumePluArray[] = null;
    /**
     * Signature returned by storeFiscalDocument for the current receipt. logPrintMail and resetAll
     * clear it. The fiscal footers, addVatDetails and logHeader read it to print or log the RT
     * document number, Z number and serial.
     */
    private CyviRelResponseSignature srtResponse = null;
    private String campaignDescrForBollini = "";
    /**
     * "n/a" means no daily-closure answer yet. executeZread sets it to "n/a", sends DailyClos and
     * polls until setSzDailyClosResult stores another value. A result of "KO" makes the closure
     * fail.
     */
    private String szDailyClosResult = "n/a";
    private String customerDetails = null;

    /**
     * initStartOfTransaction sets this string and dtStartOfTransaction together. The string is the
     * timestamp of item, tender, VAT, voucher and customer records. The Date keeps the end
     * timestamps of logHeader and logEot from falling before the start, and it anchors the
     * validity window of an injected manual promo.
     */
    private String szStartOfTransaction;
    public  Date   dtStartOfTransaction;
    /**
     * With this flag, logPrintMail prints the bottom lines through PrintScontrinoChiaro even when
     * the receipt body was not built with it. Either this flag or useCustomizedLayoutForBottomLine
     * also suppresses the default store barcode.
     */
    public boolean useScontrinoChiaroForBottomLine = false;
    public boolean useCustomizedLayoutForBottomLine = false; 
    /**
     * Changed only through setPaymentInProgress, which re-runs detectSamStatus so that the status
     * string and the relay follow at once.
     */
    private boolean paymentInProgress = false;
    private boolean transInProgress = false;
    private boolean mailReceipt = false;
    private boolean offlineRefundXct = false;
    private boolean xctWithSplitPayment = false;
    private String refundInvoiceNum  = "-1";
    private String refundInvoiceDate = "";
    /**
     * The constructor's resetAll call replaces this initial value with the next number from
     * XactNumber. Later resets keep the current number only when doNotIncreaseXnum is true.
     */
    private int transactionNumber = 1234;
    /**
     * Units sold, counting voided and combo units. getItemCount subtracts itemVoided and
     * comboItemCount to give the live unit count. logHeader subtracts only itemVoided.
     */
    private int itemCount = 0;
    private int comboItemCount = 0;
    private int refundVoucherCount = 0;
    /**
     * Next free slot in tenderArray. addTender writes at this index and then increments it, so
     * entries 0 to tenderCount-1 are in use, voided ones included.
     */
    public  int tenderCount = 0;
    /**
     * Rounding of the total, set by setRoundTotal. getRoundTotal reports 0 while mixedPayment
     * finds any active tender other than the cash-like and rounding types. addTender sets it to 0
     * when a tender of another type is added.
     */
    private int roundTotal = 0;
    /**
     * Transaction type code. logPrintMail treats 12 and 13 as paid in/out: non-fiscal receipt, no
     * RT document and no fiscal footer. Type 13 also selects the cash-only tender query, blocks
     * amount input and makes logHeader negate the amount.
     */
    private int xact_type = 0;
    private int acceptedDigitalCoupon = 0;
    private boolean bUserInput = false;
    public  Receipt receipt      = new Sam.Receipt();
    private boolean hasComment = false;
    private String  commentToPrint = "";

    /**
     * Values for samStatus. detectSamStatus picks one of them from the session state. setSamStatus
     * logs only real changes, so repeated calls with the same status stay silent.
     */
    static final String STATUS_IDLE 		= "IDLE";
    static final String STATUS_SELLING = "SELLING";
    static final String STATUS_SUPERVISOR = "SUPERVISOR";
    static final String STATUS_PAYMENT = "PAYMENT";
    static final String STATUS_LOCKED = "LOCKED";
    private String samStatus = STATUS_IDLE;
    
    /**
     * samErrorLevel is "danger" while an error is set, which turns the relay to DANGER during
     * selling. Clearing the error leaves "warning" or null, depending on
     * requireSupervisorForPayment.
     */
    private String samError = null;
    private String samErrorLevel = null;

    /**
     * Point movements collected during the sale. logCustomerDetails writes them as points_booked
     * and points_spent counters for every loyalty customer.
     */
    int tempBookedPoints = 0;
    int tempWithdrawalPoints = 0;
    int tempDirectPoint = 0;
    /**
     * Campaign and initiative ids stamped on every record logCustAccount writes. The logging
     * methods overwrite them before each group of counters and restore them afterwards, so their
     * value at the moment of each call decides attribution.
     */
    int ptsConvertedInMoney = 0;
    int campaignIdToLog = 0;
    int initiativeIdToLog = 0;
    int sequenceToLog = 0;
    Customer customer =  new Customer();
    /**
     * When true, logPrintMail skips refund, gift and resumed logging and does not write customer
     * details. It is set through setXACTVoided and cleared by resetAll.
     */
    boolean xactVoided = false;
    /**
     * Printed receipt lines gathered during printing. logReceipt serializes them into one JSON
     * array. logPrintMail and log clear the list once it has been written.
     */
    public ArrayList<NewReceiptLines>   logreceipt = new ArrayList<NewReceiptLines>();
    /**
     * Pending manual discount inputs. updateManualDiscount uses the amount when it is non-zero and
     * the percentage otherwise, and zeroes both after a successful update.
     */
    private int manualDiscPerc,manualDiscAmt;
    private int discReasonCode;
    private String discReasonCodeDescription;
    /**
     * Reason code records. The discount methods index them as rCodes[val - 1], so val counts from
     * 1 and -1 means the default reason.
     */
    ReasonCodeRecords rCodes[];
    private int returnedPoints = 0;
    /**
     * Amount of the last rounding tender added with logMode 0.
     */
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
     * Sum of celiac-flagged lines at extended price minus their line discount.
     * getCeliacAmount(false) caps it at balanceDue.
     */
    private int celiacAmount = 0; // the original celiac amount
    /**
     * Amount payable by ticket. It covers the ticket-payable lines, or all lines when
     * ticketPayableOnly is false, at extended price minus line discount. Lines with a discount are
     * left out at sale time when excludeDiscountedItemFromTicket is set.
     */
    private int maxTicketAmount = 0;
    // Holds the maximum amount that can be payed with tickets considering ticket_payble items
    private int maxPercTicketAmount = 0;
    /**
     * Gross sum of price times qty over active lines, before any discount. getNetTotal derives the
     * payable total from it by subtracting the discount sums.
     */
    private int runningTotal = 0;
    private int appliedDiscountByGCC = 0;
    // Running total of discountable items in this transaction
    private int discountableTotal = 0; //Totale dei prodotti scontabili
    /**
     * Amount still to pay. It grows with items, shrinks with tenders and goes negative when change
     * is due or a refund is open.
     */
    private int balanceDue = 0;
    /**
     * Units voided. voidItem adds the line quantity, or 1 when a single unit of a scale line is
     * voided. The coupon release loop adds one per released line.
     */
    private int itemVoided = 0;
    /**
     * Number of pluArray slots in use, voided lines included. addItem stores the new line at this
     * index and then increments it.
     */
    private int itemLines = 0;
    /**
     * Change owed as a positive amount. addTender sets it from a negative tender that is not
     * rounding. voidTenderEntry rebuilds it from the change entries that remain active.
     */
    private int changeAmt = 0;
    // discTotPerc: total discount - perc
    // discTotAllw: total discount - allw
    private int discTotPerc = 0,discTotAllw = 0,discItemSum = 0;
    private int totPoints = 0,itemPoints = 0;
    /**
     * Discounts given on refund lines. getNetTotal adds this back, and logCustomerDetails logs it
     * as a MINUS discount counter when non-zero.
     */
    private int discRefundItem = 0;
    /**
     * The logHeader overloads that take an original transaction set these only for the duration of
     * one call and then reset them to 0 and -1.
     */
    private int originalXact = 0,originalAmount = -1;
    /**
     * logItemInfo logs against this transaction number instead of the current one on device type
     * 17.
     */
    private int comandaOrigXact = -1;
    /**
     * A value of -1 means no answer yet; the receipt number uses -2 while waiting. The JHIM read
     * methods reset the field and poll until a message handler calls the matching setter with a
     * real value.
     */
    private int fiscalCancelResult = -1;
    private int fiscalPrinterTotal = -1;
    private int fiscalReceiptNumber = -1;
    private int nonFiscalReceiptNumber = -1;
    private int fiscalPrinterGrandTotal = -1;
    private int zReadRequired = -1;
    /**
     * Filled by getEmployeeDiscounts and handed out to items in logPrintMail. Both this amount and
     * howManyEmployeeDisc shrink as each portion is assigned.
     */
    private int employeeDiscount = 0;
    private int howManyEmployeeDisc = 0;
	/**
	 * Set when a record of the matching kind is logged during the sale. logHeader copies them into
	 * the header flags and resetAll clears them.
	 */
	public  boolean bl_pre_pay_card = false;
	public  boolean bl_voucher = false;
    public  boolean bl_loyalty = false;
    private boolean invoice = false;

    private boolean automaticPrintInvoice = false;
    private boolean automaticPrintCreditNote = false;
    /**
     * Gross amount sold per VAT code, keyed by Plu.vatcode. updateVatTable keeps it in step with
     * every add, void, price, quantity and discount change. It drives VAT logging, the fiscal
     * footers, the RT VAT legend and getVatTotalAmount.
     */
    public  HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();
    // billing: billing from PSP
    public EftBilling billing, UPBbilling;
    /**
     * Resumed comanda. logResumed uses it when no t_resumed is set.
     */
    public ComandaList c_resumed = null;

    /**
     * Decides how an electronic meal-service tender is voided. With true, voidTenderEntry flags
     * the void on UPBr. With false, and vouchers already used, it refuses the void.
     */
    public boolean needUPBConfirm = false;
    public String customerToInvoice = null;

    public int splitTenderAmount = 0;
    /**
     * Count handed to printDirectVouchers after the receipt; 0 prints none.
     */
    public int printDirectVoucher = 0;
    private String defaultItemRefCode = null; // this stores the selected ref code
    /**
     * Voucher codes reserved in this sale through setVoucherCode. releaseVouchers frees one code
     * or all of them.
     */
    private List<String> voucherList = new ArrayList<String>();
    private final int TOT_DISC_TYPE = 1; // if discReasonCodeType == 1, the code refers to a total discount reason code
    private final int ITM_DISC_TYPE = 0; // if discReasonCodeType == 0, the code refers to a item discount reason code
    /**
     * Raised by voidItem and addCustomer. This class never clears it.
     */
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
     * index is a 1-based line id like the rest of the line API, so it writes pluArray[index-1]; an
     * id of 0 throws ArrayIndexOutOfBoundsException.
     */
    public void setComboItemPrice(int comboSum, int index){
        this.pluArray[index-1].comboItemPrice=comboSum;
    }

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
     * Derives samStatus and the relay colour in priority order. A locked session wins, then
     * supervisor mode, then selling or idle. A payment in progress finally overrides the status
     * text without touching the relay colour set just before.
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

        // The session counts as selling with at least one live unit, or, on device type 20, with a
        // scale state other than "tare".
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
            // DANGER beats WARNING. A danger-level error, a pending supervisor request or a scale
            // weight error override a plain requirement for supervisor approval of payment.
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

        // Payment status is applied last so that it replaces SELLING or IDLE, while the relay
        // keeps the colour set above.
        if (isPaymentInProgress()) {
            setSamStatus(STATUS_PAYMENT);
        }
    }

    public void setSamStatus(final String status) {
        if (!samStatus.equals(status)) {
            BaseElvis.logger.finest("NEW SAM STATUS IS "+status);
        }
        samStatus = status;
    }
    /**
     * Stack element 0 is getStackTrace and element 1 is this method, so element 2 is the caller.
     * It is used only to name the caller in the log line.
     */
    public void setSamError(final String err) {
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        StackTraceElement e = stacktrace[2];  
        if (err != null) {
            samError = err;
            samErrorLevel = "danger";
        } else {
            samError = null;
            // Clearing the error keeps a "warning" level while payment needs a supervisor, so the
            // level still reflects that requirement.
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
     * Full setup. It clears the session's e-commerce order, resets all transaction state and draws
     * a transaction number through resetAll. Departments are loaded only when both the logo id and
     * the company id are set, that is neither -1 nor 0.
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
     * Light constructor. It only stores the session and shows the salutation. It does not call
     * resetAll, so the fields keep their declared initial values and no transaction number is
     * drawn; sellNotAllowed is only logged.
     */
    public TransactionManager(Sam_2 ws, boolean sellNotAllowed) throws RemoteException {
        Sam_2.logger.info("## new TransManager sellnotallowed = "+sellNotAllowed+", hascomment = " + hasComment);
        g_ws = ws;
        g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg, 0, 0, g_ws);
    }   

    /**
     * Object.clone makes a shallow copy: the arrays, lists and maps of the clone are the same
     * objects as the original's.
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

    void setVoucherCode(String code) {
        voucherList.add(code);
        SamMain.logger.info("VOUCHER CODE: "+code+" added to LIST");
    }

    public void setMaxPercTicketAmount(int maxPercTicketAmount) {
        this.maxPercTicketAmount = maxPercTicketAmount;
    }

    /**
     * Replaces every 'T' with a space, so an ISO date-time reads as date and time separated by a
     * blank; null input throws NullPointerException.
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

    public void setResumeLog(TransactionList resumedTrans) {
        this.t_resumed = (TransactionList)resumedTrans.clone();
    }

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
     * Every change re-runs detectSamStatus, so the relay and the status text react at once to
     * payment starting or ending.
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
     * realValue true returns the stored sum. Otherwise the sum is capped at balanceDue: a celiac
     * sum of 1500 with 1200 due gives 1200.
     */
    public int getCeliacAmount(boolean realValue) {
        if(realValue) return celiacAmount;
        return celiacAmount > balanceDue ? balanceDue : celiacAmount;
    }

    /**
     * Capped at balanceDue in the same way as getCeliacAmount(false): a cap of 800 with 500 due
     * gives 500.
     */
    public int getMaxPercTicketAmount() {
        return maxPercTicketAmount > balanceDue ? balanceDue : maxPercTicketAmount;
    }

    /**
     * Scans backwards from the last used slot and returns the 0-based index of the newest
     * non-voided line. Returns -1 when no line exists or every line is voided.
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
     * Rounding applies only to pure cash payments. Once mixedPayment sees another tender type it
     * reads as 0, which also changes the change amount computed in voidUPBElectronicMeal and the
     * discount total logged by logHeader.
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

    /**
     * Chooses the ticket amount to accept. The input is returned when it is positive and below
     * both the cap and balanceDue; otherwise the cap limited to balanceDue. The percentage cap is
     * used whenever it is non-zero. Example with cap 800 and 1000 due: input 500 gives 500, input
     * 900 gives 800. With 600 due, input 700 gives 600.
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
     * Net total = runningTotal - (discTotPerc + discTotAllw) - discItemSum + discRefundItem.
     * roundTotal appears only in the log line. Example: 1000 sold, 100 total discount, 50 line
     * discount and no refund discount give 850.
     */
    public int getNetTotal()
    {

        SamMain.logger.finest("runningTotal: " + getRunningTotal() + " roundTotal: " + roundTotal);
        return (getRunningTotal() - getTotalDiscount() - getDiscItemSum() + getDiscRefundItem());

    }

    /**
     * Returns 11 when any used line, voided or not, has itemType 11, and 0 otherwise.
     */
    public int getGiftItemType()
    {
        if (pluArray != null)
        {
            for (int i = 0; i < itemLines; i++)
            {
                if (pluArray[i].itemType == 11)
                {
                    return pluArray[i].itemType;
                }
                if (pluArray[i].itemType != 11)
                {
                    continue;
                }
            }
        }

        return 0;
    }

    /**
     * Takes the date part before 'T' and reorders its three dash-separated fields into day, month,
     * year with no separators. Returns null when there is no 'T' or the date part does not have
     * exactly three fields.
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

    public int getAllDiscount()
    {
        return (discTotPerc + discTotAllw + discItemSum);
    }

    public int getItemCount()
    {
        return itemCount - itemVoided - comboItemCount;
    }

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

    /**
     * Sends the query with SendYB code 1002 and returns the raw result string, or null when
     * isQueryResultOk rejects it.
     */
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
     * Returns the stored amount even for a voided entry; only an empty slot gives 0.
     * getTndAmountByInd does the opposite: 0 for voided entries, but it throws on an empty slot.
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
     * -1 marks a voided entry; an empty slot throws NullPointerException here, as it does in
     * getCouponCode.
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

    public int getTndAmountByInd(int index)
    {
        if (!tenderArray[index].bVoided)
        {
            return tenderArray[index].amount;
        }
        return 0;
    }

    /**
     * Sums the non-voided amounts of every tender entry with this id: two cash entries of 500 and
     * 300 give 800.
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
     * Fills ed from ElvisDepartment.queryGetAllDept with the logo and company ids substituted. A
     * failed query or parse raises error 0034 and leaves ed unchanged.
     */
    private void loadDepartmentTable()
    {
        String query = ElvisDepartment.queryGetAllDept;
        String q_result = null;

        // replaceFirst reads its first argument as a regular expression. These placeholders
        // contain no regex metacharacters, and the replacements are plain numbers.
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
     * Loads the departments on first use. If they are still missing it raises error 0034 and
     * returns null. Otherwise it returns the host department number of the first record with this
     * dept id, or null when there is none.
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
     * True as soon as one non-voided tender has a type outside the cash-like types and the three
     * rounding types listed below. Returns false when no such entry exists, including an empty
     * tender list.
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
     * Drops every tender and meal voucher without voiding them. balanceDue, changeAmt and
     * roundTotal are left as they are, so a caller that clears payments must also restore those
     * values.
     */
    public void cleanPayments()
    {
        upbMealVouchers = new ArrayList<>();

        tenderArray = new TenderRecord[50]; // transaction tender array
        tenderCount = 0;
    }

    /**
     * With null, releases every code in voucherList and then replaces the list. With a code,
     * releases and removes only the first matching entry. A release that throws is logged and the
     * loop moves on, so in the single-code case a failed code stays in the list.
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
                                // The break right after the removal ends the loop before the
                                // shifted indices could be read.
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
     * Un-checks coupon lines with SamMain.fidClient. A coupon line is a live line whose code
     * starts with "98" and that has a stored coupon answer. itemInd -1 scans every line; otherwise
     * only that 0-based index. An answered line is marked voided, counted in itemVoided and sent
     * with modifier mode 5.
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
                    // Coupon lines rely on a loyalty customer: index 0 and its first loyalty code
                    // are read without checks.
                    Customer customer = customerArray.get(0);

                    SamMain.fidClient.setHttpConnTimeout(10000);

                    //ritorna una stringa in base alla risposta
                    String response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(pluArray[i].code, customer.loyalty[0].sz_code, ws.Store_id, getTransactionNumber(), ws.operator_id, ws.device_id.deviceid, pluArray[i].ditechCouponAnswer.PromoCode);
                    DitechDigitalCouponCheckAnswer dcanswer = SamMain.fidClient.processResponse(response);

                    // With no usable answer the line stays active and only a warning is logged.
                    if (dcanswer != null)
                    {
                        pluArray[i].voided = true;
                        itemVoided++;
                        ws.pim.hp.setApplyRwdReceived(false);
                        this.g_ws.pim.hp.sendModifierToPim(i, 5, pluArray[i]);
                    }
                    else
                    {
                        MainElvis.logger.warning("Ditech voucher release Timeout");
                    }

                }
            }

            // Pumps PIM messages in 10 ms steps until isApplyRwdReceived turns true. With retries
            // at 200 and the post-decrement test, the body runs at most 201 times, about 2 s plus
            // processing time. An interrupt is swallowed and the loop continues.
            if (waitForPim)
            {
                MainElvis.logger.info("START wait for pim loop");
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
     * Returns the first definition whose tender_type is CASHMANAGEMENT, ignoring case, or -1.
     * getSzTenderType scans tenderRecords again for every entry, so the cost grows with the square
     * of the number of tenders.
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
     * Same search for any type name; type must not be null, because equalsIgnoreCase is called on
     * it.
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

    /**
     * Fills the logo, company and store of the operator login into
     * TenderRecord.querySplitPaymentId. Returns the raw result, or null after a severe log when
     * the tender is not defined. This query is sent without a session object.
     */
    public String getSplitPaymentId(Sam_2 ws)
    {
        String query = TenderRecord.querySplitPaymentId;
        query = query.replaceFirst(":<logo>", "" + ws.operatorLogIn.getLogo());
        query = query.replaceFirst(":<company>", "" + ws.operatorLogIn.getCompany());
        query = query.replaceFirst(":<store>", "" + ws.operatorLogIn.getStore());

        MainElvis.logger.info("Executing: " + query + "<end>");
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
     * The query is chosen by checks in order, and each later one overrides the earlier:
     * e-commerce, an open cart order, device types 22, 20 and 26, then transaction type 13. A
     * type-13 transaction therefore always gets the cash-only list.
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
        // A result shorter than 10 characters is taken as no rows and raises error 0014.
        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length() < 10)
        {
            ws.errorManager.exec("SAM", "0014", ws); // error: reading Tender Descriptions from database.
        }
        else
        {
            MainElvis.logger.finer("RESULT: " + q_result);
            // A failed query keeps the previous definitions. A null parse sets tenderRecords to
            // null and raises error 0009, after which most lookups here would throw.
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
     * Same flow as getAllDefinedTenders with TenderRecord.queryNegativeTenders and no device or
     * type overrides. It overwrites tenderRecords too, so loading the negative tenders replaces
     * the sale list.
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

    /**
     * The only lookup here that accepts tenderRecords being null.
     */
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
     * Lookups by n0_id return the first match. For an unknown id this one, getRTPaymentId and
     * getRTNotPaidSubtypeId return 0, and getSzTenderType returns null.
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
     * For transaction type 13 amount entry is never forced, and getInputNotAllowed blocks input,
     * whatever the tender definition says.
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
     * -1 for an unknown id, a value no configured maximum uses.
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
     * Returns the element of tenderRecords itself, not a copy; the TenderRecord created first is
     * never used.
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
     * Returns the live tenderArray element for a non-voided slot, null for an empty or voided one.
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

    /**
     * An unknown tender id opens the drawer (true).
     */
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

        return true;
    }

	/*------------------------------------------------------------
	 * Retrieve the n0_tender_id_to_log for the specified tndId from tenderRecords.
	 * If the tender is not found, the EFT-not-defined id of the device options is returned
	 *------------------------------------------------------------*/
	public int getTenderIdToLog(int tndId){
		for (int e=0; e<tenderRecords.length;e++){
			if (tenderRecords[e].n0_id == tndId)
				return tenderRecords[e].n0_tender_id_to_log;
		}
		return g_ws.deviceOptions.n0_id_for_eft_not_defined;
	}
	
	/*------------------------------------------------------------
	 * This method returns the number of item with code Convenzione
	 *------------------------------------------------------------*/
	public int getHowManyConvenzione(){
		int howMany =0;
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			// Codes are compared exactly and case-sensitively against the configured code, and
			// voided lines are skipped.
			if(g_ws.rgh.getSzConventionCode().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}
	
	/*------------------------------------------------------------
	 * This method returns the number of item with code Coperto
	 *------------------------------------------------------------*/
	public int getHowManyCoperto(){
		int howMany =0;
		
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			BaseElvis.logger.info("Processing code "+pluArray[e].code);
			if(g_ws.rgh.getSzSeatItemCode().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}

	/*------------------------------------------------------------
	 * This method returns the number of item with code Sconto voucher
	 *------------------------------------------------------------*/
	public int getHowManyVoucherDisc(){
		int howMany =0;
		
		for (int e=0; e< getItemLines(); e++){
			if (pluArray[e].voided)
				continue;
			BaseElvis.logger.info("Processing code "+pluArray[e].code);
			if(g_ws.rgh.getSzVoucherDiscount().equals(pluArray[e].code))
				howMany ++;
		}
		return howMany;
	}


	/*------------------------------------------------------------
	 * This method returns the first tender record that allows change.
	 * If no such tender is found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForChange(){
		TenderRecord tnd = new TenderRecord();
		for (int e=0; e<tenderRecords.length;e++){
			
			if (tenderRecords[e].bl_change_allowed){
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	

	/*------------------------------------------------------------
	 * This method returns the first rounding tender record.
	 * If the rounding tender is not found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForRounding(){
		TenderRecord tnd = new TenderRecord();
		for (int e=0; e<tenderRecords.length;e++){
			
			if ( isRoundingTender(tenderRecords[e].tender_type)) {
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	/**
	 * Case-insensitive. null gives false, because equalsIgnoreCase(null) returns false.
	 */
	public boolean isRoundingTender( String tndType){
		if ( "ARROTONDAMENTO".equalsIgnoreCase(tndType) || 
			"ROUNDING_ABS".equalsIgnoreCase(tndType) ||
			"ROUNDING".equalsIgnoreCase(tndType)) 
			return true;
		else return false;
	}
	
	/**
	 * These types keep roundTotal when added. addTender sets the rounding to 0 for every other
	 * type.
	 */
	public boolean isCashOrCashMngTender( String tndType){
		if ( "CASH".equalsIgnoreCase(tndType) || 
			"CASHMANAGEMENT".equalsIgnoreCase(tndType) ||
			"GUNNEBO_SAFEPAY".equalsIgnoreCase(tndType)) 
			return true;
		else return false;
	}
	
	/*------------------------------------------------------------
	 * This method returns the RETURN_VOUCHER tender record.
	 * If the RETURN_VOUCHER tender is not found in "tenderRecords", then returns null
	 *------------------------------------------------------------*/
	public TenderRecord getTenderForReturnVoucher(){
		TenderRecord tnd = new TenderRecord();
		for (int e=0; e<tenderRecords.length;e++){
			
			if ( tenderRecords[e].tender_type.equalsIgnoreCase("RETURN_VOUCHER") ) {
				tnd=tenderRecords[e];
				return tnd;
			}
		}
		return null;
	}
	

	/*------------------------------------------------------------
	 * Voids any change entry and all UPB electronic meal tender entries,
	 * then, if nothing is left to pay, adds the rounding and change tenders again.
	 *------------------------------------------------------------*/
	
	public void voidUPBElectronicMeal(){
		
		// The change entry is voided first so that the balance voidTenderEntry recomputes no
		// longer counts it.
		voidChangeTenderEntryIfAny();
		// Void all UPB entries 
		for (int e=0; e< tenderArray.length;e++){
			// tenderArray fills from index 0 without gaps, so the first null marks the end of the
			// used part.
			if (tenderArray[e] == null)
				break;
			
			SamMain.logger.fine("TndIdx["+e+"].amt["+tenderArray[e].amount+"].isChange["+tenderArray[e].bIsChange+"].type["+tenderArray[e].tender_type+"].voided["+tenderArray[e].bVoided+"]");
			if ( tenderArray[e].tender_type.equalsIgnoreCase("UPB_ELECT_MEAL_SERVICE") && !tenderArray[e].bVoided){
				SamMain.logger.fine("Voiding UPB tender Entry "+e);
				// voidTenderEntry refuses an electronic meal void under immediate confirmation.
				// Such an entry stays active, PIM is not told and the used vouchers are not reset.
				if (!voidTenderEntry(e))
					continue;
				// PIM is told about each void and answers before the next entry is processed,
				// because waitPIMTenderProcessing blocks until it replies or times out.
				waitPIMTenderProcessing(tenderArray[e].n0_id, tenderArray[e].tender_type, tenderArray[e].amount, true, g_ws);
				g_ws.UPBr.resetUsedVoucher();
				
			}
		}

		// A balance plus rounding at or below zero means the remaining tenders cover the total, so
		// rounding and change are added again.
		if (getBalanceDue()+getRoundTotal() <= 0 ){
			TenderRecord chgTender = new TenderRecord();
			SamMain.logger.info("Calculated change balanceDue( "+getBalanceDue()+") - roundTotal("+getRoundTotal()+") = "+(getBalanceDue()+getRoundTotal()));
			chgTender = getTenderForChange();
			if (chgTender == null){
				// if change is null, then load a default Cash tenderRecord
				SamMain.logger.warning("Tender for Change is not defined!!! Try to add default data");
				// Fallback cash definition used when no tender definition allows change.
				chgTender = new TenderRecord();
				chgTender.n0_id=1;
				chgTender.sz_default_descr="Contanti";
				chgTender.n0_tender_type=1;
				chgTender.n0_tender_id_to_log=1;
				chgTender.tender_type = "CASH";
			}
			
			chgTender.bIsChange=true;
			// Add the rounding tender before the change
			if (this.getRoundTotal() != 0 && getBalanceDue()+getRoundTotal() <= 0 ){
				TenderRecord roundTender = new TenderRecord();
				
				roundTender = getTenderForRounding();
				if (roundTender == null) {
					// Fallback rounding definition used when no rounding tender is defined.
					roundTender = new TenderRecord();
					roundTender.n0_id = 99;
					roundTender.sz_default_descr = "Arrotondamento";
					roundTender.n0_tender_type = 999;
					roundTender.n0_tender_id_to_log = 99;
					roundTender.tender_type = "ARROTONDAMENTO";
				}
				roundTender.amount=getRoundTotal();
				addTender(roundTender);
			}	
			// Trace with balance -200 and rounding 3: the rounding entry of 3 raises the balance
			// to -197 in addTender. addTender also sets roundTotal to 0, because a rounding type
			// is not cash-like. The change is then -197 + 0 = -197. Adding it brings the balance
			// to 0 and changeAmt to 197.
			chgTender.amount = getBalanceDue()+getRoundTotal();
			// Because roundTotal is 0 again at this point, the test reduces to a balance below
			// zero; a balance of exactly 0 adds no change entry.
			if (chgTender.amount < 0+getRoundTotal())
				addTender(chgTender);
			else {
				SamMain.logger.fine("No need to log change, amount is "+chgTender.amount);
			}
		}
	}

	private void voidChangeTenderEntryIfAny(){
		for (int e=0; e< tenderArray.length;e++){
			if (tenderArray[e] == null)
				break;
	
			SamMain.logger.fine("Tender[" + e + "].amount[" + tenderArray[e].amount + "].isChange["+ tenderArray[e].bIsChange + "].type[" + tenderArray[e].tender_type + "]");
			// Voids only the first active change entry and stops there.
			if ( tenderArray[e].bIsChange && !tenderArray[e].bVoided){
				voidTenderEntry(e);
				SamMain.logger.fine("Voided change Entry at Index "+e+" amount "+tenderArray[e].amount);
					break;
			}
		}
	}

	/*------------------------------------------------------------
	 * Check if the current Item entry is the one linked to the previous entry
	 * (i.e. a deposit charge linked to a beer or a soft drink)
	 *------------------------------------------------------------*/
	public boolean checkLinkedCode(int ind){
		
		/*
		 * Linked item must follow its father. 
		 * If the father has a linkedCode, then make sure the actual entry is not voided
		 * and its code is the linked code.
		 */
		if (pluArray[ind] != null){
			// pluArray[ind - 1] is the parent line, so ind must be at least 1; ind 0 with a filled
			// slot throws ArrayIndexOutOfBoundsException.
			SamMain.logger.fine("Checking if there is linked code...");
			if (pluArray[ind-1].sz_linked_barcode == null || "".equals(pluArray[ind-1].sz_linked_barcode))
				return false;
			
			SamMain.logger.fine("linked code is ["+pluArray[ind-1].sz_linked_barcode+"]");

			// Do not allow linked item to be updated or voided
			if (pluArray[ind].voided )
				return false;
			
			
			SamMain.logger.fine("code[ind] is "+pluArray[ind].code+" linked code[ind-1] is "+pluArray[ind-1].sz_linked_barcode);

			// True only when the live current line's code equals the parent's linked barcode
			// exactly.
			if (pluArray[ind].code.equals(pluArray[ind-1].sz_linked_barcode)){
				return true;
			}
		}

		SamMain.logger.fine("NO linked code!!!!");
		return false;
	}
	
	
	/*------------------------------------------------------------
	 * Method to check if there are item entries which belong to category group "surrogate"
	 * Note: surrogate items are signaled in pluArray when itemType = 5
	 *------------------------------------------------------------*/
	public boolean checkSurrogateItems(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 5 )
				return true;
		}
		return false;
	}

	
	/*------------------------------------------------------------
	 * Method to check if there are item entries of "course type"
	 * Note: course items are signaled in pluArray when itemType = 6
	 *------------------------------------------------------------*/
	public boolean thereIsCourseItem(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 6 )
				return true;
		}
		return false;
	}
	
	/*------------------------------------------------------------
	 * Method to check if there are item entries which checked
	 * which stands for split payment in progress
	 * Note: checked items are signaled in pluArray by Plu.blChecked
	 *------------------------------------------------------------*/
	public boolean thereIsAnItemChecked(){
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].blChecked  ) // When one checked item is encountered, split payment is in progress
				return true;
		}
		return false;
	}

	/*------------------------------------------------------------
	 * Method to get the index of "Separator course"
	 * Note: course items are signaled in pluArray when itemType = 6
	 *------------------------------------------------------------*/
	public int getCourseSeparatorIndex(){
		
		// Returns a 0-based index, unlike the 1-based ids most line methods take.
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 6 )
				return e;
		}
		return -1;
	}
	
	
	/*-------------------------------
	 * Sends a Read Fiscal Grand Total message to JHIM and wait for response
	 *-------------------------------*/
	public void getFiscalGrandTotal(Sam_2 ws){
		// A no-JHIM setup or one with no fiscal printer configured returns before the value is
		// reset.
		if(ws.getNoJhim() || !JhimConfig.bFiscalPrinterConfigured) {
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}

		
		fiscalPrinterGrandTotal =-1;	// this var is set to -1 to make sure the getFiscalGrandTotal is executed. At 
										// the end of this Method the value is suppozed to be != -1
		if (PrinterEvent.prnErr)
			return;
		
		// Takes the JHIM lock only when nobody holds it, but calls Lock.release at the end in
		// every case.
		if(!Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalGrandTotal message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalGrandTotal",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		// Each pass processes queued session messages. The loop ends when a handler stores a value
		// other than -1, when the session stops, or after 30 s, in which case the value is still
		// -1.
		while (fiscalPrinterGrandTotal == -1 ){
			if (ws.isStopped())
				break;
			
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		Lock.release(this.getClass().getCanonicalName(),ws);
		
	}
	
	/*-------------------------------
	 * Sends a Read Fiscal Total message to JHIM and wait for response
	 *-------------------------------*/
	public void getFiscalTotal(boolean lockJhim, Sam_2 ws){

		// The printer-error check comes after the reset, so with a printer error the total reads
		// -1, and executeZread treats that as a failed read.
		if(ws.getNoJhim() || !JhimConfig.bFiscalPrinterConfigured) {
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		fiscalPrinterTotal=-1;	// this var is set to -1 to make sure the getFiscalTotal is executed. At the 
								// end of this Method the value is suppozed to be != -1
		if (PrinterEvent.prnErr) 		// If printer error, return without sending the request
			return;
		
		// lockJhim false lets a caller that already holds the JHIM lock, such as executeZread,
		// send the request without locking or releasing again.
		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalTotal message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalTotal",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		SamMain.logger.info("######### readFiscalTotal sent ########## ");
		
		while (fiscalPrinterTotal == -1 && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		SamMain.logger.info("######### readtFiscalTotal received "+fiscalPrinterTotal+" ########## ");
		
		if (lockJhim){
			Lock.release(this.getClass().getCanonicalName(),ws);
			SamMain.logger.info("JHIM Released getFiscalTotal() completed!");
		}
		
	}

	

	/*-------------------------------------------
	 * Sends ReadNumClosures message
	 *-------------------------------------------*/
	public void getFiscalClosureNumber(boolean lockJhim, Sam_2 ws)
	{
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		// A positive closure number already known skips the request.
		if (ws.getFiscalClosureNumber() > 0){
			return;
		}

		if (PrinterEvent.prnErr){
			return;
		}

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadNumClosures message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadNumClosures",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		// The wait lasts only while the session reports -2; any other value ends it at once.
		while (ws.getFiscalClosureNumber() == -2  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
 			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
		
	}

	public void getFiscalSerialNumber(boolean lockJhim, Sam_2 ws)
	{
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		// Runs only while the session still holds the "nn" marker, and waits until that marker is
		// replaced.
		if (!"nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber())){
			return;
		}

		if (PrinterEvent.prnErr){
			return;
		}

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadSerialNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadSerialNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while ("nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber()) && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
		
	}
	
	/*------------------------------------------------------------
	 * Sends ReadFiscalReceiptNumber message to JHIM and wait for response
	 *------------------------------------------------------------*/
	public void getFiscalReceiptNumber(boolean lockJhim, Sam_2 ws){

		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		fiscalReceiptNumber = -2; 	// Reset so that the wait loop below lasts until a response arrives
		if (PrinterEvent.prnErr)
			return;

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadFiscalReceiptNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadFiscalReceiptNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		// Ends on an answer, a stopped session or after 30 s; a printer error returns before
		// sending, with the number still -2.
		while (fiscalReceiptNumber == -2  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);

	}

	
	/*------------------------------------------------------------
	 * Sends ReadNonFiscalReceiptNumber message to JHIM and wait for response
	 *------------------------------------------------------------*/
	public void getNonFiscalReceiptNumber(boolean lockJhim, Sam_2 ws){
		if(ws.getNoJhim()){ 
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		nonFiscalReceiptNumber = -1; 	// Reset so that the wait loop below lasts until a response arrives
		if (PrinterEvent.prnErr)
			return;

		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(ws) != 1){
				SamMain.logger.warning("GetLock failed! ReadNonFiscalReceiptNumber message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "ReadNonFiscalReceiptNumber",1,null,ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		// Same wait as the fiscal receipt read, with -1 as the pending value.
		while (nonFiscalReceiptNumber == -1  && !ws.isStopped()){
			ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}
		
		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),ws);
	}
	

	/*------------------------------------------------------------
	 * Sends CheckZreadRequired message to JHIM and, if a daily closure
	 * is required, prompts the user to perform it
	 *------------------------------------------------------------*/
	public void checkZReadRequired(boolean lockJhim){
		// Skipped for sessions without a user, for the zread user and for no-JHIM setups. A reply
		// of 1 makes the user either run the daily closure or have the session stopped. No reply
		// within 30 s leaves zReadRequired at -1 and login goes on.
		if (g_ws.userId == null){
			SamMain.logger.info("checkZReadRequired skipped because no userId!"); 
			return;
		}
		
		if (g_ws.userId.equals("zread")){
			SamMain.logger.info("checkZReadRequired not required for ZREAD user!"); 
			return;
		}
		if (g_ws.getNoJhim()){
			SamMain.logger.info("NOJHIM configuration. Request ignored!"); 
			return;
		}
		
		boolean userResp=false;
		
		// Reset before the printer-error check, so on error the value stays -1 and no closure is
		// demanded.
		zReadRequired = -1;
		if (PrinterEvent.prnErr)
			return;
		
		if(lockJhim && !Lock.isLocked()){
			if (Lock.GetLock(g_ws) != 1){
				SamMain.logger.warning("GetLock failed! CheckZreadRequired message NOT sent to JHIM");
				return;
			}
		}
		new JsonMessage("JHIM", " ", null, null, "Printer", "CheckZreadRequired",1,null,g_ws);
		long timeout = 30000 + Calendar.getInstance().getTimeInMillis();
		while (zReadRequired == -1  && !g_ws.isStopped()){
			g_ws.messageSpooler.execute();
			// if no answer in 30 seconds, stop waiting
			if (timeout < Calendar.getInstance().getTimeInMillis() ) {
				break;
			}
		}

		if (lockJhim)
			Lock.release(this.getClass().getCanonicalName(),g_ws);

		if ( zReadRequired == 1 ) {  // if true, user MUST perform daily closure!
			userResp = promptUserForZread();
			if (!userResp){
				SamMain.logger.warning("User "+g_ws.userId+" stopped login operation! Terminate Thread!");
				g_ws._stop();
				return;
			}
		}
	}

	/*------------------------------------------------------------
	 * prompt the user to let close the daily
	 *------------------------------------------------------------*/
	private boolean promptUserForZread(){
		// On confirmation performDailyClosure runs with GUI messages off, then login continues.
		if (!g_ws.AreYouSure(g_ws.lh.getMsg(51477, 0), g_ws.lh.getMsg(51478, 0))){
			SamMain.logger.warning("User "+g_ws.userId+" has not performed daily closure!");
			return false; // this causes a thread termination in the caller
		}
		performDailyClosure(false,g_ws);
		return true; // return true to continue login operation
	}
	
	/*------------------------------------------------------------
	 * Method to build the list of surrogate items
	 *------------------------------------------------------------*/
	public String getSurrogateItems(){
		
		// Starts with a break tag, so the result is never empty. Each live itemType 5 line adds
		// its code, a space, its description and another tag.
		String szList="</br>";
		
		for (int e=0; e<itemLines; e++){
			if (pluArray[e].voided )
				continue;
			if ( pluArray[e].itemType  == 5 )
				szList += pluArray[e].code +" "+pluArray[e].descr + "</br>";
		}
		return szList;
		
	}
	
	/*------------------------------------------------------------
	 * This method retrieves the Campaign Id linked to the given logo.
	 * Returns 0 if no campaign is defined
	 *------------------------------------------------------------*/
	public int getActiveCampaignIdFromLogo(int Logo){
		// Takes the first campaign row for the logo (LIMIT 1, no ordering). A non-numeric result
		// is logged and leaves 0, and a result rejected by isQueryResultOk also returns 0.
		String query = "SELECT n0_id from promodef.campaign where n0_logo_id = "+Logo+" LIMIT 1";
		int campaignid = 0;
		MainElvis.logger.info("Executing: "+query+"<end>");
		String result = SendYB.execute(1002, query, null);
		MainElvis.logger.info("Campaign Id is  "+result);
		try {
			campaignid=(Integer.parseInt(result));
		} catch (Exception e) {
			MainElvis.logger.info(e.getMessage());
		}
		if (BaseElvis.isQueryResultOk(result)){
			return campaignid;
		}else {
			MainElvis.logger.severe("ATTENTION! Campaign Id Not Defined");
		}
		return 0;
	}
	
	/*------------------------------------------------------------
	 * Method to add all the tenders already issued 
	 * Note: this Methods includes all not voided tenders, change, rounding
	 *------------------------------------------------------------*/
	public int partialPayment(){
		
		// Sums non-voided entries with their signs, so change lowers the total: 1000 cash with
		// -150 change gives 850. Rounding entries are included.
		int toReturn=0;
		
		for (int i=0; i<tenderCount; i++){
			if (tenderArray[i] == null)
				continue;
			if ( tenderArray[i].bVoided  )
				continue;
			toReturn+=tenderArray[i].amount;
		}
		
		return toReturn;
	}	
	
	
	/*------------------------------------------------------------
	 * This method checks whether the transaction is being split or not
	 *------------------------------------------------------------*/
	public boolean splitPaymentInProgress(){
		
		// The condition reduces to blChecked or the 0x80 bit set; voided lines count too. The 0x80
		// bit is the one resetAll sets on checked lines when markPaidItems is true.
		int howMany = getItemLines();
		for (int e=0; e < howMany; e++){
			// Check itemType bit 7 (split item) and the checked flag
			if ( (pluArray[e].blChecked && (pluArray[e].itemType & 0x80) != 0x80) || (pluArray[e].itemType & 0x80) == 0x80)
				return true;
		}
		
		return false;
		
	}	
	
	
	/*------------------------------------------------------------
	 * This method checks whether there is any item left to pay by checking originalPluA
	 *------------------------------------------------------------*/
	public boolean splitItemsStillToPay(){
		
		// Looks at the saved originalPluA, not at pluArray; an empty list gives false.
		for (Plu p : originalPluA){
			if ( !p.blChecked ){
				return true;
			}
		}
		
		return false;
		
	}	
	
	public boolean isTransInProgress(){
		return transInProgress;
	}

	/**
	 * Voids one tender slot. Any device-side reversal runs first, then balanceDue is recomputed
	 * from scratch. Returns false for an index outside the range, an empty or already voided
	 * entry, or an electronic meal entry that cannot be voided.
	 */
	public boolean voidTenderEntry(int idx) {
        // The net total is read before anything changes, so the recomputation below starts from
        // goods minus discounts and does not depend on the previous balanceDue.
        int runningTotal = getNetTotal();
        if (idx >= 0 && idx <= tenderCount && !tenderArray[idx].bVoided) {
            // Device-backed cash types hand the amount back to the device before the entry is
            // marked voided.
            if ("GUNNEBO_SAFEPAY".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                SamMain.logger.info("Sending cash back to GUNNEBO (" + tenderArray[idx].amount + ")");
                Gunnebo.UndoDeposit(tenderArray[idx].amount, g_ws);
            }
            if ("CASHMANAGEMENT".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                Payment payment = new Payment();
                // Parms.changerType picks the reversal. One case calls handleJavaposCM with the
                // negated amount. The other pays the amount out by denominations. Any other
                // changer type does nothing here.
                switch (Parms.changerType){
                case "JAVAPOS": payment.handleJavaposCM(getTenderIdByInd(idx),-tenderArray[idx].amount,g_ws);break;
                case "GLORY": 
                	//Per cancellare una tender CM di glory devo mandare un messaggio di cashout
                	//prima controllo l'inventario e poi scelgo i tagli più appropiati
                	SamMain.logger.info("Sending cash back to glory (" + tenderArray[idx].amount + ")");
                	// Payout path: read the inventory, printing a hand-count slip if it does not
                	// arrive, sort denominations largest first, build a payout for the amount and
                	// send it. A missing inventory, an amount that cannot be split or an error
                	// event prints the error slip instead.
                	if(Glory.isOnlineStatus()){
	                	Glory.Inventory(false, false, g_ws);
	                    if (!Glory.waitForInventoryResponse(g_ws)) {	
	                	    // Request expired, print hand counting ticket
	                    	BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");	
	                        Glory.printMissingChangeReceipt(tenderArray[idx].amount,0, g_ws);
	                    }
	                	InventoryResponseData ird = Glory.getIrd();
	                	if ((ird != null) && (ird.cash != null) && (ird.cash[1].denomination != null)) {
	        				Glory.bubbleSortDescending(ird.cash[1].denomination);
	        				DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination,	tenderArray[idx].amount);
	        				if (denomtype == null) {
	        					Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        				} else {
	        					JsonArrayNodeBuilder pArray = g_ws.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
	        					JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("denom", pArray));
	        					Glory.CashOut(parm,g_ws);
	        					// Processes messages until the session stops or an error or
	        					// completion event arrives. When the lock has lapsed, it takes the
	        					// lock again with argument 600 so the payout keeps it.
	        					while (true) {
	        						g_ws.messageSpooler.execute();
	        						//forzo un lock
	        						if (!Lock.isLocked()) {
	        							BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
	        							Lock.GetLock(g_ws, 600);
	        						}
	        						if (g_ws.isStopped() || Glory.thereIsAnErrorEvent()	|| Glory.isTransactionCompleted())
	        							break;
	        					}
	        					if (Glory.thereIsAnErrorEvent()) {
	        				    	Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        				   	}
	        				}
	        			} else {
	        				Glory.handleErrorAndPrintReceipt(""+tenderArray[idx].amount, true, g_ws);
	        			}
	                	
                	}
                	break;
                }
            }
            // Card tenders send an Eft Void to JHIM under the lock before the entry is marked
            // voided.
            if ("CCARD".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                Lock.GetLock(g_ws);
            	g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Void", 0, g_ws);
                Lock.release(getClass().getCanonicalName(), g_ws);
            }
            // A return voucher frees only its own code; other reserved vouchers stay held.
            if ("RETURN_VOUCHER".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                releaseVouchers(tenderArray[idx].szCouponCode);
            }
            // Digital coupons are un-checked remotely and acceptedDigitalCoupon drops by one when
            // that succeeds.
            if ("DIGITALCOUPON".equalsIgnoreCase(tenderArray[idx].tender_type)) {
            	voidDigitalCoupon(idx);
            }
            
            // The paper meal voucher tied to this tender index no longer needs confirmation.
            if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type) && upbMealVouchers!=null){
            	for(AcceptedMealVouchers mv: upbMealVouchers){
            		if (mv.tenderInd==idx 	){
            			mv.bToConfirm=false;
            			break;
            		}
            	}
            }
            
            if ("UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tenderArray[idx].tender_type))  { 
            	  SamMain.logger.info("usedVoucher "+(UPBRequest.usedVoucher!=null ? UPBRequest.usedVoucher.size() : "null")+
            			  " immediateConfirm "+g_ws.UPBr.getImmediateConfirm() + " needUpbConfirm " + needUPBConfirm);
            	
            	// The confirmation mode matters only when vouchers were actually used; otherwise
            	// the entry is voided like any other.
            	if(UPBRequest.usedVoucher!=null && UPBRequest.usedVoucher.size() > 0 && g_ws.UPBr != null) {
		          if (needUPBConfirm){
		        	  //se con conferma, void via pos
		        	  g_ws.UPBr.setVoidElectronicUPB(true);
		          }else{
		        	  //se immediata solo annullamento
		        	  SamMain.logger.warning("UPB Electronic with immediate confirm cannot be voided!");
		        	  return false;
		          }
            	}
            }
            
            // Voiding a cash entry while rounding is active also voids the other cash and rounding
            // entries.
            if ("CASH".equalsIgnoreCase(tenderArray[idx].tender_type)) {
                beSureToVoidAllCashEntries(idx);
            }
            tenderArray[idx].bVoided = true;
            // Rebuild from the net total: rounding and change entries add back, payments subtract.
            // Example: net 1000, cash 1200, change -200; voiding the change leaves 1000 - 1200 =
            // -200 due and changeAmt 0.
            int newBalanceDue = runningTotal;
            changeAmt = 0;
            for (int e = 0; e < tenderCount; e ++) {
                if (tenderArray[e] == null)
                    break;
                if (!tenderArray[e].bVoided) {
                    if (isRoundingTender(tenderArray[e].tender_type) || tenderArray[e].bIsChange)
                    {
                        newBalanceDue += tenderArray[e].amount;
                        if (tenderArray[e].bIsChange)
                            changeAmt -= tenderArray[e].amount;
                    }
                    else
                        newBalanceDue -= tenderArray[e].amount;
                    SamMain.logger.info("NEW Balance Due is " + newBalanceDue);
                }
            }
            // Any balanceDue adjustment made by beSureToVoidAllCashEntries is replaced here, since
            // the loop above already skips the entries it voided. The roundTotal it set to 0
            // stays.
            balanceDue = newBalanceDue;
            SamMain.logger.info("Balance Due AFTER adding voided tender = " + balanceDue + " tender entry value = " + tenderArray[idx].amount + " tenderType: " + tenderArray[idx].tender_type);
            return true;
        }
        return false;
    }
    /**
     * Does nothing unless a live rounding entry exists. Then it voids every other live cash or
     * rounding entry, adjusting balanceDue for each and setting roundTotal to 0 when a rounding
     * entry goes.
     */
    private void beSureToVoidAllCashEntries(int index) {
        boolean needToVoidRounding = false;
        for(int e = 0; e < tenderCount; e++) {
            if (isRoundingTender(tenderArray[e].tender_type) && !tenderArray[e].bVoided) {
                needToVoidRounding = true;
                break;
            }
        }
        if(!needToVoidRounding)
            return;
        for(int e = 0; e < tenderCount; e++) {
            if (e != index) {
                if ("CASH".equalsIgnoreCase(tenderArray[e].tender_type) || isRoundingTender(tenderArray[e].tender_type)) {
                    if(!tenderArray[e].bVoided) {
                        tenderArray[e].bVoided = true;
                        SamMain.logger.info("Balance Due BEFORE voided cash or rounding tender = " + balanceDue);
                        if(!isRoundingTender(tenderArray[e].tender_type))
                            balanceDue += tenderArray[e].amount;
                        else {
                            setRoundTotal(0);
                            balanceDue -= tenderArray[e].amount;
                        }
                    }
                }
            }
        }
    }
    /**
     * Un-checks the coupon of tender slot idx through fidClient, using the promo code kept in
     * usedDigitalCoupons for that coupon. No answer or ReturnCode 1 raises an alert and keeps the
     * count. Otherwise the POS message is shown, the method waits for acknowledgement and the
     * accepted count drops by one.
     */
    public void voidDigitalCoupon(int idx) {
    	Customer cust = customerArray.get(0);
    	String response = "";
    	int acceptedCoupons=getAcceptedDigitalCoupon();
    	response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(getCouponCode(idx), cust.loyalty[0].sz_code, g_ws.Store_id,getTransactionNumber(), g_ws.operator_id, 
    			g_ws.device_id.deviceid, usedDigitalCoupons.get(getCouponCode(idx)));
        DitechDigitalCouponCheckAnswer dcanswer = SamMain.fidClient.processResponse(response);
    	// A ReturnCode that is not a number throws NumberFormatException here.
    	if (dcanswer == null || Integer.parseInt(dcanswer.ReturnCode) == 1){ 
    		BaseElvis.logAlert.exec(getTransactionNumber(), 1, "DIGITALCOUPON", "IMPOSSIBILE FARE UNCHECK DEL COUPON "+getCouponCode(idx), g_ws.operator_id,"SAM", g_ws);
    		BaseElvis.logger.severe("--->> Unable to uncheck digital coupon " + getCouponCode(idx));
	    } else {
	    	JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title", "Digital Coupon"), 
					new ParmVal("Info1", "coupon " + getCouponCode(idx)),
					new ParmVal("Info2",dcanswer.PosMessage),
					new ParmVal("Info3",g_ws.lh.getMsg(51732, 0)),
					new ParmVal("Button", g_ws.lh.getMsg(50236, 0)),
					new ParmVal("Callback","CALLBACK_ABORT"));;
					g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm,null, null, 0, g_ws);
					g_ws.waitSync.execute("GENERIC_INPUT", false);
					g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,	g_ws);
					setAcceptedDigitalCoupon(acceptedCoupons-1);
					
	    }
    }
    /**
     * logMode 0 is the normal sale path used by most callers.
     */
    public void addTender(TenderRecord tender) {
        addTender(tender, 0);
    } 
    /**
     * Appends a TenderRecord.clone of the tender at tenderCount and updates changeAmt, balanceDue
     * and roundTotal. tenderCount is incremented last, so every step below addresses the new slot.
     */
    public void addTender(TenderRecord tender, int logMode) {
        try {
            tenderArray[tenderCount] = (TenderRecord)tender.clone();
        } catch (CloneNotSupportedException e) {
            SamMain.logger.warning(e.getMessage());
            e.printStackTrace();
        }
        // A negative tender that is neither voided nor rounding is change; its absolute value
        // becomes changeAmt.
        if (tenderArray[tenderCount].amount < 0 && !tenderArray[tenderCount].bVoided && !isRoundingTender(tenderArray[tenderCount].tender_type)) {
            changeAmt = tenderArray[tenderCount].amount * -1;
            SamMain.logger.info("Setting changeAmt " + changeAmt + " tenderCount: " + tenderCount);
        }

        // logMode 0: a rounding entry adds its amount to the balance. Otherwise, while money is
        // owed back (negative balance), the entry raises the balance by its magnitude, so 1000
        // due, cash 1200 (now -200) and change -200 bring it to 0. With a balance of 0 or more the
        // amount is subtracted.
        if (logMode == 0) {
            SamMain.logger.info("Tender Amount: " + tenderArray[tenderCount].amount);
            SamMain.logger.info("Tender Type: " + tenderArray[tenderCount].tender_type);
            SamMain.logger.info("logMode = 0  balanceDue before = " + balanceDue);
            if (!tenderArray[tenderCount].bVoided && isRoundingTender(tenderArray[tenderCount].tender_type)) {
                balanceDue += tenderArray[tenderCount].amount;
                roundLogged = tenderArray[tenderCount].amount;
            }
            else
                if (balanceDue < 0)
                    if (tenderArray[tenderCount].amount < 0)
                        balanceDue -= tenderArray[tenderCount].amount;
                    else
                        balanceDue += tenderArray[tenderCount].amount;
                else
                    balanceDue -= tenderArray[tenderCount].amount;
            SamMain.logger.info("logMode = 0  balanceDue after = " + balanceDue);
        } else {
            SamMain.logger.info("logMode != 0  balanceDue before = " + balanceDue);
            // Other log modes always add the amount, whatever its sign.
            balanceDue += tenderArray[tenderCount].amount;
            SamMain.logger.info("logMode != 0  balanceDue after = " + balanceDue);
        }
        // Any tender outside the cash-like types sets the rounding to 0, in line with
        // getRoundTotal's mixed-payment rule.
        if (!isCashOrCashMngTender(tenderArray[tenderCount].tender_type)) {
            SamMain.logger.info("setto round a zero BalanceDue: " + balanceDue);
            setRoundTotal(0);
        }
        if (tenderArray[tenderCount].currency != null)
            SamMain.logger.info("BUY RATE OF TENDER : " + tenderArray[tenderCount].currency.n0_buy_rate);
        SamMain.logger.info("Add tenderArray[" + tenderCount + "] tender[" + tender.n0_id + "].id_to_log[" + tender.n0_tender_id_to_log + "].descr[" + tender.sz_default_descr + "].type[" + tender.tender_type + "].amount[" + tenderArray[tenderCount].amount + "].voided[" + tenderArray[tenderCount].bVoided + "] tndCount [" + (tenderCount + 1) + "]");
        tenderCount++;
    }
   
    /**
     * Counts live lines, not units: one itemType 1 line with qty 3 counts once.
     */
    public int howManyBolloneSold() {
    int howMany=0;
    	for(int e=0;e<itemLines;e++){
    		if(!pluArray[e].voided && pluArray[e].itemType==1)
    			howMany++;
    		}
    	return howMany;
    }
    /**
     * Looks only at the newest line, voided or not; with no lines itemLines - 1 is -1 and the read
     * throws, as in notDiscountableItem and isSacchettone.
     */
    public boolean bolloneNotAllowed() {
    	SamMain.logger.info("Exclude bolloni is "+pluArray[itemLines-1].exclude_bolloni);
    	if(pluArray[itemLines-1].exclude_bolloni)
    		return true;
    	else
    		return false;
    }
    /**
     * Passes itemLines as the 1-based id of the newest line, with mode 2, the mode the update
     * methods use to read a line discount.
     */
    public boolean itemAlreadyDiscounted() {
    	//Prendo i discount dell'entry corrente
    	int disc = g_ws.pim.hp.getDiscountsForThisEntry(itemLines, 2, 0, false);
    	if(disc>0)
    		return true;
    	else
    		return false;
    }
    public boolean notDiscountableItem() {
    	int discountable = pluArray[itemLines-1].discountable ? 1 : 0;
    	SamMain.logger.info("Item is discountable "+discountable);
    	if(discountable != 0)
    		return false;
    	else
    		return true;
    }
    /**
     * getBarcodeType returning null means the code has no barcode type, so the line is not one.
     */
    public boolean isSacchettone() {
    	String type = g_ws.barManager.getBarcodeType(pluArray[itemLines-1].code);
    	if(type==null)
    		return false;
    	if(type.equalsIgnoreCase("SACCHETTONE")){
    		SamMain.logger.info("Is sacchettone!!");
    		return true;
    	}else
    		return false;
    }
    /**
     * Sends CLEAN, CUSTOMER and COMMENT to the GUI, resets the scale on device type 20 when it is
     * initialized, and shows the printer status. The banner text depends on device type and stays
     * " " when no store is set.
     */
    public void cleanCart(boolean bSkipCartClose, boolean _deprecated, Sam_2 ws) {
                String logIn = " ";
                String statusMsg = "";
        if (ws.store != null) {
            // The logical store number is shown when present and non-empty, otherwise the store
            // id.
            String storeToShow = (ws.store.n0logstorenumber != null && !ws.store.n0logstorenumber.equalsIgnoreCase("")) ? ws.store.n0logstorenumber : ws.store.n0storeid;
                        String device;
                        if (ws.deviceOptions.bl_show_device_number)
                                device = "" + ws.device_id.devicenumber;
                        else
                                device = "" + ws.device_id.deviceid;
            if (ws.getDeviceType() == 22)
                logIn = "*** " + ws.lh.getMsg(51446, 0) + " ***";
            else if (ws.getDeviceType() == 20)
                logIn = "*** " + ws.lh.getMsg(51447, 0) + " ***";
            else 
                logIn = ws.lh.getMsg(51462, 0) + ": " + ws.operatorLogIn.theUser.user + " - " +
                                ws.lh.getMsg(61, 0) + ": " + storeToShow + " - " +
                                ws.lh.getMsg(62, 0) + ": " + device + " - " +
                                ws.lh.getMsg(51463, 0) + ": " + ws.T_Manager.getTransactionNumber();
        }
        ws.jsonFactory.sendJson("GUI", "CLEAN", 
                        ws.jsonFactory.BuildParms(new ParmVal("Val", logIn),
                                        new ParmVal("SkipCartClose", bSkipCartClose)), null, null, 0, ws);
        ws.jsonFactory.sendJson("GUI", "CUSTOMER", 
                ws.jsonFactory.BuildParms(new ParmVal("Val", " ")), null, null, 0, ws);
        ws.jsonFactory.sendJson("GUI", "COMMENT", 
                ws.jsonFactory.BuildParms(new ParmVal("Val", logIn)), null, null, 0, ws);
        if ( ws.getDeviceType() == 20 && Scale.initialized)        	
        	Scale.resetScale("empty:scale",ws);       
        statusMsg = PrinterEvent.prnErr ? "[2] Checking printer..." : "Printer ok";
        g_ws.jsonFactory.sendJson("GUI", "XACTINFO", 
        		g_ws.jsonFactory.BuildParms(new ParmVal("Val", statusMsg), new ParmVal("Type", "_prtStatus")), null, null, 0, g_ws);
    	}

	/**
	 * Ends the current transaction state. It optionally marks checked split lines as paid, draws
	 * the next transaction number unless told not to, then replaces every array, list and counter
	 * and resets the session-side helpers. The number is drawn before the log prefix and
	 * cleanManualTotPromo use it.
	 */
	public void resetAll(boolean markPaidItems, boolean doNotIncreaseXnum) throws RemoteException {
		SamMain.logger.info("Reset All!!");
		SamMain.eureCartClient.cleanCurrentOrder();
		g_ws.itemInd = null;
		// this should be set after payment received by iccomm or if NEW XACT
		// pressed
		if (markPaidItems && originalPluA.size() != 0) {
			for (Plu p : originalPluA) {
				// Kitchen 100 lines are never marked. The 0x80 bit makes splitPaymentInProgress
				// true and makes reSendTransactionWithItemPaid skip the line.
				if (p.blChecked && p.n0Kitchen != 100) {
					p.itemType = (p.itemType | 0x80);
				}
			}
		}

		if (!Drawer.isDrawerOpened()) {
			if (g_ws.deviceOptions != null) {
				g_ws.display2x20.Out(g_ws.deviceOptions.sz_salutation_msg, 0, 0, g_ws);
			} else {
				g_ws.display2x20.Out("  *** BENVENUTI ***                    ", 0, 0, g_ws);
			}
		}
		if (!doNotIncreaseXnum) {
			XactNumber xactNumber;
			
			if (g_ws.deviceOptions != null) {
				xactNumber = new XactNumber(g_ws.deviceOptions.n0_max_xact_num, g_ws.deviceOptions.bl_reset_xact_num_daily);
			} else {
				xactNumber = new XactNumber();
			}

			while (XactNumber.bInside) { // wait while another transaction number request is in progress
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			// The number comes from XactNumber using the device's maximum and daily-reset options,
			// or defaults when deviceOptions is missing.
			transactionNumber = xactNumber.getXactNum(g_ws);
			SamMain.logger.info("New XACT number is " + transactionNumber);
		} else {
			SamMain.logger.info("Skipped increase of Trans number, still " + transactionNumber);
		}
		if (g_ws != null) {
			// Every later log line carries a "pos:xact" prefix, for example "3:1234".
			String s = String.format("%d:%d", g_ws.Pos_id, transactionNumber);
			SamMain.logger.SetLeadingString(s);
		} else {
			SamMain.logger.info("g_ws is = null");
		}
		usedDigitalCoupons.clear();
		transArray = null;
		// New arrays instead of cleared ones: lines and tenders held elsewhere through old
		// references are left as they were.
		pluArray = new Plu[Parms.maxItem];
		tenderArray = new TenderRecord[50];
		customerDetails = null;
		customerToInvoice = null;
		customerArray = new ArrayList<Customer>();
		g_ws.custArray = new Customer[5];
		g_ws.customer4Invoice = null;
		g_ws.customerLookup.resetDitechData();
		vatTable = new HashMap<Integer,VatTable>();
		// Goes through setPaymentInProgress, so the status and the relay are recomputed with the
		// counters not yet cleared below.
		setPaymentInProgress(false);
		g_ws.pim.hp.resetMap();
		if (g_ws.vex != null) {
			g_ws.vex.setVatExemptRate(-1);
		}
		//reset vouchers
		bl_pre_pay_card = false;
		bl_voucher = false;
		bl_loyalty = false;
		roundLogged= 0;
		splitTenderAmount = 0;
		refundVoucherCount = 0;
		itemCount = 0;
		comboItemCount = 0;
		tenderCount = 0;
		celiacAmount = 0;
		maxTicketAmount = 0;
		maxPercTicketAmount = 0;
		runningTotal = 0;
		discountableTotal = 0;
		appliedDiscountByGCC = 0;
		roundTotal = 0;
		balanceDue = 0;
		itemVoided = 0;
		itemLines = 0;
		changeAmt = 0;
		transInProgress = false;
		xctWithSplitPayment=false;
		discTotPerc = 0;
		discTotAllw = 0;
		discItemSum = 0;
		totPoints = 0;
		itemPoints = 0;
		discRefundItem = 0;
		employeeDiscount = 0;
		howManyEmployeeDisc = 0;
		digitalCouponUsedAsDiscount=false;
		invoice = false;
		t_resumed = null;
		cig_code = null;
		cup_code = null;
		billing = new EftBilling();
		UPBbilling = new EftBilling();
		billing = null;
		UPBbilling = null;
		if (g_ws.UPBr != null) {
			g_ws.UPBr.resetUsedVoucher();
			g_ws.UPBr.setUpbRequestInProgress(false);
			
		}
		EftResp.resetGUIMessages();
		needUPBConfirm = false;
		refundInvoiceNum  = "-1";
		offlineRefundXct = false;
		automaticPrintInvoice = false;
		srtResponse = null;
		defaultItemRefCode = null;
		tempBookedPoints = 0;
		xactVoided = false;
		acceptedDigitalCoupon = 0;
		comboSum = 0;
		cig_code = null;
		exporter = false;
		exemptCust = false;
		ddtWithoutAmounts = false;
		docType = 0;
		preBill = false;
		isBookingTrans = false; 
		// Kiosk sessions get a new token from getToken.exec(6) not yet in kioskMap. The old token
		// is dropped, and entries whose kiosk is no longer alive are removed.
		if (g_ws != null && g_ws.isKiosk()) {
			JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("numItemField", g_ws.lh.getMsg(1012,0)));
			g_ws.jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null, 0, g_ws);
			String token;
			if (g_ws.kioskid != null) {
				SamMain.kioskMap.remove(g_ws.kioskid);
				SamMain.logger.info("**** Kioskmap **** removed old token #"+g_ws.kioskid);
			}
			do {
				token = g_ws.getToken.exec(6);
				
			} while (SamMain.kioskMap.containsKey(token));
			g_ws.setKioskId(token);
			SamPair s = new SamPair(g_ws,null);
			SamMain.kioskMap.put(token, s);
			SamMain.logger.info("**** Kioskmap **** added token #"+token);
			for (Map.Entry<String, SamPair> m : SamMain.kioskMap.entrySet()) {
				String t = m.getKey();
				if (!m.getValue().getKiosk().isAlive()) {
					SamMain.kioskMap.remove(t);
					SamMain.logger.info("**** Kioskmap **** removed dead token #"+t);
				}
			}
			parm = g_ws.jsonFactory.BuildParms(new ParmVal("Val", token));
			g_ws.jsonFactory.sendJson("GUI", "ITEMCNT", parm, null, null, 0, g_ws);
		}
		Scanner.enable(g_ws, true);

		xact_type = 0;
		printDirectVoucher = 0;
		g_ws.returnItem.custDetails = "";
		g_ws.payback.resetPayBackCode();
		g_ws.sessionLogManager.clear();
		g_ws.nsf.resetNsCodes();
		campaignIdToLog = 0;
		initiativeIdToLog = 0;
		this.returnedPoints = 0;
		elvisReturnPoints.clear();
		// Deletes aged tmp_itemrows and any manual promos of this terminal left from other
		// transaction numbers.
		cleanTmpItemrowsTable();
		if (g_ws.sellItem != null) {
			g_ws.sellItem.transExploded = null;
		}
		cleanManualTotPromo();
		this.campaignDescrForBollini=null;
		// An accountability type of 13 is reset to -1 so it does not carry into the next
		// transaction.
		if (g_ws.accountability != null) {
			int xtype = g_ws.accountability.getXactType();
			if (xtype == 13) {
				g_ws.accountability.setXactType(-1);
			}
		}
        g_ws.jsonFactory.sendJson("GUI", "XACTINFO", g_ws.jsonFactory.BuildParms(new ParmVal("Val", (PrinterEvent.prnErr) ? "[3] Checking printer..." : "Stato stampante ok"), 
        		new ParmVal("Type", "_prtStatus")), null, null, 0, g_ws);
		g_ws.obteVanAuthArray.clear();
		g_ws.returnXact.setVoidPrevXact(false);
		g_ws.nsf.set_ddt_Cf_iva(null);
		if ("GUNNEBO".equalsIgnoreCase(Parms.changerType)) {
			Gunnebo.showGunneboMessage(g_ws);
		}
	}//resetAll

	/**
	 * Deletes rows older than 7 days, or 1 day when transaction numbers reset daily.
	 * DATE_PART('day', interval) takes only the day field of the age, so an age of 7 days and 23
	 * hours counts as 7 and is kept.
	 */
	private void cleanTmpItemrowsTable() {
		String sql = "DELETE FROM public.tmp_itemrows WHERE DATE_PART('day', NOW() - xdate) > ";
		String result = "";
		String szNumOfDays="7";
		
		if (g_ws.deviceOptions !=null && g_ws.deviceOptions.bl_reset_xact_num_daily==true) {
			szNumOfDays="1";
		}
		sql=sql + szNumOfDays;
		result = SendYB.execute(1001, sql, g_ws, g_ws.dbManager, SamMain.pgPool);
		if(BaseElvis.isQueryResultOk(result)==false) {
			MainElvis.logger.severe("Error cleaning table public.tmp_itemrows " + result);
		}else {
			MainElvis.logger.info("Table public.tmp_itemrows cleaned. " + result);
		}
		return;
		
	}

	/**
	 * Deletes this terminal's TERM_ID promos not tagged with the current transaction number.
	 * Unlike the delete in injectManualTotPromo, no store filter applies.
	 */
	private void cleanManualTotPromo() {
		if (g_ws.device_id==null) return;
		String deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '" 
		+ g_ws.device_id.deviceid + "'" +
		" AND sz_updated_by <> '" +
		getTransactionNumber() + "'";
		String q_result = SendYB.execute(1001, deleteOld, g_ws);
		SamMain.logger.info("Delete any possible old manual promo result: " + q_result);
	}

	/**
	 * id is the 1-based line id. Removes one line's effect on every total: discounts and points,
	 * then amounts, ticket limits, celiac sum, VAT table and PIM. A following live line of
	 * itemType 1 or 2 is voided with it.
	 */
	public void voidItem(int id) {
		SamMain.logger.info("VOID ITEM id " + (id - 1));
		int qty = pluArray[id - 1].qty;
		int itm_price = pluArray[id - 1].price;
		// The two results are subtracted below from the discount sum (refund or item side) and
		// from itemPoints.
		int allDiscVoided = g_ws.pim.hp.voidAllDiscountsMap(id, false);
		int allPointsVoided = g_ws.pim.hp.voidAllDiscountsMap(id, true);
		int actualRefundDisc = getDiscRefundItem();
		int actualItemDisc = getDiscItemSum();
		int actualPoints = getItemPoints();
		Plu temporaryQtySCOPlu = null;

		// A second void of the same line returns here with only a warning, after the discount and
		// point reads above.
		if (pluArray[id - 1].voided) {
			SamMain.logger.warning("WARNING!!!! Entry already voided!!!! Check Code!");
			return;
		}
		if (pluArray[id-1].refund) {
			actualRefundDisc-=allDiscVoided;
			setDiscRefundItem(actualRefundDisc);
		} else {
			actualItemDisc-=allDiscVoided;
			setDiscItemSum(actualItemDisc);	
		}
		actualPoints-=allPointsVoided;
		setItemPoints(actualPoints);	
	
		// On device type 20, unless Scale.voidItemLine is set, a multi-unit line loses one unit
		// instead of being voided. A clone with qty 1 represents the removed unit and the line
		// keeps qty - 1.
		if (g_ws.getDeviceType() == 20 && !Scale.voidItemLine) {
			if (pluArray[id - 1].qty > 1) {
				try {
					temporaryQtySCOPlu = (Plu) pluArray[id - 1].clone();
					temporaryQtySCOPlu.qty = 1; // one item voided
					temporaryQtySCOPlu.voided = true;
					pluArray[id - 1].qty--;
					itm_price = pluArray[id - 1].price;
					qty = pluArray[id - 1].qty;
				} catch (CloneNotSupportedException e) {
				}
			} else {
				pluArray[id - 1].voided = true;
			}
		} else {
			/** void the whole line item */
			SamMain.logger.fine("Voiding pluArray entry " + (id - 1));
			pluArray[id - 1].voided = true;
			pluArray[id - 1].blChecked = false;
		} 
		// Whole-line void. Example: 3 x 250 removes 750 from runningTotal, balanceDue and
		// discountableTotal, and 750 minus the voided discounts from maxTicketAmount when the line
		// counts for tickets.
		if (temporaryQtySCOPlu == null) {
			runningTotal -= itm_price * qty;
			balanceDue -= itm_price * qty;
			discountableTotal -= itm_price * qty;
			if (pluArray[id - 1].ticket_payable || (g_ws.deviceOptions.ticketPayableOnly != true)) {
				maxTicketAmount -= (((itm_price * qty) - allDiscVoided));
				if(g_ws.deviceOptions.maxPercPayableWithTicket>0) {
					if(g_ws.deviceOptions.n0_perc_disc_mode==1) { 
						maxPercTicketAmount = (int) Math.ceil(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					} else if(g_ws.deviceOptions.n0_perc_disc_mode==0) { 
						maxPercTicketAmount = (int) Math.round(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					} else if(g_ws.deviceOptions.n0_perc_disc_mode==-1) {
						maxPercTicketAmount = (int) Math.floor(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
					}
					SamMain.logger.info("AFTER VOID ITEM maxPercTicketAmount: " + maxPercTicketAmount + " maxTicketAmount:" + maxTicketAmount);
				}
			}
			// A celiac line gives back its extended price, and the line's manual discount is added
			// back to the celiac sum.
			if (pluArray[id - 1].bl_celiac) {
				celiacAmount = celiacAmount - (itm_price * qty);
				celiacAmount = celiacAmount  + pluArray[id - 1].discount;
			}
			// itemVoided grows by the line quantity, matching the units this line added to
			// itemCount.
			itemVoided = itemVoided + pluArray[id - 1].qty;
		} else {
			// Single-unit void: only one unit's price leaves the totals, and itemVoided grows by
			// one.
			runningTotal = runningTotal - temporaryQtySCOPlu.price;
			balanceDue = balanceDue - temporaryQtySCOPlu.price;
			discountableTotal = discountableTotal - temporaryQtySCOPlu.price;
			itemVoided = itemVoided + 1; // because only one is voided
		}
		SamMain.logger.info("All Disc voided: " + allDiscVoided + " New Total:" + runningTotal
				+ " discountableTotal: " + discountableTotal + " itemVoided " + itemVoided);
		// Lines of itemType 1, 2 and 3 stop here after a mode-5 modifier, before the VAT table and
		// GUI totals are updated. itemType 3 also frees its reserved voucher code.
		if (pluArray[id - 1].itemType == 3 || pluArray[id - 1].itemType == 1 ||
				pluArray[id - 1].itemType == 2) {
			g_ws.pim.hp.sendModifierToPim(id, 5, pluArray[ id-1 ]);
			if (pluArray[id - 1].itemType == 3) {
				releaseVouchers(pluArray[id - 1].code);
				BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID", "VOUCHER: " + pluArray[id - 1].code
						+ " type: " + pluArray[id - 1].itemType, g_ws.operator_id, "SAM", g_ws);
			}
			BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID", "VOUCHER: " + pluArray[id - 1].code
					+ " tipo: " + pluArray[id - 1].itemType, g_ws.operator_id, "SAM", g_ws);
			return;
		}

		// A whole line goes with modifier mode 4 and leaves the VAT table in full. A single unit
		// goes with mode 1 for the reduced line, and only the clone's unit leaves the VAT table.
		if (temporaryQtySCOPlu == null) {
			g_ws.pim.hp.sendModifierToPim(id, 4, pluArray[ id-1 ]);
			updateVatTable(pluArray[id - 1], true);
		} else { // I need to send a particular voided item, not voiding the
					// original
			g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[ id-1 ]);
			updateVatTable(temporaryQtySCOPlu, true);
		}
		// pluArray[id] is the 0-based slot of the next line. A live itemType 1 or 2 line there is
		// voided with this one, shown voided on the GUI (1-based id + 1) and counted as one voided
		// unit.
		if (pluArray[id] != null && (pluArray[id].itemType == 1 || pluArray[id].itemType == 2)
				&& (pluArray[id].voided != true)) {
			pluArray[id].voided = true;
			JsonObjectNodeBuilder parm = g_ws.jsonFactory.BuildParms(new ParmVal("Id", "" + (id + 1)));
			g_ws.jsonFactory.sendJson("GUI", "VOID_PLU", parm, null, null, 0, g_ws);
			g_ws.pim.hp.sendModifierToPim(id + 1, 5, pluArray[ id]);
			itemVoided = itemVoided + 1;
		}
		// After a single-unit void the reduced line is sent to the GUI again with its new
		// quantity.
		if(temporaryQtySCOPlu!=null) {
			g_ws.sellItem.sendItemToGui(pluArray[id - 1], pluArray[id - 1].qty, false, false, false, g_ws, id);
		}
		g_ws.pim.hp.updateGuiTotals(true, g_ws);
		processAllContingents=true;
    	BaseElvis.logAlert.exec(getTransactionNumber(), 60, "VOID",
    			"ITEM: " + pluArray[id - 1].code,  g_ws.operator_id, "SAM", g_ws);
	}//voidItem


	public boolean updateItemPrice(int id, JsonNode jn, Sam_2 ws) {
		String szNewPrice = null;
		try {
			szNewPrice = jn.getStringValue(new Object[] { "usrInp" });
		} catch (Exception e) {
			SamMain.logger.info("Invalid user input price NOT updated");
			return false;
		}
		int n0Reason = 0;

		// A missing or non-numeric reason keeps 0; NumberFormatException is an
		// IllegalArgumentException, so both are caught here.
		try {
			String szReason = jn.getStringValue(new Object[] { "reason" });
			n0Reason = Integer.parseInt(szReason);
		} catch (IllegalArgumentException e) {
			SamMain.logger.info("Reason code not present set default 0");
		}

		return updateItemPrice(id, n0Reason, szNewPrice, ws);
	}// updateItemPrice

	/**
	 * Replaces a line's unit price and moves the derived totals by the difference in extended
	 * price. Refused for a line with a manual discount, or when the new extended price would fall
	 * below the discount. In an offline refund transaction the entered price is negated.
	 */
	public boolean updateItemPrice(int id, int n0Reason, String szNewPrice, Sam_2 ws) {

		int newPrice;
		try {
			if (ws.T_Manager.isOfflineRefundXct())
				newPrice = Integer.parseInt(szNewPrice)*-1;
			else 
				newPrice = Integer.parseInt(szNewPrice);
		} catch (NumberFormatException e) {
			g_ws.dialogMsg(ws.lh.getMsg(51382, 0), ws.lh.getMsg(51383, 0), "notfound.png");
			return false;
		}
		int ori_itm_price = pluArray[id-1].price; 
		int ori_qty = pluArray[id-1].qty;		
		int ext_ori_price = ori_itm_price * ori_qty;
		int ext_new_price = newPrice *ori_qty;
		// After this check the discount is 0, so the test below reduces to refusing a negative
		// extended price outside offline refunds.
		if (pluArray[id - 1].discount != 0) {

			if (!ws.sellItem.isResumeInProgress()) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51617, 0)+ "<BR>" +
						ws.lh.getMsg(51619, 0) + "<BR>" +
						ws.lh.getMsg(51620, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
			return false;
		}
		if (!ws.T_Manager.isOfflineRefundXct()) { 
			if (ext_new_price < pluArray[id - 1].discount) {
				if (!ws.sellItem.isResumeInProgress()) {
					g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(141, 0), "notfound.png");
				}
				BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is "+id);
				return false;
			}
		}
		// The line leaves the VAT table at its old price and is added back at the new one after
		// the update, so the VAT entry moves by the difference.
		updateVatTable(pluArray[id - 1], true); // true if remove, false
		// if add item

		if ((pluArray[id - 1].origprice == null ) ||
				(Integer.parseInt(pluArray[id - 1].origprice) == 0))
		{
			// The first override keeps the pre-override price in origprice; later overrides leave
			// it, unless it is missing or 0.
			pluArray[id - 1].origprice = pluArray[id - 1].price+""; 
		}
		if (ws.T_Manager.isOfflineRefundXct())
			pluArray[id - 1].price = Integer.parseInt(szNewPrice)*-1;
		else 
			pluArray[id - 1].price = Integer.parseInt(szNewPrice);
		pluArray[id - 1].n0reasonCode = n0Reason;	
		SamMain.logger.info("CURRENT Running Total: " + runningTotal
				+ " Balance Due: " + balanceDue
				+ " celiac amt: " + celiacAmount
				+ " maxTicketAmount: " + maxTicketAmount
				+ " maxPercTicketAmount: " + maxPercTicketAmount);		

		// Example: 2 x 300 changed to 2 x 250 lowers runningTotal and balanceDue by 100.
		runningTotal = runningTotal - ext_ori_price + ext_new_price;
		balanceDue = balanceDue - ext_ori_price + ext_new_price;

		int lineDiscount;
		
		// Combo lines (itemType 13) count no line discount; others read it with mode 2.
		if(pluArray[id -1].itemType == 13)
			lineDiscount = 0;
		else{
			HandlePromo hp = g_ws.pim.hp;
			lineDiscount = hp.getDiscountsForThisEntry(id, 2, 0, false);
		}
		if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
			{				
				maxTicketAmount = maxTicketAmount - ext_ori_price +ext_new_price - lineDiscount;			
			}
			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
			{
				if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
					maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
					maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
					maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);				
			}
		}

		if (pluArray[id-1].bl_celiac) celiacAmount = celiacAmount - ext_ori_price + ext_new_price  - lineDiscount;	

		SamMain.logger.info("UPDATED Running Total: " + runningTotal
				+ " Balance Due: " + balanceDue
				+ " celiac amt: " + celiacAmount
				+ " maxTicketAmount: " + maxTicketAmount
				+ " maxPercTicketAmount: " + maxPercTicketAmount);

		String sprice = ws.formatCurrency.getFormatted(newPrice);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Id", id),
				new ParmVal("PRICE",sprice));

		ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
				
		//update Modifiers/child
		g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);
		g_ws.pim.hp.updateGuiTotals(false, ws);
		
		updateVatTable(pluArray[id - 1], false); // true if remove, false
		// if add item

		BaseElvis.logAlert.exec(this.getTransactionNumber(),
				50,
				"PRICEOVERRIDE",
				"Item:" + pluArray[id - 1].code + " Price:"
				+ ori_itm_price + "Forced:" + pluArray[id - 1].price,
				ws.operator_id,
				"SAM",ws );
		return true;
	}

	/**
	 * Targets the newest live line from getLastSoldItemIndex, converted to a 1-based id. A usrInp
	 * that is not a number throws NumberFormatException from parseInt.
	 */
	public boolean updateItemQty(int id, JsonNode jn, Sam_2 ws) {

		int index = 0;
		index = getLastSoldItemIndex();
		if (index == -1) {
			BaseElvis.logger.severe("MISSING itemInd property set! Please check code!");
			return false;
		}
		String szQty;
		try {
			szQty = jn.getStringValue("usrInp");
		} catch (IllegalArgumentException e) {
			BaseElvis.logger.warning("usrInp field not found inside JSON");
			return false;
		}

		BaseElvis.logger.info("Updating index "+index+  " set quantity = "+ szQty);
		return updateItemQty(index + 1, Integer.parseInt(szQty), ws);
	}

	
	/**
	 * Sets a new quantity. Refused for a line with a manual discount, for a quantity of 0 or less,
	 * or when price x qty would not cover the manual discount net of the automatic one. Totals
	 * move by unit price x quantity difference: 150 x 2 to 150 x 5 adds 450.
	 */
	public boolean updateItemQty(int id, int qty, Sam_2 ws) {

		int ori_itm_price = pluArray[id-1].price; 
		int ori_qty = pluArray[id-1].qty;
		int new_qty = qty;
		int new_itm_price = ori_itm_price * new_qty;
		
		HandlePromo hp = g_ws.pim.hp;
		// Mode 1 returns the automatic discount already applied to this line.
		int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
	
		if (pluArray[id - 1].discount != 0) {

			if (!ws.sellItem.isResumeInProgress()) {
				ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51618, 0)+ "<BR>" +
						ws.lh.getMsg(51619, 0) + "<BR>" +
						ws.lh.getMsg(51620, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
			return false;
		}

		if (new_qty <= 0) {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(142, 0), "notfound.png");
			return false;
		}
		SamMain.logger.info("New qty: " + new_qty + " Ext Price:"+
				(pluArray[id -1].price * new_qty) +
				" - (" + pluArray[id -1].discount + " - " + automaticDisc + ")");
		
		if (pluArray[id - 1].price * new_qty < 
				pluArray[id - 1].discount - automaticDisc) {
			if (!ws.sellItem.isResumeInProgress()) {
				g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),	g_ws.lh.getMsg(141, 0), "notfound.png");
			}
			BaseElvis.logger.warning("Blocked attempt to set negative price on item with manual discount. itemInd is "+id);
			return false;
		}

		HandlePromo hpLine = g_ws.pim.hp;
		int lineDiscount = hpLine.getDiscountsForThisEntry(id, 2, 0, false);
		
		if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
			if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
			{				
				maxTicketAmount = maxTicketAmount - ori_itm_price * ori_qty + new_itm_price  - lineDiscount;			
			}
			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
			{
				if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
					maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
					maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
				}
				else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
					maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
				}
				SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " new_discount " + lineDiscount);				
			}
		}
	
		if (pluArray[id -1].bl_celiac) celiacAmount = celiacAmount - ori_itm_price * ori_qty + new_itm_price  - lineDiscount;	

		// The VAT entry is removed before the quantity changes and added back afterwards, because
		// updateVatTable reads price and qty from the line itself.
		updateVatTable(pluArray[id - 1], true); // true if remove, false
		// if add item

		pluArray[id - 1].qty = qty;
		runningTotal = runningTotal - ori_itm_price*ori_qty + new_itm_price;
		balanceDue = balanceDue - ori_itm_price*ori_qty + new_itm_price;
		// itemCount follows the quantity difference, so getItemCount stays in step.
		itemCount = itemCount - ori_qty + new_qty;

		
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Id", id+""),
					new ParmVal("QUANTITY", qty+""));

			ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0 ,ws);
		
		g_ws.pim.hp.updateGuiTotals(false, ws);
		//update Modifiers/child
		g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);


		updateVatTable(pluArray[id - 1], false); // true if remove, false
		// if add item




		return true;
	}






	/**
	 * Asks the operator for a new quantity or weight through inputWithDecimalQty. Count units
	 * replace qty; measure units replace weight and re-price the line from origprice. Combo (13)
	 * and multipack (14) lines are refused with a message.
	 */
	public boolean updateItemUnitAndPrice(int id, Sam_2 ws) {
		int usrInp = 0;
		
		int sellingPrice = pluArray[id-1].price;
		int origQty = pluArray[id-1].qty; 
		int newItemPrice = 0;
		
		HandlePromo hp = g_ws.pim.hp;
		int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
		
		boolean updateQty = false;
		boolean updateWeight = false;
		
		if (pluArray[id-1].itemType != 13 && pluArray[id-1].itemType != 14) {
			if (pluArray[id - 1].discount != 0) {
		
				if (!ws.sellItem.isResumeInProgress()) {
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51618, 0)+ "<BR>" +
							ws.lh.getMsg(51619, 0) + "<BR>" +
							ws.lh.getMsg(51620, 0), "notfound.png");
				}
				BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. itemInd is "+id);
				return false;
			}
		
			ItemUnitDescrAndDecimals descrAndDec = ws.sellItem.getUnitDescrAndDecimals(pluArray[id-1].n0_unit_type, pluArray[id-1].code);
		
			// -1 means the operator went back and 0 stops without any change; input that is not a
			// number throws.
			usrInp = Integer.parseInt(ws.sellItem.inputWithDecimalQty(pluArray[id-1].n0_unit_type));
		
			if (usrInp == -1) {
				SamMain.logger.info("User has pressed BACK BUTTON");
				return false;
			}
		
			if (usrInp == 0) {
				SamMain.logger.info("User has pressed 0. Do not continue");
				return false;
			}
			if (pluArray[id - 1].price * usrInp < 
					pluArray[id - 1].discount - automaticDisc) {
					g_ws.dialogMsg(g_ws.lh.getMsg(31, 0),	g_ws.lh.getMsg(141, 0), "notfound.png");
					SamMain.logger.warning("Negative price NOT allowed. Do not continue");
				return false;
			}
		
			SamMain.logger.info("Item Index: "+ id+ " original qty: "+ origQty+ " Selling price: "+ sellingPrice + 
					" pluArray[id - 1].origprice: "+ pluArray[id - 1].origprice
					+ " new unit value "+ usrInp+ " unit type "+pluArray[id - 1].n0_unit_type);
			
			// The old amount leaves the VAT table before the line changes and is re-added at the
			// end.
			updateVatTable(pluArray[id - 1], true); // true if remove, false

			switch (pluArray[id - 1].n0_unit_type) {
			// unit types sold by count: the input is a quantity
			case 0:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				pluArray[id - 1].qty = usrInp;
				newItemPrice = sellingPrice * usrInp;
				itemCount = itemCount - origQty + usrInp;
				
				updateQty = true;
				SamMain.logger.info("UPDATED quantity " + pluArray[id - 1].qty + " Itemcount " + itemCount);
				break;
			// unit types sold by measure: the input is a weight with the unit's decimals
			case 2:
			case 3:
			case 30:
			case 32:
			case 59:
				pluArray[id - 1].weight = usrInp;
		
				// Price = origprice x weight / 10^decimals, rounded. Example: origprice 1290 and
				// weight 1500 with 3 decimals give 1290 x 1500 / 1000 = 1935. qty and itemCount
				// stay as they were.
				newItemPrice = pluArray[id - 1].price = (int) Math.round( (Integer.parseInt(pluArray[id - 1].origprice) * usrInp) / Math.pow(10D, descrAndDec.n0_decimals_amount) );

				SamMain.logger.info("UPDATED weight " + pluArray[id - 1].weight);

				updateWeight = true;
				break;
		
			default:
				pluArray[id - 1].qty = usrInp;
				newItemPrice = sellingPrice * usrInp;
				itemCount = itemCount - origQty + usrInp;
				SamMain.logger.info("***UPDATED Itemcount " + itemCount);

				updateQty = true;
				break;
			}
		
			SamMain.logger.info("CURRENT Running Total: " + runningTotal
					+ " Balance Due: " + balanceDue
					+ " celiac amt: " + celiacAmount
					+ " maxTicketAmount: " + maxTicketAmount
					+ " maxPercTicketAmount: " + maxPercTicketAmount);
			
			
			// For weighed units newItemPrice is the whole line price, while the old side is price
			// x qty; the two sides match when qty is 1.
			runningTotal = runningTotal - sellingPrice * origQty + newItemPrice;
			balanceDue = balanceDue - sellingPrice * origQty + newItemPrice;
		
			HandlePromo hpLine = g_ws.pim.hp;
			int lineDiscount = hpLine.getDiscountsForThisEntry(id, 2, 0, false); 

			if (pluArray[id -1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {				
				if(!(lineDiscount != 0 && g_ws.deviceOptions.excludeDiscountedItemFromTicket))
				{
					maxTicketAmount = maxTicketAmount - sellingPrice * origQty + newItemPrice;			
				}
				if(g_ws.deviceOptions.maxPercPayableWithTicket > 0)
				{
					if(g_ws.deviceOptions.n0_perc_disc_mode == 1){
						maxPercTicketAmount = (int) Math.ceil( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
					}
					else if (g_ws.deviceOptions.n0_perc_disc_mode == 0){
						maxPercTicketAmount = Math.round( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100 );
					}
					else if (g_ws.deviceOptions.n0_perc_disc_mode == -1){
						maxPercTicketAmount = (int) Math.floor( maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket / 100);
					}
					SamMain.logger.info("UPDATED maxPercTicketAmount " + maxPercTicketAmount + " item discount " + lineDiscount);				
				}
			}
		
			if (pluArray[id-1].bl_celiac) celiacAmount = celiacAmount - sellingPrice * origQty + newItemPrice;	
		
			SamMain.logger.info("UPDATED Running Total: " + runningTotal
					+ " Balance Due: " + balanceDue
					+ " celiac amt: " + celiacAmount
					+ " maxTicketAmount: " + maxTicketAmount
					+ " maxPercTicketAmount: " + maxPercTicketAmount);
		
			if (updateQty)
			{
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
						new ParmVal("Id", id+""),
						new ParmVal("QUANTITY", usrInp+""));
				ws.jsonFactory.sendJson("GUI", "QUANTITY", parm, null, null, 0, ws);
			} 
			else if (updateWeight) {
				String sprice = ws.formatCurrency.getFormatted(pluArray[id - 1].price);
				JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
						new ParmVal("Id", id),
						new ParmVal("PRICE", sprice));
				ws.jsonFactory.sendJson("GUI", "PRICE", parm, null, null, 0, ws);
			}
		
			g_ws.pim.hp.updateGuiTotals(false, ws);
			//update Modifiers/child
			g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id -1]);
			updateVatTable(pluArray[id-1], false);	
		
			return true;
		} else {
			g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), "Modifica quantit\u00e0 non ammessa", "notfound.png");
			SamMain.logger.warning("Change quantity for COMBO item NOT allowed. Do not continue");
			return false;
		}

}

    /**
     * Writes a temporary total-discount promotion for this terminal into promodef.action, valid
     * one hour from the transaction start, after deleting this terminal's promos left from other
     * transactions in this store. When the insert fails it updates the reward value of this
     * transaction's promo instead. PIM gets the balance only when a transaction was already
     * running.
     */
    public void injectManualTotPromo(String reason, String descr, String rwdType, String rwd, boolean isEcommerce, Sam_2 ws) {
        String szQuery, szPromoFunction = "apply_promo_on_total";
        String szHostId;
        String q_result;
        String deleteOld = "";
        int myStore;

        if(isEcommerce) {
            szPromoFunction = "apply_promo_on_total_ecommerce";
        }

        // Without a usable description (null or shorter than 2 characters) the reward type picks
        // one; 1310 also becomes reward type 310.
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
        try {
            // Both values go into the SQL unquoted, so they are normalized through BigDecimal; a
            // value that is not a number aborts the injection, and null becomes SQL null.
            rwdTypeValue = sqlNumber(rwdType);
            rwdValue = sqlNumber(rwd);
        } catch (NumberFormatException e) {
            MainElvis.logger.severe("Invalid reward type or value for manual promo: " + rwdType + " / " + rwd);
            return;
        }
        String transactionNumber = sqlText(String.valueOf(ws.T_Manager.getTransactionNumber()));

        // No start time yet means the discount is being set before any item, so the start is fixed
        // now. That also sets dtStartOfTransaction for the sale that follows.
        boolean isBeforeTransaction = dtStartOfTransaction == null;
        dtStartOfTransaction = dtStartOfTransaction == null ? new Date() : dtStartOfTransaction;
        // 60 x 60 x 1000 ms: the promo ends one hour after the start.
        Date endDate = new Date(dtStartOfTransaction.getTime() + 60 * 60 * 1000);  // PromoDate added +1h
        String dtStartOfPromo = simpleDateformat.format(dtStartOfTransaction);
        String dtEndOfPromo = simpleDateformat.format(endDate);
        szHostId = reason + "-" + ws.T_Manager.getTransactionNumber() + "-MANINJ";
        myStore = ws.LookupStore_id != 0 ? ws.LookupStore_id : ws.Store_id;

        // The new id is computed inside the insert: MAX(n0_id) + 20000, or 20001 on an empty
        // table.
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

        // Delete manual promos of this terminal in this store left over from other transactions
        deleteOld = "DELETE FROM promodef.action WHERE sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '" + sqlText(String.valueOf(ws.device_id.deviceid)) + "' AND sz_updated_by <> '" + transactionNumber + "'" + " AND n0_store_id = " + myStore;

        SamMain.logger.info("Delete old manual promo: " + deleteOld);
        q_result = SendYB.execute(1001, deleteOld, ws);

        SamMain.logger.info("Injecting promo: " + szQuery);
        q_result = SendYB.execute(1001, szQuery, ws);


        MainElvis.logger.info("Executed query with result-> " + q_result);



        // The UPDATE matches this transaction, terminal and reward type, so repeating a discount
        // of the same type changes the existing value instead of adding a row.
        if (!BaseElvis.isQueryResultOk(q_result)) {
            MainElvis.logger.severe("SQL Error occurred while inserting temporary promo! Attempting update....");
            // The insert failed: update the reward value of this transaction's promo instead.
            szQuery = "UPDATE promodef.action SET n0_reward_value = " + rwdValue + " WHERE sz_updated_by = '" + transactionNumber
                    + "' AND sz_trigger_code_type = 'TERM_ID' AND sz_trigger_code = '" + sqlText(String.valueOf(ws.device_id.deviceid)) + "' AND n0_reward_id = " + rwdTypeValue;
            q_result = SendYB.execute(1001, szQuery, ws);
            MainElvis.logger.info("Executed UPDATE query with result-> " + q_result);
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
     * Prepares a numeric string for direct use in SQL: trims it and prints it without an exponent,
     * so " 1E+3 " becomes "1000". Throws NumberFormatException for anything else.
     */
    private static String sqlNumber(String value) {
        if (value == null) {
            return "null";
        }
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Doubles single quotes for use inside a SQL string literal; a null argument becomes the text
     * "null".
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the newest promo id whose host id contains hostid, or 0. ILIKE ignores case, and %
     * or _ inside hostid act as wildcards. A failed query is only logged; the result is still
     * checked for "NO RECORD FOUND" before parsing.
     */
    int getLastPromoId(String hostid, Sam_2 ws) {
        String szQuery;
        String q_result;
        szQuery = "SELECT * FROM promodef.action WHERE sz_host_id ilike '%" + String.valueOf(hostid).replace("'", "''") + "%' ORDER BY n0_id DESC LIMIT 1";
        q_result = SendYB.execute(1003, szQuery, ws);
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

    /**
     * Deletes that single newest match by id; 0 means nothing matched and nothing is deleted.
     */
    public void deleteSalesBridgeLocalPromo(String hostid, Sam_2 ws) {
        int index = getLastPromoId(hostid, ws);
        if (index == 0) return;

        String szQuery = "DELETE FROM promodef.action WHERE n0_id = " + index;
        String q_result = SendYB.execute(1001, szQuery, ws);
        if (!BaseElvis.isQueryResultOk(q_result) || q_result.length()<10) {
            Sam_2.logger.info("Error executing query:"+szQuery);
        }
    }

    /**
     * A limit of 0 or less disables that check. Reward types other than 1, 309 and 310 are never
     * over the limit. Example: an item percentage limit of 2000 with newManDisc 2500 refuses and
     * shows the limit message.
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
        // The amount input is used for type 310 and the percentage input otherwise. rCodes
        // supplies the reason for val >= 1, with a description ending in "-val".
        String szManDisc = ((szRwdType.equalsIgnoreCase("310")) ? Integer.toString(manualDiscAmt) : Integer.toString(manualDiscPerc));
        int newManTotDisc = Integer.parseInt(szManDisc);
        if (val == -1) {
            // default reason for manual discount
            szReason = "1";
        } else {
            szReason = rCodes[val - 1].code;
            String szv = String.valueOf(val);
            szReasonDescr = rCodes[val - 1].descr.trim() + "-" + szv;
        }

        if (discountOverLimit(1, szRwdType, newManTotDisc)) return false;

        // An allowance larger than the balance due is refused. A percentage is refused outside 1
        // to 10000.
        if (("310".equalsIgnoreCase(szRwdType)) && getBalanceDue() < newManTotDisc) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), g_ws.lh.getMsg(140, 0), "notfound.png");
            return false;
        }
        if (("309".equalsIgnoreCase(szRwdType)) && (newManTotDisc <= 0 || newManTotDisc > 10000)) {
            g_ws.dialogMsg(g_ws.lh.getMsg(31, 0), ws.lh.getMsg(50252, 0) + newManTotDisc + ws.lh.getMsg(51607, 0), "notfound.png");
            return false;
        }


        // Tiene conto del perc_disc_mode: il tipo di reward passato a elvis dipende dall'arrotondamento
        if (("309".equalsIgnoreCase(szRwdType))) {
            // The percentage type follows the rounding mode: 1 gives 329, 0 gives 309, -1 gives
            // 339; any other mode keeps 309.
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

    /**
     * Applies a manual discount to line id (1-based): an amount when manualDiscAmt is set,
     * otherwise a percentage of the line net of automatic discounts. The result replaces, rather
     * than adds to, any earlier manual discount on the line. Refused when over the limit or larger
     * than price x qty minus the automatic discount.
     */
    public boolean updateManualDiscount(int id, int val, Sam_2 ws) {
        String szReason = "";
        String szReasonDescr = "";
        String szRwdType = "";
        float perDisc = 0;

        String szManDisc = (manualDiscAmt != 0 ? Integer.toString(manualDiscAmt) : Integer.toString(manualDiscPerc));

        float percOff = 0;
        int ori_discount = pluArray[id-1].discount;
        int newManDisc = Integer.parseInt(szManDisc);
        // Sconto automatico già applicato alla riga
        HandlePromo hp = ws.pim.hp;
        int automaticDisc = hp.getDiscountsForThisEntry(id, 1, 0, false);
        int totDiscItem = getDiscItemSum();

        // Device type 28 and val -1 use reason 1 with the default description.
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
            // Example: 2 x 499 with 100 automatic discount at 15 percent gives (998 - 100) x 15 /
            // 100 = 134.7, which becomes 135 with mode 1 or 0 and 134 with mode -1.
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

        // The discount map receives the final amount, reason, description and reward type before
        // the line field changes.
        ws.pim.hp.updManualDiscountMap(id, newManDisc, szReason, szReasonDescr, (int)percOff, szRwdType);

        pluArray[id - 1].discount = newManDisc;

        //Ricalcolo parametri voucher
        if ((pluArray[id - 1].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly)) {
            // With excludeDiscountedItemFromTicket the whole line leaves the ticket total.
            // Otherwise the old manual discount is given back and the new one taken off: changing
            // 50 to 80 lowers it by 30.
            if(ws.deviceOptions.excludeDiscountedItemFromTicket) {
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
        // The old manual discount is swapped for the new one in discItemSum, so discounting the
        // same line again does not stack.
        totDiscItem += pluArray[id - 1].discount;
        setDiscItemSum(totDiscItem);
        // Mando al gui lo sconto
        String szdiscount = ws.formatCurrency.getFormatted(automaticDisc +  pluArray[id - 1].discount);
        // The GUI line id comes from ws.lastId when it is set, otherwise from the line id.
        ParmVal PLU = new ParmVal("Id", Integer.parseInt((ws.lastId != null ? ws.lastId : Integer.toString(id))));
        ParmVal PRICE = new ParmVal("Discount", szdiscount);
        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(PLU, PRICE);
        ws.jsonFactory.sendJson("GUI", "DISCOUNT", parm, null, null, 0, ws);
        g_ws.pim.hp.updateGuiTotals(false, ws);
        g_ws.pim.hp.sendModifierToPim(id, 1, pluArray[id-1]);
        // Rimetto la riga nella tabella IVA
        updateVatTable(pluArray[id-1], false);
        SamMain.logger.info("UPDATED Running Total: " + runningTotal + " Balance Due: " + balanceDue + " celiac amt: "  + celiacAmount + " maxTicketAmount: "  + maxTicketAmount + " maxPercTicketAmount: " + maxPercTicketAmount);
        manualDiscAmt = 0;
        manualDiscPerc = 0;
        return true;
    }


    /**
     * Adds disc to discRefundItem, which raises getNetTotal by the same amount, and sends the line
     * with modifier mode 6.
     */
    public void handleReturnDiscounts(int id, int disc, String reason, String reasonDescr, Sam_2 ws) {
        int totDiscItem = getDiscRefundItem();
        totDiscItem += disc;
        setDiscRefundItem(totDiscItem);
        g_ws.pim.hp.sendModifierToPim(id, 6, pluArray[id-1]);
    }

    /**
     * Stamps the start time. For a sale it also opens the transaction in PIM, sets transInProgress
     * and starts new meal-voucher lists. performDailyClosure calls it with false only to timestamp
     * the closure records.
     */
    public void initStartOfTransaction(boolean isSaleTransaction) {
        dtStartOfTransaction = date = new Date();
        SamMain.logger.info("[XACTManager] START Transaction Date: " + simpleDateformat.format(date) );
        szStartOfTransaction = simpleDateformat.format(date);
        if(isSaleTransaction) {
            g_ws.pim.hp.sendBeginXactToPim();
            transInProgress = true;

            Drawer.setCloseDialog(false);
            upbMealVouchers = new ArrayList<AcceptedMealVouchers>();
            /* Inizializzazione buoni tabacchi. */
            UPBRequest.usedVoucher = new ArrayList<>();
        }
    }

	/**
	 * Appends a line and returns its 1-based id, the new itemLines. It starts the transaction if
	 * needed and applies VAT-exemption pricing. Unless the line is disabled, it adds the line to
	 * the totals, ticket and celiac amounts and the VAT table.
	 */
	public int addItem(Plu plu,int rcvdQty,boolean disabled) {
		Plu p = plu;
		int deviceType = g_ws.getDeviceType();
		// Sets the status text directly instead of through detectSamStatus, so the relay is not
		// updated here.
		setSamStatus("SELLING");	
		if(!transInProgress)
			initStartOfTransaction(true);
		//VAT EXEMPTION
		if(g_ws.vex.getVatExemptRate() != -1) {
			if(!this.isExporter() && !this.isExemptCust())
				SamMain.logger.info("######Exempt rate "+g_ws.vex.getVatExemptRate()+ 
						 " Exempt code "+g_ws.vex.getVatExemptCode());
			else
				SamMain.logger.info("######Exempt rate "+g_ws.vex.getVatExemptRate());
		
			// Exemption pricing runs only when a rate is set and the price is non-zero.
			if(g_ws.vex != null) {
				if(p.price != 0) {
					BaseElvis.logger.info("Original price is "+p.price);
					p = g_ws.vex.computeVatExemptPrice(p);
					BaseElvis.logger.info("New price is "+p.price);
				}
			}
		}
		//Items of type 8, and of type 4 outside transaction type 13, are added disabled
		if((p.itemType == 8) || (p.itemType == 4 && xact_type != 13)) {
			disabled = true;
			// Disabled refund-voucher lines still count their quantity in refundVoucherCount.
			if(p.itemType == 4)
				refundVoucherCount += p.qty;
		}
		
		int qty = p.qty;
		pluArray[itemLines]= p;
		//For a negative price the original price is stored negated
		if(pluArray[itemLines].price < 0) {
			int intOrigPrice = 0;
			try {
				// A missing or non-numeric origprice becomes 0. Otherwise its sign flips: price
				// -500 with origprice "500" stores "-500".
				intOrigPrice = Integer.parseInt(pluArray[itemLines].origprice)*(-1);	
			}catch(NumberFormatException ne) {
				BaseElvis.logger.warning("Missing Original Price for item "+pluArray[itemLines].code+" set it to zero");
				intOrigPrice = 0;
			}		
			pluArray[itemLines].origprice = ""+intOrigPrice;
		}
		//////////////// KITCHEN ///////////////////////////////////////////
		if(deviceType == 17 || deviceType == 24) {
			// Device types 17 and 24 tag each line with the current kitchen.
			// atleastOneItemToKitchen and the paid marking in resetAll read the tag.
			int myKitchen = g_ws.sellItem.getKitchen(); 
			BaseElvis.logger.finest("SETTING Kitchen  "+myKitchen);
			pluArray[itemLines].n0Kitchen = myKitchen;
		}

    	//Trim the code
    	pluArray[itemLines].code = pluArray[itemLines].code.trim();
    	SamMain.logger.fine("Code "+pluArray[itemLines].code  + " price "+pluArray[itemLines].price+
    			" disabled "+disabled + " maxTicketAmount "+maxTicketAmount);
    	if(!disabled) {
    		// The discount is read for itemLines + 1, the 1-based id this line is about to get.
    		int discount = g_ws.pim.hp.getDiscountsForThisEntry(itemLines+1,2,0,false);
    		// itemType 19 lines add no money but still count as sold units.
    		if(pluArray[itemLines].itemType != 19) {
	    		runningTotal += (pluArray[itemLines].price*qty);
	    		balanceDue += (pluArray[itemLines].price*qty);
	    		if(pluArray[itemLines].discountable)
	    			discountableTotal += (pluArray[itemLines].price*qty);
    		}
    		itemCount += qty;
    		if(pluArray[itemLines].itemType == 13)
    			comboItemCount += qty;
    		// Example: 2 x 500 with a 100 discount adds 900 to maxTicketAmount. With
    		// excludeDiscountedItemFromTicket the discounted line adds nothing.
    		if(pluArray[itemLines].ticket_payable || !g_ws.deviceOptions.ticketPayableOnly) {
    			
    			if(discount == 0 || !g_ws.deviceOptions.excludeDiscountedItemFromTicket)
    				maxTicketAmount += (pluArray[itemLines].price*qty) - discount;
    			// Calculate the max % that can be paid via ticket
    			if(g_ws.deviceOptions.maxPercPayableWithTicket > 0) {
    				if(g_ws.deviceOptions.n0_perc_disc_mode  == 1) 
    					maxPercTicketAmount = (int)Math.ceil(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
    				else if(g_ws.deviceOptions.n0_perc_disc_mode  == 0) 
    					maxPercTicketAmount = Math.round((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100);
    				else if(g_ws.deviceOptions.n0_perc_disc_mode  == -1) 
    					maxPercTicketAmount = (int)Math.floor(((maxTicketAmount * g_ws.deviceOptions.maxPercPayableWithTicket)/100));
    			}
    			
    			SamMain.logger.fine("maxTicketAmount "+maxTicketAmount+" maxPercTicketAmount "+ maxPercTicketAmount + 
    					" discount "+discount);
    		}
    		// The celiac sum takes the extended price minus the same line discount.
    		if(pluArray[itemLines].bl_celiac)
	    		celiacAmount += (pluArray[itemLines].price*qty) - discount;
    	}
		// Incremented after all writes to pluArray[itemLines], so the new line's id is the
		// incremented value.
		itemLines++;
		SamMain.logger.info("index " + (itemLines-1)+") Vat "+pluArray[itemLines-1].vatcode + " price "+pluArray[itemLines-1].price+
				" origprice "+pluArray[itemLines-1].origprice+ " disc "+pluArray[itemLines-1].discount+" qty "+pluArray[itemLines-1].qty+" "
						+ "itemCount "+itemCount);	
		//Combo items (type 13) enter the vat table with a zero price
		if(!disabled) {
			int savePrice = 0;
			if(pluArray[itemLines-1].itemType == 13)
				if(pluArray[itemLines-1].price != 0) {
					savePrice = pluArray[itemLines-1].price;
					pluArray[itemLines-1].price  = 0;
				}	
			updateVatTable(pluArray[itemLines-1],false);
			if(savePrice != 0)
				pluArray[itemLines-1].price = savePrice;
		}
		return itemLines;
	}
	
	/**
	 * 
	 * @param p (Plu entry)
	 * @return p (Plu entry of department prevalent vat)
	 */
	public Plu getPrevalentVatFromDept(Plu p) {
		Plu pluWithVat = new Plu();
		TmpData[] vat;
		
		// Takes the prevalent VAT of the first department row of this logo (LIMIT 1, no ordering).
		// It writes vat and vatcode into the given Plu itself. A failed query, or a null parse,
		// sets "2200" and code 3, and a failed query also raises an alert.
		String szQuery = "SELECT n0_id as id, n0_vat_percentage as descr FROM elvispos.vat_tax_rates WHERE n0_id "+
						 "= (SELECT n0_prevalent_vat FROM elvispos.departments where n0_logo_id ="+g_ws.Logo_id+
						 " LIMIT 1)";
		String q_result = SendYB.execute(1003, szQuery, g_ws);
		pluWithVat = p;
		//Process result
		MainElvis.logger.info("Prevalent VAT Result: "+q_result);

		if(BaseElvis.isQueryResultOk(q_result) ) {			
			vat = (TmpData[])BaseElvis.gson.fromJson(q_result,TmpData[].class);
			if(vat == null) {
				pluWithVat.vat = "2200";
				pluWithVat.vatcode = 3;
			}else {
				pluWithVat.vat = vat[0].descr;
				pluWithVat.vatcode = Integer.parseInt(vat[0].id);
			}
		}else {
			BaseElvis.logAlert.exec(getTransactionNumber(),10,"PREVALENT-VAT","Missing prevalent_vat value in elvispos.departments table for LOGO "+g_ws.Logo_id,g_ws.operator_id,"SAM",g_ws);
			MainElvis.logger.warning("Missing prevalent_vat value in elvispos.departments table for LOGO "+g_ws.Logo_id);
			pluWithVat.vat = "2200";
			pluWithVat.vatcode = 3;
		}
		
		return pluWithVat;
	}
	/**
	 * Falls back to 2200 after an alert when the code has no rate.
	 */
	public int getVatPerc(int code) {

		String szQuery = "SELECT n0_vat_percentage FROM elvispos.vat_tax_rates WHERE n0_id = "+code;
		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		SamMain.logger.fine("Executing " +szQuery);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);
		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT","Missing key "+code+ " inside elvispos.vat_tax_rates. Assuming VAT 22%",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing key "+code+ " inside elvispos.vat_tax_rates. Assuming VAT 22%");
		return (2200);
	}

	/**
	 * Returns the first RT department for this VAT percentage in the company, from logo-specific
	 * or generic rows (LIMIT 1, no ordering). Falls back to 4, with an alert except on device type
	 * 28.
	 */
	public int getRTDeptId(int vatpercentage) {

		String szQuery = "SELECT n0_rt_department_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = "+vatpercentage+
				" AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+" OR n0_logo_id IS NULL) LIMIT 1";
		String q_result = SendYB.execute(1002, szQuery, g_ws,g_ws.dbManager,SamMain.pgPool);
		SamMain.logger.info("Found RT dept ID  " +q_result+ " for VAT "+vatpercentage);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);
		SamMain.logger.severe("Missing definition of RT department for vat "+vatpercentage+ " assuming default RT dept "+4);
		if(g_ws.getDeviceType() != 28)
			BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing RT Department","Missing definition of RT department for vat "+vatpercentage+ " assuming default RT dept "+4,g_ws.operator_id,"SAM",g_ws);
		return (4);
	}

	/**
	 * Returns the first 0 percent rate of the company and logo, or -1 when none is defined.
	 */
	public int getVatExemptID() {
		String szQuery = "SELECT n0_id FROM elvispos.vat_tax_rates WHERE n0_vat_percentage = 0 "+
						 "AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+
						 " OR n0_logo_id IS NULL) LIMIT 1";
		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		if( BaseElvis.isQueryResultOk(q_result) ) {
			SamMain.logger.fine("Result "+q_result);
			return Integer.parseInt(q_result);
		}
		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT 0%","Missing definition of vat exmption. Assuming VAT 22%",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing definition of vat exmption. Assuming VAT 22%");
		return (-1);
	}

	/**
	 * Maps an external tax code to the local n0_id; -1 when undefined.
	 */
	public int getElvisVatCode(int code) {

		String szQuery = "SELECT n0_id FROM elvispos.vat_tax_rates WHERE sz_tax_code = '"+code+"'"+
						" AND n0_company_id = "+g_ws.Company_id+" AND (n0_logo_id = "+g_ws.Logo_id+" "+
						"OR n0_logo_id IS NULL) LIMIT 1";

		SamMain.logger.fine("Executing " +szQuery);
		String q_result = SendYB.execute(1002, szQuery, g_ws);
		SamMain.logger.fine("result: "+q_result);
		if( BaseElvis.isQueryResultOk(q_result) )
			return Integer.parseInt(q_result);

		BaseElvis.logAlert.exec(getTransactionNumber(),10,"Missing VAT Def.","Missing definition of vat code "+code+".",g_ws.operator_id,"SAM",g_ws);
		SamMain.logger.severe("Missing definition of vat code "+code+".");
		return (-1);	
	}
	/**
	 * Returns "TBD" when the id has no description.
	 */
	public String getVatDescription(int id) {

		String szQuery = "SELECT sz_default_descr FROM elvispos.vat_tax_rates WHERE n0_id = "+id;
		String q_result = SendYB.execute(1002, szQuery, g_ws,g_ws.dbManager,SamMain.pgPool);
		SamMain.logger.fine("result: "+q_result+" for VAT id "+id);
		if( BaseElvis.isQueryResultOk(q_result) )
			return q_result;
		return "TBD";
	}
	/**
	 * Adds (voidEntry false) or removes the line's gross amount, price x qty minus manual
	 * discount, on the entry for its vatcode. The entry is created on first use with the next
	 * letter as identifier. A line with no VAT first takes the department's prevalent VAT.
	 */
	public void updateVatTable(Plu p,boolean voidEntry) {
		
		int itmPrice = p.price;
		int itmQty = p.qty;
		int itmManDisc = p.discount; //Manual discount amount 
		String vIdValue = "A";
		int charValue = (int)vIdValue.charAt(0);


		// For a negative price the manual discount is negated too: a refund of -500 with a
		// discount of 50 contributes -450.
		if(itmPrice < 0)
			itmManDisc = itmManDisc*(-1);
		
		VatTable vatEntry = vatTable.get(p.vatcode);
 
		if(vatEntry== null) {
			if(p.vat == null) {
				BaseElvis.logAlert.exec(getTransactionNumber(),10,"WRONG-VAT","PLU ["+p.code+"] with unknown vat-vatcode ["+p.vat+"-"+p.vatcode+"]",g_ws.operator_id,"SAM",g_ws);
				MainElvis.logger.warning("PLU ["+p.code+"] with unknown vat-vatcode ["+p.vat+"-"+p.vatcode+"] "
						+ "Checking prevalent vat for dept "+p.dept);
				// p is replaced by the returned object, and the lookup and the final put use its
				// prevalent vatcode.
				p = getPrevalentVatFromDept(p);
				SamMain.logger.info("Done get prevalent VAT "+p.vat);
				vatEntry = vatTable.get(p.vatcode);
			}
			
			if(vatEntry == null) {
				BaseElvis.logger.info("---> Creating new entry plu VAT: "+p.vat+ " VATCODE: "+p.vatcode+" VatTable SIZE: "+vatTable.size());
				vatEntry = new VatTable();
				vatEntry.vatPercentage = Integer.parseInt(p.vat); 
				vatEntry.taxCode = p.vatcode;
				vatEntry.taxDescription = getVatDescription(p.vatcode);
				// Identifiers follow the table size: with two entries present the new one gets
				// 'C'.
				vatEntry.taxIdentifier = String.valueOf((char)(charValue +vatTable.size()));
				vatEntry.rtDeptId = getRTDeptId(vatEntry.vatPercentage);
				vatEntry.amount =  itmPrice*itmQty-itmManDisc; 
			}else {
				int grossAmount =  itmPrice*itmQty-itmManDisc;
				vatEntry.amount += voidEntry ? -grossAmount: grossAmount;   				


			}
			SamMain.logger.info("Vat code is "+p.vatcode+" Vat is "+p.vat+" grossAmt: "+vatEntry.amount);	  
		}else {
			SamMain.logger.finer("- Initial value - Vat %%: "+vatEntry.vatPercentage+" amount: "+vatEntry.amount+" manual Disc: "+itmManDisc);
			int entry = itmPrice*itmQty-itmManDisc;
			vatEntry.amount += voidEntry ? -entry: entry; 
		}
		SamMain.logger.info("Vat %: "+vatEntry.vatPercentage+" grossAmt: "+vatEntry.amount+" manual Disc: "+itmManDisc);
		// Stores the entry under the line's vatcode; for an existing key it puts back the same
		// object.
		vatTable.put(p.vatcode,vatEntry);


	}
	/**
	 * Adjusts the VAT entry of a 1-based line id by a signed amount; insertRoundTotalDiscount
	 * passes -roundTotal. An entry created here gets no rtDeptId, so printing uses its VAT
	 * percentage.
	 */
	public void updateVatTable(String itemInd,int discount) {
		int ind = Integer.parseInt(itemInd)-1;
		String vIdValue = "A";
		int charValue = (int)vIdValue.charAt(0);
		VatTable vat = vatTable.get(pluArray[ind].vatcode);
		if(vat== null) {
			vat = new VatTable();
			vat.amount += discount;

			vat.vatPercentage = Integer.parseInt(pluArray[ind].vat); 
			vat.taxCode = pluArray[ind].vatcode;
			vat.taxDescription = getVatDescription(pluArray[ind].vatcode);
			vat.taxIdentifier = String.valueOf((char)(charValue +vatTable.size()));
			SamMain.logger.warning("Creating new VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
		}else {
			SamMain.logger.finer("Updating VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
			vat.amount += discount;
			SamMain.logger.finer("Updated VAT entry  %: "+vat.vatPercentage+" amt: "+vat.amount+" discount "+discount);
		}
		SamMain.logger.finest("Adjusting discounts Vat %: "+vat.vatPercentage+" amt: "+vat.amount);
		vatTable.put(pluArray[ind].vatcode,vat);
	}
	/**
	 * Clamps every negative VAT amount to 0.
	 */
	public void setNegativeVatToZero() {
		Set<Integer> vset = vatTable.keySet();
		for (Integer s : vset) {
			VatTable vat = vatTable.get(s);
			if(vat.amount < 0) {
				vat.amount = 0;
				vatTable.put(s,vat);
			}		
		}
	}
	public boolean isCustomerDefined() {
		if(customerArray.size() > 0)
			return true;
		return false;
	}
	/**
	 * Returns 0 or -1. With multiple cards allowed and fewer than 3 present, a repeated first
	 * loyalty code is refused. With a single card allowed, a second card is refused unless
	 * bl_last_card_win replaces the first. With multiple cards allowed and 3 or more present, the
	 * card is added without the duplicate check.
	 */
	public int addCustomer(Customer ca) {
		int errCode = 0;
		//MULTIPLE CARDS are allowed, Same Card is not accepted
		if(g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size() < 3) {
			// Return error if same card code is presented twice
			for (Customer c : customerArray) {
				if(ca.loyalty != null && c.loyalty != null && c.loyalty[0].sz_code.equalsIgnoreCase(ca.loyalty[0].sz_code)) {
					SamMain.logger.info("Case MULTIPLE Cards: CARD ALREADY PRESENT RETURN -1");
					return -1;
				}
			}
		}
		//SINGLE CARD is allowed, different cards are rejected. If bl_last_card_win is true then accept last card overriding first one.
		else if (!g_ws.deviceOptions.bl_multiple_cards_allwd && customerArray.size() > 0) {
			if(!g_ws.deviceOptions.bl_last_card_win) {
				g_ws.errorManager.exec("SAM", "0006", g_ws);
				return -1;
			}else {
				// Case ONLY ONE CARD is allowed AND bl_Last_card_win is true, then delete previous card
				customerArray.remove(0);	
				SamMain.logger.info("Case SINGLE Card: bl_last_card_win is active, REPLACE CARD");
			}
		}
		// Delivery info takes the customer's names and the email of the last contact of type 4;
		// address and time are cleared.
		if(ca.deliveryInfo != null) {
			ca.deliveryInfo.sz_name = ca.sz_first_name;
			ca.deliveryInfo.sz_lname = ca.sz_last_name;
			if(ca.contacts != null) {
				for(int i=0;i<ca.contacts.length;i++) 
					if(ca.contacts[i].n0_contact_type == 4)
						ca.deliveryInfo.sz_email = ca.contacts[i].sz_contact;
			}
			ca.deliveryInfo.sz_address = null;
			ca.deliveryInfo.sz_time = null;
		}
		customerArray.add(ca);
		
		// Logs the first customer's name, which is not the card just added when others were
		// present.
		SamMain.logger.info("ADD CUSTOMER CARD last_name = "+customerArray.get(0).sz_last_name);

		// Device type 10 is made ready to sell as soon as a customer is added.
		if(g_ws.getDeviceType() == 10)
			g_ws.readyToSell(g_ws);
		if(!isTransInProgress())
			initStartOfTransaction(true);

		// An unset sz_sex (char 0) is stored as 'K'.
		if(ca.sz_sex == 0)
			ca.sz_sex = 'K';

		//send Customer to PIM
		if(ca.loyalty != null) {
			// Only customers with a loyalty section reach PIM.
			g_ws.pim.hp.sendCustomerToPim(ca);
		}else {
			SamMain.logger.warning("Customer not sent to PIM because of missing loyalty section");
		}
		processAllContingents = true;
		return errCode;
	}
	/**
	 * Writes the same delivery details to every customer; each one must have deliveryInfo.
	 */
	public void updateCustomerDeliveryDetail(String email,String address,String time,int payment) {
		for (Customer c : customerArray) {
			c.deliveryInfo.sz_email = email;
			c.deliveryInfo.sz_address = address;
			c.deliveryInfo.sz_time = time;
			c.deliveryInfo.paid_amount = payment;
		}
	}
	public int getHowManyEmplDisc() {
		int howMany = 0;
		for(int e=0;e<itemLines;e++) {
			if( g_ws.rgh.getSzEmplDiscCode().equals( pluArray[e].code)) {
				if(!pluArray[e].voided)
					howMany++;
			}
		}
		return(howMany);

	}
	/**
	 * Sums the prices of live employee-discount lines and keeps the magnitude. logPrintMail then
	 * gives eligible items employeeDiscount / howManyEmployeeDisc in turn: two lines of -300 give
	 * 600 over 2, so the first eligible item gets 300.
	 */
	private void getEmployeeDiscounts() {
		employeeDiscount = 0;
		howManyEmployeeDisc = 0;
		for(int e=0;e<itemLines;e++) {
			if( g_ws.rgh.getSzEmplDiscCode().equals( pluArray[e].code)) {
				if(!pluArray[e].voided) {
					employeeDiscount += pluArray[e].price;
					howManyEmployeeDisc++;
				}
			}
		}
		employeeDiscount = Math.abs(employeeDiscount);
		SamMain.logger.fine("Empl. Disc found: "+howManyEmployeeDisc+" discount amount: "+employeeDiscount);
	}
	/**
	 * Returns the 1-based index of the highest-priced line, or 0 when no price is above zero. On a
	 * tie the first line wins, and voided lines are skipped.
	 */
	private int getMostExpensiveItem(Sam_2 ws) {
		int hPrice = 0;
		int itemInd = 0;
		for(int e=0;e<itemLines;e++) {
			if(!pluArray[e].voided && pluArray[e].price > hPrice) {
				hPrice = pluArray[e].price;
				itemInd = e+1;
			}
		}
		return(itemInd);
	}

/**
 * TransactionManager maintains all information related to current transaction.
 */
    private void insertRoundTotalDiscount(Sam_2 ws){
		
        // Moves the rounding onto the most expensive live line as a discount: that line's VAT
        // entry falls by roundTotal and PIM records the rounding discount for it.
        int itemId = getMostExpensiveItem(ws);

        updateVatTable(""+itemId, -roundTotal);

        ws.pim.hp.addRoundDiscountOnTotal(""+itemId);
    }
    
    /**
     * Adds three header comments with consecutive ids after the current details; the second says
     * whether the document is a sale or a return.
     */
    private void addInitialComments(boolean isRefund, ArrayList<RTFiscalDocumentItemBase> srtFDDetails){
        
        String hdr1 = "DOCUMENTO COMMERCIALE";
        String hdr2 = isRefund ? "Emesso per RESO MERCE" : "di vendita o prestazione";
        String hdr3 = "DESCRIZIONE                  PREZZO   IVA";
        
        RTFiscalDocumentComment srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr1);
        srtFDDetails.add(srtItemComment);
        
        srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr2);
        srtFDDetails.add(srtItemComment);
        
        srtItemComment = new RTFiscalDocumentComment();
        srtItemComment.setItemID(srtFDDetails.size() + 1);
        srtItemComment.setDescription(hdr3);
        srtFDDetails.add(srtItemComment);   
    }
    
    /**
     * The comment gets no item id here; logPrintMail numbers it when appending it to the details.
     */
    private void addPrePaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList){
        
        RTFiscalDocumentComment paymentRec = null;
        
        paymentRec = new RTFiscalDocumentComment();
        paymentRec.setDescription(paymentComment);
        commentsList.add(paymentRec);    
        
    }

    /**
     * Same as the pre-payment variant; logPrintMail numbers these after the payment items.
     */
    private void addPostPaymentComments(String paymentComment, ArrayList<RTFiscalDocumentComment> commentsList){
        
        RTFiscalDocumentComment paymentRec = null;
        
        paymentRec = new RTFiscalDocumentComment();
        paymentRec.setDescription(paymentComment);
        commentsList.add(paymentRec);    
        
    }

    
    /**
     * Stores preBill for the chiaro printer and turns a RemoteException into a log entry.
     */
    public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, 
            boolean doNotLogHeader, boolean preBill, Sam_2 ws){
        this.preBill = preBill;
        try {
            logPrintMail(opid, do_log, do_print, suspended, orderNumber, ecommerce, doNotLogHeader, ws);
        }   catch (RemoteException ex) {
            Sam_2.logger.logException(ex);
        }
    }
    
    
    /**
     * Closes the transaction in one pass. It builds the RT header and payments, then walks every
     * line to log it, print it and add sale items to the RT document, then stores the document. It
     * then logs customers, tenders, VAT, EOT and header, prints the tail and barcode, and logs the
     * receipt and authorizations. do_log and do_print select the halves.
     */
    public void logPrintMail(int opid, boolean do_log, boolean do_print, boolean suspended, String orderNumber, boolean ecommerce, 
            boolean doNotLogHeader, Sam_2 ws) throws RemoteException{
        
        int sequence = 1;
        boolean paidInOut = (xact_type == 13 || xact_type == 12);
        boolean savePrintScontrinoChiaro;
        
        // Parms.scontrinoInChiaro is global. Paid in/out switches it off for this call, and both
        // restore points at the end put it back.
        savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
        srtResponse = null; 
        
        RTFiscalDocument srtFiscalDocument = new RTFiscalDocument();
        RTFiscalDocumentHeader srtFDHeader = new RTFiscalDocumentHeader();
        ArrayList<RTFiscalDocumentItemBase> srtFDDetails = new ArrayList<>();
        ArrayList<RTFiscalDocumentPayment> srtPaymentItems = null;
        ArrayList<RTFiscalDocumentComment> srtPrePaymentComments = null;
        ArrayList<RTFiscalDocumentComment> srtPostPaymentComments = null;
        ArrayList<RTFiscalDocumentComment> srtVatDetails = null;
        
        RTFiscalDocumentSaleItem srtCurrentItem = null;
        PrintScontrinoChiaro psc = null;
        PrintCustomizedLayout pcl = null;
        
        if (paidInOut) {
            savePrintScontrinoChiaro = Parms.scontrinoInChiaro;
            Parms.scontrinoInChiaro = false;        
        } else {
            // With the chiaro or customized layout, do_print becomes false, so the item and tender
            // loops print nothing directly and the layout object prints at the end. The customized
            // layout is checked second, so it applies only when chiaro did not.
            if (Parms.scontrinoInChiaro && do_print) {
                do_print = false;
                psc = new PrintScontrinoChiaro(receipt, ws);
            } 
            
            if (ws.printReceiptLayout != null && do_print){
                do_print = false;
                pcl = new PrintCustomizedLayout(receipt, ws);
            }
        }
        
        srtFiscalDocument.setHeader(srtFDHeader);
        srtFiscalDocument.setDetails(srtFDDetails);
        
        // The RT header is built only for sales and returns, never for types 12 and 13.
        if ((xact_type != 13) && (xact_type != 12)) {
            srtFDHeader.setRefZNumber(0);
            srtFDHeader.setRefDocNumber(0);
            srtFDHeader.setRefStoreID(0);
            srtFDHeader.setRefPosID(0);
            srtFDHeader.setRefDocDateTime(new Date());
            if (g_ws.nsf.getLotteryCode() != null) srtFDHeader.setCustomerLotteryCode(g_ws.nsf.getLotteryCode());
            if (g_ws.nsf.getScontrinoParlanteData() != null){
                if (g_ws.nsf.isCF()) srtFDHeader.setCustomerFiscalCode(g_ws.nsf.getScontrinoParlanteData());
                if (g_ws.nsf.isPIVA()) srtFDHeader.setCustomerVatCode(g_ws.nsf.getScontrinoParlanteData());                
            }
            if (g_ws.nsf.get_ddt_Cf_iva()!=null){
                boolean isCF = ws.isCfValid(g_ws.nsf.get_ddt_Cf_iva());
                boolean isPIVA = ws.isPivaValid(g_ws.nsf.get_ddt_Cf_iva());
                if (isCF) srtFDHeader.setCustomerFiscalCode(g_ws.nsf.get_ddt_Cf_iva());
                if (isPIVA) srtFDHeader.setCustomerVatCode(g_ws.nsf.get_ddt_Cf_iva());
            }

            // A net total of 0 or less is a return. The original document's Z number, document
            // number, store, till, serial and time come from getRetXactDetails, and any number
            // that does not parse resets them all to 0.
            if (ws.T_Manager.getNetTotal() <= 0) {
                final TransactionList rxct = ws.returnXact.getRetXactDetails();
                
                srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Return);
                
                if (rxct != null) {
                    Date d;
                
                    try {
                        srtFDHeader.setRefZNumber(Integer.parseInt(rxct.srtznumber)); 
                        srtFDHeader.setRefDocNumber(Integer.parseInt(rxct.srtdocnumber)); 
                        srtFDHeader.setRefStoreID(Integer.parseInt(rxct.srtstoreid));
                        srtFDHeader.setRefPosID(Integer.parseInt(rxct.srttillid));
                        srtFDHeader.setRefSerialNumber(rxct.srtfiscserialid);
                        // A timestamp that does not parse keeps the numbers already set and uses
                        // the current time.
                        d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(rxct.timestamp);
                    }
                    catch (NumberFormatException nfe) {
                        srtFDHeader.setRefZNumber(0);
                        srtFDHeader.setRefDocNumber(0);
                        srtFDHeader.setRefStoreID(0);
                        srtFDHeader.setRefPosID(0);
                        srtFDHeader.setRefSerialNumber("");
                        d = new Date();
                    }
                    catch (ParseException ex) {
                        d = new Date();
                    }

                    srtFDHeader.setRefDocDateTime(d);
                        
                    if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {                            
                        addInitialComments(true, srtFDDetails);
                    }
                }
            } 
            else {
                srtFDHeader.setDocumentType(RTConstantsAndEnums.FiscalDocumentType.Selling);
                
                if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                    addInitialComments(false, srtFDDetails);
                }
            }
            
            // Totals go as magnitudes, so a return document carries positive amounts.
            srtFDHeader.setTotalAmount(Math.abs(ws.T_Manager.getNetTotal()));
            srtFDHeader.setTotalVatAmount(Math.abs(((int) getVatTotalAmount())));
            
            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                srtPrePaymentComments = new ArrayList<>();
                srtPostPaymentComments = new ArrayList<>();
            }
            
            // Payment items are built now but appended only after every sale item, so their ids
            // follow the items.
            srtPaymentItems = addPaymentTotalsToSRTDocument(srtFDHeader, srtPrePaymentComments, srtPostPaymentComments);
            srtFDHeader.setDocDateTime(dtStartOfTransaction);
        }

		// Rounding configured as a discount is moved onto the most expensive line before the VAT
		// table is printed and logged.
		if ( roundTotal!=0 && ws.deviceOptions.bl_tot_rounding_is_discount )
			insertRoundTotalDiscount(ws);

        if(ws.getDeviceType() == 17){
            getEmployeeDiscounts();
        }
        
        ws.receiptDetails.setOrderNumber(orderNumber);

        if (do_print) {
            receipt.Reset(ws);

            // Suspended and paid in/out receipts are non-fiscal.
            if (suspended || paidInOut) {
                receipt.cleanReceiptDetails(ws);
                receipt.startNF(ws);
            } else {
                receipt.Start2ST(ws);
                receipt.Header(ws);
            }

            // Device type 17 with centralized numbering prints its own receipt number and date at
            // the top, unless the comanda uses the RT layout.
            if ((ws.getDeviceType() == 17) && ws.deviceOptions.bl_xact_number_centralized && !ws.rgh.isbComandaWithRTLayout()) {
                XactNumber fiscRcpt = new XactNumber();
                String rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
                
                if (null == rcptNum) {
                    rcptNum = ws.lh.getMsg(50244, 0);                
                }
                
                receipt.printNF(ws.lh.getMsg(50245, 0) + rcptNum, ws);
                receipt.printNF(ws.lh.getMsg(50246, 0) + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), ws);
                receipt.printNF(" ", ws);
            }
        }

        // The refund customer details print when configured and present.
        if (ws.deviceOptions.bl_print_refund_rcpt_copy && (! "".equalsIgnoreCase(ws.returnItem.custDetails))) {
            receipt.printNF(ws.lh.getMsg(50247, 0), ws);
            receipt.printNF(ws.lh.getMsg(50248, 0)+ws.returnItem.custDetails, ws);
        }

		// For one retail name and transaction type 26, characters 6 to 11 of the order number are
		// printed; a shorter order number throws.
		if ("SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName()))
			if ( xact_type == 26 )
				receipt.printNF(ws.lh.getMsg(51449, 0)+" "+orderNumber.subSequence(6, 12), ws);
        
        int i;
        int bdv_acconto = 0;
        int soldItems = 0;
        int lastConvProcessed = 0;
        
        // Main line loop. itemType 6 lines are skipped entirely. Each line's own log records take
        // their numbers first, then sequence is incremented once more at the end of the iteration.
        for (i = 0; i < itemLines; i++) {
            if (pluArray[i].itemType == 6)
                continue;

            // Logging happens even for lines that are not printed. A refund line writes its refund
            // record before its item record.
            if (do_log) {
                if (pluArray[i].refund && (!xactVoided)) {
                    
                    Sam_2.logger.finest("-->>sequence BEFORE log REFUND item is "+sequence);
                    sequence = logRefundItem(pluArray[i], sequence, ws);
                    Sam_2.logger.finest("-->>sequence after log REFUND item is "+sequence);
                }
                
                if (pluArray[i].itemType == 11) {
                    final Customer cust = customerArray.get(0);
                    if (!suspended && !paidInOut && !xactVoided) {
                        sequence = logGiftItem(pluArray[i], cust, sequence, ws);
                    }
                } 
                else {
                    // The default refund reference item and itemType 19 lines are neither logged
                    // nor printed; continue also skips their sequence increment.
                    if ((pluArray[i].itemType == 4) && pluArray[i].code.equals(defaultItemRefCode)) {
                        Sam_2.logger.info("Default item for refund not logged");
                        continue;
					}
					else if (pluArray[i].itemType == 19 ) {
						Sam_2.logger.info("LINKED_MULTI_IVA item not logged");
						continue;
					}
					else {
						sequence = logItem(pluArray[i], i + 1, sequence, ws);
					}
                }

                // Voucher lines (types 3 and 4) also log a BURNED voucher record unless voided.
                if ((pluArray[i].itemType == 3) || (pluArray[i].itemType == 4)) {
                    if (!pluArray[i].voided) {
                        Sam_2.logger.info(".# vouchercode: " + pluArray[i].code);
                        sequence = logVouchers(sequence, "BURNED", pluArray[i].code, 0, null, null, -1, ws);
                    } else {
                        Sam_2.logger.warning(".# vouchercode: " + pluArray[i].code +  " already voided");
                    }
                }
            }

            int qty = pluArray[i].qty;
            int price;
        
            VatTable vat = null;
            
            // A line whose VAT code is missing from the table is added with its own amount now, so
            // vat is never null below.
            vat = vatTable.get(pluArray[i].vatcode);
            
            if (null == vat) {
                updateVatTable(pluArray[i], false);
                vat = vatTable.get(pluArray[i].vatcode);
            }

            int vatpercOrRtDeptId = vat.vatPercentage;

            // Fiscal printers receive the RT department id when one is configured, otherwise the
            // VAT percentage.
            if (ws.isFiscalPrinter() && vat.rtDeptId != 0){
                vatpercOrRtDeptId = vat.rtDeptId;
            }

            Sam_2.logger.info("pluvat="+pluArray[i].vat+", price="+pluArray[i].price+", vatpercOrRtDeptId="+vatpercOrRtDeptId+", Vat code="+pluArray[i].vatcode);

            if (do_print && !pluArray[i].voided){
                price = pluArray[i].price;

                if (!suspended || ws.deviceOptions.bl_print_suspend_details) {
                    if (suspended || paidInOut) {

                        final FormatCurrency fc = new FormatCurrency();                        
                        final String itemLine = String.format("%-30.30s  %2d    %s", pluArray[i].descr, qty, fc.getFormatted(price * qty));

                        receipt.printNF(itemLine, ws);
                    } else {
                        // A refund with a manual discount prints as one line: 3 x -200 with a
                        // discount of 60 prints a single line of -540.
                        if ((pluArray[i].discount > 0) && pluArray[i].refund) {
                           if (qty > 1) {
                               price = price * qty + pluArray[i].discount;
                               qty = 1;
                           }else{
                               price = price +  pluArray[i].discount;
                           }
                        }

                        if ((pluArray[i].itemType == 8) || (pluArray[i].itemType == 4)) {
                            final String itemLine;
                            
                            if (pluArray[i].itemType == 4) {

                                if (xact_type == 13)
                                    itemLine = ws.lh.getMsg(51440, 0);
                                else
                                    itemLine = String.format("** " + ws.lh.getMsg(51450, 0) + " %-15.15s",pluArray[i].descr);
                            } 
                            else {
                                itemLine = String.format("#%03d %-13.13s %-15.15s",qty, pluArray[i].code, pluArray[i].descr);
                            }
                            
                            // Refund-voucher lines are not sent to a fiscal printer; other
                            // disabled lines print there as items.
                            if (ws.isFiscalPrinter()) {
                                if (pluArray[i].itemType == 4){
                                    MainElvis.logger.info("SKIPPED SENDING ITEM TO Agency");
                                    continue;
                                } else {
                                    MainElvis.logger.info("--- vat="+vat.taxIdentifier+" pluarray[i]="+pluArray[i].vat+" vatperorDept="+vatpercOrRtDeptId);
                                    receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,  0,  vat != null ? vat.taxIdentifier : "0", ws);
                                }
                            } else {
                                receipt.printNF(itemLine, ws);
                            }
                        } 
                        else if (pluArray[i].weightflg || pluArray[i].bl_scanner_scale_chk) {
                            MainElvis.logger.info("---Negitem vat="+ vat.taxIdentifier + " pluarray[i]="+ vat.vatPercentage);

                            if (pluArray[i].refund) {
                                receipt.NegItem(pluArray[i].descr, pluArray[i].weight,  0, vatpercOrRtDeptId, ws);
                            } 
                            else {

                                final ItemUnitDescrAndDecimals dad = ws.sellItem.getUnitDescrAndDecimals(pluArray[i].n0_unit_type, pluArray[i].code);
                                // Weight text: 1500 with 3 decimals prints as "1,500" followed by
                                // the unit.
                                final String tmp = String.format("%01d,%03d%s", (int)(pluArray[i].weight / Math.pow(10, dad.n0_decimals_amount)),(int)(pluArray[i].weight % Math.pow(10, dad.n0_decimals_amount)),
                                                dad.sz_unit);
                                if (ws.isFiscalPrinter()){
                                    price = Math.abs(price);
                                }
                                if (pluArray[i].origprice!=null){
                                    receipt.printNF(" "+ws.formatCurrency.getFormatted(Integer.parseInt(pluArray[i].origprice))+" x " + tmp, ws);
                                }else{
                                    MainElvis.logger.warning("Missing ORIGINAL price for item code "+pluArray[i].code);
                                }
                                if (pluArray[i].n0_tare !=0)
                                {
                                    receipt.printNF(String.format(" Tara %01d,%03d%s", (int)(pluArray[i].n0_tare / Math.pow(10, dad.n0_decimals_amount)),
                                            (int)(pluArray[i].n0_tare % Math.pow(10, dad.n0_decimals_amount)), dad.sz_unit), ws);
                                }
                                receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId, pluArray[i].weight,  vat.taxIdentifier, ws);

                            }
                        } 
                    else {
                            MainElvis.logger.info("---NEg2 vat="+vat.taxIdentifier + " vatpercOrRtDeptId=" + vatpercOrRtDeptId);

                            if (pluArray[i].refund) {
                                receipt.NegItem(pluArray[i].descr, price * qty, 0, vatpercOrRtDeptId, ws);
                            } 
                    else {

                                if (ws.isFiscalPrinter())
                                    price = Math.abs(price);
                
                                if (hasComments()) {
                                    MainElvis.logger.info("## has comment 3: " + getCommentToPrint());
                                    receipt.Comment(getCommentToPrint(), ws);
                                }

                                // Multipack lines print only inside their combo below; this
                                // continue also skips the line's sequence increment.
                                if (pluArray[i].itemType == 14){
                                    continue;
                                }
                                
                                // A combo prints its own line from comboItemPrice, then every
                                // itemType 14 line whose multipack barcode equals the combo code.
                                // continue skips the RT and discount steps for the combo.
                                if(pluArray[i].itemType == 13){
                                    MainElvis.logger.info("Printing COMBO ITEM");
                                    
                                    if(pluArray[i].qty > 1){
                                        receipt.printNF(" "+pluArray[i].qty+" x "+
                                                ws.formatCurrency.getFormatted(pluArray[i].comboItemPrice), ws);
                                    }
                                    
                                    receipt.printNF(pluArray[i].descr+" "+
                                            ws.formatCurrency.getFormatted((pluArray[i].comboItemPrice * pluArray[i].qty)), ws);
                                    
                                    // print the multipack items belonging to this combo
                                    for(int y=0; y < getItemLines(); y++){
                                        if(pluArray[y].itemType == 14 &&
                                            pluArray[i].code.equalsIgnoreCase(pluArray[y].sz_multipack_barcode)){

                                            if(pluArray[y].qty > 1){
                                                receipt.printNF(" "+pluArray[y].qty+" x "+
                                                        ws.formatCurrency.getFormatted(pluArray[y].price), ws);
                                            }
                                            
                                            receipt.Item(pluArray[y].descr, 1000, pluArray[y].price, vatpercOrRtDeptId, 0, pluArray[y].vat, ws);
                                        }
                                    }
                                    continue;
                                }
                                else{
                                    receipt.Item(pluArray[i].descr, qty * 1000, price, vatpercOrRtDeptId,  pluArray[i].weight, vat.taxIdentifier, ws);
                                }
                            }
                        }

                        //Start: rt request/response
                        if (!((pluArray[i].itemType == 0) ||
                            (pluArray[i].itemType == 10) ||
                                (pluArray[i].itemType == 11) ||
                                (pluArray[i].itemType == 9) ||
                                (pluArray[i].itemType == 7) ||
                                (pluArray[i].itemType == 15)
                            ) 
                            || (xact_type == 13) || (xact_type == 12)) {
                            
                            // Only item types 0, 7, 9, 10, 11 and 15 reach the RT document, and
                            // none of them for transaction types 12 and 13.
                            SamMain.logger.warning("Item "+pluArray[i].code + " not sent to RT Server");                    
                        } 
                        else {
                            /**** this is an item to send ****/
                            
                            int convenzioneAmt = 0; //convention adjustment for current item (positive or negative value)
                            int emplDiscPortion = 0; //portion of employee discount for current item

                            // A negative itemType 9 line with this fixed code is held in
                            // bdv_acconto and folded into the unit price of the lines that follow,
                            // instead of being sent.
                            if ((pluArray[i].itemType == 9) && "2000000011110".equalsIgnoreCase(pluArray[i].code) && (pluArray[i].price < 0)) {
                                // this is an acconto item, don't send it to RT Server 
                                bdv_acconto = pluArray[i].price;
                            }
                            else {
                                /**** check for conventions and employee discounts ****/
                                
                                if (!g_ws.rgh.getSzConventionCode().equals(pluArray[i].code) &&
                                        !g_ws.rgh.getSzEmplDiscCode().equals(pluArray[i].code) &&
                                        !g_ws.rgh.getSzCateringTray().equals(pluArray[i].code) &&
                                        pluArray[i].price != 0) {
                                    // Each seat line takes the next live convention line after the
                                    // last one used, so conventions pair with seats in order.
                                    if (g_ws.rgh.getSzSeatItemCode().equals(pluArray[i].code)) {
                                        // assign the next not yet processed convention to this item
                                        for (int e=lastConvProcessed; e < itemLines; e++) {
                                            if (g_ws.rgh.getSzConventionCode().equals(pluArray[e].code) && (! pluArray[e].voided)) {
                                                convenzioneAmt = pluArray[e].price;
                                                lastConvProcessed = e+1;
                                                break;
                                            }
                                        }
                                    }
                                    else if ((howManyEmployeeDisc > 0) && (pluArray[i].price > (employeeDiscount / howManyEmployeeDisc))) {
                                        // this item is eligible for an employee discount portion 
                                    
                                        emplDiscPortion = (employeeDiscount / howManyEmployeeDisc);
                                        // Each assignment divides what is left by the remaining
                                        // count: 600 over 2 gives 300, then 300 over 1.
                                        howManyEmployeeDisc--;
                                        employeeDiscount = (employeeDiscount - emplDiscPortion);
                                        SamMain.logger.fine("---> Employee Discount: "+emplDiscPortion+" distributed on item "+pluArray[i].descr+" orig. price: "+pluArray[i].price);
                                    }
                                
                                    int sellPrice = 0;
                                    // Counted before the device check, so home-delivery and voided
                                    // lines still add to soldItems.
                                    soldItems += qty;                                    
                                
                                    //do not send item to rt server for HD 
                                    if (!ws.isHomeDelivery(ws.device_id.devicetype) && (! pluArray[i].voided)) {                                                                                 

                                        srtCurrentItem = new RTFiscalDocumentSaleItem();
                                        srtCurrentItem.setItemID(srtFDDetails.size() + 1);
                                            
                                        if (convenzioneAmt != 0) {
                                            SamMain.logger.fine("---> Assigning "+convenzioneAmt+" discount to "+pluArray[i].code);                                    
                                        }
                                    
                                        // The unit price includes the acconto and convention
                                        // adjustments and is sent as a magnitude.
                                        srtCurrentItem.setUnitPrice(Math.abs(pluArray[i].price + bdv_acconto + convenzioneAmt));
                                    
                                        // A weighed line goes as quantity 1000 with the line price
                                        // as gross amount; other lines send qty x 1000.
                                        if (pluArray[i].weight > 0) {
                                          srtCurrentItem.setQuantity(1 * 1000);                                           
                                          srtCurrentItem.setGrossAmount(sellPrice = Math.abs(pluArray[i].price + convenzioneAmt));
                                        }
                                        else {
                                          srtCurrentItem.setQuantity(pluArray[i].qty * 1000);                                            
                                          srtCurrentItem.setGrossAmount(sellPrice = Math.abs(pluArray[i].qty * (pluArray[i].price + bdv_acconto + convenzioneAmt)));
                                        }
                                    
                                        // taxCode 0, 4, 5 and 6 map to exemption codes N1, N2, N3
                                        // and N4; other codes send an empty exemption.
                                        if (vat != null) {
                                            switch(vat.taxCode)
                                            {
                                                case 4: srtCurrentItem.setVatExemptionCode("N2"); break;
                                                case 5: srtCurrentItem.setVatExemptionCode("N3"); break;
                                                case 6: srtCurrentItem.setVatExemptionCode("N4"); break;
                                                case 0: srtCurrentItem.setVatExemptionCode("N1"); break;
                                                default: srtCurrentItem.setVatExemptionCode("");
                                            }
                                        
                                            srtCurrentItem.setVatID(vat.taxCode);
                                            srtCurrentItem.setVatPercentage(vat.vatPercentage);
                                        }
                                    
                                        if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                                            srtCurrentItem.setDescription(String.format("%-30.30s    %s     %s", pluArray[i].descr, g_ws.formatCurrency.getFormatted(sellPrice), vat.taxIdentifier));
                                        }
                                        else {
                                            srtCurrentItem.setDescription(pluArray[i].descr);
                                        }
                                    
                                        srtFDDetails.add(srtCurrentItem);

                                        // A discount record, if any, follows its sale item with
                                        // the same VAT, and the item's net amount becomes gross
                                        // minus that discount.
                                        RTFiscalDocumentDiscount srtDiscountItem = ws.pim.hp.getSRTDiscount(i + 1, emplDiscPortion, ws);                                    
                                                                    
                                        if (srtDiscountItem != null) {
                                            srtDiscountItem.setItemID(srtFDDetails.size() + 1);
                                            srtDiscountItem.setVatID(srtCurrentItem.getVatID());
                                            srtDiscountItem.setVatPercentage(srtCurrentItem.getVatPercentage());
                                        
                                            srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount() - srtDiscountItem.getAmount());        
                                        
                                            srtFDDetails.add(srtDiscountItem);                                
                                        }
                                        else {
                                            srtCurrentItem.setAmount(srtCurrentItem.getGrossAmount());
                                        }                                
                                    }
                                }
                                else {
                                    SamMain.logger.fine("Item "+pluArray[i].code + " not sent to RT Server");
                                }
                            }
                        }
                        //End: rt request/response

                        if (!((pluArray[i].itemType == 8) || (pluArray[i].itemType == 4))) {
                            // Line discounts print after every line except types 8 and 4.
                            ws.pim.hp.printDiscount(true, true, i + 1, receipt, hRcpt, ecommerce, eRcpt, ws);
                        }
                    }
                }
            }

            sequence++;
        }
        
		MainElvis.logger.fine("---- do_print["+do_print+"].rtConfigured["+ws.isRTConfigured()+"].xtype["+xact_type+"]");
		// An RT type other than NONE with RT marked unconfigured, and no forceNoJhim, switches RT
		// configuration back on.
		if (!"NONE".equalsIgnoreCase(ws.getCyviRelType()) && !ws.isRTConfigured() && !Parms.forceNoJhim){
			MainElvis.logger.warning("Very strange situation, RT SERVER is "+ws.getCyviRelType()+" and rtConfigured is "+ws.isRTConfigured()+". Restore RT Server Configured...");
			ws.setRTConfigured(true);
		}
		
        //Store receipt logging information into RT Server     - BEGIN   
        if (do_print && ws.isRTConfigured() && (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) && xact_type != 13 && xact_type != 12) {
            // Stored order: sale items and discounts, then pre-payment comments, payments,
            // post-payment comments and VAT lines, each renumbered to continue the item ids.
            int e = 1;
            
            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                if (srtPrePaymentComments != null) {
                    for (RTFiscalDocumentItemBase comment : srtPrePaymentComments) {
                        comment.setItemID(srtFDDetails.size() + e++);
                    } 
                    
                    srtFDDetails.addAll(srtPrePaymentComments);
                }
            }
            
            if (srtPaymentItems != null) {
                e = 1;
                for(RTFiscalDocumentPayment payment : srtPaymentItems) {
                    Sam_2.logger.info(".# payment=" + payment);
                    payment.setItemID(srtFDDetails.size() + e++);
                }
                                
                srtFDDetails.addAll(srtPaymentItems);
            }

            if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
                if(srtPostPaymentComments != null){
                    e = 1;
                    for(RTFiscalDocumentItemBase comment : srtPostPaymentComments){
                        comment.setItemID(srtFDDetails.size() + e++);
                    }
                    
                    srtFDDetails.addAll(srtPostPaymentComments);
                }

                // addVatDetails runs before storeFiscalDocument, so srtResponse is still null here
                // and the signature lines are not part of the stored document.
                srtVatDetails = addVatDetails();

                if(srtVatDetails != null){
                    e = 1;
                    for(RTFiscalDocumentItemBase vat : srtVatDetails){ 
                        vat.setItemID(srtFDDetails.size() + e++);
                    }

                    srtFDDetails.addAll(srtVatDetails);
                }
            }

            int retry;
            
            // Two attempts when an RT object exists or can be created; none otherwise, and
            // srtResponse stays null.
            if (SamMain.srt != null) {
                retry = 2;
            }
            else {
                retry = 0;

                if (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) {
                    MainElvis.logger.warning("SRT object is null. Try to instantiate it");

                    try {
                        SamMain.srt = new ServerRT(ws.getCyviRelType());
                        retry = 2;
                    } 
                    catch (CyviRelTypeUnknownException exc) {
                        MainElvis.logger.warning(exc.getMessage());
                        MainElvis.logger.severe("SRT object is null. Impossible to store fiscal document!!!");
                    } catch (CyviRelException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            
            while(retry > 0) {
                                                        
                try {                    
                    if (ws.deviceOptions.bl_always_ask_for_rt_number)
                        CyviRelAdapterBase.requestStatusReload();
                    
                    srtResponse = SamMain.srt.storeFiscalDocument(srtFiscalDocument);
                    retry = 0;
                } catch(CyviRelException rtse) {
                    
                    MainElvis.logger.severe(String.format("Exception type %s occurred while storing document: %s", rtse.getExceptionType().toString(), rtse.getMessage()));
                    
                    // Only NotOpened retries: it waits 2 s, re-initializes the server and tries
                    // once more. Every other failure gives up at once.
                    switch(rtse.getExceptionType()) {
                        case Critical:
                        case SizeError:
                        {
                            retry = 0;
                            break;
                        }
                        case ItemBLOBTooBig:
                        {
                            retry = 0;
                            break;
                        }
                        case ItemCommentTooBig:
                        {
                            retry = 0;
                            break;
                        }
                        case Sending:
                        {
                            retry = 0;
                            break;
                        }
                        case MalformedData:
                        {
                            retry = 0;
                            break;
                        }
                        case NotOpened:
                        {
                            retry--;
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                            }

                            try {
                                SamMain.srt.initializeServer(true); //Force reload of RTType instance!
                            } catch (Exception e2) {
                                MainElvis.logger.severe(String.format("An error occurred while creating SRT token: %s", e2.getMessage()));
                                retry = 0;
                            }
                            
                            break;
                        }
                        default:
                        {
                            retry = 0;
                            break;
                        }
                    }
                }
                catch(Exception e1) {
                    MainElvis.logger.severe("Error occurred while storing RT Document: " + e1.getMessage());
                    retry = 0;
                }                
            }
        } 
        else if (do_print && (!ws.isRTConfigured()) ) {
            MainElvis.logger.warning("Very strange that we are not in RT configuration mode!");
        }
        //Store receipt logging information into RT Server     - END

        if (customerArray.size() != 0 && do_log && !xactVoided) {        
            ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
        }
        
        if (!xactVoided) {
            sequence = logCustomerDetails(sequence, ws);
        }
        else {
            SamMain.logger.fine("Do not update customer details for voided transactions");
        }
        
        if (("LANDO".equalsIgnoreCase(BaseElvis.getRetailName()) && (ws.getDeviceType() == 20) )
                && !suspended) {
            receipt.printNF(" ", ws);
            receipt.printNF(ws.lh.getMsg(51441, 0)+soldItems,ws);
        }

        if (!ws.isRTConfigured() && do_print)
            printScontrinoParlanteInfo();     
        
        int tndAmt;
        SamMain.logger.fine("Before logging tenders tenderCount = "+tenderCount);
        boolean totDiscPrinted = false;
        boolean rtTenderPrinted = false;
		
		// Rounding that is not treated as a discount becomes a tender before the tender loop, so
		// it is logged with the others.
		if (roundTotal != 0 && !ws.deviceOptions.bl_tot_rounding_is_discount
				&& (ws.deviceOptions.bl_perform_round_total_down || ws.deviceOptions.bl_perform_round_total))
			insertRoundPayment();
		
        // Tender loop. Voided entries use no sequence number; every other entry takes one, whether
        // or not it is printed.
        for (i = 0; i < tenderCount; i++) {
            if (tenderArray[i] == null) {
                SamMain.logger.warning("Entry "+i+ " inside tenderArray is NULL");
                break;//we are done
            }                
            
            if (tenderArray[i].bVoided) {                
                SamMain.logger.fine("Tender voided found at entry = "+i);
                continue;
            }
            
            if (do_log) {
                SamMain.logger.fine(i+") code "+tenderArray[i].n0_id+" amt: "+tenderArray[i].amount+" ischange: "+tenderArray[i].bl_change_allowed+
                        " type:"+tenderArray[i].tender_type+" typeId:"+tenderArray[i].n0_tender_type);
                
                logTender(tenderArray[i], sequence, ws);
            }
            
            if (do_print) {
                //Skip rounding for RT Printer
                if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {                
                    // RT setups do not print rounding tenders, but the sequence still advances.
                    SamMain.logger.fine("Tender rounding not sent to printer at entry = "+i);
                    sequence++;                
                    continue;
                }

                tndAmt = tenderArray[i].amount;
                
                if ((tndAmt >= 0) && (! tenderArray[i].bVoided)){
                    // Total discounts print once, before the first non-negative tender.
                    if(!totDiscPrinted){
                        ws.pim.hp.printDiscount(false, true, pluArray.length, receipt, hRcpt, ecommerce, eRcpt, ws);
                        totDiscPrinted = true;
                    }

                    if (!suspended && !paidInOut) {
                        // On RT setups the tender block prints once in RT format, or per tender
                        // for device type 17 without the RT comanda layout. Otherwise each
                        // non-negative tender prints a Total line.
                        if (ws.isRTConfigured() && (!"NONE".equalsIgnoreCase(ws.getCyviRelType())) && xact_type != 13 && xact_type != 12 && !rtTenderPrinted){                   
                            
                            long vatTotalAmount = getVatTotalAmount();
                            
                            if (ws.getDeviceType() == 17 && !ws.rgh.isbComandaWithRTLayout()) {
                                receipt.Total(getNetTotal() + roundTotal,
                                    tndAmt, tenderArray[i].n0_rt_payment_id, tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id, tenderArray[i].numOfTickets, tenderArray[i].sz_default_descr, ws);
                            }
                            else {
                                printTenderWithRtFormat(receipt, srtFiscalDocument, vatTotalAmount * 100L, ws);
                                rtTenderPrinted = true;
                            }
                        } 
                        else{                        
                            //Skip rounding for RT Printer
                            if (isRoundingTender(tenderArray[i].tender_type) && ws.isRTConfigured()) {                
                                SamMain.logger.fine("Tender rounding not sent to printer at entry = "+i);
                                continue;                
                            }

                            receipt.Total(getNetTotal()+roundTotal,
                                               tndAmt,tenderArray[i].n0_rt_payment_id, tenderArray[i].n0_rt_notpaid_subtype_id, tenderArray[i].n0_rt_kind_of_sale_id,tenderArray[i].numOfTickets,tenderArray[i].sz_default_descr,ws);
                        }                    
                    }
                }
            }
			
            sequence++;
        }
        //End printing tenders
            
        if (ws.isRTConfigured() && do_print && ws.rgh.isbComandaWithRTLayout()) {                        
            if (ws.getDeviceType() == 17) {
                printFiscalFooterForComanda(receipt, ws, srtResponse);
            }
            else {
                printFiscalFooter(receipt, srtResponse, ws);
            }
        }
        
        // Payback text and its alert follow when payback is active and a code was read.
        if (Parms.bPaybackActive && (ws.payback.getPayBackCode() != null)){
            printAndLogPayBackInfo(receipt, ws);
        }
            
        // Suspended receipts end with the item count, the balance and a highlighted note.
        if (suspended && do_print) {
            receipt.printNF(" ", ws);
            receipt.printNF(ws.lh.getMsg(50080, 0) + itemCount, ws);
            receipt.printNF(ws.lh.getMsg(50081, 0) + ws.formatCurrency.getFormatted(getBalanceDue()), ws);
            receipt.printNFSpecial(ws.lh.getMsg(50082, 0), 1, 1, ws);
            receipt.printNF(" ", ws);               
        }

        if (do_print) {
            final VoucherManager vm = new VoucherManager();
            
            if (ws.vex.getVatExemptRate() != -1){
                final String vatDetails = ws.lh.getMsg(51668, 0)+" "+ws.vex.getVatExemptDescription();
                receipt.printNF(vatDetails, ws);
            }
        
            SamMain.logger.info("Parms.scontrinoInChiaro "+ (Parms.scontrinoInChiaro)+ " useScontrinoChiaroForBottomLine "+useScontrinoChiaroForBottomLine);
                    
            if ((psc != null) || useScontrinoChiaroForBottomLine) {
                
                if (psc == null)
                    psc = new PrintScontrinoChiaro(receipt,ws);
                
                psc.printBottomLines(true);
            }
            else if ((pcl != null) || useCustomizedLayoutForBottomLine){
                
                if (pcl == null)
                    pcl = new PrintCustomizedLayout(receipt,ws);
                
                pcl.printBottomLines(true);
            }
            else {
                // Default bottom line of store, POS, user and transaction number: store 12, POS 3,
                // user "cash" and transaction 42 give "00012-00003-    cash-0042".
                final String botLine = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId,  ws.T_Manager.getTransactionNumber());
                
                receipt.printNF(" Neg -Term -Cassiere-Num.", ws);
                receipt.printNF(botLine, ws);
            
                if (Parms.bottomlinePrintDate) {
                    receipt.printNF(szStartOfTransaction, ws);
                }
            }
        
            // The fidelity block prints only without a layout object, with a customer, not
            // suspended and not on device type 17.
            if (do_print && (pcl==null) && (psc==null) && (customerArray.size()>0) && (!suspended) && (ws.getDeviceType() != 17)) {
            
                final Customer cust = customerArray.get(0);
            
                if (cust != null && !suspended) { 
                    receipt.printNF("------------------------------------------------", ws);                
                    ws.receiptDetails.setCustomerDiscount(ws.pim.hp.getAllFidelityDiscounts());
                
                    if (cust.loyalty != null) {                            
                        receipt.printNF("Fidelity Card "+cust.loyalty[0].sz_code, ws);
                        receipt.printNF("Grazie per aver utilizzato", ws);
                        receipt.printNF("la Sua Fidelity Card!", ws);

                        if (ws.receiptDetails.getCustomerDiscount() > 0) {                                    
                            receipt.printNF("La Fidelity Card ti ha fatto risparmiare", ws);
                            receipt.printNF("\t-> Euro "+HtmlReceipt.amountStr(ws.receiptDetails.getCustomerDiscount()), ws);
                        }
                    }
                
                    receipt.printNF("------------------------------------------------", ws);
                }
            }
            
            if((ws.getDeviceType() == 24) && atleastOneItemToKitchen()) {
                String kitchenOrderNumber = "";
                String orderLine = "";
                // Kitchen order number = POS id followed by the transaction number mod 100: POS 3
                // with transaction 1234 gives "334".
                kitchenOrderNumber = ""+ws.Pos_id+(ws.T_Manager.getTransactionNumber() % 100);
                orderLine = "*** ORDINE: " +kitchenOrderNumber+ " ***";
                orderLine = StringUtils.center(orderLine, 40);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584 " +simpleHourformat.format(date),1,1, ws);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial(ws.lh.getMsg(51451, 0),1,0, ws);
                receipt.printNFSpecial(ws.lh.getMsg(51452, 0),1,0, ws);
                receipt.printNF(" ", ws);
                receipt.printNFSpecial(orderLine,1,1, ws);
                receipt.printNFSpecial("\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584",1,1, ws);
                receipt.printNF(" ", ws);
            }
            
            
            String barcodedata;                                
            
            if (suspended) {
                // Suspended receipts get a barcode of "67", the 4-digit device id, the 6-digit
                // transaction number and the yyMMdd date.
                barcodedata = String.format("67%04d%06d%s", ws.device_id.deviceid, ws.T_Manager.getTransactionNumber(), new SimpleDateFormat("yyMMdd").format(new Date()));
                receipt.printBarcode(5, barcodedata, ws);
            }
            else {
                if ("LANDO".equalsIgnoreCase(BaseElvis.getRetailName())) {
                    final EANManager em;
                    final Calendar now;
                    final int doy, year;
                    
                    now = Calendar.getInstance();
                    doy = now.get(Calendar.DAY_OF_YEAR);
                    year = Math.abs(Calendar.getInstance().get(Calendar.YEAR) % 10);
                    em = new EANManager();
                    
                    // For one retail name: 2-digit store, 2-digit device number, 4-digit
                    // transaction, last digit of the year and 3-digit day of year make 12 digits,
                    // completed by an EAN-13 check digit.
                    barcodedata = String.format("%02d%02d%04d%1d%03d",  (ws.LookupStore_id != 0)? (ws.LookupStore_id % 100) : (ws.Store_id % 100), 
                                                                        ws.device_id.devicenumber % 100, 
                                                                        ws.T_Manager.getTransactionNumber() % 10000, 
                                                                        year,  
                                                                        doy );
                    try {
                        barcodedata += em.getEAN13CheckDigit(barcodedata); 
                        receipt.printBarcode(2, barcodedata, ws);
                    }
                    catch (Exception ex) {
                        BaseElvis.logger.logException(ex);
                    }
                }
                else if (!useScontrinoChiaroForBottomLine && !useCustomizedLayoutForBottomLine) {
                    // Otherwise 5-digit store, 5-digit device, 4-digit transaction number and the
                    // yyMMdd date.
                    barcodedata = String.format("%05d%05d%04d%s", ws.device_id.storeid, 
                            													ws.device_id.deviceid, 
                            													ws.T_Manager.getTransactionNumber(),
                            													new SimpleDateFormat("yyMMdd").format(new Date()));
                    
                    receipt.printBarcode(4, barcodedata, ws);
                }
       
                if (customerArray.size() > 0)
                    g_ws.mktInfo.checkMarketingInfo("TOTAL", "RECEIPT_MSG", receipt);
            }

            // VAT details, end of transaction, the second slip and vouchers print only for real
            // sales.
            if (!suspended && !paidInOut) {
                ws.receiptDetails.setHtmlVatDetails(ws);

                receipt.Eot(ws);
                receipt.Back2ST(ws);

                if (UPBbilling != null) {
                    UPBbilling.print(receipt, true, ws);
                }
                //Print vouchers promo
                if (ws.pim.hp.thereIsVoucherPromo()) {
                    // In training mode vouchers are not printed; a dialog says so and waits for
                    // acknowledgement.
                    if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
                        String msg = (getNetTotal()<0) ? ws.lh.getMsg(51755, 0) : ws.lh.getMsg(51756, 0);
                        
                        ws.dialogMsg(ws.lh.getMsg(31, 0), msg, null);
                        ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
                        ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);            
                    } 
                    else {
                        if (vm != null) {
                            int rc = vm.printVouchers(sequence, receipt, ws);

                            if (rc != -1) sequence = rc;
                        }
                    }
                }

                if (printDirectVoucher > 0) {
                    MainElvis.logger.info("Printing DIRECT Voucher");
                    sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
                }
            }
        }
        
        // Log order: vouchers for device type 25, VAT lines, EOT, then the header, which is
        // written last; the resumed record follows when applicable.
        if (do_log) {
            if (ws.getDeviceType() == 25){
                final VoucherManager vm = new VoucherManager();            
                sequence = vm.logVoucher4CeC(sequence, ws);
            }
                
            sequence = logVat(sequence, ws);
            logEot(sequence, ws);
            logHeader(xact_type, suspended, orderNumber, doNotLogHeader, ws);

            if ((t_resumed != null) && (! xactVoided))
                logResumed(ws);
        }
        
        if (do_print) {
            if (suspended || paidInOut)
                receipt.endNF(ws);
            else {
                if (billing != null) {
                    billing.print(receipt, true, ws);
					if( ws.deviceOptions.bl_print_billing_twice )
						billing.print(receipt, true, ws);
				}
                receipt.End2ST(ws);
            }
        }
        
        // The chiaro receipt prints after logging. preBill is used for one print and then cleared.
        if (Parms.scontrinoInChiaro && (psc != null)) {
            final VoucherManager vm = new VoucherManager();

            if (! preBill) {
                psc.printReceipt(opid, suspended, orderNumber);
            } else {
                psc.printReceipt(opid, suspended, orderNumber, preBill);
                preBill = false; //reset
            }
            
            if (vm != null) {
                   int rc = vm.printVouchers(sequence, receipt, ws);
                   if (rc != -1)
                       sequence = rc;
            }
            if (printDirectVoucher > 0){
                MainElvis.logger.info("Printing DIRECT Voucher");
                sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
            }
        }
        
        if (pcl != null) {
            final VoucherManager vm = new VoucherManager();
            pcl.printReceipt(opid, suspended, orderNumber);
            if (vm != null) {
                   int rc = vm.printVouchers(sequence, receipt, ws);
                   if (rc != -1)
                       sequence = rc;
            }
            if (printDirectVoucher > 0){
                MainElvis.logger.info("Printing DIRECT Voucher");
                sequence = vm.printDirectVouchers(sequence, printDirectVoucher, receipt, ws);
            }
        }
        
        // Sends the built receipt whenever printing or a layout object was involved.
        if (do_print || (psc != null) || (pcl!=null)) {
            if (suspended)
                receipt.printReceipt(false, true, false, ws);
            else
                receipt.printReceipt(false, false, false, ws);
            
            if (paidInOut) {
                Parms.scontrinoInChiaro = savePrintScontrinoChiaro;
            }
        }  
        
        if (paidInOut) {
            Parms.scontrinoInChiaro = savePrintScontrinoChiaro;
        }

        // Receipt lines and authorizations are logged even when nothing printed; logReceipt skips
        // an empty list.
        logReceipt(true, ws);
        logAuthorizations(ws.obteVanAuthArray, sequence, ws);
        logreceipt.clear();
        transInProgress = false;
        sequence = 0;        
    }

    /**
     * Writes counter records for each customer except those whose first loyalty code contains
     * "#CUSTID#". A customer without loyalty gets one CUSTOMER record. Otherwise it gets visits,
     * balance, discount, point movements, earned points and promovars, each with its own sequence
     * number. Returns the next free sequence.
     */
    private int logCustomerDetails(int sequence, Sam_2 ws) {
        int localSeq = sequence;
        int tmpcampaign = campaignIdToLog;
        int tmpinitiative = initiativeIdToLog;
        for (int i = 0; i < customerArray.size(); i++) {
            Customer cust = customerArray.get(i);
            if (cust.loyalty == null || !cust.loyalty[0].sz_code.contains("#CUSTID#")) {
                if (cust.loyalty == null) {
                    logCustAccount(cust, "", "", "CUSTOMER", 0, "", localSeq++, ws);
                }
                else {
                    // Visits, balance and discount are logged without campaign or initiative; the
                    // saved ids are restored after them.
                    campaignIdToLog = 0;
                    initiativeIdToLog = 0;
                    logCustAccount(cust, "PLUS", "COUNTERS", "visits", 1, "", localSeq++, ws);
                    // Example: a net total of 2350 adds 1 to visits and 2350 to balance.
                    logCustAccount(cust, "PLUS", "COUNTERS", "balance", getNetTotal(), "", localSeq++, ws);
                    // A refund discount is logged as a MINUS discount instead of the fidelity
                    // discount.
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
                    // Withdrawn points leave points_booked and enter points_spent, so two records
                    // are written.
                    if (tempWithdrawalPoints != 0) {
                        // withdrawn points leave the booked counter and are added to the spent counter
                        logCustAccount(cust, "MINUS", "COUNTERS", "points_booked", tempWithdrawalPoints, "", localSeq++, ws);
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempWithdrawalPoints, "", localSeq++, ws);
                    }
                    if (tempDirectPoint != 0) {
                        logCustAccount(cust, "PLUS", "COUNTERS", "points_spent", tempDirectPoint, "", localSeq++, ws);
                    }

                    MainElvis.logger.info("Check if points have been converted in Money. Converted: " + ptsConvertedInMoney);
                    if (ptsConvertedInMoney != 0) {
                        // Converted points are attributed to the first counter marked
                        // useforpayments, and those ids stay set for the records that follow.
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
                    // The sequence is handed over so checkForMissingPromovar can log with it, then
                    // read back.
                    ws.pim.hp.setLocalLogSeq(localSeq);
                    cust = ws.pim.hp.checkForMissingPromovar(cust);
                    localSeq = ws.pim.hp.getLocalLogSeq();
                    if (cust.promovars != null) {
                        localSeq = updatePromovarCounters(cust, localSeq);
                    }
                }
            }
        }
        return localSeq;
    }

    /**
     * For each promovar, looks up its counter type and promo. QTY types add 1, AMT transaction and
     * cumulative types add the net total, and reward types add the items or value rewarded by that
     * promo. Campaign ids are switched for each record and restored after it.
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
                tmpcampaignId = campaignIdToLog;
                tmpintiativeId = initiativeIdToLog;
                campaignIdToLog = actionPvar.campaign_id;
                initiativeIdToLog = actionPvar.initiative_id;
                switch (szCounterType) {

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
     * Matches action limits whose promovar description starts with pvar (ILIKE prefix) in this
     * store and returns the first row, or null on failure.
     */
    private ActionPvar getCounterTypeAndPid(String pvar) {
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
     * For each campaign,initiative key, sums the points of non-voucher discounts with a promo id
     * other than -2 and reward type 311, and logs a points record when the sum is non-zero.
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
     * Builds the VAT legend with one "identifier: description" line per code, then the tax code
     * and lottery code lines. When srtResponse is set, it adds the document number, serial, ECR
     * and signature lines.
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

    /**
     * Puts every live non-change tender into cash, electronic or not paid by type; unknown types
     * count as cash. Fills the header totals. Paid = cash + electronic + not paid - change, where
     * change is kept positive: 2000 cash and -150 change give change 150 and paid 1850.
     */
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
        // Stops at the first empty slot.
        for (int i = 0; i < tenderCount && tenderArray[i] != null; i++) {
            if (tenderArray[i].bVoided == true) {
                    continue;
            }
            if (tenderArray[i].bIsChange)
                totalChange -= tenderArray[i].amount; 
            else {
                paymentItem = new RTFiscalDocumentPayment();
                paymentItem.setVoidEntryId(0);
                paymentItem.setVoidLastItem(false);
                paymentItem.setAmount(tenderArray[i].amount);                
                if ("NCR".equalsIgnoreCase(g_ws.getCyviRelType())) {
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
                        // The not-paid quantity is the ticket count times 1000.
                        paymentItem.setQuantity(1000 * tenderArray[i].numOfTickets);
                        break;
                    }
                    default:
                        totalByCash += tenderArray[i].amount;                       
                        paymentItem.setPaymentType(RTConstantsAndEnums.FiscalPaymentType.Cash);
                        Sam_2.logger.info(".#Default tender = " + tenderArray[i].tender_type);
                        break;
                }
                paymentItems.add(paymentItem);
            }
        }
        
        totalPaid = totalByCash + totalByEPay + totalByNoPay - totalChange;
        
        // Pre-payment comments exist only for the RT type that takes comment lines; otherwise the
        // lists are null and skipped.
        if (preCommentsList != null) {
            addPrePaymentComments("------------------------------------------------", preCommentsList);
            addPrePaymentComments("TOTALE COMPLESSIVO      " + g_ws.formatCurrency.getFormatted(totalPaid), preCommentsList);

            addPrePaymentComments("DI CUI IVA              " + g_ws.formatCurrency.getFormatted((int) getVatTotalAmount()), preCommentsList);
            
        }
        
        header.setTotalEPayAmount(totalByEPay);
        header.setTotalCashAmount(totalByCash);
        header.setTotalNoPayAmount(totalByNoPay);
        header.setChangeAmount(totalChange);
        header.setTotalPaidAmount(totalPaid);

        if (postCommentsList != null) {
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

	/**
	 * Wraps a value in single quotes with inner quotes doubled: it's becomes 'it''s'.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private void printScontrinoParlanteInfo() {
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();
		if (cf_iva != null) {
			receipt.setPersonalTaxCode(cf_iva, g_ws);
		}
	}

	public void printLotteryCode() {
		String lotteryCode = g_ws.nsf.getLotteryCode();
		if (lotteryCode != null) {
			receipt.setPersonalLotteryCode(lotteryCode, g_ws);
		}
	}

	/**
	 * Prints the VAT legend, tax and lottery codes, then the RT signature block when an RT type is
	 * set and a response exists. Types 12 and 13 stop after the blank line.
	 */
	private void printFiscalFooter(Receipt receipt, CyviRelResponseSignature srtResponse, Sam_2 ws) {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		receipt.printNF(" ", ws);
		/* transaction types 13 and 12 get no fiscal footer */
		if (xact_type == 13 || xact_type == 12) {
			return;
		}

		/* print VAT rates */
		vIterator = s.iterator();
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next();
			v = vatTable.get(szVatRate);
			receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
		}

		printScontrinoParlanteInfo();
		printLotteryCode();

		/*
		 * If the RT Server type is "NONE", skip the RT Server signature section.
		 */
		if ("NONE".equalsIgnoreCase(ws.getCyviRelType()))
			return;

		receipt.printNF(" ", ws);
		try {
			if (srtResponse != null) {
				receipt.printNF(szStartOfTransaction + " DOC. " + srtResponse.getzNumber()
						+ ":" + srtResponse.getDocNumber(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF("                 " + srtResponse.getSrtSerialID(), ws);
				receipt.printNF("            ECR: " + SamMain.srt.getECR(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF("------------ " + ws.lh.getMsg(51796, 0) + " -------------", ws);
				receipt.printNF(srtResponse.getTokenSignature(), ws);
				receipt.printNF("--------------------------------------------", ws);
			}
		} catch (CyviRelNotInitializedException | CyviRelDBException e) {
			SamMain.logger.severe("RT Server error: " + e.getMessage());
		}

	}

	/**
	 * Unlike printFiscalFooter it has no early exit for types 12 and 13, and it frames the tax and
	 * lottery codes itself.
	 */
	private void printFiscalFooterForComanda(Receipt receipt, Sam_2 ws,
			CyviRelResponseSignature srtResponse) {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		String lotteryCode = g_ws.nsf.getLotteryCode();
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();

		receipt.printNF(" ", ws);

		/* print VAT rates */
		vIterator = s.iterator();
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next();
			v = vatTable.get(szVatRate);
			receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
		}

		if (cf_iva != null) {
			receipt.printNF(" ------------------------------ ", ws);
			receipt.printNF(" C.F. o P.IVA: " + cf_iva, ws);
			receipt.printNF(" ------------------------------ ", ws);
		}

		if (lotteryCode != null) {
			receipt.printNF(" ------------------------------ ", ws);
			receipt.printNF("   Codice lotteria:  " + lotteryCode, ws);
			receipt.printNF(" ------------------------------ ", ws);
		}

		/*
		 * If the RT Server type is "NONE", skip the RT Server signature section.
		 */
		if ("NONE".equalsIgnoreCase(ws.getCyviRelType()))
			return;

		receipt.printNF(" ", ws);
		try {
			if (srtResponse != null) {
				receipt.printNF(szStartOfTransaction, ws);
				receipt.printNF("   DOC. " + srtResponse.getzNumber()
						+ ":" + srtResponse.getDocNumber(), ws);
				receipt.printNF("   " + srtResponse.getSrtSerialID(), ws);
				receipt.printNF("   ECR: " + SamMain.srt.getECR(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF(" ------ " + ws.lh.getMsg(51796, 0) + " ------", ws);
				receipt.printNF(srtResponse.getTokenSignature(), ws);
				receipt.printNF(" -------------------------------", ws);
			}
		} catch (CyviRelNotInitializedException | CyviRelDBException e) {
			SamMain.logger.severe("RT Server error: " + e.getMessage());
		}
	}

	/**
	 * Sums the tax contained in each VAT entry's gross amount. With vatPercentage in hundredths,
	 * amount x rate / (100 + rate / 100) / 100 extracts it: 12200 at 2200 gives 12200 x 2200 / 122
	 * / 100 = 2200.
	 */
	public long getVatTotalAmount() {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		int vatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		long vatAmt = 0;

		vIterator = s.iterator();
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next().intValue();
			vatRate = szVatRate;
			v = vatTable.get(szVatRate);
			SamMain.logger.finest(
					"Amount sold for VAT " + v.vatPercentage + " is:" + v.amount);

			double famt = v.amount;
			double fvatRate = v.vatPercentage;

			vatAmt += Math.round(famt * fvatRate / (100d + (fvatRate / 100d)) / 100d);
			SamMain.logger.finest(
					"Calculated vat amount for VAT " + v.vatPercentage + " is: "
							+ vatAmt);
		}
		return vatAmt;
	}

	/**
	 * Prints the code line, then messages 2021 to 2029 until an empty one, and logs a PAYBACK
	 * alert.
	 */
	void printAndLogPayBackInfo(Receipt rec, Sam_2 ws) {
		String m;
		int idx = 2020;
		int max_msg = 10;

		rec.printNF(ws.lh.getMsg(2020, 0) + ws.payback.getPayBackCode(), ws);

		for (int i = idx + 1; i < idx + max_msg; i++) {
			m = ws.lh.getMsg(i, 0);
			if (m.length() == 0)
				break;

			rec.printNF(m, ws);
		}

		BaseElvis.logAlert.exec(getTransactionNumber(), 50,
				"PAYBACK", ws.payback.getPayBackCode(), ws.operator_id, "SAM", ws);
	}

	/**
	 * Writes one tender record at the given sequence under the log id: n0_tender_id_to_log, or
	 * n0_id when that is 0. Credit and fidelity-point tenders add a customer account record at
	 * sequence + 1. Cash adds to the drawer total.
	 */
	void logTender(TenderRecord tender, int sequence, Sam_2 ws) {
		Rdb_log_tender obteVanTender = new Rdb_log_tender();
		Customer cust = null;

		if (isCustomerDefined())
			cust = customerArray.get(0);

		obteVanTender.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
		obteVanTender.N0_OPERATOR_NO = "" + ws.operator_id;
		obteVanTender.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
		obteVanTender.N0_XACT_NO = "" + getTransactionNumber();
		obteVanTender.N0_SEQUENCE_NO = "" + sequence;
		obteVanTender.N0_UNIQUE_STR_NO = "" + ws.Store_id;
		obteVanTender.DT_PERIOD_NO = null;
		obteVanTender.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();

		String idToLog = "";
		if (tender.n0_tender_id_to_log != 0) {
			idToLog = "" + tender.n0_tender_id_to_log;
		} else {
			idToLog = "" + tender.n0_id;
		}

		SamMain.logger.info("Logging tender id " + idToLog + " (idtolog="
				+ tender.n0_tender_id_to_log + " id=" + tender.n0_id + ")");
		obteVanTender.N0_TENDER_NO = idToLog;
		obteVanTender.SZ_DESCRIPTION = sqlLiteral(tender.sz_default_descr);
		obteVanTender.SZ_TENDER_TYPE = sqlLiteral(tender.tender_type);

		// Sales keep the tender's sign, and rounding may be logged as a magnitude with type
		// ROUNDING_ABS. Returns and accountability type 13 negate it: a 500 refund tender logs
		// -500.
		if (getNetTotal() >= 0 && ws.accountability.getXactType() != 13) {
			if (ws.deviceOptions.bl_log_round_with_abs_value
					&& isRoundingTender(tender.tender_type)) {
				obteVanTender.N2_AMOUNT = "" + Math.abs(tender.amount);
				obteVanTender.SZ_TENDER_TYPE = "'ROUNDING_ABS'";

			} else {
				// normal tender struct sign logic
				obteVanTender.N2_AMOUNT = "" + tender.amount;
			}
		} else {
			obteVanTender.N2_AMOUNT = "" + (tender.amount * -1);
			if ("RETURN_VOUCHER".equalsIgnoreCase(tender.tender_type)) {
				SamMain.logger
						.info("Return tender logged with value: " + (tender.amount * -1));
			} else if (xact_type == 29) {
				SamMain.logger.info("logging authorization code for VOID LAST EFT "
						+ tender.szAuthCode);
				obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
			} else {
				SamMain.logger.info("PAID OUT tender logged with value: "
						+ (tender.amount * -1));
			}

		}

		if ("DIGITALCOUPON".equalsIgnoreCase(tender.tender_type)) {
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
			obteVanTender.SZ_TRACK_DATA = sqlLiteral(tender.n0_rt_payment_id + ","
					+ tender.n0_rt_notpaid_subtype_id);
		}

		if ("NOTPAID".equalsIgnoreCase(tender.tender_type)
				|| "UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
				|| "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type))
			obteVanTender.N0_TENDER_QTY = "" + tender.numOfTickets;

		if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
				|| "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
			obteVanTender.N0_RESPONSE_CODE = "" + tender.voucherNotUsed;
		}

		obteVanTender.BL_VOIDED = tender.bVoided ? "1" : "0";
		obteVanTender.BL_IS_CHANGE = tender.bIsChange ? "1" : "0";
		obteVanTender.BL_CREDIT_CARD = tender.bCreditCard ? "1" : "0";
		// BL_IN_NEG_FILE is the inverse of bl_view_for_declaration.
		obteVanTender.BL_IN_NEG_FILE = tender.bl_view_for_declaration ? "0" : "1";

		if (tender.szCustName != null)
			obteVanTender.SZ_CUSTOMER_NAME = sqlLiteral(tender.szCustName);

		if (tender.szAccountNum != null)
			obteVanTender.SZ_ACCT_NUMBER = sqlLiteral(tender.szAccountNum);

		if (tender.dt_start_pay != null)
			obteVanTender.DT_TIME_START_PAY = sqlLiteral(tender.dt_start_pay + ".0");

		if ("CONAD_CARD88".equalsIgnoreCase(tender.tender_type)
				|| "CONAD_CARD_STANDARD".equalsIgnoreCase(tender.tender_type)
				|| "CONAD_GIFT_CARD".equalsIgnoreCase(tender.tender_type)) {
			SamMain.logger.info("Assigning szCouponCode to sz_auth_number "
					+ tender.szCouponCode);
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
		}

		String js = JsonUtil.obj2json(obteVanTender);

		SendYB.execute(20000, js, ws, ws.dbManager, SamMain.pgPool);

		// A credit tender needs a customer: cust is null without one, and logCustAccount
		// dereferences it.
		if ("CREDIT".equalsIgnoreCase(tender.tender_type)) {
			campaignIdToLog = 0;
			initiativeIdToLog = 0;
			sequence++;
			logCustAccount(cust, "PLUS", "COUNTERS", "credit_balance", tender.amount,
					"", sequence, ws);
			sequence++;
		}

		// FIDELITY_POINT
		if ("FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)) {
			SamMain.logger
					.info("Fidelity Points: TENDER AMOUNT: " + tender.amount
							+ " BUY RATE : " + tender.currency.n0_buy_rate);
			// Points taken = amount x buy rate / 100 in integer arithmetic: 500 at rate 20 gives
			// 100.
			int decreasepoint = (tender.amount * tender.currency.n0_buy_rate) / 100;
			sequence++;
			logCustAccount(cust, "MINUS", "COUNTERS", "points", decreasepoint, "",
					sequence, ws);
			sequence++;
		}

		/*
		 * Increase amount of money in the drawer
		 */
		if ("CASH".equalsIgnoreCase(tender.tender_type)) {
			// Cash tenders raise the session's drawer total by their amount, change included since
			// it is negative.
			int tmpcash = ws.getCashInTheDrawer();
			SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash
					+ " cash received: " + tender.amount);
			tmpcash += tender.amount;
			SamMain.logger.fine("CashInTheDrawer AFTER:  " + tmpcash);
			ws.setCashInTheDrawer(tmpcash);
		}
	}

	/**
	 * Writes one customer account record. The campaign and initiative ids at call time are stamped
	 * on it, and a loyalty customer sets bl_loyalty for the header.
	 */
	public void logCustAccount(Customer cust, String action, String entity,
			String entityDescr, int entityValue, String reason, int sequence,
			Sam_2 ws) {
		Rdb_log_cust_account obteVanCustAccount= new Rdb_log_cust_account();
		obteVanCustAccount.dt_time_stamp = "'" + szStartOfTransaction + ".0'";

		obteVanCustAccount.n0_operator_no = "" + ws.operator_id;
		obteVanCustAccount.n0_terminal_no = "" + ws.device_id.deviceid;
		obteVanCustAccount.n0_xact_no = "" + getTransactionNumber();
		obteVanCustAccount.n0_sequence_no = "" + sequence;
		obteVanCustAccount.n0_unique_str_no = "" + ws.Store_id;
		obteVanCustAccount.dt_period_no = null;

		if (cust.loyalty != null)
			obteVanCustAccount.sz_customer_no = sqlLiteral(cust.loyalty[0].sz_code.trim());
		else
			obteVanCustAccount.sz_customer_no = null;

		obteVanCustAccount.sz_action = sqlLiteral(action);
		obteVanCustAccount.sz_entity = sqlLiteral(entity);
		obteVanCustAccount.sz_entity_descr = sqlLiteral(entityDescr);

		obteVanCustAccount.n0_entity_value = entityValue;

		obteVanCustAccount.sz_reason = sqlLiteral(reason);

		/* add campaign and initiative */
		SamMain.logger.info("Logging for Campaign: " + campaignIdToLog
				+ ", Initiative: " + initiativeIdToLog + ", Action: " + action
				+ ", Entity: " + entity + ", Descr: " + entityDescr + ", Value: "
				+ entityValue);
		obteVanCustAccount.n0_campaign_id = campaignIdToLog;
		obteVanCustAccount.n0_initiative_id = initiativeIdToLog;
		String devInfo = BaseElvis.gson.toJson(cust.deliveryInfo);
		if (devInfo == null)
			SamMain.logger.info("Empty delivery info field...");
		obteVanCustAccount.j_delivery_info = cust.deliveryInfo;
		if(cust.loyalty != null)
			bl_loyalty = true;
		String js = JsonUtil.obj2json(obteVanCustAccount);

		SendYB.execute(20000, js, ws, ws.dbManager, SamMain.pgPool);
		BaseElvis.logger.info("> END logCustAccount()");
	}

	/**
	 * Logs one line at sequence + 1, then its discounts, and returns the last sequence used;
	 * codeId is the 1-based line id.
	 */
	public int logItem(Plu iplu, int codeId, int sequence, Sam_2 ws) {
		// create object structure for data
		Rdb_log_item itm = new Rdb_log_item();

		// local vars
		String isRefund = "0";
		int extendedPrice=0;
		int mySequence=sequence;

		// convert object properties to types for data relevant to this function
		extendedPrice = iplu.qty * iplu.price;

		if (iplu.refund)
			isRefund = "1";

		// Start processing function
		// Insert to rdb_log_item
		itm.DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";

		itm.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		itm.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		itm.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		itm.N0_SEQUENCE_NO = String.valueOf(++mySequence);
		itm.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		itm.DT_PERIOD_NO = null;
		itm.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
		itm.N0_ITEM_ID = String.valueOf(codeId);
		itm.SZ_ITEM_REF_NO = quoteLiteral(iplu.codeToLog != null ? iplu.codeToLog : iplu.code);
		itm.SZ_DESCRIPTION = quoteLiteral(iplu.descr);
		itm.N2_AMOUNT_PRICE = String.valueOf(iplu.price); // unit price, not extended price
		itm.N0_QUANTITY = String.valueOf(iplu.qty);
		itm.N2_ORIG_PRICE = String.valueOf(iplu.origprice);

		itm.N2_DISC_PRICE = String.valueOf(iplu.price);
		itm.N2_EXT_PRICE = String.valueOf(extendedPrice);
		itm.BL_RETURN = isRefund;
		itm.BL_ALLOW_TOT_PROM = iplu.discountable?"1":"0";
		itm.N0_DEPARTMENT_NO = iplu.dept;
		itm.BL_VOIDED = iplu.voided?"1":"0";
		itm.BL_VOIDABLE = iplu.voided?"0":"1";
		itm.BL_SCANNED_ITEM = iplu.isScannedItem()?"1":"0";

		if(iplu.itemType == 7) {
			itm.BL_DEPARTMENT = "1";
		}

		itm.SZ_ITEM_LABEL = quoteLiteral(iplu.code);

		// Menu items log the category's alternative code as label when one exists.
		if(iplu.sz_menu_code != null) {
			String alternativeCodeQuery = "SELECT n0_alternative_code FROM restaurant.menu_category "
					+ "WHERE n0_category_id = " + iplu.n0_category_id
					+ " AND n0_alternative_code IS NOT NULL";
			SamMain.logger.info("EXECUTING : " + alternativeCodeQuery);

			String alternativeCode = SendYB.execute(1002, alternativeCodeQuery, ws);

			if (BaseElvis.isQueryResultOk(alternativeCode)) {
				itm.SZ_ITEM_LABEL = quoteLiteral(alternativeCode);
			}
		}


		itm.N0_UOM_CODE = String.valueOf(iplu.n0_unit_type);
		itm.N0_REASON_CODE = String.valueOf(iplu.n0reasonCode);
		itm.N0_TAX_RATE = iplu.vat;
		itm.N0_TAX_CODE = String.valueOf(iplu.vatcode);
		// Weight is always logged for weighed lines and only when positive for others; tare and
		// original weight only for weighed lines.
		if (! iplu.weightflg && ! iplu.bl_scanner_scale_chk){
			if (iplu.weight > 0)
				itm.N0_WEIGHT = String.valueOf(iplu.weight);
		} else {
			itm.N0_WEIGHT = String.valueOf(iplu.weight);
			itm.N3_ORIG_WEIGHT = String.valueOf(iplu.n3_orig_weight);
			itm.N3_TARE = String.valueOf(iplu.n0_tare);
		}

		itm.BL_NO_TICKET_PAY = "0";
		itm.BL_EF_SUP_CPN_DISC = "0";
		if(!iplu.ticket_payable) {
			itm.BL_NO_TICKET_PAY = "1";
		}
		itm.BL_EN_AUTO_PROM = iplu.discountable?"1":"0";
		if(iplu.exclude_bolloni) {
			itm.BL_EF_SUP_CPN_DISC = "1";
		}
		itm.N0_LABEL_TYPE = String.valueOf(iplu.itemType);

		if(iplu.itemType == 14) {
			itm.SZ_MULTIPACK_BARCODE = iplu.sz_multipack_barcode;
		}
		if (iplu.itemType == 13) {
			itm.N2_ORIG_PRICE = String.valueOf(iplu.comboItemPrice);
		}
		itm.BL_LABEL_NOT_FOUND = String.valueOf(iplu.notFound);


		// Direct-delivery gifts book no points; giftItemAction must not be null.
		if (!iplu.giftItemAction.equalsIgnoreCase("DIRECT_DELIVERY")) {
			itm.N0_BOOKED_POINTS = "" + iplu.points + "";
		} else {
			itm.N0_BOOKED_POINTS = "0";
		}
		itm.BL_NOT_REFUNDABLE = iplu.notrefundable?"1":"0";

		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		// Insert to rdb_log_discounts for total discounts
		if (iplu.refund)
			mySequence = ws.pim.hp.logRefundDiscounts(codeId, iplu.itemidforreturn, mySequence, iplu.qty, ws);
		else
			mySequence=ws.pim.hp.logDiscounts(codeId, mySequence, iplu.qty, ws);
		return mySequence;
	}

	/**
	 * Serializes logreceipt as a JSON array of {id, val, type} with ids from 0. It doubles single
	 * quotes and wraps the text as a SQL literal. realStartofTransaction false stamps the current
	 * time instead of the start.
	 */
	public void logReceipt(boolean realStartofTransaction, Sam_2 ws) {
		Rdb_log_receipt ii = new Rdb_log_receipt();
		String entireReceiptLines="";
		if(logreceipt.size()==0)
		{
			SamMain.logger.warning("No lines printed! rdb_log_receipt record is not logged to avoid stager exception.");
			return;
		}
		if (realStartofTransaction)
		{
			ii.DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";
		}
		else
		{
			date = new Date();

			ii.DT_TIME_STAMP = "'" + simpleDateformat.format(date) + "'";
		}

		ii.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		ii.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		ii.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		ii.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		ii.DT_PERIOD_NO = null;
		ii.j_receipt_lines="";
		for (int i = 0; i < logreceipt.size(); i++) {
			if (i == 0)
				entireReceiptLines+="[";
			if (i == logreceipt.size()-1)
				entireReceiptLines += "{\"id\":"+i+",\"val\":" + BaseElvis.gson.toJson(logreceipt.get(i).val) + ",\"type\":\""+logreceipt.get(i).type+"\"}]";
			else
				entireReceiptLines += "{\"id\":"+i+",\"val\":" + BaseElvis.gson.toJson(logreceipt.get(i).val) + ",\"type\":\""+logreceipt.get(i).type+"\"},";

		}
		entireReceiptLines=entireReceiptLines.replace("'", "''");
		ii.j_receipt_lines = "'" +entireReceiptLines+ "'";
		SamMain.logger.info("obteVanReceipt.DT_TIME_STAMP : " + ii.DT_TIME_STAMP);
		SamMain.logger.info("obteVanReceipt.N0_OPERATOR_NO : " + ii.N0_OPERATOR_NO);
		SamMain.logger.info("obteVanReceipt.N0_TERMINAL_NO : " + ii.N0_TERMINAL_NO);
		SamMain.logger.info("obteVanReceipt.N0_XACT_NO : " + ii.N0_XACT_NO);
		SamMain.logger.info("obteVanReceipt.N0_UNIQUE_STR_NO : " + ii.N0_UNIQUE_STR_NO);
		SamMain.logger.finest("obteVanReceipt.j_receipt_lines : " + ii.j_receipt_lines);

		SendYB.execute(20000, JsonUtil.obj2json(ii), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Logs one gift at sequence + 1 for the given customer's first loyalty code, with contribution
	 * = qty x contribution.
	 */
	public int logGiftItem(Plu iplu, Customer customer, int sequence, Sam_2 ws) {
		// create object structure for data
		Rdb_log_gift_item itm = new Rdb_log_gift_item();

		// local vars
		int extendedPrice=0;
		int mySequence=sequence;
		String isRefund="0";

		// convert object properties to types for data relevant to this function
		extendedPrice = iplu.qty * iplu.price;

		// Start processing function
		// Insert to rdb_log_gift_item
		itm.dt_time_stamp="'" + this.szStartOfTransaction + ".0'";

		itm.n0_operator_no = String.valueOf(ws.operator_id);
		itm.n0_terminal_no = String.valueOf(ws.device_id.deviceid);
		itm.n0_xact_no = String.valueOf(this.getTransactionNumber());
		itm.n0_sequence_no = String.valueOf(++mySequence);
		itm.n0_unique_str_no = String.valueOf(ws.Store_id);
		itm.dt_period_no = null;

		itm.n0_points = "" + iplu.points + "";
		itm.n0_contribution = "" + iplu.qty * iplu.contribution + "";

		itm.sz_customer_no = quoteLiteral(customer.loyalty[0].sz_code.trim());

		itm.sz_gift_item_code = quoteLiteral(iplu.code.trim());
		itm.sz_gift_item_descr = quoteLiteral(iplu.descr.trim());

		itm.sz_action = quoteLiteral(iplu.giftItemAction);

		itm.n0_dept_id = quoteLiteral(iplu.dept);
		itm.n0_vat_id = "'" + iplu.vatcode +"'";

		itm.n0_campaign_id = "'" + iplu.campaign + "'";
		itm.sz_host_campaign_id = "'" + iplu.campaign + "'";
		itm.n0_initiative_id = "'" + iplu.initiative + "'";
		
		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		return mySequence;

	}

	/**
	 * Device type 17 logs against the comanda's original transaction.
	 */
	int logItemInfo(int sequence, int codeId, int dataType, String infoData, Sam_2 ws) {

		Rdb_log_info log = new Rdb_log_info();

		log.DT_TIME_STAMP ="'" + this.szStartOfTransaction + ".0'";
		log.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		log.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		if( g_ws.getDeviceType() == 17 )
		{
			log.N0_XACT_NO = String.valueOf(this.getComandaOrigXact());
		}
		else
		{
			log.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		}
		log.N0_SEQUENCE_NO = String.valueOf(sequence);
		log.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		log.DT_PERIOD_NO = null;
		log.N0_ITEM_ID = String.valueOf(codeId);
		log.N0_INFO_DATA_TYPE = String.valueOf(dataType);
		log.SZ_INFO_DATA =  quoteLiteral(infoData);

		SendYB.execute(20000, JsonUtil.obj2json(log), ws, ws.dbManager, SamMain.pgPool);

		return sequence++;

	}

	/**
	 * Logs the refund against the original sale's store, POS, transaction and date, and links it
	 * to this transaction at sequence + 1. When points were returned and a customer exists, it
	 * takes them back per original item from elvisReturnPoints, one MINUS record each, until
	 * returnedPoints is used up.
	 */
	int logRefundItem(Plu iplu, int sequence, Sam_2 ws) {
		int localSeq=sequence;
		// create object structure for data
		Rdb_log_ref_item itm = new Rdb_log_ref_item();

		// local vars
		String price="";

		// convert object properties to types for data relevant to this function
		price = new StringBuilder().append(iplu.price < 0 ? iplu.price * -1
				: iplu.price).toString();

		// Start processing function
		// Insert to rdb_log_ref_item
		itm.DT_TIME_STAMP = "'" + ws.returnXact.date + ".0'";
		itm.N0_TERMINAL_NO = String.valueOf(ws.returnXact.pos);
		itm.N0_XACT_NO = String.valueOf(ws.returnXact.xact);
		itm.N0_UNIQUE_STR_NO = String.valueOf(ws.returnXact.store);
		itm.SZ_ITEM_REF_NO = "'" + String.valueOf(iplu.itemidforreturn) + "'"; // Sending item ref id in return time
		itm.SZ_DESCRIPTION = quoteLiteral(iplu.descr);
		itm.N2_AMOUNT_PRICE = String.valueOf(price);
		itm.N0_QUANTITY = String.valueOf(iplu.qty);
		itm.N0_REASON_CODE = String.valueOf(iplu.n0reasonCode);
		itm.REFBY_DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";
		itm.REFBY_N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		itm.REFBY_N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		itm.REFBY_N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		itm.REFBY_N0_SEQUENCE_NO = String.valueOf(++localSeq);
		itm.REFBY_N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);

		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		SamMain.logger.info("returnedPoints: " + returnedPoints +  " customerArray.size: " + customerArray.size());
		if ((returnedPoints != 0) && customerArray.size() > 0){
			int returnOfPoints=returnedPoints;
			if (elvisReturnPoints.size()!=0){
			ReturnPoints retp;
			// A multi-valued map returns an empty collection for an unknown key, so a line without
			// recorded points logs nothing.
			Collection <ReturnPoints> p=elvisReturnPoints.get(iplu.itemidforreturn);
			Iterator <ReturnPoints> iterator =p.iterator();
			while (iterator.hasNext()){
				retp=iterator.next();

				this.setCampaignIdToLog(retp.campaign);
				this.setInitiativeIdToLog(retp.initiative);

			// Each record takes at most what remains: returning 150 over sets of 100 and 80 logs
			// 100, then 50. The 50 is written into the ReturnPoints object.
			if ((retp.points>returnOfPoints)  ){
				retp.points=returnOfPoints;
				returnOfPoints=0;
			}
			else{

				returnOfPoints-=retp.points;

			}
			ws.T_Manager.logCustAccount(customerArray.get(0), "MINUS", "COUNTERS", "points",retp.points, "", ++localSeq, ws);
			if (returnOfPoints==0)
			break;}//while
			}

		}//if (returnedPoints != 0)

		return localSeq;
	}

	/**
	 * Same quoting as sqlLiteral and quote.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Falls back to the text "SCONOSCIUTO (deptNo)" when the query fails.
	 */
	private String getDeptDescr(String deptNo, Sam_2 ws) {
		String query = "select sz_default_descr from elvispos.departments where n0_dept_id = " + deptNo;
		String q_result = SendYB.execute(1002, query, ws, ws.dbManager, SamMain.pgPool);

		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		}
		return "SCONOSCIUTO (" + deptNo + ")";
	}

	/**
	 * Records session totals as HardTotals entries: an info line, the operator's net total,
	 * per-department totals net of line discounts (mode 8), per-VAT amounts, and every tender slot
	 * including voided ones, with ROUNDING_ABS as a magnitude.
	 */
	private void writeHardTotals(Sam_2 ws) {
		new HardTotals("_HTINFO", ws.lh.getMsg(50249, 0) + ws.Pos_id + ws.lh.getMsg(50227, 0) + ws.getStoreDescr(ws.Store_id) + " (" + ws.Store_id + ")", 0, ws);
		new HardTotals(ws.lh.getMsg(50118, 0), ws.operatorLogIn.getOperator() + "", this.getRunningTotal() - this.getTotalDiscount() - this.getDiscItemSum(), ws);
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		for (int i = 0; i < itemLines; i++) {
			Plu p = pluArray[i];
			int price = p.price;
			String dept = "(" + p.dept + ") " + getDeptDescr(p.dept, ws);
			// Voided, itemType 3 and zero-price lines are left out of the department totals. Every
			// line still runs one description query first.
			if (!p.voided && p.itemType != 3 && price != 0) {
				try {
					Integer total = hm.get(dept);
					if (total == null)
						total = 0;
					int intValue = total;

					total = intValue + (price * p.qty - ws.pim.hp.getDiscountsForThisEntry(i + 1, 8, 0, false));

					hm.put(dept, total);
				} catch (Exception e) {
					// an entry whose total cannot be computed is left out
				}
			}
		}
		for (String s : hm.keySet()) {
			new HardTotals(ws.lh.getMsg(51803, 0), s, hm.get(s), ws);
		}

		Set<Integer> s = vatTable.keySet();
		Iterator<Integer> vIterator = s.iterator();
		while (vIterator.hasNext()) {
			int szVatRate = vIterator.next();
			VatTable v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			new HardTotals(ws.lh.getMsg(51791, 0), v.taxDescription, v.amount, ws);
		}

		int tenderAmount = 0;
		for (int i = 0; i < tenderCount; i++) {
			if (tenderArray[i].tender_type.equalsIgnoreCase("ROUNDING_ABS")) {
				tenderAmount = Math.abs(tenderArray[i].amount);
			} else {
				tenderAmount = tenderArray[i].amount;
			}
			new HardTotals(ws.lh.getMsg(50083, 0), tenderArray[i].sz_default_descr, tenderAmount, ws);
		}
	}

	/**
	 * Reads fiscal total, closure number, serial, and fiscal and non-fiscal receipt counts without
	 * locking again, updating the dialog after each. Then it sends DailyClos and waits up to 30 s.
	 * Fails when the total never arrives or the result is "KO"; a timeout with "n/a" still
	 * succeeds and reads the grand total.
	 */
	private boolean executeZread(boolean bl_show_gui,Sam_2 ws) {
		
		FormatCurrency fc = new FormatCurrency();
		String currAmt = "0.00";
		JsonObjectNodeBuilder parm;
		
		//##
		//## EXECUTE Z-READ
		//##
		
		if (!bl_show_gui)
			SamMain.logger.info("######### Z-READ-AUTO Executing ########## ");
		
		if (bl_show_gui) {
		parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
				new ParmVal("Image",""),
				new ParmVal("Info1",ws.lh.getMsg(50085, 0)),
				new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
				new ParmVal("Info3",""),
				new ParmVal("Button",""),
				new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
				ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
		}
		
		if (!bl_show_gui)
			SamMain.logger.info("######### Z-READ-AUTO getFiscalTotal ########## ");
			
		ws.T_Manager.getFiscalTotal(false,ws);
		SamMain.logger.info("##### fiscalPrinterTotal: "+fiscalPrinterTotal);
			
		if (fiscalPrinterTotal == -1) {
			SamMain.logger.info("##### QUIT!");
			return false;
		}
		
		currAmt = fc.getFormatted(fiscalPrinterTotal);
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50088, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		SamMain.logger.info("##### fiscalClosure: "+ws.getFiscalClosureNumber());
		ws.T_Manager.getFiscalClosureNumber(false,ws);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50090, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+ws.lh.getMsg(50091, 0)+ws.getFiscalClosureNumber()),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		ws.T_Manager.getFiscalSerialNumber(false,ws);
		SamMain.logger.info("##### fiscalSerialNumber: "+ws.getSzFiscalSerialNumber());
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50092, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}

		ws.T_Manager.getFiscalReceiptNumber(false,ws);
		SamMain.logger.info("##### fiscalReceiptNumber: "+fiscalReceiptNumber);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50093, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
		
		ws.T_Manager.getNonFiscalReceiptNumber(false,ws);
		SamMain.logger.info("##### nonFiscalReceiptNumber: "+nonFiscalReceiptNumber);
		
		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50094, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50086, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber+" #SNF "+nonFiscalReceiptNumber),
			new ParmVal("Button",""),
			new ParmVal("Callback",ws.lh.getMsg(50087, 0)));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}	
		
		//##
		//## DAILY INITIALIZATION
		//##
		SamMain.logger.info("######### Request for Daily Closure ##########");
		ws.T_Manager.setSzDailyClosResult("n/a");
		new JsonMessage("JHIM", " ", null, null, "Printer", "DailyClos",1,null, ws);

		//Wait max 30 seconds then go ahead...
		long endWait = Calendar.getInstance().getTimeInMillis()+30000;
		
		SamMain.logger.info("######### WAIT DAILY CLOSE START ##########");
		while (("n/a".equalsIgnoreCase(szDailyClosResult))  && !ws.isStopped()){
			ws.messageSpooler.execute(); // read telegram scheduled for session
			if (endWait < Calendar.getInstance().getTimeInMillis()) {
				break;
			}
		}//WEND
		
		if (bl_show_gui) {
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result "+szDailyClosResult);
		} else {
			SamMain.logger.info("######### WAIT DAILY CLOSE END ########## result "+szDailyClosResult);
		}
		
		if ("KO".equalsIgnoreCase(szDailyClosResult))
			return false;

		ws.T_Manager.getFiscalGrandTotal(ws);

		if (bl_show_gui) {
			parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
			new ParmVal("Image",""),
			new ParmVal("Info1",ws.lh.getMsg(50095, 0)),
			new ParmVal("Info2",ws.lh.getMsg(50096, 0)),
			new ParmVal("Info3",ws.lh.getMsg(50089, 0)+currAmt+" #Clos "+ws.getFiscalClosureNumber()+" S/N "+ws.getSzFiscalSerialNumber()+" #SF "+fiscalReceiptNumber+" #SNF "+nonFiscalReceiptNumber+" Result "+szDailyClosResult),
			new ParmVal("Button",ws.lh.getMsg(30, 0)),
			new ParmVal("Callback","INFO_DIALOG_CLOSE"));
			ws.jsonFactory.sendJson("GUI","INFO_DIALOG_UPDATE", parm ,"Dialog", "InfoDialogUpdate",0, ws);
		}
	
		return true;
	}
	
	
	/**
	 * Without GUI it first waits for JHIM, then takes the lock. No-JHIM setups only build a
	 * non-fiscal Z report. Fiscal printers run executeZread; others print or read hardware totals.
	 * It then logs a type 61 header, the closure record and an EOT, optionally opens the drawer,
	 * releases the lock and ends the closure loop.
	 */
	public void performDailyClosure(boolean vw_gui_messages,Sam_2 ws) {
		JsonObjectNodeBuilder parm;
		
		if (!vw_gui_messages) {
			SamMain.logger.info("######### Z-READ-AUTO STARTED ########## ");
			SamMain.logger.info("######### WAIT JHIM READY ########## ");
			//## WAIT FOR JHIM READY message
			while (ws.getNoJhim()){
				ws.messageSpooler.execute(); // read telegram scheduled for session
			}
			SamMain.logger.info("######### JHIM READY ########## show gui"+vw_gui_messages);
		}
		
		//chiedo conferma sull'operazione
		if (vw_gui_messages && !ws.AreYouSure(ws.lh.getMsg(50070, 0), ws.lh.getMsg(50071, 0))){
			SamMain.logger.warning("User "+ws.userId+" has stopped daily closure!");
			return;
		}
		
		SamMain.logger.info("######### Z-READ-AUTO Try to lock jhim ########## ");
		//## REQUEST LOCK TO EXECUTE
		if (Lock.GetLock(ws) !=1) {
			
			if (vw_gui_messages) {
				parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
				new ParmVal("Image","warning.png"),
				new ParmVal("Info1",ws.lh.getMsg(50097, 0)),
				new ParmVal("Info2",ws.lh.getMsg(50098, 0)),
				new ParmVal("Info3",ws.lh.getMsg(50099, 0)),
				new ParmVal("Button",ws.lh.getMsg(30, 0)),
				new ParmVal("Callback","INFO_DIALOG_CLOSE"));
				ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
			}
			
			// A failed lock still calls release and ends the closure loop before returning.
			Lock.release(this.getClass().getCanonicalName(),ws);
			
			if (!vw_gui_messages) {
				SamMain.logger.info("######### Z-READ-AUTO FAILED TO LOCK JHIM ########## ");
			}
			
			DailyFiscalClosure.quitLoop();
			
			return;
		}
		
		SamMain.logger.info("######### Z-READ-AUTO CALL executeZread ########## ");
		
		if (ws.getNoJhim()) {
			ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			fiscalPrinterTotal = zread.generateZReadReport();
			
			//## OPEN CASHDRAWER ON DAILY CLOSURE
			if (ws.deviceOptions.bl_open_drawer_eod && (ws.getNoJhim()==false)) {
				Drawer drw = new Drawer();
				if (Lock.GetLock(ws) ==1) {
					drw.Open(false,ws);
					Lock.release(this.getClass().getCanonicalName(),ws);
				} else {
					SamMain.logger.warning("GetLock failed! ReadFiscalGrandTotal message NOT sent to JHIM");
				}
			}//ENFI 
			return;
		}
		
		//## EXECUTE Z-READ if possible
		if (ws.isFiscalPrinter()) {
			if (!executeZread(vw_gui_messages,ws)) {
				if (vw_gui_messages) {
					parm = ws.jsonFactory.BuildParms(new ParmVal("Title",ws.lh.getMsg(50070, 0)),
					new ParmVal("Image","warning.png"),
					new ParmVal("Info1",ws.lh.getMsg(50100, 0)),
					new ParmVal("Info2",ws.lh.getMsg(50101, 0)),
					new ParmVal("Info3",ws.lh.getMsg(50099, 0)),
					new ParmVal("Button",ws.lh.getMsg(30, 0)),
					new ParmVal("Callback","INFO_DIALOG_CLOSE"));
					ws.jsonFactory.sendJson("GUI","INFO_DIALOG_OPEN", parm ,"Dialog", "InfoDialogOpen",0, ws);
				}
				Lock.release(this.getClass().getCanonicalName(),ws);
				DailyFiscalClosure.quitLoop();
				return;	
			}	
		} else {
			//##
			//## PRINT HARDWARE TOTALS
			//## 
			
			if (ws.deviceOptions.bl_print_hard_totals) {
				new JsonMessage("JHIM", " ", null, null, "Printer", "printHardTotals",1,null, ws);				
			} 
			
			//##
			//## READ HARDWARE TOTALS
			//##
			else {
				// The report is built only when SendYB code 1005 returns "ONLINE".
				String ns = SendYB.execute(1005,null,ws);
				if (ns.equalsIgnoreCase("ONLINE")) {
					ZReadNonFiscal zread = new ZReadNonFiscal(ws);
			        fiscalPrinterTotal = zread.generateZReadReport();
				} else {
					SamMain.logger.warning("######### Grafana Z-Read not possible in OFFLINE mode ########## ");
				}
			}
		}
		
		// initStartOfTransaction(false) stamps the closure records' time without starting a sale.
		initStartOfTransaction(false);
		logHeader(61, false,null,false,ws);
		logFiscalClosure(ws);
		logEot(2,ws);
				
		if (ws.deviceOptions.bl_open_drawer_eod && (ws.getNoJhim()==false)){
			Drawer drw = new Drawer();
			//## REQUEST LOCK 
			if (Lock.GetLock(ws) ==1) {
				drw.Open(false,ws);
			} else {
				SamMain.logger.warning("GetLock failed! drawer.opne() message NOT sent to JHIM");
			}
		}	
		
		Lock.release(this.getClass().getCanonicalName(),ws);
		
		DailyFiscalClosure.quitLoop();
		
	}

	/*** Logs the record of the daily fiscal closure */
	void logFiscalClosure(Sam_2 ws) {
		
		Rdb_log_fisc rlf = new Rdb_log_fisc();
		
		date = new Date(); 
		String currDate = simpleDateformat.format(date);
		String salesPeriod = Accountability.getStoreOpenPeriodNumber(ws.Store_id);
		
		// System total = sum of header amounts of type 0, not voided and not suspended, for this
		// terminal in the open period; a result that does not parse gives 0.
		String szQuery = "SELECT sum(case when header.n0_trans_type = 0 " +
				"and header.bl_voided = 0 and header.bl_suspended = 0 then header.n2_amount_price " +
				"else 0 end) as vendite from  rdb_log as header where header.n0_terminal_no ="+ws.device_id.deviceid+
				" and header.dt_period_no ='"+salesPeriod+"'";
		
	
		int systemTot=0;
		
		String q_res =SendYB.execute(1009,szQuery,ws);
		BaseElvis.logger.info("R:"+q_res);
		
		if (BaseElvis.isQueryResultOk(q_res)) {
			try{
				systemTot = Integer.parseInt(q_res);
			}catch (NumberFormatException e)
			{
				systemTot=0;
			}
		}

		rlf.n0_company_id 		="" + ws.Company_id;
		rlf.n0_logo_id 			="" + ws.Logo_id;
		rlf.n0_store_id 		="" + ws.Store_id;
		rlf.n0_device_id 		= ""+ws.device_id.deviceid;
		
		rlf.dt_fiscal_close 		= "'" + "" + currDate+".0'";
		
		// A null period is stored as SQL null; otherwise it is quoted with ".0" appended.
		if (salesPeriod == null)
			rlf.dt_period_no = salesPeriod;
		else
			rlf.dt_period_no= "'" + "" + salesPeriod+".0'";
		
		rlf.n2_fiscal_total		="" + fiscalPrinterTotal;
		rlf.n2_system_total		="" + systemTot;
		rlf.n0_fiscal_close_no	="" + ws.getFiscalClosureNumber();
		rlf.n2_fiscal_gran_tot	="" + fiscalPrinterGrandTotal;
		rlf.n0_fiscal_receipts	="" + fiscalReceiptNumber;
		rlf.n0_non_fiscal_receipts="" + nonFiscalReceiptNumber;
		rlf.sz_serial_number	="'" + ws.getSzFiscalSerialNumber() + "'";
		
		SendYB.execute(20000,JsonUtil.obj2json(rlf),ws,ws.dbManager,SamMain.pgPool);


	}
/*** Logs a header that carries the original transaction and its amount */
	void logHeader(int xact_type,boolean bl_suspended,String ord_num,int type_of_xact,int amount,Sam_2 ws) {
		// logHeader reads these for types 999 and 25; they are reset right after the call.
		originalXact = type_of_xact;
		originalAmount = amount;
		
		logHeader(xact_type,bl_suspended,ord_num,false,ws);
		
		originalXact = 0;
		originalAmount = -1;
	}

	/**
	 * Same as the overload above, without an original amount.
	 */
	void logHeader(int xact_type,boolean bl_suspended,String ord_num,int type_of_xact,Sam_2 ws) {
		originalXact = type_of_xact;
		logHeader(xact_type,bl_suspended,ord_num,false,ws);
		originalXact = 0;
	}

	/**
	 * Writes the transaction header: type, times, operator, amount, refund origin, fiscal numbers
	 * from the printer or the RT response, feature flags and invoice status. doNotLog keeps the
	 * record in receiptDetails instead of sending it.
	 */
	void logHeader(int xact_type, boolean suspended, String orderNumber, boolean doNotLog, Sam_2 ws) {

		Rdb_log obteVan = new Rdb_log();
		String rcptNum = null;

		String susp;
		if (suspended) {
			susp = "1";
		} else {
			susp = "0";
		}

		// new xact fiscal receipt number
		if (xact_type == 0 && ws.getDeviceType() == 17 && ws.deviceOptions.bl_xact_number_centralized) {
			// Type 0 on device type 17 with centralized numbering draws and stores the next fiscal
			// receipt number.
			XactNumber fiscRcpt = new XactNumber();
			rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
			obteVan.N0_FISCAL_XACT_NO = (rcptNum == null ? "-1" : rcptNum);
			fiscRcpt.setFiscalReceiptNum(rcptNum, ws);
		}

		// Type 999 is logged as type 0 with the order number as table and originalXact. Type 25
		// logs the voided transaction. All other types store the order number as coupon order.
		if (xact_type == 999) {
			obteVan.N0_TABLE = orderNumber;
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			xact_type = 0;
		} else if (xact_type == 25) {
			BaseElvis.logger.info("Logging HEADER for VOID PREV " + originalXact);
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			obteVan.BL_VOID_PREV = "1";
		} else {
			obteVan.SZ_CPN_ORD_NO = orderNumber == null ? "''" : sqlLiteral(orderNumber);
		}

		date = new Date();

		// correct timestamp if date <startOftransaction
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction)) {
			SamMain.logger.warning("HEADER END Date " + simpleDateformat.format(date)
					+ " is before START of transaction " + szStartOfTransaction + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000);
		}

		String tmp = simpleDateformat.format(date);

		if (szStartOfTransaction != null) {
			obteVan.DT_TIME_STAMP_ST = "'" + szStartOfTransaction + ".0'";
		} else {
			obteVan.DT_TIME_STAMP_ST = "'" + tmp + ".0'";
		}
		obteVan.DT_TIME_STAMP_END = "'" + tmp + ".0'";

		if (ws.getDeviceType() == 28 && xact_type != 7 && xact_type != 8)
			ws.jsonFactory.sendJson("GUI", "SET_RDB_LOG_DATE",
					ws.jsonFactory.BuildParms(new ParmVal("startTime", obteVan.DT_TIME_STAMP_ST),
							new ParmVal("endTime", obteVan.DT_TIME_STAMP_END)),
					null, null, 0, ws);

		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		obteVan.N0_XACT_NO = getTransactionNumber() + "";

		obteVan.N0_UNIQUE_STR_NO = ws.Store_id + "";

		obteVan.N0_TRANS_TYPE = xact_type + "";

		obteVan.DT_PERIOD_NO = null;
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		obteVan.N0_LOGON_OPER_NO = ws.operator_id + "";

		// Type 25 logs the negated original amount and type 13 the negated net total.
		if (xact_type == 25) {
			obteVan.N2_AMOUNT_PRICE = (originalAmount * -1) + "";
		} else if (xact_type == 13) {
			obteVan.N2_AMOUNT_PRICE = (getNetTotal() * -1) + "";
		} else {
			obteVan.N2_AMOUNT_PRICE = getNetTotal() + "";
		}

		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			obteVan.BL_TRAINING = "1";
		}

		// The logged discount includes rounding only while getRoundTotal reports it, that is with
		// no mixed payment.
		obteVan.N2_TOT_DISC_AMT = (getTotalDiscount() + getRoundTotal()) + "";
		// Combo units are included here, unlike in getItemCount.
		obteVan.N0_TOT_SOLD_ITEM = (itemCount - itemVoided) + "";

		obteVan.BL_SUSPENDED = susp;

		if (t_resumed != null) {
			obteVan.BL_RESUMED = "1";
		}

		// refund
		if (getNetTotal() < 0) {

			// Refund origin details are read and then reset on the session.
			TransactionList rxct = ws.returnXact.getRetXactDetails();

			obteVan.BL_REFUND = "1";

			if (rxct != null) {
				obteVan.N0_ORIGINAL_XACT = rxct.master_sequence + "";
				obteVan.N0_ORIGINAL_TID = rxct.pos;
			} else {
				obteVan.N0_ORIGINAL_XACT = "-1";
				obteVan.N0_ORIGINAL_TID = "-1";
			}
			// reset refund parms
			g_ws.returnXact.resetRefundDetails();
		}

		if (JhimConfig.bFiscalPrinterConfigured) {

			if (ws.isFiscalPrinter()) {

				String serNum = ws.getSzFiscalSerialNumber();
				int fiscClos = ws.getFiscalClosureNumber();

				// A missing closure number or serial is read now; device type 22 reads without
				// taking the lock.
				if (fiscClos < 0) {
					if (ws.getDeviceType() == 22)
						ws.T_Manager.getFiscalClosureNumber(false, ws);
					else
						ws.T_Manager.getFiscalClosureNumber(true, ws);
				}

				if (("nn".equalsIgnoreCase(serNum) || "-".equals(serNum)) && xact_type == 0) {
					if (ws.getDeviceType() == 22)
						ws.T_Manager.getFiscalSerialNumber(false, ws);
					else
						ws.T_Manager.getFiscalSerialNumber(true, ws);
				}
				obteVan.N0_FISCAL_CLOSE_NO = ws.getFiscalClosureNumber() + "";
				obteVan.N0_FISCAL_XACT_NO = fiscalReceiptNumber + "";

				SamMain.logger.info("fiscal serial number logged is: " + ws.getSzFiscalSerialNumber());

				obteVan.SZ_FISC_SERIAL_NO = sqlLiteral(ws.getSzFiscalSerialNumber());

			} else if (srtResponse!=null) {
				
				// fiscal data from the RT server response
				
				obteVan.N0_FISCAL_CLOSE_NO=String.valueOf(srtResponse.getzNumber());
				obteVan.N0_FISCAL_XACT_NO=String.valueOf(srtResponse.getDocNumber());
				obteVan.N0_ORIGINAL_TID= String.valueOf(srtResponse.getPosId());
				obteVan.N0_SALES_CENTRE =String.valueOf(srtResponse.getStoreId()); 
				obteVan.SZ_FISC_SERIAL_NO=sqlLiteral(String.valueOf(srtResponse.getSrtSerialID()));
				try {
					obteVan.N2_TOT_PPAID_AMT = SamMain.srt.getDailyAmount()+"";
				} catch (CyviRelNotInitializedException | CyviRelDBException e) {
					obteVan.N2_TOT_PPAID_AMT ="-1";
				}

			}
		}
		
		if(bl_pre_pay_card) {
			obteVan.BL_PREPAID_CARD="true";
		}
		
		if(bl_voucher) {
			obteVan.BL_VOUCHER="true";
		}
		
		if(bl_loyalty) {
			obteVan.BL_LOYALTY="true";
		}
		
		if(invoice) {
			obteVan.N0_INVOICE_STATUS="-1";
		}
		
		if(customerToInvoice!=null) {
			// Invoiced sales store the fiscal receipt number drawn above, or the transaction
			// number.
			obteVan.N0_INVOICE_STATUS=rcptNum==null? obteVan.N0_XACT_NO:rcptNum;
		}
		
		obteVan.N0_LOG_STORE_NUMBER="0";

		if (ws.store != null) {
			obteVan.N0_LOG_STORE_NUMBER=ws.store.n0logstorenumber + "";
		}

		// Falls back to the store id when the logical store number is missing or "0".
		if (obteVan.N0_LOG_STORE_NUMBER == null || obteVan.N0_LOG_STORE_NUMBER.equals("0")) {
			obteVan.N0_LOG_STORE_NUMBER = ws.Store_id + "";
		}

		if (xact_type == 12 || xact_type == 13) {
			obteVan.SZ_MISC_ACCOUNT = sqlLiteral(String.valueOf(ws.paidInOut.getMiscAccount()));
			obteVan.N0_LONG_REASON_COD = ws.paidInOut.getMiscId() + "";
		}

		if (ws.vex != null && ws.vex.getVatExemptRate() != -1) {

			obteVan.N0_RED_TAX_CODE = ws.vex.getVatExemptRate() + "";

		}
		
		// A supervisor override on the changer is logged once and then cleared.
		if(Glory.isForcedBySupervisor()) {
			obteVan.SZ_EMPLOYEE_NO="SCO_SUP_FORCE";
			obteVan.N0_REASON_CODE="999";
			Glory.setForcedBySupervisor(false);
		}
		

		if (doNotLog)
			ws.receiptDetails.saveLogHeader(obteVan);
		else
			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Queues an invoice record for a tax code with invoice 0 and a file name built from the
	 * current year; skipped on device type 28.
	 */
	void logInvoice(String cf, Sam_2 ws) {

		if (ws.getDeviceType() == 28) {
			BaseElvis.logger.info("Skipping logInvoice for API device!");
			return;
		}

		Rdb_log_invoice i = new Rdb_log_invoice();

		Date d = new Date();

		i.n0_company_id = ws.Company_id;
		i.n0_logo_id = ws.Logo_id;
		i.n0_store_id = ws.Store_id;
		i.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
		i.n0_operator_no = ws.operator_id;
		i.n0_terminal_no = ws.device_id.deviceid;
		i.n0_xact_no = getTransactionNumber();
		i.n0_invoice = 0;
		i.n0_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
		i.bl_toprint = false;
		i.sz_filename = "'fatt00-" + i.n0_year + ".pdf'";
		i.sz_cf = sqlLiteral(cf);
		i.sz_piva = null;
		i.sz_cust_id = null;
		i.bl_scontrino_parlante = true;

		SendYB.execute(20000, JsonUtil.obj2json(i), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Logs an email to send for the previous transaction number (current minus 1).
	 */
	void logEmail(String email, Sam_2 ws) {
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogemail.n0_company_id = ws.Company_id;
		rdbLogemail.n0_logo_id = ws.Logo_id;
		rdbLogemail.n0_store_id = ws.Store_id;
		rdbLogemail.dt_time_stamp = "'" + tmp + ".0'";
		rdbLogemail.n0_operator_no = ws.operator_id;
		rdbLogemail.n0_terminal_no = ws.device_id.deviceid;
		rdbLogemail.n0_xact_no = getTransactionNumber() - 1;
		rdbLogemail.sz_email_to_send = sqlLiteral(email);
		rdbLogemail.bl_send = false;
		rdbLogemail.dt_time_sent = "'" + tmp + ".0'";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws, ws.dbManager, SamMain.pgPool);
	}

	void logEmail(String email, int transnumber, Sam_2 ws) {
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogemail.n0_company_id = ws.Company_id;
		rdbLogemail.n0_logo_id = ws.Logo_id;
		rdbLogemail.n0_store_id = ws.Store_id;
		rdbLogemail.dt_time_stamp = "'" + tmp + ".0'";
		rdbLogemail.n0_operator_no = ws.operator_id;
		rdbLogemail.n0_terminal_no = ws.device_id.deviceid;
		rdbLogemail.n0_xact_no = transnumber;
		rdbLogemail.sz_email_to_send = sqlLiteral(email);
		rdbLogemail.bl_send = false;
		rdbLogemail.dt_time_sent = "'" + tmp + ".0'";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Writes the end-of-transaction marker; a clock earlier than the start is moved to start + 1
	 * s.
	 */
	void logEot(int sequence, Sam_2 ws) {
		Rdb_log_eot rdbLogeot = new Rdb_log_eot();

		date = new Date();

		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction)) {
			SamMain.logger.warning("EOT Date " + simpleDateformat.format(date)
					+ " is before start of transaction " + szStartOfTransaction + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000);
		}

		SamMain.logger.info("EOT Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogeot.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdbLogeot.N0_OPERATOR_NO = ws.operator_id + "";
		rdbLogeot.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdbLogeot.N0_XACT_NO = getTransactionNumber() + "";
		rdbLogeot.N0_UNIQUE_STR_NO = ws.Store_id + "";
		rdbLogeot.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		rdbLogeot.N0_SEQUENCE_NO = sequence + "";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogeot), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Prefers t_resumed and falls back to c_resumed; with neither, only the current transaction
	 * fields are logged.
	 */
	void logResumed(Sam_2 ws) {
		Rdb_log_resumed rdb_log_resumed = new Rdb_log_resumed();
		date = new Date();

		String tmp = simpleDateformat.format(date);
		rdb_log_resumed.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdb_log_resumed.N0_OPERATOR_NO = ws.operator_id + "";
		rdb_log_resumed.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdb_log_resumed.N0_XACT_NO = getTransactionNumber() + "";
		rdb_log_resumed.N0_UNIQUE_STR_NO = ws.Store_id + "";

		if (t_resumed != null) {
			rdb_log_resumed.N2_AMOUNT_PRICE = t_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'" + t_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = t_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = t_resumed.deviceid;
			rdb_log_resumed.ORI_N0_XACT_NO = t_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = t_resumed.store;
		} else if (c_resumed != null) {
			rdb_log_resumed.N2_AMOUNT_PRICE = c_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'" + c_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = c_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = c_resumed.pos;
			rdb_log_resumed.ORI_N0_XACT_NO = c_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = c_resumed.store;
		}

		SendYB.execute(20000, JsonUtil.obj2json(rdb_log_resumed), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * Writes one record per VAT code with consecutive sequence numbers, using the same tax formula
	 * as getVatTotalAmount. An entry with a non-zero rate and zero amount is not sent but still
	 * uses a sequence number.
	 */
	int logVat(int sequence, Sam_2 ws) {
		int mySeq = sequence;
		Rdb_log_vat obteVanVat = new Rdb_log_vat();
		Set<Integer> s = vatTable.keySet();

		int vatCode;
		VatTable v;

		SamMain.logger.info("Start logging RDB_LOG_VAT");

		for (Iterator<Integer> vIterator = s.iterator(); vIterator.hasNext();) {
			vatCode = (Integer) vIterator.next();
			v = vatTable.get(vatCode);
			SamMain.logger.info("Found VAT perc " + v.vatPercentage + " taxcode " + v.taxCode);

			obteVanVat.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
			obteVanVat.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanVat.N0_TERMINAL_NO = ws.device_id.deviceid + "";
			obteVanVat.N0_XACT_NO = getTransactionNumber() + "";
			obteVanVat.N0_SEQUENCE_NO = mySeq++ + "";
			obteVanVat.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanVat.DT_PERIOD_NO = null;
			obteVanVat.N0_COMPANY_LOGO_ID = ws.operatorLogIn.getLogo() + "";

			obteVanVat.N0_TAX_CODE = v.taxCode + "";
			obteVanVat.N2_SOLD_AMOUNT = v.amount + "";

			SamMain.logger.info("Amount sold for VAT " + v.vatPercentage + " is:" + v.amount);

			double famt = (double) v.amount;
			double fvatRate = (double) v.vatPercentage;
			
			// skip taxed rates with nothing sold
			if(fvatRate==0 || v.amount!=0) {
			long vatAmt = Math.round(famt * fvatRate / (100 + (fvatRate / 100)) / 100);
			SamMain.logger.info("Calculated vat amount for VAT " + v.vatPercentage + " is: " + vatAmt);
			obteVanVat.N2_VAT_AMOUNT = vatAmt + "";

			obteVanVat.N3_VAT_PERCENTAGE = v.vatPercentage + "";

			SendYB.execute(20000, JsonUtil.obj2json(obteVanVat), ws, ws.dbManager, SamMain.pgPool);
			}
		}
		return mySeq;
	}

	/**
	 * Logs one voucher record at sequence + 1 and returns that number; in training mode nothing is
	 * logged and the input is returned. The first customer's loyalty code and email are attached
	 * when present, with a fixed default address for an empty email.
	 */
	public int logVouchers(int sequence, String status, String sz_voucher_id, int voucherValue, String dt_start, String dt_end, int vLayout, Sam_2 ws) {

		// if training modality is on then do not log voucher.
		int mySequence = sequence;
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			SamMain.logger.warning("Voucher not logged in training mode");
			return mySequence;
		}

		SamMain.logger.info("LOG voucher(s):" + status);
		Rdb_log_voucher v = new Rdb_log_voucher();
		v.dt_time_stamp = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
		v.n0_operator_no = "" + ws.operator_id;
		v.n0_terminal_no = "" + ws.device_id.deviceid;
		v.n0_xact_no = "" + ws.T_Manager.getTransactionNumber();
		v.n0_sequence_no = "" + ++mySequence;

		v.n0_unique_str_no = "" + ws.Store_id;
		v.dt_period_no =  null;
		v.n0_lkup_data_set =  "" + ws.operatorLogIn.getLogo();
		v.sz_voucher_id = quote(sz_voucher_id);
		if (dt_start != null) {
			v.dt_valid_from = quote(dt_start);
		} else {
			v.dt_valid_from = null;
		}
		if (dt_end != null) {
			v.dt_valid_to = quote(dt_end);
		} else {
			v.dt_valid_to = null;
		}

		// Register the customer contacts with the voucher
		if ( customerArray.size() > 0 ) {
			Customer c = customerArray.get(0);
			v.sz_customer_no = c.loyalty != null ? quote(c.loyalty[0].sz_code) : null;
			int contactId = BaseElvis.getEmailId(c.contacts);
			if(contactId != -1) { 
				// Empty contact: fall back to the default address
				if ( c.contacts[contactId].sz_contact.length() == 0 ) {
					v.sz_email = quote("voucher@shop.example");
				} else {
					v.sz_email = quote(c.contacts[contactId].sz_contact);
				}
			}
		} else {
			v.sz_customer_no = null;
		}

		v.sz_status = quote(status);
		v.n2_voucher_amount = "" + voucherValue;
		v.n0_voucher_layout_id = "" + vLayout;
		SendYB.execute(20000, JsonUtil.obj2json(v), ws, ws.dbManager, SamMain.pgPool);

		bl_voucher = true;
		return mySequence;
	}

	/**
	 * Returns the value as a quoted SQL string literal
	 */
	private static String quote(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Logs an accountability operation from GUI input rows. Amounts are summed per dbField, each
	 * sum becomes a tender record, counted cash goes into the drawer total, and the optional
	 * receipt, theoretical amounts, EOT and header follow. Types 2, 4 and 14 negate amounts.
	 * Returns -1 for type 2, otherwise 0.
	 */
	public int log(JsonNode logInfo, Sam_2 ws)
	{
		Date date=new Date();
		String tmp = simpleDateformat.format(date);
		HashMap<String, Integer> tenderList = new HashMap<String, Integer>();

		int sequence = 1; 
		int amount = 0;		
		int countedCash = 0;
		int totalAmount = 0;
		
		TenderRecord tenderRec;
		String value;
		String fieldId;
		Integer fieldAmt = null;

		String[] tmp1;
		String trnscation="";
		String pickupDetails="";
		List <JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
		
		for (JsonNode n:jsonParms) {
			value = n.getStringValue("value");
			fieldId = n.getStringValue("dbField");
			fieldAmt = null;
			// Rows whose value is the text "null" are skipped.
			if ( value.equals("null")) continue;
			// With a denomination in hiddenVal the value is a count: hiddenVal 500 and value 3
			// give 1500.
			if (! n.getStringValue("hiddenVal").equalsIgnoreCase("null")) {
				int denom = Integer.parseInt( n.getStringValue("hiddenVal") ); 
				amount = denom * Integer.parseInt(value);
			} else {
				amount = Integer.parseInt( value );
			}
			fieldAmt = tenderList.get(fieldId);
			if ( fieldAmt == null ) {
				tenderList.put(fieldId, amount );
			} else {
				tenderList.put(fieldId, amount + fieldAmt.intValue() );
			}
		}	
		
		for (Map.Entry<String, Integer> entry : tenderList.entrySet()) {
			String tmp_tender_id = entry.getKey();
			tmp1 = tmp_tender_id.split("_");
			// The tender id is the text after the last underscore: "tnd_3" gives "3".
			String tender_id = tmp1[tmp1.length - 1];
			tenderRec = ws.accountability.getTender(ws, tender_id);
			if ( tenderRec == null ) {
				MainElvis.logger.severe("ATTENTION! Tender " + tender_id + " not found inside tenders table!");
			}
			amount = entry.getValue();
			// Type 4 skips zero totals.
			if ( ws.accountability.getXactType() == 4 && amount == 0  ) {
				MainElvis.logger.fine("Skipped logging of Tender " + tender_id + 
						" with amount 0");
				continue;
			}
			if (ws.accountability.getXactType() == 2 ||
				ws.accountability.getXactType() == 4 || 
				ws.accountability.getXactType() == 14) {
				amount = amount*-1;
			} 
			totalAmount += amount;
			Rdb_log_tender obteVanTender = new Rdb_log_tender();
			obteVanTender.DT_TIME_STAMP = "'" + tmp  + "'";
			obteVanTender.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanTender.N0_TERMINAL_NO = ws.device_id.deviceid+"";
			obteVanTender.N0_XACT_NO = ws.T_Manager.getTransactionNumber() + "";
			obteVanTender.N0_SEQUENCE_NO = sequence + "";
			obteVanTender.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanTender.DT_PERIOD_NO = "null";
			obteVanTender.N0_LKUP_DATA_SET =ws.operatorLogIn.getLogo()+"";
			// An unknown tender is logged as id 0 with empty description and type.
			String idToLog =  tenderRec == null ? "0" : tenderRec.n0_tender_id_to_log != 0 ? ""+tenderRec.n0_tender_id_to_log : ""+ tenderRec.n0_id;
			obteVanTender.N0_TENDER_NO = idToLog + "";
			obteVanTender.N2_AMOUNT = amount + "";
			obteVanTender.SZ_DESCRIPTION = tenderRec == null ? "''" : quote(tenderRec.sz_default_descr);
			obteVanTender.SZ_TENDER_TYPE = tenderRec == null ? "''" : quote(tenderRec.tender_type);
			if (tenderRec != null && tenderRec.tender_type.equalsIgnoreCase("CASH")) {
				countedCash += amount;
			}
			SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws, ws.dbManager, SamMain.pgPool);
			sequence += 1;
		}

		int tmpcash = ws.getCashInTheDrawer();
		SamMain.logger.info("CASH IN THE DRAWER: " + tmpcash + " Counted Cash: " + countedCash + " Actually: " + (tmpcash + countedCash));
		tmpcash += countedCash;
		ws.setCashInTheDrawer(tmpcash);

		//End of series of inserts
		//print accountability here
		if(ws.deviceOptions.bl_print_accountability_rcpt && (ws.accountability.getXactType() == 4 || 
				ws.accountability.getXactType() == 2  || 
				ws.accountability.getXactType() == 1 || 
				ws.accountability.getXactType() == 3 || 
				ws.accountability.getXactType() == 14 ||
				ws.accountability.getXactType() == 10)) 
		{
			SamMain.logger.info("Printing accountability receipt...");
			new PrintDeclaration(ws, tenderList, ws.operator_id+ " " + 
					ws.operatorLogIn.theUser.fname + " " + ws.operatorLogIn.theUser.name ,localizeDate(tmp, true,ws),
					ws.store.n0logstorenumber+ " " +ws.store.szdescription, ws.accountability.getXactType());
			ws.T_Manager.logReceipt(false,ws);
			
			// collect the printed lines to return them to the caller
			trnscation+="<br>";
			for (int i=0;i<ws.T_Manager.logreceipt.size();i++) {
				trnscation+=ws.T_Manager.logreceipt.get(i)+"<br>";
			}
			MainElvis.logger.info("piuckUpDetails "+trnscation);
			pickupDetails=trnscation;

		}

		// Log the theoretical amounts of the non-cash tenders
		if ( ws.deviceOptions.bl_log_theoretic_amounts &&	// Managed by preference
				ws.accountability.getXactType() == 2 ) {
			// For type 2, non-cash theoretical amounts are logged negated, each with its own
			// sequence.
			String period = Accountability.getStoreOpenPeriodNumber(ws.Store_id, ws); 
			TheoreticAmounts[] ta = ws.accountability.getTheoretical(period, ws);
			if ( ta != null ) {
				for ( int i=0; i < ta.length ; i++ ) {
					// Do not insert theoretic amounts of cash type
					if(! "CASH".equalsIgnoreCase(ta[i].sz_tender_type)) {
						Rdb_log_tender obteVanTender = new Rdb_log_tender();
						obteVanTender.DT_TIME_STAMP = "'" + tmp  + "'";
						obteVanTender.N0_OPERATOR_NO = ws.operator_id + "";
						obteVanTender.N0_TERMINAL_NO = ws.device_id.deviceid+"";
						obteVanTender.N0_XACT_NO = ws.T_Manager.getTransactionNumber() + "";
						obteVanTender.N0_SEQUENCE_NO = sequence + "";
						obteVanTender.N0_UNIQUE_STR_NO = ws.Store_id + "";
						obteVanTender.DT_PERIOD_NO = "null";
						obteVanTender.N0_LKUP_DATA_SET =ws.operatorLogIn.getLogo()+"";

						obteVanTender.N0_TENDER_NO = ta[i].n0_tender_no + "";
						obteVanTender.N2_AMOUNT = ta[i].n0_teorico * -1 + "";
						obteVanTender.SZ_DESCRIPTION =  quote(ta[i].sz_description);
						obteVanTender.SZ_TENDER_TYPE =  quote(ta[i].sz_tender_type);
						SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws, ws.dbManager, SamMain.pgPool);
						sequence += 1;
					}
				}
			}
		}
		logEot(sequence,ws);
		Rdb_log obteVan = new Rdb_log();
		obteVan.DT_TIME_STAMP_ST = "'" + tmp + "'";
		obteVan.DT_TIME_STAMP_END = "'" + tmp + "'";
		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid+"";
		obteVan.N0_XACT_NO = ws.T_Manager.getTransactionNumber()+"";
		obteVan.N0_UNIQUE_STR_NO = ws.Store_id +"";
		obteVan.N0_TRANS_TYPE = ws.accountability.getXactType()+"";

		// training modality
		if(ws.operatorLogIn.training.equalsIgnoreCase("test"))
			obteVan.BL_TRAINING = "1";
		
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() +"";		
		obteVan.N0_LOGON_OPER_NO =  ws.operator_id + "";
		obteVan.N2_AMOUNT_PRICE = totalAmount+"";
		obteVan.N0_TOT_SOLD_ITEM = "0";
		obteVan.BL_SUSPENDED = "0";
		MainElvis.logger.finest(">>>>>>>>>>> Log Header for accountability");
		SendYB.execute(20000 , JsonUtil.obj2json(obteVan), ws, ws.dbManager, SamMain.pgPool);
		ws.dialogMsg(ws.accountability.getFunctionDescription(),
				ws.lh.getMsg(3064,0) +": "+pickupDetails,"congrats.png");
		ws.T_Manager.logreceipt.clear();
		if(ws.accountability.getXactType() == 2)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Logs the authorization rows with consecutive sequence numbers
	 * @return the next free sequence number
	 */
	private int logAuthorizations(List<Rdb_log_authorization> array, int sequence, Sam_2 ws) {
		// Fills the identity fields of each row in place before sending it.
		for (Rdb_log_authorization row: array) {
			row.N0_OPERATOR_NO = ws.operator_id + "";
			row.N0_TERMINAL_NO = ws.device_id.deviceid+"";
			row.N0_XACT_NO = getTransactionNumber() + "";
			row.N0_UNIQUE_STR_NO = ws.Store_id +"";
			row.DT_PERIOD_NO = null;
			row.N0_SEQUENCE_NO = sequence + "";
			SendYB.execute(20000 , JsonUtil.obj2json(row), ws, ws.dbManager, SamMain.pgPool);
			sequence +=1;
		}
		return sequence;
	}

	/**
	 * Sign-on is logged as EOT sequence 1 followed by a header of type 7.
	 */
	public void logSignOn(Sam_2 ws)
	{
		logEot(1, ws); //nothing to send to central just finish this transaction
		logHeader(7,false,null,false, ws);
	}

	/**
	 * Sign-off is logged as EOT sequence 1 followed by a header of type 8.
	 */
	public void logSignOff(Sam_2 ws)
	{
		logEot(1, ws);	//nothing to send to central just finish this transaction
		logHeader(8,false,null,false, ws);
	}

	/**
	 * Re-sells the items saved in originalPluA and re-applies their variants
	 * @throws RemoteException 
	 */
	public void reSendTransactionWithItemPaid(Sam_2 ws) throws RemoteException
	{
		int itemInd = 0;
		// Re-dispatch all items
		for ( Plu p:originalPluA) {
			if ( p.voided ) continue;
			
			// Lines with the 0x80 bit were paid and are not sold again, and every line is
			// unchecked. Each re-sale sells one unit, then sets the saved quantity. Kitchen 100
			// lines become itemType 6.
			if (( p.itemType & 0x80 ) != 0x80  ) {
				itemInd = ws.sellItem.execute(p.code, 1, false, false, false, false, ws);

				// Bypass preparation printers if ITEM is a DEPOSIT article
				if ( p.n0Kitchen == 100 ) {
					ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].itemType = 6;
				}

				ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].n0Kitchen = p.n0Kitchen;
				ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].szVariantText = p.szVariantText;
				if(p.qty != 1)
					updateItemQty(itemInd, p.qty, ws);	
			}
			p.blChecked = false;
			// We apply the variant if needed
			if (itemInd > 0 ) {
				// Variant markers are re-sent to the GUI for the last sold id when a variant
				// exists.
				String szVariant = ws.rgh.checkIfVariantExists(itemInd);
				if(!szVariant.equalsIgnoreCase(" ")) {
					// variant for this plu exists
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Id",itemInd), 
							new ParmVal("Applied",true));
					ws.jsonFactory.sendJson ("GUI","CMD_VARIANT_APPLIED",parm, null, null,0, ws);
				}
			}

		}
		// The saved lines are cleared once they have been sent again.
		originalPluA.clear();
	}
	
	/**
	 * For a positive net total, prints the five RT summary lines from the document header. For a
	 * return or zero total, prints only change and amount paid.
	 */
	void printTenderWithRtFormat(Receipt receipt, RTFiscalDocument srtFiscalDocument, long vatAmt, Sam_2 ws) {
		if (ws.T_Manager.getNetTotal() > 0) {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalCashAmount(), "Pagamento contante ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalEPayAmount(), "Pagamento Elettronico ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalNoPayAmount(), "Non riscosso ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);
		} else {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);
		}
	}
	
	public void debuggerTenderArray() {
		
		if ( tenderArray == null || tenderCount == 0  ) return;
		for ( int i = 0 ; i < tenderCount ; i++ ) {
			MainElvis.logger.info("Tender ind[" + i + "] ID[" + tenderArray[i].n0_id + "] Descr[" + tenderArray[i].sz_default_descr + "] Amount[" + tenderArray[i].amount + "]");
		}
		
	}
	
	/**
     * Adds the rounding tender with the rounded amount
     */
    private void insertRoundPayment() {
    	// Adds the first rounding tender definition with roundTotal as amount. addTender sets
    	// roundTotal to 0 unless the returned type is cash-like.
    	String q_result;
    	TenderRecord[] tndRec;
    	String sql = TenderRecord.queryTenderRounding;

      	sql = sql.replaceFirst(":<logo>", ""+g_ws.operatorLogIn.getLogo());
    	sql = sql.replaceFirst(":<company>", ""+g_ws.operatorLogIn.getCompany() );
    	sql = sql.replaceFirst(":<store>", ""+g_ws.operatorLogIn.getStore());
    	
        q_result = SendYB.execute(1003, sql, g_ws);
  		if ( BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10 ) {
 			MainElvis.logger.info("RESULT : " + q_result);
           	tndRec = (TenderRecord[]) BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
           	if ( tndRec == null ) {
           		g_ws.errorManager.exec("SAM", "0009", g_ws);
           		return;
           	}
           	// Only the first row is used.
           	tndRec[0].amount = roundTotal;
           	addTender(tndRec[0]);
	    } else {
            g_ws.errorManager.exec("SAM", "0014", g_ws);
        }
    }
 
    /**
     * Verify if a trigger voucher is present
     * @return true if yes
     */
    public boolean triggerVoucherPresent() {
    	int e;
    	for (e=0; e < itemLines; ++e) {
			if (pluArray[e].voided) continue;
			if (pluArray[e].itemType == 12) {
				BaseElvis.logger.fine("TRIGGER Voucher present!!!");
				return true;
			}
		}
		BaseElvis.logger.fine("NO TRIGGER Voucher present");
		return false;
    }

    /**
     * Verify if a refund voucher is present
     * @return true if yes
     */
    public boolean refundVoucherPresent() {
    	int e;
    	for (e=0; e < itemLines; ++e) {
			if (pluArray[e].voided) continue;
			if (pluArray[e].itemType == 4) {
				BaseElvis.logger.fine("REFUND Voucher present!!!");
				return true;
			}
		}
		BaseElvis.logger.fine("NO REFUND Voucher present");
		return false;
    }

/********* EFT REPRINT BILLING *******/
    public void reprintBilling() {
    	// Asks the payment terminal to reprint its last billing. It locks JHIM, opens a dialog,
    	// sends ReprintBilling and waits for billingDone, a user cancel (-1) or a JHIM error. It
    	// prints the billing if one arrived, closes the terminal and shows an error dialog when
    	// nothing printed.
    	int locked=0;
    	boolean exit = false;
    	boolean billingPrinted = false;

		if(Lock.GetLock(g_ws)!=1) {
    		SamMain.logger.warning("GetLock failed! reprintBilling NOT sent to JHIM");
    		return;
    	}

		billing = new EftBilling();

		JsonObjectNodeBuilder parm;
    //Before SPARE INPUT open InfoDialog
		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Init", 0, g_ws);
    	parm = g_ws.jsonFactory.BuildParms(
    			new ParmVal("Title",g_ws.lh.getMsg(51733,0)),
    			new ParmVal("Info1",""),
            new ParmVal("Info2", g_ws.lh.getMsg(51701,0)),
            new ParmVal("Info3",""),
            new ParmVal("CancelButton", g_ws.lh.getMsg(49,0)),
            new ParmVal("CancelCallback", "EFT_ABORT"));
    	g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);

/***** GET LOCK ******/
		do {
    		// Blocks until the lock is granted, waiting for GUI input between attempts when
    		// GetLock returns 0.
    		locked=Lock.GetLock(g_ws, 1800);
    		if(locked == 0) {
    			g_ws.waitSync.execute("GENERIC_INPUT", false);
    		}
    	} 		while(locked!=1);

		parm = g_ws.jsonFactory.BuildParms(new ParmVal("AskBilling", true));
		g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "ReprintBilling", 0, g_ws);


    	BaseElvis.logger.info("Waiting for Billing...");

    	EftResp.billingDone=false;
    	EftResp.gotResp=false;
    	EftResp.setBillingReprint(true);
		/********* Wait billing from PSP *******/
    	while (!EftResp.billingDone && !g_ws.isStopped()) {
    		JhimError.lastError=false;
    		String ret=g_ws.waitSync.execute("JHIM", true);

    		// A return value of "-1" from the wait is a user cancel; the terminal gets Abort and
    		// the dialog closes.
    		if("-1".equals(ret)){

    			exit=true;
    			BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module." );
        		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
        	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    			break;
    		}

			try { Thread.sleep(10); } catch (InterruptedException e) {}

    		if(JhimError.lastError) {
    			BaseElvis.logger.info("REPRINT BILLING Jhim Error occurred!" );
    			exit=true;
    			break;
    		}
    	}//while

		BaseElvis.logger.info("Billing received = "+EftResp.billingDone);

    	if(billing!=null && !exit) {

        	receipt.Start2ST(g_ws);

        	MainElvis.logger.info("re-Printing Billing... ");

        	if(billing.print(receipt, true, g_ws)) {
        		receipt.printReceipt(false, true, false, g_ws);
        		receipt.Back2ST(g_ws);
        		billingPrinted = true;
        	}
    	}

	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);

/***** GET LOCK ******/
    		do {
        		locked=Lock.GetLock(g_ws, 1800);
        		if(locked == 0) {
        			g_ws.waitSync.execute("GENERIC_INPUT", false);
        		}
        	} 		while(locked!=1);


	    g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0, g_ws);

		billing = new EftBilling();
		billing = null;
    	Lock.release(this.getClass().getCanonicalName(), g_ws);
    	EftResp.setBillingReprint(false);

    	// Nothing printed opens an error dialog and waits for acknowledgement.
    	if(!billingPrinted) {
    		//Apro popup errore
    		parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title", g_ws.lh.getMsg(51733, 0)), new ParmVal("Info1", ""),
    				new ParmVal("Info2", "Nessun dato da stampare"), new ParmVal("Info3", ""),
    				new ParmVal("CancelButton", g_ws.lh.getMsg(30, 0)), new ParmVal("CancelCallback", "EFT_ABORT"));
    		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);
    		g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
    		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    	}

    }//reprintBilling

    /**
     * Initializes the pin pad with fixed connection parameters, sends PPinit and waits like
     * reprintBilling. It prints any billing that arrived, then closes the terminal and the dialog.
     */
    public void pinPadInit(){
    	boolean exit = false;

		if(Lock.GetLock(g_ws)!=1) {
    		SamMain.logger.warning("JHIM NOT LOCKED! Pinpad init not performed!");
    		return;
    	}

		JsonObjectNodeBuilder parm;

		parm = g_ws.jsonFactory.BuildParms(
				new ParmVal("Address","192.168.0.120"),
				new ParmVal("Port",1000),
				new ParmVal("Termid",12345678),
	            new ParmVal("Regid", 1));
		g_ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0, g_ws);

		new JsonMessage("JHIM", null, null, null, "Eft", "PPinit", 0, "", g_ws);

		parm = g_ws.jsonFactory.BuildParms(new ParmVal("Title",g_ws.lh.getMsg(51538,0)),
            new ParmVal("Info1",""),new ParmVal("Info2",""),
            new ParmVal("Info3",g_ws.lh.getMsg(48,0)),
            new ParmVal("Button", g_ws.lh.getMsg(49,0)),
            new ParmVal("Callback", "EFT_ABORT"));

		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, g_ws);

    	JhimError.lastError=false;
    	EftResp.gotResp=false;
    	EftResp.billingDone=false;

		/******** Wait billing from PSP *******/
    	while (!EftResp.billingDone && !g_ws.isStopped()) {
    		JhimError.lastError=false;
    		String ret=g_ws.waitSync.execute("JHIM", true);

    		if("-1".equals(ret)){

    			exit=true;
    			BaseElvis.logger.warning("EFT Cancel requested by user. Sending Abort to EFT module." );
        		g_ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Abort", 0, g_ws);
        	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, "Dialog", "InfoDialogClose", 0, g_ws);
    			break;
    		}

			try { Thread.sleep(100); } catch (InterruptedException e) {}

    		if(JhimError.lastError) {
    			BaseElvis.logger.warning("PINPAD INIT Jhim Error occurred!" );
    			exit=true;
    			break;
    		}
    	}//while

		BaseElvis.logger.info("PINPAD INIT Billing received = "+EftResp.billingDone);

    	if(billing!=null && !exit) {

        	receipt.Start2ST(g_ws);

        	MainElvis.logger.info("Printing PINPAD INIT Billing... ");

        	billing.print(receipt, true, g_ws);
    		receipt.printReceipt(false, true, false, g_ws);
    		receipt.Back2ST(g_ws);
    	}

    	////// FORZATURA  ////////////////////////
    	int isLocked = Lock.GetLock(g_ws);
    	BaseElvis.logger.fine("Tried lock after billing print: " + isLocked);

		new JsonMessage("JHIM", null, null, null, "Eft", "Close", 0, "", g_ws);

    	Lock.release(this.getClass().getCanonicalName()+"$CMD_PPINIT$", g_ws);

		billing = new EftBilling();
		billing = null;

	    g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);
    }//pinPadInit

    /**
     * Returns the first refund-voucher barcode definition for this device. Returns null when none
     * exists, or when it lacks a reference item or default department, which also shows a warning.
     */
    public BarcodeTable getBarcodeDefRefVoucher() {

	    String q_result=null;
	    BarcodeTable bt[];
	    BarcodeTable result = null;

	    String szQuery = BarcodeTable.query_where_ref_voucher;
		 szQuery = szQuery.replace(":<n0_device_id>",
				 new StringBuilder().append(g_ws.device_id.deviceid).toString());

		q_result = SendYB.execute(1003, szQuery, g_ws);
		if(!BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.warning("REFUND VOUCHER Not defined into elvis_barcode!");
			return null;
		}

    	bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);

    	if(bt!=null) {
    		if(bt[0].sz_default_itemref==null || bt[0].n0_default_dept==0) {
    			g_ws.dialogMsg("WARNING", g_ws.lh.getMsg(51461, 0), "notfound.png");
    			SamMain.logger.warning("REFUND VOUCHER: " +
    				"Reference Item or default Dept not defined!");
    			return null;
    		}
    		result = bt[0];

    	}
		return result;
    }

    /**
     * Same check for the search term. The warning dialog here waits for acknowledgement before
     * closing.
     */
    public BarcodeTable getBarcodeDefBolloneCartolina(String search) {

	    String q_result=null;
	    BarcodeTable bt[];
	    BarcodeTable result = null;

	    String szQuery = BarcodeTable.query_where_bollone_cartolina;
		 szQuery = szQuery.replace(":<n0_device_id>",
				 new StringBuilder().append(g_ws.device_id.deviceid).toString());

		 szQuery = szQuery.replace(":<search>", search);

		q_result = SendYB.execute(1003, szQuery, g_ws);
		if(!BaseElvis.isQueryResultOk(q_result)) {
			SamMain.logger.warning("BOLLONE Not defined into elvis_barcode!");
			return null;
		}

    	bt = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);

    	if(bt!=null) {
    		if(bt[0].sz_default_itemref==null || bt[0].n0_default_dept==0) {
    			g_ws.dialogMsg("ATTENZIONE!", g_ws.lh.getMsg(51461, 0), "notfound.png");
    			g_ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
    			g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);

    			SamMain.logger.warning("REFUND VOUCHER: " +
    				"Reference Item or default Dept not defined!");
    			return null;
    		}
    		result = bt[0];

    	}
		return result;
    }

    /**
     * Returns the type of the first line with this code, ignoring case and including voided lines;
     * 0 when none matches.
     */
    public int getItemTypeFromItemCode(String code) {
    	for(int i=0; i < itemLines; ++i) {
    		if(pluArray[i].code.equalsIgnoreCase(code)) {
    			return pluArray[i].itemType;
    		}
    	}
    	return 0;
    }/********** getItemTypeFromItemCode ***********/

	/**
	 * Only for operator language 39: parses yyyy-MM-dd with optional time and formats it in
	 * Italian MEDIUM style. Other languages, and text that does not parse, are returned unchanged.
	 */
	public String localizeDate(String origDate, boolean printTime, Sam_2 g_ws) {

		Date date1 = null;
		String localizedDate = null;
		int myLang = g_ws.lh.getOperatorLangCode();
		DateFormat formatter = null;

		// 39: Italian operator language
		if (myLang == 39) {

			try {

				if (printTime)
					date1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(origDate);
				else
					date1 = new SimpleDateFormat("yyyy-MM-dd").parse(origDate);

			} catch (ParseException e) {
				SamMain.logger.warning("Please check code! Unparseable date " + origDate);
				return origDate;
			}

			if (printTime)
				formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ITALY);
			else
				formatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ITALY);

			localizedDate = formatter.format(date1);
			return localizedDate;
		}

		return origDate;
	}/********** localizeDate ***********/


	/********************************************************************************/
	/** This function sends a payment to PIM and wait PIM to reformat the balance due
	 *  @param - tndId: tender id
	 *  @param - tndGrp: group name of received tender (e.g.: denomination or bank)
	 *  @param - tndAmt: amount tendered
	 *  @param - voidPayment: flag to indicate if it's a payment (false) or void payment (true)
	 *  @return - difference between original and new balance due, 0 if unchanged or no answer
	 */
	public int waitPIMTenderProcessing(int tndId, String tndGrp, int tndAmt, boolean voidPayment, Sam_2 g_ws) {

		String szOperation = "PAYMENT";
        int origBalanceDue = g_ws.T_Manager.getBalanceDue();

        if(g_ws.T_Manager.get_xact_type() == 26) {
        	//Don't send tender payment to pim in this case
        	return 0;
        }

        if(voidPayment)
        	szOperation = "VOID";

		g_ws.pim.bWaitPimMsg = true;
		SamMain.logger.info("===>>> Send " + szOperation + " request to PIM. Balance due is " + origBalanceDue);

		g_ws.pim.hp.sendTenderToPim(tndId,tndGrp,tndAmt,voidPayment);

		// Polls PIM every 10 ms for at most 600 passes, about 6 s plus processing. After 250
		// passes a spinner dialog opens, and the dialog is closed in every case.
		int waitCount = 0;
		do {

			try {
				Thread.sleep(10);
				g_ws.pim.processPimMsg();
			} catch (Exception e) {
				SamMain.logger.logException(e);
			}

			if (++waitCount == 250) {
				JsonObjectNodeBuilder parm;

				//Apro popup errore
				parm = g_ws.jsonFactory.BuildParms(
						new ParmVal("Title", g_ws.lh.getMsg(51644, 0)),
						new ParmVal("Info3", g_ws.lh.getMsg(50086, 0)),
						new ParmVal("Image", "spinner"),
						new ParmVal("Button", ""),
						new ParmVal("Callback", "NONE"));

				g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, g_ws);
			}
		} while (g_ws.pim.bWaitPimMsg && waitCount < 600);

		g_ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, g_ws);

		if (waitCount >= 600 && g_ws.pim.bWaitPimMsg) {
			SamMain.logger.severe("!!!!!!NO Answer from PIM for Tender promotions!!!!!!");
			return 0;
		}
        // Only payments report a difference: 1000 due becoming 900 after a tender promo returns
        // 100. Voids and timeouts return 0.
        if(!voidPayment) {
			int newBalanceDue = g_ws.T_Manager.getBalanceDue();
			SamMain.logger.info("<<<=== Received answer from PIM. Balance due is " + newBalanceDue + " Original was " + origBalanceDue);

        	//If balance due is changed return the difference
			if(newBalanceDue != origBalanceDue) {
				int promoDiff = origBalanceDue - newBalanceDue;

				return promoDiff;
			}
		}
		else {
			return 0;
		}
		return 0;
	}/********** waitPIMTenderProcessing ***********/
}
