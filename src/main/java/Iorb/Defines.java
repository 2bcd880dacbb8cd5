package Iorb;

/**
 * The interface Defines.
 */
public interface Defines {

    /**
     * Cmd pace int.
     */
    static final int CMD_PACE = 1;
    /**
     * Cmd log request int.
     */
    static final int CMD_LOG_REQUEST = 2;
    /**
     * Cmd local db upadte by record int.
     */
    static final int CMD_LOCAL_DB_UPADTE_BY_RECORD = 3;
    /**
     * Cmd local db upadte by file int.
     */
    static final int CMD_LOCAL_DB_UPADTE_BY_FILE = 4;
    /**
     * Cmd file upload int.
     */
    static final int CMD_FILE_UPLOAD = 5;
    /**
     * Cmd file download int.
     */
    static final int CMD_FILE_DOWNLOAD = 6;
    /**
     * Cmd check sw version int.
     */
    static final int CMD_CHECK_SW_VERSION = 7;
    /**
     * Cmd tlog offset int.
     */
    static final int CMD_TLOG_OFFSET = 8;
    /**
     * Cmd chat int.
     */
    static final int CMD_CHAT = 9;
    /**
     * Cmd server file sync int.
     */
    static final int CMD_SERVER_FILE_SYNC = 10;
    /**
     * Cmd pull file int.
     */
    static final int CMD_PULL_FILE = 12;
    /**
     * Cmd push file int.
     */
    static final int CMD_PUSH_FILE = 13;
    /**
     * Cmd swdb update int.
     */
    static final int CMD_SWDB_UPDATE = 14;
    /**
     * Cmd download file int.
     */
    static final int CMD_DOWNLOAD_FILE = 15;
    /**
     * Cmd refund lookup int.
     */
    static final int CMD_REFUND_LOOKUP = 16;
    /**
     * Cmd loyalty lookup int.
     */
    static final int CMD_LOYALTY_LOOKUP = 17;
    /**
     * Cmd industry voucher lookup int.
     */
    static final int CMD_INDUSTRY_VOUCHER_LOOKUP = 18;
    /**
     * Cmd industry voucher create int.
     */
    public static final int CMD_INDUSTRY_VOUCHER_CREATE = 19;
    /**
     * Cmd industry voucher redim int.
     */
    public static final int CMD_INDUSTRY_VOUCHER_REDIM = 20;
    /**
     * Cmd industry voucher update int.
     */
    public static final int CMD_INDUSTRY_VOUCHER_UPDATE = 21;
    /**
     * Cmd run int.
     */
    public static final int CMD_RUN = 22;
    /**
     * Cmd jhimconfig int.
     */
    public static final int CMD_JHIMCONFIG = 24;
    /**
     * Cmd rtunnel open int.
     */
    public static final int CMD_RTUNNEL_OPEN = 25;
    /**
     * Cmd rtunnel close int.
     */
    public static final int CMD_RTUNNEL_CLOSE = 26;
    /**
     * Cmd set offset int. Internal usage.. activated only on Ddt
     */
    public static final int CMD_SET_OFFSET = 27;
    /**
     * Cmd timesync int.
     */
    public static final int CMD_TIMESYNC = 28;
    // SQLITE API INTERFACE
    /**
     * Cmd sqlite plu int.
     */
    public static final int CMD_SQLITE_PLU = 100;
    // RDB API INTERFACE
    /**
     * Cmd rdb log int.
     */
    public static final int CMD_RDB_LOG = 200;
    /**
     * Cmd rdb log item int.
     */
    public static final int CMD_RDB_LOG_ITEM = 201;
    /**
     * Cmd rdb log disc int.
     */
    public static final int CMD_RDB_LOG_DISC = 202; // inactive
    /**
     * Cmd restart int.
     */
    public static final int CMD_RESTART = 203;
    /**
     * Cmd kill int.
     */
    public static final int CMD_KILL = 204;
    /**
     * Cmd rdb log tender int.
     */
    public static final int CMD_RDB_LOG_TENDER = 205;
    /**
     * Cmd rdb cust account int.
     */
    public static final int CMD_RDB_CUST_ACCOUNT = 206;
    /**
     * Cmd rdb log alert int.
     */
    public static final int CMD_RDB_LOG_ALERT = 207;
    /**
     * Cmd rdb log voucher int.
     */
    public static final int CMD_RDB_LOG_VOUCHER = 208;
    /**
     * Cmd rdb log ref item int.
     */
    public static final int CMD_RDB_LOG_REF_ITEM = 209;
    /**
     * Cmd rdb log resumed int.
     */
    public static final int CMD_RDB_LOG_RESUMED = 210;
    // DBOFFLOG INTERFACE
    /**
     * Cmd dboffer log request int.
     */
    public static final int CMD_DBOFFLOG_LOG_REQUEST = 220;
    /**
     * Cmd set dboffer log offset int.
     */
    public static final int CMD_SET_DBOFFLOG_OFFSET = 221;


    // Cash Moving (Management)
    /**
     * Type Cash Moving card payment.
     */
    public static final int CMD_CASH_MOBILE = 300;

    // Prepaid Card
    /**
     * Prepaid card tender type.
     */
    public static final String TND_TYPE_GIFT = "GIFTCARD";

    /**
     * Prepaid card commands
     */
    public static final int CMD_PREP_CREATE_CARD=301;
    /**
     * The prepaid card commands form one unbroken run from CMD_PREP_CREATE_CARD = 301 up to
     * CMD_PREP_CREATE_ACCOUNT = 311, directly after CMD_CASH_MOBILE = 300. Every field of an
     * interface is implicitly public, static and final, even where those words are left out, as on
     * CMD_PACE. With a constant initializer each field is also a compile-time constant, and the
     * compiler copies its value into every class that reads it. A changed number therefore only
     * reaches those classes after they are recompiled as well.
     */
    public static final int CMD_PREP_BLOCK_CARD=302;
    public static final int CMD_PREP_ACTIVATE_CARD=303;
    public static final int CMD_PREP_LOAD_CARD=304;
    public static final int CMD_PREP_PAY=305;
    /**
     * This code is separate from CMD_CM_GET_BALANCE = 551 in the cash management block. A handler
     * written for one will not see the other.
     */
    public static final int CMD_PREP_GET_BALANCE=306;
    /**
     * This code is separate from CMD_CM_GET_MOVEMENTS = 550. The two are kept apart only by their
     * numbers, so sending 307 where 550 is expected, or the reverse, still compiles.
     */
    public static final int CMD_PREP_GET_MOVEMENTS=307;
    public static final int CMD_PREP_DELETE_CARD=308;
    /**
     * 309 is the same number as RWID_PERCOFF, and its text form is SZ_RWID_PERCOFF_MATH = "309".
     * Command codes and reward ids are both plain int, so nothing in the type system keeps the two
     * families apart. Test this value only against command codes.
     */
    public static final int CMD_PREP_REVERSE=309;
    /**
     * 310 is the same number as RWID_AMTOFF. As with 309, an int holding a reward id would match
     * this command if it were compared against the wrong family.
     */
    public static final int CMD_PREP_STATUS_INQUIRY=310;
    /**
     * 311 closes the prepaid run and is the same number as RWID_PTS. The next unused command
     * number after it is 312. Anything added to this block has to stay below
     * CMD_AUTENTICATE_ART_USER = 400 so it does not run into that block. Because these are
     * constant expressions they can be used as switch case labels. Two labels with equal values in
     * one switch fail to compile, but that check only catches a clash when both constants land in
     * the same switch.
     */
    public static final int CMD_PREP_CREATE_ACCOUNT=311;



    /**
     * Cmd the end int.
     */
    static final int CMD_THE_END = 99;
    /**
     * Cmd log int.
     */
    public static final int CMD_LOG = 20000;
    /**
     * The constant CMD_FREE_QUERY_BYNICK.
     */
    public static final int CMD_FREE_QUERY_BYNICK = 10001;//Free query by table nickname
    /**
     * Cmd free query bynick remote int.
     */
    public static final int CMD_FREE_QUERY_BYNICK_REMOTE = 10002;//Free query by table nickname remote
    /**
     * Cmd free query bynick json int.
     */
    public static final int CMD_FREE_QUERY_BYNICK_JSON = 10003;//Free query by table nickname return JSON ARRAY
    /**
     * Cmd free query bynick json remote int.
     */
    public static final int CMD_FREE_QUERY_BYNICK_JSON_REMOTE = 10004;//Free query by table nickname return JSON ARRAY REMOTE.
    /**
     * Cmd set rem query tmeout int.
     */
    public static final int CMD_SET_REM_QUERY_TMEOUT = 999;
    /**
     * Cmd free query remote int.
     */
    public static final int CMD_FREE_QUERY_REMOTE = 1000;
    /**
     * Cmd free query int.
     */
    public static final int CMD_FREE_QUERY = 1001;
    /**
     * Cmd free query fast int.
     */
    public static final int CMD_FREE_QUERY_FAST = 1002;
    /**
     * Cmd free query jsonarray int.
     */
    public static final int CMD_FREE_QUERY_JSONARRAY = 1003;
    /**
     * Cmd table cols int.
     */
    public static final int CMD_TABLE_COLS = 1004;
    /**
     * Cmd get network status int.
     */
    public static final int CMD_GET_NETWORK_STATUS = 1005;
    /**
     * Cmd dbdump int.
     */
    public static final int CMD_DBDUMP = 1006;
    /**
     * Cmd callplugin int.
     */
    public static final int CMD_CALLPLUGIN = 1007;
    /**
     * Cmd free query rem jsonarray int.
     */
    public static final int CMD_FREE_QUERY_REM_JSONARRAY = 1008;
    /**
     * Cmd free query rem fast int.
     */
    public static final int CMD_FREE_QUERY_REM_FAST = 1009;
    /**
     * Cmd getdc int.
     */
    public static final int CMD_GETDC = 1010;
    /**
     * Cmd dbimport int.
     */
    public static final int CMD_DBIMPORT = 1011;
    /**
     * Cmd dbexport int.
     */
    public static final int CMD_DBEXPORT = 1012;
    /**
     * Cmd get inv number int.
     */
    public static final int CMD_GET_INV_NUMBER = 1013;
    /**
     * Cmd get clientid int.
     */
    public static final int CMD_GET_CLIENTID = 1014;
    /**
     * Cmd free query transaction int.
     */
    public static final int CMD_FREE_QUERY_TRANSACTION = 1015;
    /**
     * Cmd free query rem transaction int.
     */
    public static final int CMD_FREE_QUERY_REM_TRANSACTION = 1016;
    /**
     * Cmd export int.
     */
    public static final int CMD_EXPORT = 1017;
    //---------------------------------------------------
    // GOLD COMMANDS
    /**
     * Cmd gold bdv int.
     */
    public static final int CMD_GOLD_BDV = 1018;
    /**
     * Cmd gold customer int.
     */
    public static final int CMD_GOLD_CUSTOMER = 1019;
    /**
     * Cmd gold force reload item int.
     */
    public static final int CMD_GOLD_FORCE_RELOAD_ITEM = 1020;
    /**
     * Cmd get nac number int.
     */
    public static final int CMD_GET_NAC_NUMBER = 1021;
    /**
     * Cmd gold customer by id int.
     */
    public static final int CMD_GOLD_CUSTOMER_BY_ID = 1022;

