package Sam;

import Obtevan.Rdb_log_authorization;

import Sam.api.APIPaymentData;
import Sam.gui.GuiHandler;
import Sam.gui.ScheduleHandler;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import dbconnpool.DbManager;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.FormatCurrency;
import zenvifen.IsNumeric;
import zenvifen.LanguageHandler;
import zenvifen.LoginData;
import zenvifen.MainElvis;
import zenvifen.OperatorLogIn;
import zenvifen.Store;
import zenvifen.dbot.DBotClient;
import zenvifen.dbot.models.DBotProcessedRows;
import zenvifen.dbot.models.DBotReqReceipt;
import zenvifen.dbot.models.DBotResponseProcess;
import zenvifen.dbot.models.ProcessHead;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jhim.MessageSpooler;

import json.JsonMessage;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;

import peldeTra.DeviceOptions;
import peldeTra.InfoDialog;
import peldeTra.PaidInOut;

import quataTo.Denomination;

/**
 * SAM's session with one till GUI. WsServer builds one per connection; the frames it receives go
 * to myQ and parse runs them one at a time on the session's thread: frames with Object/Method
 * (JHIM's answers and events, relayed by the GUI) go to the static handler
 * Sam.&lt;Object&gt;.&lt;Method&gt;(JsonRootNode, Sam_2), the GUI's frames by their Command. The jobs
 * the handlers start wait for the GUI's answers through waitSync, which reads the same queue.
 */
public class Sam_2 extends MainElvis {

	/** A payment runs on a session of this SAM (Lock skips the JHIM hand-shake meanwhile). */
	public static boolean samPaymentInProgress = false;
	/** Payments running on the sessions of this SAM. */
	static int samPayments = 0;

	/** $CMD$ codes of NoSaleFuncManager.performNoSaleFunction. */
	private static final Set<String> NSF_CODES = Set.of("$CMD_SELL_ITEM$", "$SEARCH_ITEM$", "$SEARCH_CUSTOMER$",
			"$CMD_ADD_CUSTOMER$", "$CMD_SC_PARLANTE$", "$CMD_LOTTERY$", "$CMD_DIRECT_COLLECTION_CODE$", "$CMD_COLLECTION_CODE$",
			"$CMD_GIFT_BOOKING_CODE$", "$CMD_GIFT_DIRECT_CODE$", "$CMD_GIFT_WITHDRAWAL_CODE$", "$CMD_VOID_INVOICE$", "$PRE_BILL$",
			"$CMD_GIFT_BOOKING$", "$CMD_GIFT_WITHDRAWAL$", "$CMD_GIFT_DIRECT_DELIVERY$", "$CMD_DOWN_PAYMENT$",
			"$CMD_DOWN_PAY_2_VOUCHER$", "$CMD_VOID_BOOKING$");
	/** The cashier's answers that stop a cash machine's payment while it runs (GenericInputHandling). */
	private static final Set<String> MACHINE_CANCELS = Set.of("ABORT_CM", "ABORT_OR_CLOSE_CM", "RESET_CM");
	/** Reports of NoSaleFuncManager.exec (named without $). */
	private static final Set<String> REPORTS = Set.of("CMD_SALES_BY_HOUR", "CMD_SALES_TOTAL", "CMD_SALES_PERFORMANCE",
			"CMD_STORE_BALANCE", "CMD_BALANCE_REPORT", "CMD_EJ_REPORT", "CMD_EJ_BALANCE_REPORT");
	/** $CMD$ codes of Accountability.execute. */
	private static final Set<String> ACC_CODES = Set.of("$INIT_DECL$", "$CASH_CLOSING_D$", "$CASH_COUNT$", "$CASH_LOAN$",
			"$CASH_PICKUP$", "$PAID_IN$", "$PAID_OUT$", "$CMD_CASH_FUND$", "$TRANSF_TENDER$", "$CMD_CM_CASH_OUT$");

	// The helpers the jobs reach through the session.
	public TransactionManager T_Manager;
	public WaitSync waitSync;
	public MessageSpooler messageSpooler;
	public SellItem sellItem;
	public NoSaleFuncManager nsf;
	public Accountability accountability;
	public DataMaintenance dataMaintenance = new DataMaintenance();
	public CustomerLookup customerLookup;
	public VatExempt vex;
	public AskDepartment askDept;
	public SalesBridge salesbridge;
	public MarketingInfo mktInfo;
	public PaidInOut paidInOut;
	public UPBServices upbService;
	public UPBRequest UPBr;
	public CashManagmentExtraSales cMES;
	/** The Gunnebo recycler's keypad (cMES is the Glory machine's). */
	private final CashManagmentExtraGunnebo gunneboKeypad = new CashManagmentExtraGunnebo(this);
	public FormatCurrency formatCurrency = new FormatCurrency();
	public EANManager eanManager = new EANManager();
	public ReceiptDetails receiptDetails = new ReceiptDetails();
	public BdvHandling bdvHandling = new BdvHandling();
	public DetailXact detailXact = new DetailXact();
	public Display2x20 display2x20 = new Display2x20();
	public ReturnXact returnXact = new ReturnXact();
	public AccountParmMnt accountParmMnt = new AccountParmMnt();
	public CheckOperatorAuth checkOperatorAuth = new CheckOperatorAuth();
	public HotPriceUpdate hotPriceUpdate = new HotPriceUpdate();
	public IsNumeric isNumeric = new IsNumeric();
	public SearchDialog sd = new SearchDialog();
	public SuspendResume suspendResume = new SuspendResume();
	public Supervisor supervisor;
	public RestaurantHandler rgh;
	public BarcodeTableManager barManager;
	public PimClient pim;
	public ReturnItem returnItem = new ReturnItem();
	public Payback payback = new Payback();
	public ScaleCalibration sc;
	public Tutorial trainer;
	public AskVelocityCode askVelocityCode;
	public MacroScript script;
	public TokenGenerator getToken = new TokenGenerator();
	public WeightManager weightManager;
	public SessionLogManager sessionLogManager = new SessionLogManager();
	public GuiHandler guiHandler;
	public ScannerCallBack scannerCallBack = new ScannerCallBack();
	public ItemMnt itemMnt = new ItemMnt();
	public DevicesMnt devicesMnt = new DevicesMnt();
	public OperatorMnt operatorMnt = new OperatorMnt();
	public LogosMnt logosMnt = new LogosMnt();
	public StoresMnt storesMnt = new StoresMnt();
	public CompaniesMnt companiesMnt = new CompaniesMnt();
	public TenderConstraintsMnt tenderConstraints = new TenderConstraintsMnt();
	public FunctionGroupMnt functionGroupMnt = new FunctionGroupMnt();
	public StoreGroupMnt storeGroupMnt = new StoreGroupMnt();

