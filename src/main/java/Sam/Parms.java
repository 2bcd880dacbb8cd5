package Sam;

/**
 * SAM's settings. SamMain.loadSamConfig has zenvifen.LoadPropFromDb fill these static fields from the
 * rows of swdist.application_config for application SAM (file sam.properties): each row's
 * sz_property_key names a field here. The defaults below are what SAM runs with when a key has no row:
 * this machine only, and every outside client (monitor, beacon, digital coupons, e-commerce) off.
 */
public class Parms {

	/** true makes SamMain stop right after loading the settings (exit status 7). */
	public static boolean _shouldTerminate = false;

	// ---- this till
	/** Device whose rows are loaded; ELVIS_DEVICE_ID overrides it (and zreadDeviceId). */
	public static int deviceId = 1;
	public static int zreadDeviceId = 1;
	public static int zreadStoreId = 1;
	/** Port of SAM's web socket (startup handler first, then the session handler). */
	public static int web_socket_port = 8025;
	/** Maximum lines of one transaction (size of the PLU array). */
	public static int maxItem = 500;
	/** Timeout in ms asked of JHIM's lock; -1 takes a persistent lock. */
	public static int lockTimeout = 30000;
	public static boolean forceNoJhim = false;
	public static boolean useDBManager = false;

	// ---- scheduler / housekeeping
	public static boolean doHouseKeeping = true;
	/** Time of day (HH:mm:ss) of the first housekeeping run. */
	public static String houseKeepingTime = "03:00:00";

	// ---- periodic GUI messages (ms)
	public static long networkStatusInterval = 30000;
	public static long posUpdateAvailableInterval = 600000;

	// ---- monitor server (an empty address leaves the client off)
	public static String monitorAddress = "";
	public static String serverMonitorAddress = "";
	public static int monitorInterval = 30000;
	public static int serverMonitorInterval = 30000;

	// ---- cash machines and beacon between master and slave till
	/** NONE, JAVAPOS, GLORY or GUNNEBO. */
	public static String changerType = "NONE";
	public static String gloryModel = "";
	public static String gloryCoinCassette = "";
	public static String gloryBillCassette = "";
	public static long delayBeforeGloryCancel = 1000;
	public static boolean useBeacon = false;
	public static String slaveAddress = "";

	// ---- receipt
	public static boolean scontrinoInChiaro = false;
	public static boolean invoiceInReceipt = false;
	public static boolean automaticInvNc = false;
	public static boolean bottomlinePrintDate = false;
	public static boolean printSaldiContingentate = false;
	public static String addHeader1 = "";
	public static String addHeader2 = "";
	public static String addHeader3 = "";
	public static String addHeader4 = "";
	public static String addHeader5 = "";
	public static String addHeader6 = "";
	public static String addHeader7 = "";
	public static String addHeader8 = "";
	public static String addHeader9 = "";

	// ---- RT server (zenvifen.ServerRT)
	/** Type of the till's RT server (Iorb.Defines' SRT_ names): NONE (none), NCR or EPSON. */
	public static String cyviRelType = "NONE";

	// ---- payment
	/** Cash rounding step in cents (must not be 0: Payment takes the remainder by it). */
	public static int paymentRoundVal = 1;
	/** none, math, up or down. */
	public static String paymentRoundMode = "none";
	public static boolean disableAutomaticCardRecognition = false;
	public static boolean bPaybackActive = false;

	// ---- discounts allowed by hand (percent / cents)
	public static int maxItemPercentageManDiscount = 50;
	public static int maxItemAllowanceManDiscount = 5000;
	public static int maxTotalPercentageManDiscount = 50;
	public static int maxTotalAllowanceManDiscount = 5000;

	// ---- selling
	public static boolean bl_prevent_price_change_within_transaction = false;
	public static int prepagateHostDept = -1;

	// ---- scale (self checkout)
	public static boolean bSCOWithScale = false;
	public static boolean calcPriceFromScaleWeight = false;
	public static boolean checkWeightLabelOnScale = false;
	public static boolean askWeightConfirm = false;

	// ---- loyalty / digital coupons (an empty URL leaves the client off)
	public static String diTechAPIUrl = "";
	public static Boolean diTechUseYB = false;
	public static String diTechDCEmitAPIUrl = "";
	public static String diTechDCRedeemAPIUrl = "";
	public static String diTechPrenotazioniAPIUrl = "";
	public static int httpConnectionTimeout = 10000;
	public static boolean tesiDemoVersion = false;
	public static int giftDefaultInitBal = 0;

	// ---- e-commerce (an empty URL leaves the client off)
	public static String eureCartAPIUrl = "";
	public static boolean eureCartUseYB = false;
	public static String eureCartUsername = "";
	public static String eureCartPassword = "";
	public static String eureCartSMAPIUrl = "";
	public static String eureCartSMUsername = "";
	public static String eureCartSMPassword = "";
	/** The service of the orders that e-commerce order barcodes name (zenvifen.dbot.DBotClient). */
	public static String dbotAPIUrl = "";
}