    /**
     * Cmd auntenticate art user int.
     */
    public static final int CMD_AUTENTICATE_ART_USER = 400;
    /**
     * Cmd chg art user pw int.
     */
    public static final int CMD_CHG_ART_USER_PW = 401;

    /**
     * Cmd http request int.
     */
    public static final int CMD_HTTP_REQUEST = 1500;


    /**
     * Uone int.
     */
    public static final int DEV_UONE = 0x01;  // 1 --> 0x01
    /**
     * Ubundle int.
     */
    public static final int DEV_UBUNDLE = 0x02;  // 2 --> 0x02
    /**
     * Pos int.
     */
    public static final int DEV_POS = 0x03;   // 3 --> 0x03
    /**
     * The constant DEV_FE_SCALE.
     */
    public static final int DEV_FE_SCALE = 0x04;
    /**
     * The constant DEV_CASH_RECYCLE.
     */
    public static final int DEV_CASH_RECYCLE = 0x05;
    /**
     * The constant DEV_MEI_BRM.
     */
    public static final int DEV_MEI_BRM = 0x07;
    /**
     * The constant DEV_ALL.
     */
    public static final int DEV_ALL = 0x08;
    /**
     * The constant DEV_KIOSK.
     */
    public static final int DEV_KIOSK = 0x09;
    /**
     * The constant DEV_CLOUD_FP.
     */
    public static final int DEV_CLOUD_FP = 0x0A;
    /**
     * The constant DEV_HOME_DELIVERY.
     */
    public static final int DEV_HOME_DELIVERY = 0x0C;
    /**
     * The constant DEV_SELF_SCANNING.
     */
    public static final int DEV_SELF_SCANNING = 0x0D;
    /**
     * The constant DEV_EASY_DRIVE.
     */
    public static final int DEV_EASY_DRIVE = 0x0E;
    /**
     * The constant DEV_DRIVE.
     */
    public static final int DEV_DRIVE = 0x0F;
    /**
     * The constant DEV_COMANDA.
     */
    public static final int DEV_COMANDA = 0x11;
    /**
     * The constant DEV_CASSA_BAR.
     */
    public static final int DEV_CASSA_BAR = 0x12;
    /**
     * The constant DEV_YELLOWBOX.
     */
    public static final int DEV_YELLOWBOX = 0x13;
    /**
     * The constant DEV_SCO.
     */
    public static final int DEV_SCO = 0x14;
    /**
     * The constant DEV_RECEPTION.
     */
    public static final int DEV_RECEPTION = 0x15;
    /**
     * The constant DEV_BAR_SELF.
     */
    public static final int DEV_BAR_SELF = 0x16;
    /**
     * The constant DEV_MONITOR.
     */
    public static final int DEV_MONITOR = 0x17;
    /**
     * The constant DEV_BAR_COMANDA.
     */
    public static final int DEV_BAR_COMANDA = 0x18;
    /**
     * The constant DEV_CASH_CARRY.
     */
    public static final int DEV_CASH_CARRY = 0x19;
    /**
     * The constant DEV_KIOSK_SELF_ORDER.
     */
    public static final int DEV_KIOSK_SELF_ORDER = 0x1A;
    /**
     * The constant DEV_STORE_SERVER.
     */
    public static final int DEV_STORE_SERVER = 0x1B;
    /**
     * The constant DEV_API.
     */
    public static final int DEV_API = 0x1C;
    /**
     * The constant DEV_REFUND_KIOSK.
     */
    public static final int DEV_REFUND_KIOSK = 0x001D;


    // CASH MANAGEMENT INTERFACE
    /**
     * The constant CMD_CM_R_DEPOSIT.
     */
    public static final int CMD_CM_R_DEPOSIT = 501;
    /**
     * The constant CMD_CM_R_CASHOUT.
     */
    public static final int CMD_CM_R_CASHOUT = 502;
    /**
     * The constant CMD_CM_R_CHANGE_BACK.
     */
    public static final int CMD_CM_R_CHANGE_BACK = 503;
    /**
     * The constant CMD_CM_R_SEND_2_OVERFLOW.
     */
    public static final int CMD_CM_R_SEND_2_OVERFLOW = 504;
    /**
     * The constant CMD_CM_R_CASH_COUNT.
     */
    public static final int CMD_CM_R_CASH_COUNT = 505;
    /**
     * The constant CMD_CM_D_DEPOSIT.
     */
    public static final int CMD_CM_D_DEPOSIT = 506;
    /**
     * The constant CMD_CM_D_VALIDATE.
     */
    public static final int CMD_CM_D_VALIDATE = 507;
    /**
     * The constant CMD_CM_D_CASH_COUNT.
     */
    public static final int CMD_CM_D_CASH_COUNT = 508;
    /**
     * The constant CMD_CM_R_RETRACT_CASH.
     */
    public static final int CMD_CM_R_RETRACT_CASH = 510;
    /**
     * The constant CMD_CM_R_PRESENT_CASH.
     */
    public static final int CMD_CM_R_PRESENT_CASH = 511;
    /**
     * The constant CMD_CM_R_RESET_ALL.
     */
    public static final int CMD_CM_R_RESET_ALL = 512;
    /**
     * The constant CMD_CM_D_SET_CURRENCY.
     */
    public static final int CMD_CM_D_SET_CURRENCY = 513;
    /**
     * The constant CMD_CM_D_GET_CURRENCY.
     */
    public static final int CMD_CM_D_GET_CURRENCY = 514;
    /**
     * The constant CMD_CM_D_GET_INFO.
     */
    public static final int CMD_CM_D_GET_INFO = 515;
    /**
     * The constant CMD_CM_D_RESET_CASH_COUNT.
     */
    public static final int CMD_CM_D_RESET_CASH_COUNT = 516;
    /**
     * The constant CMD_CM_D_DISABLE.
     */
    public static final int CMD_CM_D_DISABLE = 517;
    /**
     * The constant CMD_CM_D_LOGIN.
     */
    public static final int CMD_CM_D_LOGIN = 518;
    /**
     * The constant CMD_CM_D_LOGOUT.
     */
    public static final int CMD_CM_D_LOGOUT = 519;
    /**
     * The constant CMD_CM_D_NEWBAG.
     */
    public static final int CMD_CM_D_NEWBAG = 520;
    /**
     * The constant CMD_CM_R_TONTO.
     */
    public static final int CMD_CM_R_TONTO = 521;
    /**
     * The constant CMD_CM_D_OPEN_SAFE.
     */
    public static final int CMD_CM_D_OPEN_SAFE = 522;
    /**
     * The constant CMD_CM_D_BUILD_DD.
     */
    public static final int CMD_CM_D_BUILD_DD = 523;// Prepare for Cash Transport.. Clears Deposits and Prepare DiskStorage Records.
    /**
     * The constant CMD_CM_D_CLOSE_SAFE.
     */
    public static final int CMD_CM_D_CLOSE_SAFE = 524;
    /**
     * The constant CMD_CM_D_BAG_OFF.
     */
    public static final int CMD_CM_D_BAG_OFF = 525;
    /**
     * The constant CMD_CM_D_BUILD_BM.
     */
    public static final int CMD_CM_D_BUILD_BM = 526; // Uses the Bag Definition to 'fill up' the CM Core Store Cash Box.


    /**
     * The constant CMD_CM_GET_MOVEMENTS.
     */
    public static final int CMD_CM_GET_MOVEMENTS = 550;
    /**
     * The constant CMD_CM_GET_BALANCE.
     */
    public static final int CMD_CM_GET_BALANCE = 551;
    /**
     * The constant CMD_CM_GET_DBALANCE.
     */
    public static final int CMD_CM_GET_DBALANCE = 552;