	// Session, device and sale state.
	public DeviceOptions deviceOptions;
	public Store store;
	/** Set by setDeviceType too; GenericInputHandling reads the field. */
	public int deviceType = -1;
	public String qtyMode = "DEFAULT";
	public Object printReceiptLayout;
	public String kioskid;
	public String lastCode;
	public String lastCodeNotFound;
	public String lastId;
	/** The cart line (1-based, as text) the GUI selected for an item function. */
	public String itemInd;
	public String ecommerceOrder;
	public String cashMobileNik;
	public String picking_date;
	public APIPaymentData apiPaymentData;
	public List<Rdb_log_authorization> obteVanAuthArray = new ArrayList<Rdb_log_authorization>();
	public boolean LOCKED = false;
	public boolean disableCashMng = false;
	public boolean stopReadingAsync = false;

	// Customer and invoice of the current sale.
	public Customer[] custArray = new Customer[5];
	public Customer customer4Invoice;
	public String[] invoice_cust = new String[5];
	public String invoice_date;
	public int invoice_xact;
	public int invoice_pos;
	public boolean invoicing = false;

	/** Printer end-of-transaction result; -1 while it is awaited, 0 (no error) before the first one. */
	public int endTransResult = 0;

	private boolean noJhim = true;
	private boolean askContinueWithNoJhim = false;
	private boolean fiscalPrinter = false;
	private boolean rtConfigured = false;
	/** "nn" until the printer tells its serial number (Lock.jhimConnected waits for it). */
	private String fiscalSerialNumber = "nn";
	private int fiscalClosureNumber = 0;
	private int amtToDeposit = 0;
	private int cashInTheDrawer = 0;
	private boolean searchItemInProgress = false;
	private String selectedStore = null;
	private String szSelectedTable = null;
	private String reasonType = null;
	private int vatExemptRate = -1;
	private String vatExemptDescr = null;

	private final GenericInputHandling genericInputHandling = new GenericInputHandling();
	/** Frames being run on the session's thread (nested when a job pumps the queue). */
	private int parseDepth = 0;
	private ScheduleHandler scheduleHandler;

	public Sam_2(JettyWebSocket socket) throws RemoteException {
		super("SAM", SamMain.logger, socket);
		dbManager = new DbManager();
		lh = new LanguageHandler(this, BaseElvis.yb_i);
		lh.setStoreLanguage(44, false);
		waitSync = new WaitSync(this);
		waitSyncCallBack = waitSync;
		messageSpooler = new MessageSpooler(this);
		sellItem = new SellItem(this);
		nsf = new NoSaleFuncManager(this);
		customerLookup = new CustomerLookup(this);
		vex = new VatExempt(this);
		askDept = new AskDepartment(this);
		salesbridge = new SalesBridge(this);
		mktInfo = new MarketingInfo(this);
		paidInOut = new PaidInOut(this);
		upbService = new UPBServices(this);
		cMES = new CashManagmentExtraSales(this);
		supervisor = new Supervisor(this);
		rgh = new RestaurantHandler(this);
		barManager = new BarcodeTableManager(this);
		pim = new PimClient(this);
		sc = new ScaleCalibration(this);
		trainer = new Tutorial(this);
		askVelocityCode = new AskVelocityCode(this);
		script = new MacroScript(this);
		weightManager = new WeightManager(this);
		guiHandler = new GuiHandler(this);
		deviceOptions = new LoadDeviceOptions().exec(this);
		T_Manager = new TransactionManager(this, true); // until the sign-on: no sale, JHIM's events served
	}

	// ---------------------------------------------------------------- dispatch