    /**
     * The constant MAX_POS.
     */
//===================================================================================================================
    public static final int MAX_POS = 100; // Registers Expected to be found on Store!
    /**
     * The constant MAX_STORE_POS.
     */
    public static final int MAX_STORE_POS = 2000; // Registers Expected to be found on Store!

    /**
     * The constant MAX_CUST_CARDS.
     */
    public static final int MAX_CUST_CARDS = 3; // assigned cards per customer
    /**
     * The constant POS_STATUS_ONLINE.
     */
    public static final int POS_STATUS_ONLINE = 1;


    /**
     * The constant EVEREST.
     */
    public static final int EVEREST = 1;

    /**
     * The constant DB_QUERY_INTERVAL.
     */
    public static final int DB_QUERY_INTERVAL = 120; // 120 SECONDS OR 2 MINUTES


    /**
     * The constant OFF_POINTER_FLUSH.
     */
    public static final int OFF_POINTER_FLUSH = 50;    // signal for flush when pointer is off by 50

    // INDUSTRY VOUCHER
    /**
     * The constant MODIFIERS.
     */
    public static final int MODIFIERS = 1;
    /**
     * The constant MODIFIER_VOID_ITM.
     */
    public static final int MODIFIER_VOID_ITM = 4;
    /**
     * The constant MODIFIER_VOID_VOUCHER.
     */
    public static final int MODIFIER_VOID_VOUCHER = 5;
    /**
     * The constant MODIFIER_REFUND.
     */
    public static final int MODIFIER_REFUND = 6;
    /**
     * The constant MNT_ADD.
     */
    public static final int MNT_ADD = 0;
    /**
     * The constant MNT_UPDATE.
     */
    public static final int MNT_UPDATE = 1;
    /**
     * The constant MNT_DELETE.
     */
    public static final int MNT_DELETE = 2;
    /**
     * The constant MNT_LIST.
     */
    public static final int MNT_LIST = 3;
    /**
     * The constant RW_PERC_OFF.
     */
    public static final String RW_PERC_OFF="PERC_OFF";
    /**
     * The constant RW_PERC_OFF_CEIL.
     */
    public static final String RW_PERC_OFF_CEIL="PERC_OFF_CEILING";
    /**
     * The constant RW_PERC_OFF_FLOOR.
     */
    public static final String RW_PERC_OFF_FLOOR="PERC_OFF_FLOOR";
    /**
     * The constant RW_AMT_OFF.
     */
    public static final String RW_AMT_OFF="AMT_OFF";
    /**
     * The constant RW_POINTS.
     */
    public static final String RW_POINTS="POINTS";
    /**
     * The constant RW_FIX_PRICE.
     */
    public static final String RW_FIX_PRICE="FIXEDPRICE";
    /**
     * The constant RW_FREE_ITEM.
     */
    public static final String RW_FREE_ITEM="FREEITEM";
    /**
     * The constant RW_PRINT_VOUCHER.
     */
    public static final String RW_PRINT_VOUCHER="PRINTVOUCHER";
    /**
     * The constant RW_PRINT_MSG.
     */
    public static final String RW_PRINT_MSG="PRINTMESSAGE";
    /**
     * The constant RW_AMTOFF_NEG_SELL.
     */
    public static final String RW_AMTOFF_NEG_SELL="AMTOFFNEGSELL";

    /**
     * The constant RWID_MAN_PERCOFF.
     */
    public static final int RWID_MAN_PERCOFF = 1;
    /**
     * The constant RWID_PERCOFF.
     */

    public static final int RWID_PERCOFF          =   309;
    /**
     * The constant RWID_PERCOFF_CEIL.
     */
    public static final int RWID_PERCOFF_CEIL     =   329;
    /**
     * The constant RWID_PERCOFF_FLOOR.
     */
    public static final int RWID_PERCOFF_FLOOR    =   339;
    /**
     * The constant RWID_AMTOFF.
     */
    public static final int RWID_AMTOFF           =   310;
    /**
     * The constant RWID_PTS.
     */
    public static final int RWID_PTS              =   311;
    /**
     * The constant RWID_FIXPRC.
     */
    public static final int RWID_FIXPRC           =   312;
    /**
     * The constant RWID_FREEITM.
     */
    public static final int RWID_FREEITM          =   313;
    /**
     * The constant RWID_PRTVOCH.
     */
    public static final int RWID_PRTVOCH          =   314;
    /**
     * The constant RWID_MKT_INFO.
     */
    public static final int RWID_MKT_INFO         =   315;
    /**
     * The constant RWID_AMTOFFNEG.
     */
    public static final int RWID_AMTOFFNEG        =   316;
    /**
     * The constant RWID_PERCOFFNEG.
     */
    public static final int RWID_PERCOFFNEG        =   317;
    /**
     * The constant RWID_PRTREFVOUCH.
     */
    public static final int RWID_PRTREFVOUCH      =   318;
    /**
     * The constant RWID_ASK_DIGITAL_COUPON.
     */
    public static final int RWID_ASK_DIGITAL_COUPON =   319;
    /**
     * The constant RWID_EXCLUDE.
     */
    public static final int RWID_EXCLUDE          =   320;
    /**
     * The constant RWID_PROMOVAR_ACC.
     */
    public static final int RWID_PROMOVAR_ACC     =   321;
    /**
     * The constant RWID_REDEEM_DIGITAL_COUPON.
     */
    public static final int RWID_REDEEM_DIGITAL_COUPON     =   322;

    /**
     * The constant SZ_RWID_PERCOFF_MATH.
     */
    public static final String SZ_RWID_PERCOFF_MATH    = "309";
    /**
     * The constant SZ_RWID_PERCOFF_CEIL.
     */
    public static final String SZ_RWID_PERCOFF_CEIL    = "329";
    /**
     * The constant SZ_RWID_PERCOFF_FLOOR.
     */
    public static final String SZ_RWID_PERCOFF_FLOOR   = "339";

    /**
     * The constant SZ_RWID_AMTOFF.
     */
    public static final String SZ_RWID_AMTOFF = "310";
    /**
     * The constant SZ_RWID_AMTOFF_GCC.
     */
    public static final String SZ_RWID_AMTOFF_GCC = "1310";

    /**
     * The constant SYSTEM_ADMIN_GRP.
     */
    public static final int SYSTEM_ADMIN_GRP = 1;
    /**
     * The constant COMPANY_ADMIN_GRP.
     */
    public static final int COMPANY_ADMIN_GRP = 2;
    /**
     * The constant LOGO_ADMIN_GRP.
     */
    public static final int LOGO_ADMIN_GRP = 3;
    /**
     * The constant STORE_ADMIN_GRP.
     */
    public static final int STORE_ADMIN_GRP = 4;
    /**
     * The constant RESUME_TYPE_EJ.
     */
    public static final int RESUME_TYPE_EJ = 1;
    /**
     * The constant RESUME_TYPE_REFUND.
     */
    public static final int RESUME_TYPE_REFUND = 2;
    /**
     * The constant RESUME_TYPE_RESUME.
     */
    public static final int RESUME_TYPE_RESUME = 3;
    /**
     * The constant RESUME_TYPE_VOIDPREV.
     */
    public static final int RESUME_TYPE_VOIDPREV = 4;
    /**
     * The constant ACCN_MODE_TERMINAL.
     */
    // ACCOUNTABILITY(ACCNT) MANAGEMENT
    public static final int ACCN_MODE_TERMINAL = 1;
    /**
     * The constant ACCN_MODE_OPERATOR.
     */
    public static final int ACCN_MODE_OPERATOR = 2;
    /**
     * The constant ACCN_MODE_TERMINAL_NEXT_DAY.
     */
    public static final int ACCN_MODE_TERMINAL_NEXT_DAY = 3;
    /**
     * The constant X_TYPE_SALE.
     */
    public static final int X_TYPE_SALE = 0;
    /**
     * The constant X_TYPE_INIT_D.
     */
    public static final int X_TYPE_INIT_D = 1;
    /**
     * The constant X_TYPE_CLOSING_D.
     */
    public static final int X_TYPE_CLOSING_D = 2;
    /**
     * The constant X_TYPE_LOAN.
     */
    public static final int X_TYPE_LOAN = 3;
    /**
     * The constant X_TYPE_PICKUP.
     */
    public static final int X_TYPE_PICKUP = 4;
    /**
     * The constant X_TYPE_CLOCKIN.
     */
    public static final int X_TYPE_CLOCKIN = 5; // Clock In, Clock Out, Login, Logoff
    /**
     * The constant X_TYPE_CLOCKOUT.
     */
    public static final int X_TYPE_CLOCKOUT = 6;
    /**
     * The constant X_TYPE_LOGIN.
     */
    public static final int X_TYPE_LOGIN = 7;
    /**
     * The constant X_TYPE_LOGOFF.
     */
    public static final int X_TYPE_LOGOFF = 8;
    /**
     * The constant X_TYPE_PAUSE.
     */
    public static final int X_TYPE_PAUSE = 9; // PAUSE, RESUME, SUSPEND AND NO_SALE
    /**
     * The constant X_TYPE_CC.
     */
    public static final int X_TYPE_CC = 10; // Coin Counter
    /**
     * The constant X_TYPE_XFER_TND.
     */
    public static final int X_TYPE_XFER_TND = 11; // Transfer TENDER from one terminal to another.
    /**
     * The constant X_TYPE_PAID_IN.
     */
    public static final int X_TYPE_PAID_IN = 12; // Paid In and Paid Out.
    /**
     * The constant X_TYPE_PAID_OUT.
     */
    public static final int X_TYPE_PAID_OUT = 13;
    /**
     * The constant X_TYPE_CASH_FUND.
     */
    public static final int X_TYPE_CASH_FUND = 14;
    /**
     * The constant X_TYPE_VOID_PREV.
     */
    public static final int X_TYPE_VOID_PREV = 25;
    /**
     * The constant X_TYPE_BDV.
     */
    public static final int X_TYPE_BDV = 26; // OFFLINE BDV PRINT.
    /**
     * The constant X_TYPE_VOID_LAST_EFT.
     */
    public static final int X_TYPE_VOID_LAST_EFT = 29;
    /**
     * The constant X_TYPE_FREE_INVOICE.
     */
    public static final int X_TYPE_FREE_INVOICE = 28;
    /**
     * The constant X_TYPE_Z_READ.
     */
    public static final int X_TYPE_Z_READ = 61;
    /**
     * The constant X_TYPE_CASH_OUT.
     */
    public static final int X_TYPE_CASH_OUT = 30;
    /**
     * The constant X_TYPE_CASH_RECHARGE.
     */
    public static final int X_TYPE_CASH_RECHARGE = 31;
    /**
     * The constant X_TYPE_RETURN_FOR_DC.
     */
    public static final int X_TYPE_RETURN_FOR_DC = 100; // Not Really a Log Type
    /**
     * The constant X_TYPE_AUTO_SUSPEND.
     */
    public static final int X_TYPE_AUTO_SUSPEND = 600;  // Not Really a Log Type
    // SNAPSHOT OF X-EVENT DATA
    /**
     * The constant X_TYPE_API_DDT.
     */
    public static final int X_TYPE_API_DDT = 1000;  // Not Really a Log Type
    /**
     * The constant X_TYPE_API_FATT_L.
     */
    public static final int X_TYPE_API_FATT_L = 1001;  // Not Really a Log Type
    /**
     * The constant X_TYPE_API_FATT_R.
     */
    public static final int X_TYPE_API_FATT_R = 1002;  // Not Really a Log Type
    /**
     * The constant X_TYPE_API_FATT_DIFF_RECEIPT.
     */
    public static final int X_TYPE_API_FATT_DIFF_RECEIPT = 1003;

    // LOGS
    /**
     * The constant ITEM.
     */
    public static final int ITEM = 0;
    /**
     * The constant BOLLONE.
     */
    public static final int BOLLONE = 1;
    /**
     * The constant CARTOLINA.
     */
    public static final int CARTOLINA = 2;
    /**
     * The constant VOUCHER.
     */
    public static final int VOUCHER = 3;
    /**
     * The constant REFUND_VOUCHER.
     */
    public static final int REFUND_VOUCHER = 4;
    /**
     * The constant SURROGATE_ITEM.
     */
    public static final int SURROGATE_ITEM = 5;
    /**
     * The constant COURSE_ITEM.
     */
    public static final int COURSE_ITEM = 6;
    /**
     * The constant DEPARTMENT.
     */
    public static final int DEPARTMENT = 7; // Linked Department, such as Kiosk!
    /**
     * The constant BDV_DETAILS.
     */
    public static final int BDV_DETAILS = 8;
    /**
     * The constant BDV_VAT.
     */
    public static final int BDV_VAT = 9;
    /**
     * The constant GIFT_CARD.
     */
    public static final int GIFT_CARD = 10;
    /**
     * The constant GIFT_ITEM.
     */
    public static final int GIFT_ITEM = 11;
    /**
     * The constant TRIGGER_VOUCHER.
     */
    public static final int TRIGGER_VOUCHER = 12; // GET'd ON EXECUTE TRANS FROM UI PRN MANAGER.. REMOVED UPON EXECUTE TRANS.
    /**
     * The constant COMBO_ITEM.
     */
    public static final int COMBO_ITEM = 13;
    /**
     * The constant LINKED_COMBO_ITEM.
     */
    public static final int LINKED_COMBO_ITEM = 14;
    /**
     * The constant LABEL_PRICE_WITH_QTY.
     */
    public static final int LABEL_PRICE_WITH_QTY = 15;
    /**
     * The constant MOBILE_CREDIT.
     */
    public static final int MOBILE_CREDIT = 16;
    /**
     * The constant PREPAID_CARD.
     */
    public static final int PREPAID_CARD = 17;
    /**
     * The constant GIFT_TRIGGER_ITEM.
     */
    public static final int GIFT_TRIGGER_ITEM = 18;
    /**
     * The constant LINKED_MULTI_IVA.
     */
    public static final int LINKED_MULTI_IVA = 19;
    /**
     * The constant CONTRIBUTION_ITEM.
     */
    public static final int CONTRIBUTION_ITEM = 20;
    /**
     * The constant BOOKING_ITEM.
     */
    public static final int BOOKING_ITEM = 21;


    /**
     * The constant ITEM_PAID.
     */
    public static final int ITEM_PAID = 128;

    /**
     * The constant X_TYPE_COMANDA.
     */
// COMANDE/ORDERS PROCESSING
    static final int X_TYPE_COMANDA = 999;

    /**
     * The constant NF_SALE_MANAGER_AUTH.
     */
// VALUES FOR CRITERIA FIELD
    public static final String NF_SALE_MANAGER_AUTH = "1001";
    /**
     * The constant NF_SUPER_USER.
     */
    public static final String NF_SUPER_USER = "1008";
    /**
     * The constant INFO_VARIATION.
     */
    public static final int INFO_VARIATION = 1;
    /**
     * The constant EM_LOGIN_INVALID_USERID.
     */
    public static final String EM_LOGIN_INVALID_USERID = "0001";
    /**
     * The constant EM_LOGIN_INVALID_PASSWORD.
     */
    public static final String EM_LOGIN_INVALID_PASSWORD = "0002";
    /**
     * The constant EM_LOGIN_OPER_NOT_FOUND.
     */
    public static final String EM_LOGIN_OPER_NOT_FOUND = "0003";
    /**
     * The constant EM_LOGIN_WRONG_PASSWORD.
     */
    public static final String EM_LOGIN_WRONG_PASSWORD = "0004";
    /**
     * The constant EM_LOGIN_WRONG_DEVICE.
     */
    public static final String EM_LOGIN_WRONG_DEVICE = "0038";
    /**
     * The constant EM_LOGIN_WRONG_COMPANY.
     */
    public static final String EM_LOGIN_WRONG_COMPANY = "0005";