	/**
	 * Runs one frame: JHIM's by Object/Method, the GUI's by Command. Jobs waiting for JHIM pump the
	 * queue through here (messageSpooler, waitSync); a GUI frame met while a frame is being run goes
	 * back to the queue, for the waiting job to take or to run after it, except the cashier's cancel of
	 * the cash machine's payment that is running.
	 */
	@Override
	public void parse(String json) {
		if (!jsonFactory.isJsonString(json)) {
			logger.warning("Frame is no JSON object: " + json);
			return;
		}
		JsonRootNode root = jsonFactory.getgJson();
		String object = text(root, "Object");
		String method = text(root, "Method");
		boolean jhim = !object.isBlank() && !method.isBlank();
		if (!jhim && parseDepth > 0 && !machineCancel(root)) {
			myQ.offer(json);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// the waiting job decides
			}
			return;
		}
		parseDepth++;
		try {
			if (jhim) {
				callHandler(object.trim(), method.trim(), root);
			} else {
				JsonRootNode outer = jsonFactory.handle(root);
				try {
					dispatchCommand(text(root, "Command"));
				} finally {
					jsonFactory.handle(outer);
				}
			}
		} finally {
			parseDepth--;
		}
	}

	/** A SAM→SAM frame (DataMaintenance's department sale): run at once, as if the GUI had sent it. */
	public void execHtmlCommand(String json) throws RemoteException {
		if (jsonFactory.isJsonString(json)) {
			dispatchCommand(text(jsonFactory.getgJson(), "Command"));
		}
	}

	/** The cashier's cancel of the cash machine's payment that is running, whose loop waits for it. */
	private static boolean machineCancel(JsonRootNode root) {
		return (Glory.iscMPaymentPhase() || Gunnebo.isRunning()) && "GENERIC_INPUT".equals(text(root, "Command"))
				&& MACHINE_CANCELS.contains(text(root, "Callback"));
	}

	private static String text(JsonNode node, String key) {
		return node.isStringValue(key) ? node.getStringValue(key) : "";
	}

	private void callHandler(String object, String method, JsonRootNode root) {
		Method m;
		try {
			Class<?> cl = Class.forName("Sam." + object);
			try {
				m = cl.getDeclaredMethod(method, JsonRootNode.class, Sam_2.class);
			} catch (NoSuchMethodException e) {
				m = cl.getMethod(method, JsonRootNode.class, Sam_2.class);
			}
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			logger.warning("No SAM handler for " + object + "." + method);
			return;
		}
		if (!Modifier.isStatic(m.getModifiers())) {
			logger.warning(object + "." + method + " is no static handler; frame ignored");
			return;
		}
		try {
			m.setAccessible(true);
			m.invoke(null, root, this);
		} catch (IllegalAccessException e) {
			logger.logException(e);
		} catch (InvocationTargetException e) {
			logger.logThrowable(e.getTargetException());
		}
	}

	private void dispatchCommand(String command) {
		logger.info("GUI command " + command);
		switch (command) {
		case "LOGIN":
			login();
			return;
		case "GENERIC_INPUT":
			genericInputHandling.execute(this);
			return;
		case "LOGOFF":
			logoff();
			return;
		case "":
		case "NONE":
			logger.warning("Frame without command ignored");
			return;
		}
		if (operatorLogIn == null || !operatorLogIn.isLoggedIn()) {
			if (command.equals("LOOKUP") && eanManager.isCashierLogin(jsonFactory.getVal(), this)) {
				badgeLogin(jsonFactory.getVal());
				return;
			}
			logger.warning("No operator signed on: " + command + " ignored");
			return;
		}
		switch (command) {
		case "LOOKUP":
			try {
				performSellItem(jsonFactory.getVal(), "$LOOKUP$");
			} catch (RemoteException e) {
				logger.logException(e);
			}
			return;
		case "VOID_ALL":
			voidAll();
			return;
		default:
			function(command);
		}
	}

	/**
	 * A function key (an sz_command of system.no_sale_func, sent to the GUI with SET_FUNC) or a
	 * dialog answer: checked as "$CMD$" and handed to the job that serves it.
	 */
	private void function(String command) {
		String code = command.startsWith("$") ? command : "$" + command + "$";
		String name = code.replace("$", "");
		itemInd = jsonFactory.getParmsString("itemInd"); // each function names its line, or none
		if (T_Manager.isTransInProgress() && !operatorLogIn.isFuncAllowedWhileXInProgress(name)) {
			dialogMsg(lh.getMsg(31, 0), "Funzione non disponibile a transazione in corso", "stop.png");
			return;
		}
		if ((code.equals("$PRICE$") || code.equals("$VK_PRICE$")) && itemInd == null) {
			dialogMsg(lh.getMsg(31, 0), "Selezionare un articolo", "stop.png");
			return;
		}
		if (!checkOperatorAuth.exec(code, operatorLogIn.getGroup(), this)
				|| !checkOperatorAuth.checkAuthGroup(code, operatorLogIn.getAuthGroupForAdditionalAuthorization(code), itemInd, false, this)) {
			logger.warning("Operator " + userId + " not authorized to " + code);
			return;
		}
		switch (code) {
		case "$VOID_PLU$":
		case "$VK_VOID_PLU$":
		case "$VOID_BARCODE$":
			voidLine();
			return;
		case "$PRICE$":
		case "$VK_PRICE$":
			askInput("SET_ITEM_PRICE", lh.getMsg(9, 0), lh.getMsg(34, 0), "CURRENCY");
			return;
		case "$DISCOUNT$":
		case "$VK_DISCOUNT$":
		case "$VK_DISCOUNT_PERC$":
		case "$VK_DISCOUNT_AMT$":
			reasonType = operatorLogIn.normalizeCommand(code);
			boolean amount = code.equals("$VK_DISCOUNT_AMT$");
			String callback = itemInd != null ? (amount ? "MANUAL_DISC_AMT" : "MANUAL_DISC_PERC")
					: (amount ? "SET_MANUAL_TOT_DISC" : "SET_MANUAL_TOT_DISC_PERC");
			askInput(callback, "Sconto", amount ? "Importo" : "%", "NUMERIC");
			return;
		case "$VARIANTE$":
		case "$CMD_VARIANT$":
			rgh.handleVariant();
			return;
		case "$RETURN_ITEM$":
			returnXact.exec(false, this);
			return;
		case "$VOID_PREV_XACT$":
			returnXact.exec(true, this);
			return;
		case "$BOLLONE$":
		case "$CARTOLINASCONTI$":
			sellItem.sellCartolina(code, jsonFactory.getVal(), this);
			return;
		case "$CMD_PPINIT$":
			T_Manager.pinPadInit();
			return;
		case "$SALE_MANAGER$":
			return; // the authorization above is the whole job
		case "$VOID_ALL$":
			voidAll();
			return;
		case "$TOTAL$":
			pay();
			return;
		case "$OPEN_DRAWER$":
			new Drawer().Open(true, this);
			return;
		case "$RESUME$":
			suspendResume.execute(null, false, this);
			return;
		case "$EFT_TOTALS$":
			new EftTotals().execute(this);
			return;
		case "$ZREAD$":
			T_Manager.performDailyClosure(true, this);
			return;
		case "$HOT_PRICE_UPDATE$":
			hotPriceUpdate.execute(this);
			return;
		case "$CMD_INVOICE$": // the customer of an invoice: of the current sale (action button) or of a receipt (row chosen)
			new telbeFen.CustomerSearch(this).execute(null);
			return;
		case "$PRINT_INVOICE$": // DetailXact's action on the receipt it shows: its invoice, on invoice_date/xact/pos
			new Invoice_Creditnote(this, 0);
			invoicing = false;
			return;
		case "$SEARCHDLG_CANCEL$": // the back button of a search dialog that no job waits for
			invoicing = false;
			jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, this);
			return;
		}
		if (code.startsWith("$CMD_CM_") || code.equals("$REQUEST_END_KEYPAD$")) {
			cashMachineKey(name);
		} else if (NSF_CODES.contains(code)) {
			nsf.performNoSaleFunction(code, intVal());
		} else if (REPORTS.contains(name)) {
			selectedStore = jsonFactory.getParmsString("store");
			nsf.exec(name);
		} else if (ACC_CODES.contains(code)) {
			accountability.execute(code, false, this);
		} else {
			dataMaintenance.execute(code, this); // its own commands; others it ignores
		}
	}

	/** Val as a number (a row of a search dialog, -1 resets a code); 0 when there is none. */
	private int intVal() {
		try {
			return Integer.parseInt(jsonFactory.getVal().trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** Opens a GUI input whose answer comes back as GENERIC_INPUT with the callback. */
	private void askInput(String callback, String title, String label, String type) {
		JsonObjectNodeBuilder parm = jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Image", "price.png"),
				new ParmVal("Label", label), new ParmVal("Type", type), new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "7"), new ParmVal("Callbackconfirm", callback),
				new ParmVal("Callbackabort", "CANCEL_INPUT"), new ParmVal("Default", ""));
		jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, this);
	}

	/** Voids the selected cart line (the last one when none is selected) and its linked item. */
	private void voidLine() {
		int id = itemInd != null ? Integer.parseInt(itemInd) : T_Manager.getItemLines();
		itemInd = null;
		if (id <= 0) {
			return;
		}
		boolean linked = T_Manager.checkLinkedCode(id);
		jsonFactory.sendJson("GUI", "VOID_PLU", jsonFactory.BuildParms(new ParmVal("Id", id)), null, null, 0, this);
		T_Manager.voidItem(id);
		if (linked) {
			jsonFactory.sendJson("GUI", "VOID_PLU", jsonFactory.BuildParms(new ParmVal("Id", "" + (id + 1))), null, null, 0, this);
			T_Manager.voidItem(id + 1);
		}
	}

	/** VOID_ALL (parms Confirm: already confirmed, force: no authorization asked, as the monitor sends it). */
	private void voidAll() {
		if (!T_Manager.isTransInProgress()) {
			logger.info("VOID_ALL: no transaction in progress");
			return;
		}
		if (!jsonFactory.getParmsBoolean("force") && !checkOperatorAuth.exec("$VOID_ALL$", operatorLogIn.getGroup(), this)) {
			return;
		}
		if (!jsonFactory.getParmsBoolean("Confirm") && !AreYouSure(lh.getMsg(70, 0), lh.getMsg(37, 0), "question.png", null)) {
			return;
		}
		new VoidAll(false, this);
	}

	/** Subtotal and payment of the current sale. */
	private void pay() {
		if (!T_Manager.isTransInProgress()) {
			logger.info("TOTAL: no transaction in progress");
			return;
		}
		synchronized (Sam_2.class) {
			samPayments++;
			samPaymentInProgress = true;
		}
		try {
			new TenderHandling(this);
		} finally {
			synchronized (Sam_2.class) {
				samPaymentInProgress = --samPayments > 0;
			}
		}
	}

	// ---------------------------------------------------------------- cash machine keypad

	/**
	 * The cash machine's keypad (function CMD_CM_EXTRA_SALES) and its keys, for the machine of
	 * Parms.changerType: a key closes the keypad and starts its job; the jobs' dialogs and masks
	 * come back as GENERIC_INPUT (MANUAL_RECHARGE_END, CMD_CM_MANUAL_COLLECT_OK, CMD_CM_CASH_OUT_OK ...).
	 */
	private void cashMachineKey(String key) {
		boolean glory = "GLORY".equalsIgnoreCase(Parms.changerType);
		if (!glory && !"GUNNEBO".equalsIgnoreCase(Parms.changerType)) {
			logger.warning("No cash machine on this till: " + key + " ignored");
			return;
		}
		if (key.equals("CMD_CM_EXTRA_SALES")) {
			if (glory)
				cMES.selectCommand();
			else
				gunneboKeypad.selectCommand();
			return;
		}
		// the Glory machine's requests and its inventory's answer close its keypad themselves
		if (!glory)
			gunneboKeypad.closeVirtualKeyboard();
		else if (key.equals("REQUEST_END_KEYPAD") || key.equals("CMD_CM_TOGGLE_CASH_MNG") || key.equals("CMD_CM_FCC_REBOOT"))
			cMES.closeVirtualKeyboard();
		switch (key) {
		case "REQUEST_END_KEYPAD":
			return;
		case "CMD_CM_TOGGLE_CASH_MNG": // TenderHandling then offers plain cash instead of the machine
			disableCashMng = !disableCashMng;
			dialogMsg(lh.getMsg(31, 0), "Cash Management " + (disableCashMng ? "OFF" : "ON"), "CashManagment.png");
			return;
		}
		if (glory)
			gloryKey(key);
		else
			gunneboKey(key);
	}

	private void gloryKey(String key) {
		switch (key) {
		case "CMD_CM_FCC_REBOOT":
			Glory.Reboot(this);
			return;
		case "CMD_CM_RECOUNT":
			Glory.RecountBillAndCoin(this);
			return;
		case "CMD_CM_UNLOCK_UNIT":
		case "CMD_CM_UNLOCK_UNIT_COIN":
			Glory.setListeningAsyncStatus(true); // see below: the cassette's events
			Glory.UnlockUnit(key.endsWith("_COIN"), this);
			return;
		}
		// the machine's contents before the job, which its mask shows and its receipt compares
		Glory.Inventory(false, false, this);
		if (!Glory.waitForInventoryResponse(this))
			return;
		Glory.irdPreCashMove = Glory.getIrd();
		accountability.ird = Glory.getIrd();
		if (key.equals("CMD_CM_CASH_OUT")) {
			Glory.bubbleSortDescending(accountability.ird.cash[1].denomination);
			accountability.execute("$CMD_CM_CASH_OUT$", true, this);
			return;
		}
		// JHIM reports the machine's statuses and events to the session that holds its lock: kept until the job's end
		Glory.setListeningAsyncStatus(true);
		switch (key) {
		case "CMD_CM_CHANGE_DENOM":
			Glory.setGloryChangeDenom(true);
			Glory.ManualRecharge(this);
			return;
		case "CMD_CM_MANUAL_RECHARGE":
		case "CMD_CM_AUTOMATIC_RECHARGE": // what the machine counts in (the end's receipt)
			Glory.setRechargeMode(true);
			Glory.setDepositedSoFar(0);
			if (key.equals("CMD_CM_MANUAL_RECHARGE"))
				Glory.ManualRecharge(this);
			else
				Glory.AutomaticRecharge(this);
			return;
		case "CMD_CM_RELEASE_ALL":
		case "CMD_CM_WATERLEVEL_RELEASE":
			Glory.ReleaseAll(key.equals("CMD_CM_WATERLEVEL_RELEASE"), this);
			return;
		case "CMD_CM_MANUAL_COLLECT":
		case "CMD_CM_MANUAL_COLLECT_COIN":
		case "CMD_CM_MANUAL_COLLECT_BILL":
			accountability.drawInputMask(key.endsWith("_COIN") ? "Scarico Monete" : key.endsWith("_BILL") ? "Scarico Banconote" : "Scarico Manuale",
					null, key, this);
			return;
		default:
			Glory.setListeningAsyncStatus(false);
			logger.warning("No Glory job for " + key);
		}
	}

	private void gunneboKey(String key) {
		switch (key) {
		case "CMD_CM_UNLOCK_UNIT":
			Gunnebo.UnlockBillCassette(1, this);
			return;
		case "CMD_CM_UNLOCK_BILL_HEADER":
			Gunnebo.UnlockBillHeaderCover(this);
			return;
		}
		// the recycler's contents before the job, which its mask shows and its receipt compares
		Gunnebo.Inventory(false, this);
		if (!Gunnebo.waitForInventoryResponse(this))
			return;
		accountability.gunneboInventory = Gunnebo.preGunneboInventory = Gunnebo.gunneboInventory;
		switch (key) {
		case "CMD_CM_CASH_OUT":
			accountability.execute("$CMD_CM_CASH_OUT$", true, this);
			return;
		case "CMD_CM_MANUAL_COLLECT_BILL": // the notes inside go to the front cassette
			Gunnebo.startOperation(Gunnebo.GunneboOperation.COLLECT, 0, this);
			Gunnebo.NoteTransfer(0, this);
			do
				messageSpooler.execute();
			while (Gunnebo.isRunning() && !isStopped());
			Gunnebo.Inventory(false, this);
			if (Gunnebo.waitForInventoryResponse(this)) {
				Gunnebo.afterGunneboInventory = Gunnebo.gunneboInventory;
				Gunnebo.printCollectReceipt(this);
			}
			return;
		case "CMD_CM_CHANGE_DENOM": // the money put in, then given out in the pieces chosen (RECHARGE_FOR_CHANGE_END)
		case "CMD_CM_MANUAL_RECHARGE": // the money put in (MANUAL_RECHARGE_END takes it in and prints it)
		case "CMD_CM_AUTOMATIC_RECHARGE": // the same with the notes of the cassette
			Gunnebo.isChangeDenomOperation = key.equals("CMD_CM_CHANGE_DENOM");
			Lock.GetLock(this, 600); // held until the end's answer takes the deposit in
			Gunnebo.startOperation(Gunnebo.GunneboOperation.RECHARGE, 0, this);
			Gunnebo.Deposit(key.equals("CMD_CM_AUTOMATIC_RECHARGE"), this);
			new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog(Gunnebo.isChangeDenomOperation ? "Cambio Denaro"
					: "Caricamento", "CashManagment.png", "Inserire monete o banconote", "", "", "",
					Gunnebo.isChangeDenomOperation ? "RECHARGE_FOR_CHANGE_END" : "MANUAL_RECHARGE_END"), this);
			return;
		}
		logger.warning("No Gunnebo job for " + key);
	}

	// ---------------------------------------------------------------- sign-on / sign-off

	/** LOGIN: parms operator, operator_pw, mode, deviceId, storeId, deviceType (LoginData). */
	private void login() {
		LoginData ld = loginData();
		ld.operator = jsonFactory.getParmsString("operator");
		ld.operator_pw = jsonFactory.getParmsString("operator_pw");
		signOn(ld);
	}

	/** The till of a sign-on: parms mode, deviceId, storeId, deviceType of the frame (none: the store's till). */
	private LoginData loginData() {
		LoginData ld = new LoginData();
		ld.mode = jsonFactory.getParmsString("mode");
		ld.deviceId = jsonFactory.getParmsString("deviceId");
		ld.storeId = jsonFactory.getParmsString("storeId");
		ld.deviceType = jsonFactory.getParmsString("deviceType");
		return ld;
	}

	/**
	 * A cashier's badge ($V1_CASHIER$) scanned before the sign-on: its CODE part is the operator's
	 * number; the operator is signed on with the password typed, as OperatorLogIn checks it, on the
	 * till the frame names or else on SAM's own (Parms.deviceId).
	 */
	private void badgeLogin(String badge) {
		LoginData ld = loginData();
		if (ld.deviceId == null) {
			ld.deviceId = "" + Parms.deviceId;
			ld.storeId = DbAccessByNick.firstValue("SELECT n0_store_id FROM system.devices WHERE n0_device_id = ?", Parms.deviceId);
		}
		String number = barManager.getBarcodeTypeFull(badge).getSubstringFromEanBySubtype(badge, "CODE");
		ld.operator = DbAccessByNick.firstValue("SELECT sz_user_id FROM system.users WHERE n0_operator_no::text = ltrim(?, '0')", number);
		if (!ld.operator.isEmpty()) { // the password dialog of CheckOperatorAuth.checkPassword
			jsonFactory.sendJson("GUI", "GET_INPUT", jsonFactory.BuildParms(new ParmVal("Title", ld.operator), new ParmVal("Image", "password.png"),
					new ParmVal("Label", lh.getMsg(20, 0) + "?"), new ParmVal("Type", "ALPHANUMERIC"), new ParmVal("Mask", "1"),
					new ParmVal("Minlen", "0"), new ParmVal("Maxlen", "15"), new ParmVal("Callbackabort", "CANCEL_INPUT"),
					new ParmVal("Default", "")), null, null, 0, this);
			ld.operator_pw = waitSync.execute("GENERIC_INPUT", true);
			jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, this);
			if (ld.operator_pw.equals("-1")) {
				return;
			}
		}
		signOn(ld);
	}

	private void signOn(LoginData ld) {
		operatorLogIn = new OperatorLogIn();
		int rc;
		try {
			// the transaction number is set by the new TransactionManager below
			rc = operatorLogIn.execute(true, this, ld, dbManager, SamMain.pgPool);
		} catch (RemoteException e) {
			logger.logException(e);
			rc = -1;
		}
		completeLoginOperation(false, rc, this);
	}

	/**
	 * The second half of the sign-on, after OperatorLogIn (which sent SET_FUNC). rc &lt; 0 is a failed
	 * sign-on: force (CMD_FORCEOFF) then closes the session, otherwise the GUI may try again.
	 */
	public void completeLoginOperation(boolean force, int rc, Sam_2 ws) {
		if (rc < 0 || device_id == null) {
			logger.warning("Sign-on of " + userId + " failed");
			if (force) {
				jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, this);
				_stop();
			}
			return;
		}
		store = loadStore(Store_id);
		accountability = new Accountability(this);
		try {
			T_Manager = new TransactionManager(this);
		} catch (RemoteException e) {
			logger.logException(e);
			return;
		}
		operatorLogIn.setLoggedIn();
		T_Manager.logSignOn(this);
		if (operatorLogIn.getOperatorLevel() == 4) {
			T_Manager.checkZReadRequired(true);
			if (isStopped()) {
				return;
			}
			Scanner.setExclusiveUse(this);
			Display2x20.setExclusiveUse(this);
			new InitialDeclaration(this);
		}
		if (scheduleHandler == null) {
			scheduleHandler = new ScheduleHandler(this);
		}
		logger.info("Operator " + userId + " signed on, device " + device_id.deviceid + " type " + getDeviceType());
	}

	/** LOGOFF (parms force): the sign-off is logged, the GUI told, the session ends. */
	private void logoff() {
		if (operatorLogIn != null && operatorLogIn.isLoggedIn()) {
			if (T_Manager.isTransInProgress() && !jsonFactory.getParmsBoolean("force")) {
				dialogMsg(lh.getMsg(31, 0), "Chiudere la transazione in corso", "stop.png");
				return;
			}
			T_Manager.logSignOff(this);
			operatorLogIn.setLoggedOff();
		}
		jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, this);
		_stop();
	}

	/** The session ends: the periodic GUI updates stop, the socket closes, run returns. */
	@Override
	public void _stop() {
		if (scheduleHandler != null && Thread.currentThread() != scheduleHandler) {
			scheduleHandler._stop();
		}
		super._stop();
	}

	/** After the last frame an open sale is reset and JHIM's lock released (VoidAll before closing). */
	@Override
	public void run() {
		super.run();
		if (T_Manager.isTransInProgress()) {
			new VoidAll(this);
		}
		logger.info("Session " + getName() + " ended");
	}

	@Override
	public void setDeviceType(int deviceType) {
		super.setDeviceType(deviceType);
		this.deviceType = deviceType;
	}

	// ---------------------------------------------------------------- selling

	/**
	 * Sells what a code names (LOOKUP, search dialogs): "D"+id is a department key, a customer card
	 * goes to the customer lookup, an e-commerce order to the order service, a sales-bridge order
	 * (an "ORDER" barcode) to the sales bridge, a fixed menu to the choice of its courses; anything
	 * else is an item code (SellItem takes price and weight labels apart, their check variants too).
	 */
	public void performSellItem(String code, String command) throws RemoteException {
		logger.info(command + " " + code);
		if (code == null || code.isBlank()) {
			sellItem.execute(null, 1, false, false, false, false, this); // shows "not found"
			return;
		}
		code = code.trim();
		if (code.length() > 1 && code.charAt(0) == 'D' && code.substring(1).chars().allMatch(Character::isDigit)) {
			sellItem.execute(code.substring(1), 1, true, false, false, false, this);
		} else if (eanManager.isCustomer(code, this)) {
			customerLookup.lookup(code);
		} else if (eanManager.isEcommerceOrder(code, this)) {
			sellEcommerceOrder(eanManager.getItemCode(code, this));
		} else if (eanManager.isEcommerceOrderNew(code, this)) {
			sellEcommerceOrder(code); // its number is the code as it is
		} else if (eanManager.isLabelOfType(code, "ORDER", true, this)) {
			salesbridge.process(eanManager.getItemCode(code, this), true);
		} else if (eanManager.isFixedMenuItem(code, this)) {
			sellItem.promptFixedMenuItems(code, this);
		} else {
			sellItem.execute(code, 1, false, false, false, false, this);
		}
		lastCode = code;
	}

	/**
	 * An e-commerce order: the order service (DBotClient at Parms.dbotAPIUrl) gives its lines, sold
	 * here; an order it marks to finalize is paid with the tender of its payment (Payment.ecommerceEot)
	 * and reported paid with the receipt's number. Other orders are paid at the till.
	 */
	private void sellEcommerceOrder(String orderId) throws RemoteException {
		String now = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		DBotClient client = new DBotClient(new ProcessHead("" + Store_id, "" + device_id.devicenumber, "" + T_Manager.getTransactionNumber(),
				userId, now), Parms.dbotAPIUrl);
		DBotResponseProcess order;
		try {
			order = client.getOrder(orderId);
		} catch (Exception e) {
			dialogMsg(lh.getMsg(31, 0), e.getMessage() == null ? e.toString() : e.getMessage().replaceFirst("^BLOCK ", ""), "notfound.png");
			return;
		}
		ecommerceOrder = orderId;
		for (DBotProcessedRows row : order.righe) {
			sellItem.execute(row.ean, row.qta, false, true, false, false, this);
		}
		if (order.end == null || !order.end.finalize || order.end.pagamenti == null || order.end.pagamenti.isEmpty()) {
			return;
		}
		int xact = T_Manager.getTransactionNumber();
		int total = T_Manager.getBalanceDue();
		T_Manager.getAllDefinedTenders(this, lh.getStoreLangFromDb(Store_id, this, SamMain.pgPool), true);
		new Payment().ecommerceEot(Integer.parseInt(order.end.pagamenti.get(0).cod.trim()), total, this);
		try {
			client.sendReceiptClosing(new DBotReqReceipt(orderId, "" + device_id.devicenumber, userId, total / 100f, "" + xact, now,
					"" + Store_id, 0, "", order.uid));
		} catch (Exception e) {
			dialogMsg(lh.getMsg(31, 0), e.getMessage(), "notfound.png");
		}
	}

	public void setSearchItemInProgress(boolean inProgress) {
		searchItemInProgress = inProgress;
	}

	/** A kiosk (device type 10) is ready to sell once the customer is known. */
	public void readyToSell(Sam_2 ws) {
		JsonObjectNodeBuilder parm = jsonFactory.BuildParms(new ParmVal("numItemField", lh.getMsg(1002, 0)));
		jsonFactory.sendJson("GUI", "SET_MSG", parm, null, null, 0, this);
		Scanner.enable(this, true);
	}

	public boolean isKiosk() {
		return getDeviceType() == 10;
	}

	public void setKioskId(String token) {
		kioskid = token;
	}

	/** Home-delivery stations (device type 29) sell for later delivery. */
	public boolean isHomeDelivery(int deviceType) {
		return deviceType == 29;
	}

	/** Reason type asked with a manual discount: the discount function that opened the dialog. */
	public String getReasonType() {
		return reasonType;
	}

	/** The store a report was asked for; null means this till's store. */
	public String getSelectedStore() {
		return selectedStore;
	}

	/** The restaurant table of the sale, when one was chosen. */
	public String getSzSelectedTable() {
		return szSelectedTable;
	}

	public void setm_VatExemptRate(int rate) {
		vatExemptRate = rate;
	}

	public void setm_vatExemptDescr(String descr) {
		vatExemptDescr = descr;
	}

	// ---------------------------------------------------------------- look-ups

	private Store loadStore(int storeId) {
		String r = DbAccessByNick.queryJson("SELECT n0_store_id, sz_description, n0_language, n0_log_store_number, "
				+ "n0_lookup_store_number, n0_plu_query_nick FROM system.store WHERE n0_store_id = ?", storeId);
		if (!BaseElvis.isQueryResultOk(r) || r.equals("SQL ERROR")) {
			logger.warning("Store " + storeId + " not found");
			return null;
		}
		return BaseElvis.gson.fromJson(r, Store[].class)[0];
	}

	public String getLogoDescr(int logoId) {
		return DbAccessByNick.firstValue("SELECT sz_description FROM system.logos WHERE n0_logo_id = ?", logoId);
	}

	public String getStoreDescr(int storeId) {
		return DbAccessByNick.firstValue("SELECT sz_description FROM system.store WHERE n0_store_id = ?", storeId);
	}

	public String getLookupStoreNumber(int storeId) {
		return getLookupStoreNumber(storeId, SamMain.pgPool);
	}

	public String getOperatorName(String opid) {
		try {
			return DbAccessByNick.firstValue("SELECT concat(sz_name, ' ', sz_fname) FROM system.users WHERE n0_operator_no = ?", Integer.parseInt(opid.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return "";
		}
	}

	/** Italian personal tax code: 16 characters whose last one is the check letter of the others. */
	public boolean isCfValid(String cf) {
		if (cf == null || !cf.toUpperCase().matches("[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]")) {
			return false;
		}
		String s = cf.toUpperCase();
		final int[] odd = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23 };
		int sum = 0;
		for (int i = 0; i < 15; i++) {
			char c = s.charAt(i);
			int v = Character.isDigit(c) ? c - '0' : c - 'A';
			sum += (i % 2 == 0) ? odd[v] : v;
		}
		return s.charAt(15) == (char) ('A' + sum % 26);
	}

	/** Italian VAT number: 11 digits whose last one is the check digit of the others. */
	public boolean isPivaValid(String piva) {
		if (piva == null || !piva.matches("[0-9]{11}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 10; i++) {
			int d = piva.charAt(i) - '0';
			if (i % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return (10 - sum % 10) % 10 == piva.charAt(10) - '0';
	}

	// ---------------------------------------------------------------- printer, drawer, JHIM state

	public boolean isFiscalPrinter() {
		return fiscalPrinter;
	}

	public void setIsFiscalPrinter(boolean fiscal) {
		fiscalPrinter = fiscal;
	}

	public boolean isRTConfigured() {
		return rtConfigured;
	}

	public void setRTConfigured(boolean configured) {
		rtConfigured = configured;
	}

	public String getCyviRelType() {
		return Parms.cyviRelType;
	}

	public String getSzFiscalSerialNumber() {
		return fiscalSerialNumber;
	}

	public void setFiscalSerialNumber(String serial) {
		fiscalSerialNumber = serial;
	}

	public int getFiscalClosureNumber() {
		return fiscalClosureNumber;
	}

	public void setFiscalClosureNumber(int n) {
		fiscalClosureNumber = n;
	}

	/** No JHIM until it announces itself (Lock.jhimConnected), or never when so configured. */
	public boolean getNoJhim() {
		return noJhim || Parms.forceNoJhim;
	}

	public void setNoJhim(boolean noJhim) {
		this.noJhim = noJhim;
	}

	public void setAskContinueWithNoJhim(boolean ask) {
		askContinueWithNoJhim = ask;
	}

	public int getAmtToDeposit() {
		return amtToDeposit;
	}

	public void setAmtToDeposit(int amt) {
		amtToDeposit = amt;
	}

	public int getCashInTheDrawer() {
		return cashInTheDrawer;
	}

	public void setCashInTheDrawer(int cash) {
		cashInTheDrawer = cash;
	}

	public boolean isPaymentRunning() {
		return T_Manager.isPaymentInProgress();
	}

	// ---------------------------------------------------------------- GUI dialogs

	/** Yes/no question; true when the operator answers YES. */
	public boolean AreYouSure(String title, String question) {
		return AreYouSure(title, question, null, null);
	}

	public boolean AreYouSure(String title, String question, String image, Object unused) {
		JsonObjectNodeBuilder parm = image == null
				? jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Question", question),
						new ParmVal("YesLabel", lh.getMsg(299, 0)), new ParmVal("NoLabel", lh.getMsg(298, 0)))
				: jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Question", question), new ParmVal("Image", image),
						new ParmVal("YesLabel", lh.getMsg(299, 0)), new ParmVal("NoLabel", lh.getMsg(298, 0)));
		jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, this);
		String answer = waitSync.execute("GENERIC_INPUT", true);
		jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, this);
		return "YES".equalsIgnoreCase(answer);
	}

	/** Footer of a non-fiscal print: store, till, operator, transaction (and date). */
	public void printStandardBottomLines(Receipt r, Sam_2 ws) {
		r.printNF(" Neg -Term -Cassiere-Num.", this);
		r.printNF(String.format("%05d-%05d-%8s-%04d", device_id.storeid, Pos_id, userId, T_Manager.getTransactionNumber()), this);
		if (Parms.bottomlinePrintDate && T_Manager.getStartOfTransaction() != null) {
			r.printNF(T_Manager.getStartOfTransaction(), this);
		}
	}

	/** Tells the operator which recycler denominations need attention after a payment. */
	public void warningStackersDialog() {
		if (Glory.warningStackerList.isEmpty()) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Denomination d : Glory.warningStackerList) {
			text.append(formatCurrency.getFormatted(d.fv)).append(' ').append(Glory.denominationStatus(d.status)).append("<BR>");
		}
		dialogMsg(lh.getMsg(31, 0), text.toString(), "CashManagment.png");
	}
}