    /**
     * The constant EM_SAM_LOG_OFF_NOT_POSSIBLE.
     */
// EXCEPTION MESSAGE CODES
    public static final String EM_SAM_LOG_OFF_NOT_POSSIBLE = "0001";
    /**
     * The constant EM_SAM_NO_SUSPENDED_XACT.
     */
    public static final String EM_SAM_NO_SUSPENDED_XACT = "0002";
    /**
     * The constant EM_SAM_ERR_ADDING_FUNCTION.
     */
    public static final String EM_SAM_ERR_ADDING_FUNCTION = "0003";
    /**
     * The constant EM_SAM_LEVEL_NOT_SPECIFIED.
     */
    public static final String EM_SAM_LEVEL_NOT_SPECIFIED = "0004";
    /**
     * The constant EM_SAM_GIFT_CARD_ERROR.
     */
    public static final String EM_SAM_GIFT_CARD_ERROR = "0005";
    /**
     * The constant EM_SAM_TOO_MANY_CARDS.
     */
    public static final String EM_SAM_TOO_MANY_CARDS = "0006";
    /**
     * The constant EM_SAM_CARD_ALREADY_PRESENT.
     */
    public static final String EM_SAM_CARD_ALREADY_PRESENT  = "0007";
    /**
     * The constant EM_SAM_VOID_XACT_NOT_ALLOWED.
     */
    public static final String EM_SAM_VOID_XACT_NOT_ALLOWED  = "0008";
    /**
     * The constant EM_SAM_ERR_DECODING_DB_DATA.
     */
    public static final String EM_SAM_ERR_DECODING_DB_DATA = "0009";
    /**
     * The constant EM_SAM_ACCOUNTABILITY_NOT_DEF.
     */
    public static final String EM_SAM_ACCOUNTABILITY_NOT_DEF = "0010";
    /**
     * The constant EM_SAM_MISSING_GENERIC_INPUT_CB.
     */
    public static final String EM_SAM_MISSING_GENERIC_INPUT_CB = "0011";
    /**
     * The constant EM_SAM_RUN_TIME_PARAM_NOT_SET.
     */
    public static final String EM_SAM_RUN_TIME_PARAM_NOT_SET = "0012";
    /**
     * The constant EM_SAM_QUERY_WITH_NO_RESULT_SET.
     */
    public static final String EM_SAM_QUERY_WITH_NO_RESULT_SET = "0013";
    /**
     * The constant EM_SAM_MISSING_TENDER_DEFINITION.
     */
    public static final String EM_SAM_MISSING_TENDER_DEFINITION = "0014";
    /**
     * The constant EM_SAM_AUTH_LEVEL_INSUFFCIENT.
     */
    public static final String EM_SAM_AUTH_LEVEL_INSUFFCIENT = "0015";
    /**
     * The constant EM_SAM_NOT_ALLWD_WITH_NO_XCT_IN_PROGR.
     */
    public static final String EM_SAM_NOT_ALLWD_WITH_NO_XCT_IN_PROGR = "0016";
    /**
     * The constant EM_SAM_ORDER_NOT_FOUND.
     */
    public static final String EM_SAM_ORDER_NOT_FOUND = "0017";
    /**
     * The constant EM_SAM_INVALID_ORDER_NUMBER.
     */
    public static final String EM_SAM_INVALID_ORDER_NUMBER = "0018";
    /**
     * The constant EM_SAM_SQL_ERROR.
     */
    public static final String  EM_SAM_SQL_ERROR = "0019";
    /**
     * The constant EM_SAM_MISSING_PROMOTION_RECORD.
     */
    public static final String EM_SAM_MISSING_PROMOTION_RECORD = "0020";
    /**
     * The constant EM_SAM_WRONG_BARCODE_TABLE_DEF.
     */
    public static final String EM_SAM_WRONG_BARCODE_TABLE_DEF = "0021";
    /**
     * The constant EM_SAM_STORE_NOT_DEFINED.
     */
    public static final String EM_SAM_STORE_NOT_DEFINED = "0022";
    /**
     * The constant EM_SAM_CARD_NOT_PRESENT.
     */
    public static final String EM_SAM_CARD_NOT_PRESENT = "0023";
    /**
     * The constant EM_SAM_NO_ITEMS_PRESENT.
     */
    public static final String EM_SAM_NO_ITEMS_PRESENT = "0024";
    /**
     * The constant EM_SAM_NOT_DISCOUNTABLE_ITEM.
     */
    public static final String EM_SAM_NOT_DISCOUNTABLE_ITEM = "0025";
    /**
     * The constant EM_SAM_CONSECUTIVE_SALE_NOT_ALLWD.
     */
    public static final String EM_SAM_CONSECUTIVE_SALE_NOT_ALLWD = "0026";
    /**
     * The constant EM_SAM_PROMOTION_NOT_AVAILABLE.
     */
    public static final String EM_SAM_PROMOTION_NOT_AVAILABLE = "0027";
    /**
     * The constant EM_SAM_NOT_ALLOWED_FOR_HOME_DELIVERY.
     */
    public static final String EM_SAM_NOT_ALLOWED_FOR_HOME_DELIVERY = "0028";
    /**
     * The constant EM_SAM_ORDER_ALREADY_PROCESSED.
     */
    public static final String EM_SAM_ORDER_ALREADY_PROCESSED = "0029";
    /**
     * The constant EM_SAM_VOUCHER_NOT_REDEEMABLE.
     */
    public static final String EM_SAM_VOUCHER_NOT_REDEEMABLE = "0030";
    /**
     * The constant EM_SAM_VOUCHER_ALREADY_REDEEMED.
     */
    public static final String EM_SAM_VOUCHER_ALREADY_REDEEMED = "0031";
    /**
     * The constant EM_SAM_VOUCHER_NOT_ALLOWED_IN_OFFLINE.
     */
    public static final String EM_SAM_VOUCHER_NOT_ALLOWED_IN_OFFLINE = "0032";
    /**
     * The constant EM_SAM_NOT_ALLWD_WHILE_XACT_IN_PROGRESS.
     */
    public static final String EM_SAM_NOT_ALLWD_WHILE_XACT_IN_PROGRESS = "0033";
    /**
     * The constant EM_SAM_DEPT_NOT_DEFINED_FOR_LOGO.
     */
    public static final String EM_SAM_DEPT_NOT_DEFINED_FOR_LOGO = "0034";
    /**
     * The constant EM_SAM_SELECT_STORE_FIRST.
     */
    public static final String EM_SAM_SELECT_STORE_FIRST = "0035";
    /**
     * The constant EM_SAM_MISSING_VOUCHER_DEFINITION.
     */
    public static final String EM_SAM_MISSING_VOUCHER_DEFINITION = "0036";
    /**
     * The constant EM_SAM_MISSING_REFUND_VOUCHER_DEFINITION.
     */
    public static final String EM_SAM_MISSING_REFUND_VOUCHER_DEFINITION = "0037";

    // PRINTER ID
    /**
     * The constant SRT_NONE.
     */
    public static final String SRT_NONE     = "NONE";
    /**
     * The constant SRT_NCR.
     */
    public static final String SRT_NCR      = "NCR";
    /**
     * The constant SRT_EPSON.
     */
    public static final String SRT_EPSON    = "EPSON";

    // ERROR LEVEL COSNTANTS FROM JPOS
    /**
     * The constant FPTR_EL_NONE.
     */
    public static final int FPTR_EL_NONE        = 1;
    /**
     * The constant FPTR_EL_RECOVERABLE.
     */
    public static final int FPTR_EL_RECOVERABLE = 2;
    /**
     * The constant FPTR_EL_FATAL.
     */
    public static final int FPTR_EL_FATAL       = 3;
    /**
     * The constant FPTR_EL_BLOCKED.
     */
    public static final int FPTR_EL_BLOCKED     = 4;

    // PRINTER DOC TYPES
    /**
     * The constant PRINTER_SALSES_DOC.
     */
    public static final int PRINTER_SALSES_DOC = 1;
    /**
     * The constant PRINTER_VOIDPREV_DOC.
     */
    public static final int PRINTER_VOIDPREV_DOC = 2;
    /**
     * The constant PRINTER_REFUND_DOC.
     */
    public static final int PRINTER_REFUND_DOC = 3;
    /**
     * The constant PRINTER_NON_SALSES_DOC.
     */
    public static final int PRINTER_NON_SALSES_DOC = 4;

    // COSNTANTS FOR iNFO VARIATION
    /**
     * The constant ACTION_PLUS.
     */
    public static final String ACTION_PLUS = "PLUS";
    /**
     * The constant ACTION_MINUS.
     */
    public static final String ACTION_MINUS = "MINUS";
    /**
     * The constant ACTION_ADD.
     */
    public static final String ACTION_ADD =  "ADD";
    /**
     * The constant ACTION_REMOVE.
     */
    public static final String ACTION_REMOVE =  "REMOVE";

    // COSNTANTS FOR PV ACTIONS
    /**
     * The constant ACTION_ADD_PVAR_TO_CLUSTER.
     */
    public static final String ACTION_ADD_PVAR_TO_CLUSTER   = "ADD-PVAR-CLUSTER";
    /**
     * The constant ACTION_ADD_PVAR_TO_LOYALTY.
     */
    public static final String ACTION_ADD_PVAR_TO_LOYALTY   = "ADD-PVAR-LOYALTY";
    /**
     * The constant ACTION_RM_PVAR_FROM_CLUSTER.
     */
    public static final String ACTION_RM_PVAR_FROM_CLUSTER  = "RM-PVAR-CLUSTER";
    /**
     * The constant ACTION_RM_PVAR_FROM_LOYALTY.
     */
    public static final String ACTION_RM_PVAR_FROM_LOYALTY  = "RM-PVAR-LOYALTY";
    /**
     * The constant ACTION_RM_ALL_PVAR.
     */
    public static final String ACTION_RM_ALL_PVAR           = "RM-ALL-PVAR";

    // COSNTANTS FOR PV LEVEL
    /**
     * The constant ENTITY_TYPE_COUNTERS.
     */
    public static final String ENTITY_TYPE_COUNTERS ="COUNTERS";
    /**
     * The constant ENTITY_TYPE_PROMOVARS.
     */
    public static final String ENTITY_TYPE_PROMOVARS ="PROMOVARS";

    // COSNTANTS FOR MARKET TARGET ANALYSIS
    /**
     * The constant ENTITY_CUST_VISITS.
     */
    public static final String ENTITY_CUST_VISITS           = "visits";
    /**
     * The constant ENTITY_CUST_BALANCE.
     */
    public static final String ENTITY_CUST_BALANCE          = "balance";
    /**
     * The constant ENTITY_CUST_DISCOUNT.
     */
    public static final String ENTITY_CUST_DISCOUNT         = "discount";
    /**
     * The constant ENTITY_CUST_PTS_BOOKED.
     */
    public static final String ENTITY_CUST_PTS_BOOKED       = "points_booked";
    /**
     * The constant ENTITY_CUST_PTS_SPENT.
     */
    public static final String ENTITY_CUST_PTS_SPENT        = "points_spent";
    /**
     * The constant ENTITY_CUST_PTS_EARNED.
     */
    public static final String ENTITY_CUST_PTS_EARNED       = "points";
    /**
     * The constant ENTITY_CUST_PTS_RETURNED.
     */
    public static final String ENTITY_CUST_PTS_RETURNED     = "points";
    /**
     * The constant ENTITY_CUST_CREDIT_BAL.
     */
    public static final String ENTITY_CUST_CREDIT_BAL       = "credit_balance";

    // CONSTANTS FOR POS PROMO LEVELS
    /**
     * The constant POS_PROMO_LEVEL_PRODUCTION.
     */
    public static final int POS_PROMO_LEVEL_PRODUCTION      = 100;
    /**
     * The constant POS_PROMO_LEVEL_TEST.
     */
    public static final int POS_PROMO_LEVEL_TEST            = 70;
    /**
     * The constant POS_PROMO_LEVEL_DEVELOPMENT.
     */
    public static final int POS_PROMO_LEVEL_DEVELOPMENT     = 40;

    // CONSTANTS FOR MARKET INFO
    /**
     * The constant MKT_INFO_CASHIER_MSG.
     */
    public static final String MKT_INFO_CASHIER_MSG = "CASHIER_MSG";
    /**
     * The constant MKT_INFO_RECEIPT_MSG.
     */
    public static final String MKT_INFO_RECEIPT_MSG = "RECEIPT_MSG";

    // TANTORUME DI BUONI LANDO
    public static final int BUONO_LANDO_TND_TO_LOG  = 12;

    /*-------------------------------------------------------------*/
    //	KEYS FOR GET_INFO COMMANDS
    /**
     * The constant CUST_INVOICE_ADDRESS.
     */
    public static final int CUST_INVOICE_ADDRESS            =   1;

    /*-------------------------------------------------------------*/
    /* FOR PREPAID CARD */
    public static final String CARD_STATUS_QUARANTINE = "QUARANTINE";
    /**
     * A status that arrives at runtime, for example one read from a database row or a message, is
     * usually a different String object from this literal. Compare it with equals, not ==. The
     * comparison is case sensitive, so "Blocked" does not match "BLOCKED".
     */
    public static final String CARD_STATUS_BLOCKED = "BLOCKED";
    /**
     * The word separator here is a hyphen, not an underscore. "STOLEN_MISSED" or "STOLEN MISSED"
     * will never match this value.
     */
    public static final String CARD_STATUS_STOLEN_MISSED = "STOLEN-MISSED";

    /*-------------------------------------------------------------*/
    /* PROMO OPERAND PRIORITIES*/
    public static final int digitalCouponPriority   =   5000;
    /**
     * The priorities fall in one strict order, from digital coupon down to mass market: 5000,
     * 2000, 1500, 1000, 700, 500, 200, 100. Only their relative order gives them meaning. A new
     * level needs a value strictly between its neighbours, for example 600 to sit between group
     * (500) and department (700). Reusing an existing number creates a tie between two operand
     * kinds.
     */
    public static final int pointsOnTotalPriority   =   2000;
    /**
     * 1500 keeps a manual total action above actionOnTotalPriority (1000) and below
     * pointsOnTotalPriority (2000). The gap of 500 on each side leaves room for further levels
     * without renumbering.
     */
    public static final int manualTotPriority       =   1500;
    /**
     * The action levels run from the widest scope to the narrowest: total 1000, department 700,
     * group 500, item 200, mass market 100. Each wider scope carries a higher number than every
     * narrower one.
     */
    public static final int actionOnTotalPriority   =   1000;
    public static final int actionOnDeptPriority    =   700;
    /**
     * 500 must stay between actionOnDeptPriority (700) and actionOnItemPriority (200). Moving it
     * outside that range swaps the group level with one of its neighbours.
     */
    public static final int actionOnGroupPriority   =   500;
    public static final int actionOnItemPriority    =   200;
    /**
     * 100 is the lowest priority in this list, so mass market actions rank below every other
     * operand kind here. A level meant to rank lower still needs a value under 100.
     */
    public static final int actionOnMassMarketPriority    =   100;

    /**
     * The constant digitalCoupon.
     */
    public static final String digitalCoupon    =   "98";

    // EFT88 TO MANAGE DIFFERENT CREDIT CARD SCHEMA
    /**
     * The constant EFT88_BANCOMAT.
     */
    public static final int EFT88_BANCOMAT                  =   1;
    /**
     * The constant EFT88_CREDIT_CARD.
     */
    public static final int EFT88_CREDIT_CARD               =   2;

    /**
     * The constant EFT88_CONAD_CARD.
     */
    public static final int EFT88_CONAD_CARD                =   4;
    /**
     * The constant EFT88_CONAD_GIFT_CARD.
     */
    public static final int EFT88_CONAD_GIFT_CARD           =   7;
    /**
     * The constant EFT88_CONAD_CARD_STANDARD.
     */
    public static final int EFT88_CONAD_CARD_STANDARD       =   9;
    /**
     * The constant DITECH_CODE_RESP_OK.
     */
    public static final String DITECH_CODE_RESP_OK =   "200";
    /**
     * The constant DITECH_CODE_RESP_NOT_FOUND.
     */
    public static final String DITECH_CODE_RESP_NOT_FOUND =   "404";
    /**
     * The constant DITECH_CODE_RESP_GEN_ERROR.
     */
    public static final String DITECH_CODE_RESP_GEN_ERROR =   "500";

    // UNIT TYPES
    /**
     * The constant PZ_PAC.
     */
    public static final int PZ_PAC  =   1;
    /**
     * The constant KG_PAC.
     */
    public static final int KG_PAC  =   2;
    /**
     * The constant MT_PAC.
     */
    public static final int MT_PAC  =   3;
    /**
     * The constant LT_PAC.
     */
    public static final int LT_PAC  =   4;

    // UNIT TYPES
    /**
     * The constant PZ.
     */
    public static final int PZ  =   7;
    /**
     * The constant KG.
     */
    public static final int KG  =   3;
    /**
     * The constant MT.
     */
    public static final int MT  =   5;
    /**
     * The constant LT.
     */
    public static final int LT  =   20;


    // TENDERS
    /**
     * The constant TND_TYPE_CASH.
     */
    public static final String TND_TYPE_CASH = "CASH";
    /**
     * The constant TND_TYPE_CASH_LIKE.
     */
    public static final String TND_TYPE_CASH_LIKE = "CASH_LIKE"; // Any Tender ACTING as Cash.. such as CASH RECYCLE, etc...
    /**
     * The constant TND_TYPE_INVOICE_NOT_PAID.
     */
    public static final String TND_TYPE_INVOICE_NOT_PAID = "INVOICE_NOT_PAID";

    /**
     * The constant TND_TYPE_NOTPAID.
     */
    public static final String TND_TYPE_NOTPAID = "NOTPAID"; // TRANS NOT YET PAID.. TO BE DELETED ON XCT TRAINING!
    /**
     * The constant TND_TYPE_CASH_MNG.
     */
    public static final String TND_TYPE_CASH_MNG = "CASHMANAGEMENT";
    /**
     * The constant TND_TYPE_GUNNEBO_CASH_MNG.
     */
    public static final String TND_TYPE_GUNNEBO_CASH_MNG = "GUNNEBO_SAFEPAY";

    /**
     * The constant TND_TYPE_CREDIT_CARD.
     */
    public static final String TND_TYPE_CREDIT_CARD = "CCARD";
    /**
     * The constant TND_TYPE_DIGITAL_CPN.
     */
    public static final String TND_TYPE_DIGITAL_CPN = "DIGITALCOUPON";

    /**
     * The constant TND_TYPE_RET_VOUCHER.
     */
    public static final String TND_TYPE_RET_VOUCHER = "RETURN_VOUCHER";
    /**
     * The constant TND_TYPE_EXTERNAL_EFT.
     */
    public static final String TND_TYPE_EXTERNAL_EFT = "MANEFT";
    /**
     * The constant TND_TYPE_CREDIT.
     */
    public static final String TND_TYPE_CREDIT = "CREDIT"; // STORE CREDIT
    /**
     * The constant TND_TYPE_FIDELITY_POINT.
     */
    public static final String TND_TYPE_FIDELITY_POINT = "FIDELITY_POINT"; // FIDELITY POINT
    /**
     * The constant TND_TYPE_BONIFICO.
     */
    public static final String TND_TYPE_BONIFICO = "BONIFICO"; // BONIFICO PAYMENT
    /**
     * The constant TND_TYPE_CCARD88.
     */
    public static final String TND_TYPE_CCARD88 = "CCARD88"; // EFT_88 CREDIT CARD PAYMENT

    /**
     * The constant TND_TYPE_BANCOMAT88.
     */
    public static final String TND_TYPE_BANCOMAT88 = "BANCOMAT88"; // EFT_88 BANCOMAT SCHEMA PAYMENT
    /**
     * The constant TND_TYPE_CONADCARD88.
     */
    public static final String TND_TYPE_CONADCARD88 = "CONAD_CARD88"; // EFT 88 CARD

    /**
     * The constant TND_TYPE_CONADGIFTCARD.
     */
    public static final String TND_TYPE_CONADGIFTCARD = "CONAD_GIFT_CARD"; // EFT 88 GIFT CARD
    /**
     * The constant TND_TYPE_CONADCARDSTANDARD.
     */
    public static final String TND_TYPE_CONADCARDSTANDARD = "CONAD_CARD_STANDARD"; // EFT 88 CARD STANDARD
    /**
     * The constant TND_TYPE_UPB_MEAL_SRV.
     */
    public static final String TND_TYPE_UPB_MEAL_SRV = "UPB_PAPER_MEAL_SERVICE"; // UNIVERSAL PAYMENT BOX MEAL SERVICE
    /**
     * The constant TND_TYPE_UPB_ELECT_MEAL_SRV.
     */
    public static final String TND_TYPE_UPB_ELECT_MEAL_SRV = "UPB_ELECT_MEAL_SERVICE"; // UNIVERSAL PAYMENT BOX MEAL SERVICE

    /**
     * The constant TND_TYPE_WINEPTS_CONADCARD.
     */
    public static final String TND_TYPE_WINEPTS_CONADCARD = "WINEPTS_CONAD_CARD"; // Type of File I send to Wine-Pts
    /**
     * The constant TND_TYPE_WINEPTS_CONAD_PAY.
     */
    public static final String TND_TYPE_WINEPTS_CONAD_PAY = "WINEPTS_CONAD_PAY"; // Type of File I Receive from Wine-Pts
    /**
     * The constant TND_TYPE_WINEPTS_CELIACHIA.
     */
    public static final String TND_TYPE_WINEPTS_CELIACHIA = "WINEPTS_CELIACHIA"; // Type of File I send to and Receive from Wine-Pts
    /**
     * The constant TND_TYPE_AUTO_CARD_RECOGNITION.
     */
    public static final String TND_TYPE_AUTO_CARD_RECOGNITION = "E_PAYMENT";


    /*-------------------------------------------------------------*/
    /* ROUNDING TENDER*/
    public static final String TND_TYPE_ROUNDING_IT = "ARROTONDAMENTO";
    /**
     * The constant TND_TYPE_ROUNDING_ABS.
     */
    public static final String TND_TYPE_ROUNDING_ABS = "ROUNDING_ABS";
    /**
     * The constant TND_TYPE_ROUNDING_ENG.
     */
    public static final String TND_TYPE_ROUNDING_ENG = "ROUNDING";
    /**
     * The constant TND_TYPE_SPLIT_PAYMENT.
     */
    public static final String TND_TYPE_SPLIT_PAYMENT = "SPLIT-PAYMENT";

    /**
     * The constant ID_TND_TYPE_CASH.
     */
    public static final int ID_TND_TYPE_CASH = 1;
    /**
     * The constant ID_TND_TYPE_ROUNDING.
     */
    public static final int ID_TND_TYPE_ROUNDING = 99;


    /**
     * The constant Barcode_UPCA.
     */
// BARCODES_BINDINGS
    public static final int	Barcode_UPCA            = 0;          // UPCA
    /**
     * The constant Barcode_UPCE.
     */
    public static final int Barcode_UPCE            = 1;          // UPCE
    /**
     * The constant Barcode_EAN13.
     */
    public static final int	Barcode_EAN13           = 2;          // EAN13
    /**
     * The constant Barcode_EAN8.
     */
    public static final int	Barcode_EAN8            = 3;          // EAN8
    /**
     * The constant Barcode_CODE39.
     */
    public static final int	Barcode_CODE39          = 4;          // CODE39
    /**
     * The constant Barcode_I2OF5.
     */
    public static final int	Barcode_I2OF5           = 5;          // ITF
    /**
     * The constant Barcode_CODABAR.
     */
    public static final int	Barcode_CODABAR         = 6;          // CODABAR
    /**
     * The constant Barcode_CODE128.
     */
    public static final int	Barcode_CODE128         = 7;          // CODE128
    /**
     * The constant Barcode_GS1_128.
     */
    public static final int	Barcode_GS1_128         = 8;          // GS1_128


    // REFUND TYPE FOR RDB PLUGIN
    /**
     * The constant RT_PAYMENT_EFT.
     */
    public static final int RT_PAYMENT_EFT      = 2;


    // VALUES FOR RDB TABLE CONSTRAINS
    /**
     * The constant RT_DEFAULT_DEPARMENT.
     */
    public static final int RT_DEFAULT_DEPARMENT   = 4;

    // VALUES FOR PERCOFF ROUNDING TYPE
    /**
     * The constant PERC_MATH_ROUND.
     */
    public static final int PERC_MATH_ROUND  = 0 ;
    /**
     * The constant PERC_CEIL_ROUND.
     */
    public static final int PERC_CEIL_ROUND  = 1 ;
    /**
     * The constant PERC_FLOOR_ROUND.
     */
    public static final int PERC_FLOOR_ROUND  = -1 ;


    // UNIT_TYPE
    /**
     * The constant UNIT_TYPE_UNDEFINED.
     */
    public static final int UNIT_TYPE_UNDEFINED         = 0 ;
    /**
     * The constant UNIT_TYPE_LITERS.
     */
    public static final int UNIT_TYPE_LITERS            = 1 ;
    /**
     * The constant UNIT_TYPE_GRAMS.
     */
    public static final int UNIT_TYPE_GRAMS             = 2 ;
    /**
     * The constant UNIT_TYPE_KILOGRAMS.
     */
    public static final int UNIT_TYPE_KILOGRAMS         = 3 ;
    /**
     * The constant UNIT_TYPE_CENTIMETERS.
     */
    public static final int UNIT_TYPE_CENTIMETERS       = 4 ;
    /**
     * The constant UNIT_TYPE_METERS.
     */
    public static final int UNIT_TYPE_METERS            = 5 ;
    /**
     * The constant UNIT_TYPE_SQUARE_METERS.
     */
    public static final int UNIT_TYPE_SQUARE_METERS     = 6 ;
    /**
     * The constant UNIT_TYPE_PIECES.
     */
    public static final int UNIT_TYPE_PIECES            = 7 ;
    /**
     * The constant UNIT_TYPE_SINGLE_PIECE.
     */
    public static final int UNIT_TYPE_SINGLE_PIECE      = 8 ;
    /**
     * The constant UNIT_TYPE_SKU.
     */
    public static final int UNIT_TYPE_SKU               = 9 ;
    /**
     * The constant UNIT_TYPE_SPCB.
     */
    public static final int UNIT_TYPE_SPCB              = 10 ;
    /**
     * The constant UNIT_TYPE_PACKAGE.
     */
    public static final int UNIT_TYPE_PACKAGE           = 11 ;
    /**
     * The constant UNIT_TYPE_TIER.
     */
    public static final int UNIT_TYPE_TIER              = 12 ;
    /**
     * The constant UNIT_TYPE_PALLET.
     */
    public static final int UNIT_TYPE_PALLET            = 13 ;
    /**
     * The constant UNIT_TYPE_ROLL.
     */
    public static final int UNIT_TYPE_ROLL              = 14 ;
    /**
     * The constant UNIT_TYPE_VALUE.
     */
    public static final int UNIT_TYPE_VALUE             = 15 ;
    /**
     * The constant UNIT_TYPE_ORDER.
     */
    public static final int UNIT_TYPE_ORDER             = 16 ;
    /**
     * The constant UNIT_TYPE_POINTS.
     */
    public static final int UNIT_TYPE_POINTS            = 17 ;
    /**
     * The constant UNIT_TYPE_LINEAR_METERS.
     */
    public static final int UNIT_TYPE_LINEAR_METERS     = 21 ;
    /**
     * The constant UNIT_TYPE_CUBIC_METERS.
     */
    public static final int UNIT_TYPE_CUBIC_METERS      = 23 ;
    /**
     * The constant UNIT_TYPE_MILLIMETERS.
     */
    public static final int UNIT_TYPE_MILLIMETERS       = 25 ;
    /**
     * The constant UNIT_TYPE_TONS.
     */
    public static final int UNIT_TYPE_TONS              = 30 ;
    /**
     * The constant UNIT_TYPE_QUINTALS.
     */
    public static final int UNIT_TYPE_QUINTALS          = 32 ;
    /**
     * The constant UNIT_TYPE_OUNCE.
     */
    public static final int UNIT_TYPE_OUNCE             = 59 ;
    /**
     * The constant UNIT_TYPE_INCHES.
     */
    public static final int UNIT_TYPE_INCHES            = 64 ;
    /**
     * The constant UNIT_TYPE_FEET.
     */
    public static final int UNIT_TYPE_FEET              = 65 ;
    /**
     * The constant UNIT_TYPE_YARD.
     */
    public static final int UNIT_TYPE_YARD              = 66 ;
    /**
     * The constant UNIT_TYPE_SQUARE_INCHES.
     */
    public static final int UNIT_TYPE_SQUARE_INCHES     = 68 ;
    /**
     * The constant UNIT_TYPE_SQUARE_FEETS.
     */
    public static final int UNIT_TYPE_SQUARE_FEETS      = 69 ;


    // ROUNDING TYPE FOR TOTAL CALCULATION
    /**
     * The constant ROUNDING_NONE.
     */
    public static final String ROUNDING_NONE            = "none";
    /**
     * The constant ROUNDING_UP.
     */
    public static final String  ROUNDING_UP             = "up";
    /**
     * The constant ROUNDING_DOWN.
     */
    public static final String  ROUNDING_DOWN           = "down";
    /**
     * The constant ROUNDING_MATH.
     */
    public static final String  ROUNDING_MATH           = "math";


    // FOR RECEIPT HEADER/FOOTERS
    /**
     * The constant MAX_HEADER_LINES.
     */
    public static final int MAX_HEADER_LINES = 10;
    /**
     * The constant MAX_FOOTER_LINES.
     */
    public static final int MAX_FOOTER_LINES = 10;


    /*-------------------------------------------------------------*/
    // CUSTOMERS/COMPANY TYPE
    /**
     * The constant CUST_TYPE_PERSON.
     */
    public static final int CUST_TYPE_PERSON = 1;
    /**
     * The constant CUST_TYPE_COMPANY.
     */
    public static final int CUST_TYPE_COMPANY = 2;
    /**
     * The constant CUST_TYPE_LOYALTY_PERSON.
     */
    public static final int CUST_TYPE_LOYALTY_PERSON = 3; // VIRTUAL CARD ONLY, EXPLICITIY CREATED FOR LOYALTY FOR PRIVACY
    /**
     * The constant CUST_TYPE_LOYALTY_COMPANY.
     */
    public static final int CUST_TYPE_LOYALTY_COMPANY = 4; // VIRTUAL CARD ONLY, EXPLICITIY CREATED FOR LOYALTY FOR PRIVACY
    /**
     * The constant CUST_TYPE_EXPORTER.
     */
    public static final int CUST_TYPE_EXPORTER = 5;
    /**
     * The constant CUST_TYPE_PA.
     */
    public static final int CUST_TYPE_PA = 6;
    /**
     * The constant CUST_TYPE_ONLUS.
     */
    public static final int CUST_TYPE_ONLUS = 7;
    /**
     * The constant CUST_TYPE_COMPANY_UE.
     */
    public static final int CUST_TYPE_COMPANY_UE = 8;
    /**
     * The constant CUST_TYPE_COMPANY_EXTRA_UE.
     */
    public static final int CUST_TYPE_COMPANY_EXTRA_UE = 9;
    /**
     * The constant CUST_TYPE_PERSON_UE.
     */
    public static final int CUST_TYPE_PERSON_UE = 10;
    /**
     * The constant CUST_TYPE_PERSON_EXTRA_UE.
     */
    public static final int CUST_TYPE_PERSON_EXTRA_UE = 11;

    // DocType
    /**
     * The constant DOC_TYPE_DDT_VENDITA.
     */
    public static final int DOC_TYPE_DDT_VENDITA = 1; // Genera DDT VENDITA
    /**
     * The constant DOC_TYPE_DDT_TRASPORTO_MERCE.
     */
    public static final int DOC_TYPE_DDT_TRASPORTO_MERCE = 2; // DDT NO PREZZI
    /**
     * The constant DOC_TYPE_FATTURA_ACCOMPAGNATORIA.
     */
    public static final int DOC_TYPE_FATTURA_ACCOMPAGNATORIA = 3; // FATTURA
    /**
     * The constant DOC_TYPE_FATTURA_ACCOMPAGNATORIA_CLIENTE_UE.
     */
    public static final int DOC_TYPE_FATTURA_ACCOMPAGNATORIA_CLIENTE_UE = 4; // FATTURA CLIENTE UE
    /**
     * The constant DOC_TYPE_FATTURA_ACCOMPAGNATORIA_CLIENTE_EXTRA_UE.
     */
    public static final int DOC_TYPE_FATTURA_ACCOMPAGNATORIA_CLIENTE_EXTRA_UE = 5; // FATTURA CLIENTE EXTRA UE
    /**
     * The constant DOC_TYPE_FATTURA_ACCOMPAGNATORIA_ESPORTATORE.
     */
    public static final int DOC_TYPE_FATTURA_ACCOMPAGNATORIA_ESPORTATORE = 6; // FATTURA EXPORT
    /**
     * The constant DOC_TYPE_FATTURA_PA.
     */
    public static final int DOC_TYPE_FATTURA_PA = 7; // FATTURA PA
    /**
     * The constant DOC_TYPE_FATTURA_DIFFERITA.
     */
    public static final int DOC_TYPE_FATTURA_DIFFERITA = 8; // FATTURA DIFFERITA
    /**
     * The constant DOC_TYPE_FATTURA_DIFFERITA_TRA_PDV.
     */
    public static final int DOC_TYPE_FATTURA_DIFFERITA_TRA_PDV = 9; // FATTURA DIFFERITA per trasferimento merce tra PDV
    /**
     * The constant DOC_TYPE_RETTIFICA_FATTURA_ACCOMPAGNATORIA.
     */


    public static final int DOC_TYPE_RETTIFICA_FATTURA_ACCOMPAGNATORIA = 10;
    /**
     * The constant DOC_TYPE_RETTIFICA_FATTURA_DIFFERITA.
     */
    public static final int DOC_TYPE_RETTIFICA_FATTURA_DIFFERITA = 11;
    /**
     * The constant DOC_TYPE_NOTA_DI_CREDITO_PUBBLICA_AMMINISTRAZIONE.
     */
    public static final int DOC_TYPE_NOTA_DI_CREDITO_PUBBLICA_AMMINISTRAZIONE = 12;
    /**
     * The constant DOC_TYPE_FATTURA_DIFFERITA_PA.
     */
    public static final int DOC_TYPE_FATTURA_DIFFERITA_PA = 13;
    /**
     * The constant DOC_TYPE_FATTURA_RIEPILOGATIVA_CLIENTE_UE.
     */
    public static final int DOC_TYPE_FATTURA_RIEPILOGATIVA_CLIENTE_UE = 14;
    /**
     * The constant DOC_TYPE_FATTURA_RIEPILOGATIVA_CLIENTE_EXTRA_UE.
     */
    public static final int DOC_TYPE_FATTURA_RIEPILOGATIVA_CLIENTE_EXTRA_UE = 15;
    /**
     * The constant DOC_TYPE_FATTURA_RIEPILOGATIVA_ESPORTATORE.
     */
    public static final int DOC_TYPE_FATTURA_RIEPILOGATIVA_ESPORTATORE = 16;
    /**
     * The constant DOC_TYPE__DDT_AUTOCONSUMO.
     */
    public static final int DOC_TYPE__DDT_AUTOCONSUMO = 17;
    /**
     * The constant DOC_TYPE_DDT_BOLLA_AZIENDALE.
     */
    public static final int DOC_TYPE_DDT_BOLLA_AZIENDALE = 18;
    /**
     * The constant DOC_TYPE_FATTURA_DIRETTA.
     */
    public static final int DOC_TYPE_FATTURA_DIRETTA = 19;
    /**
     * The constant DOC_TYPE_FATTURA_DIRETTA_PA.
     */
    public static final int DOC_TYPE_FATTURA_DIRETTA_PA = 20;
    /**
     * The constant DOC_TYPE_FATTURA_DIRETTA_CLIENTE_UE.
     */
    public static final int DOC_TYPE_FATTURA_DIRETTA_CLIENTE_UE = 21;
    /**
     * The constant DOC_TYPE_FATTURA_DIRETTA_CLIENTE_EXTRA_UE.
     */
    public static final int DOC_TYPE_FATTURA_DIRETTA_CLIENTE_EXTRA_UE = 22;
    /**
     * The constant DOC_TYPE_FATTURA_DIRETTA_ESPORTATORE.
     */
    public static final int DOC_TYPE_FATTURA_DIRETTA_ESPORTATORE = 23;


    // DOC TO PRODUCE
    /**
     * The constant DOC_TO_PRODUCE_INVOICE.
     */
    public static final int DOC_TO_PRODUCE_INVOICE = 0;
    /**
     * The constant DOC_TO_PRODUCE_CREDIT_NOTE.
     */
    public static final int DOC_TO_PRODUCE_CREDIT_NOTE = 1;
    /**
     * The constant DOC_TO_PRODUCE_DDT.
     */
    public static final int DOC_TO_PRODUCE_DDT = 2;

    /**
     * The DOC_TO_PRODUCE values continue 0, 1, 2 with 3. The same number 3 is also
     * DOC_TYPE_FATTURA_ACCOMPAGNATORIA and DOC_TYPE_DDT_WITHOUT_AMOUNTS. All three are plain int,
     * so passing a DOC_TYPE value where a DOC_TO_PRODUCE value is expected compiles and is quietly
     * read as this one.
     */
    public static final int DOC_TO_PRODUCE_INVOICE_EXP = 3;

    // IMPORTANT FOR SCANNER/SCALE MANAGER, RETURN CODES OFFLINE!!
    /**
     * The constant SCANNER_SCALE_IS_OFFLINE.
     */
    public static final int SCANNER_SCALE_IS_OFFLINE = -1000;


    /*----------------------------------------------------------*/
    // SIST EIGHT INTERFACE
    /**
     * The constant CONTACT_TYPE_MOBILE.
     */
// CONTACT TYPES
    public static final int CONTACT_TYPE_MOBILE = 1;
    /**
     * The constant CONTACT_TYPE_WORK.
     */
    public static final int CONTACT_TYPE_WORK = 2;
    /**
     * The constant CONTACT_TYPE_SKYPE.
     */
    public static final int CONTACT_TYPE_SKYPE = 3;
    /**
     * The constant CONTACT_TYPE_EMAIL.
     */
    public static final int CONTACT_TYPE_EMAIL = 4;
    /**
     * The constant CONTACT_TYPE_FACEBOOK.
     */
    public static final int CONTACT_TYPE_FACEBOOK = 5;
    /**
     * The constant CONTACT_TYPE_PEC.
     */
    public static final int CONTACT_TYPE_PEC = 6;

    /**
     * The constant DOC_TYPE_FATT_ELETT.
     */
// RECEIPT PARAMETER
    public static final int DOC_TYPE_FATT_ELETT = 1;
    /**
     * The constant DOC_TYPE_DDT.
     */
    public static final int DOC_TYPE_DDT = 2;
    /**
     * The constant DOC_TYPE_DDT_WITHOUT_AMOUNTS.
     */
    public static final int DOC_TYPE_DDT_WITHOUT_AMOUNTS = 3;
    /**
     * The constant DOC_TYPE_LETT_INTENTO.
     */
    public static final int DOC_TYPE_LETT_INTENTO = 1;
    /**
     * The constant DOC_TYPE_FATT_IVA.
     */
    public static final int DOC_TYPE_FATT_IVA       = 2;

    /**
     * The constant DIGITAL_COUPON_PATTERN.
     */
// DIGITAL COUPON
    public static final String DIGITAL_COUPON_PATTERN = "98";


    // SPECIAL ITEM FUNCTION
    /**
     * The constant MULTI_IVA_SALES_BRIDGE.
     */
    public static final int MULTI_IVA_SALES_BRIDGE = 7;
    /**
     * The constant COMBO_ITEM_SALES_BRIDGE.
     */
    public static final int COMBO_ITEM_SALES_BRIDGE = 1;

    /**
     * The constant UPB_ONLINE_PHONE_RECHARGE.
     */
// Universal Payment Box Transactions
    public static final int UPB_ONLINE_PHONE_RECHARGE = 1;
    /**
     * The constant UPB_OFFLINE_PHONE_RECHARGE.
     */
    public static final int UPB_OFFLINE_PHONE_RECHARGE = 2;
    /**
     * The constant UPB_PREPAGATA_CONAD_RECHARGE.
     */
    public static final int UPB_PREPAGATA_CONAD_RECHARGE = 3;


    /**
     * The constant JHIM_LOCKED.
     */
// JHIM CORE USER Lock Flag
    public static final int JHIM_LOCKED       =   1;
    /**
     * The constant JHIM_NOT_LOCKED.
     */
    public static final int JHIM_NOT_LOCKED = 0;
    /**
     * The constant JHIM_STATUS_UNKNOWN.
     */
    public static final int JHIM_STATUS_UNKNOWN = -1;

}
