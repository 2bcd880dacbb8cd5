package zenvifen;

import Iorb.Defines;

import Sam.ErrorManager;
import Sam.GenericSelect;
import Sam.YBWait;

import YB_Interface.YB_Interface_2;

import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.Gson;

import dbconnpool.DBConnectionPool;
import dbconnpool.DbManager;

import java.io.File;
import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;

/**
 * State and helpers shared by every session (SAM's Sam_2, JHIM's JhimRunner, both through
 * MainElvis): the common logger and gson, the link to the back end YB, and the operator, store and
 * device context of one till.
 */
public class BaseElvis extends Thread {

	/** Set by the newest ElvisLogger ("SAM", "JHIM"); "ELVIS" until the program makes its own. */
	public static ElvisLogger logger = new ElvisLogger("ELVIS");
	public static Gson gson = new Gson();
	/** The back end, set by connectToYb. */
	public static YB_Interface_2 yb_i;
	public static LogAlert logAlert = new LogAlert();
	public static YBWait ybWaitCallBack;

	/** Host of the RMI registry where YB is bound (system property yb.host). */
	public static String ybHost = System.getProperty("yb.host", "localhost");
	/** Port of that registry (system property yb.port). */
	public static int ybPort = Integer.getInteger("yb.port", Registry.REGISTRY_PORT);
	/** Retail chain whose special rules apply, e.g. "SELFITALIA" or "LANDO" (system property elvis.retailName). */
	public static String retailName = System.getProperty("elvis.retailName", "");

	public JsonFactory jsonFactory = new JsonFactory();
	public LanguageHandler lh;
	public ErrorManager errorManager = new ErrorManager();
	public GenericSelect gS = new GenericSelect();
	public DbManager dbManager;
	public OperatorLogIn operatorLogIn;
	public WaitSyncCallBack waitSyncCallBack;
	public DeviceId device_id;

	public String myName;
	public int Company_id;
	public int Logo_id;
	public int Store_id;
	public int LookupStore_id;
	public int Pos_id;
	public int operator_id;
	public String userId;
	public String operatorName;
	public String operatorPw;
	public boolean isMultiLoginOperator;
	public boolean storeManager;
	public boolean superUser;

	private int deviceType = -1;
	private int storeManagerID;
	private int storeNumber;
	protected volatile boolean stopped = false;

	public BaseElvis() {
	}

	protected BaseElvis(String name) {
		super(name);
	}

	/**
	 * The statement ran and, if it reads, found something: the answer (of DbManager or YB) is not
	 * null, empty, "null", "SQL ERROR" or " NO RECORD FOUND". "DONE" (a write) is ok.
	 */
	public static boolean isQueryResultOk(String result) {
		if (result == null) {
			return false;
		}
		String r = result.trim();
		return !(r.isEmpty() || r.equalsIgnoreCase("null") || r.equalsIgnoreCase("SQL ERROR") || r.equalsIgnoreCase("NO RECORD FOUND"));
	}

	/** The statement failed ("SQL ERROR"); null is the answer of a write run as a fast query. */
	public static boolean isQueryError(String result) {
		return result != null && result.trim().equalsIgnoreCase("SQL ERROR");
	}

	/** Running in a container (the file /.dockerenv exists). */
	public static boolean isDocker() {
		return new File("/.dockerenv").exists();
	}

	public static String getRetailName() {
		return retailName;
	}

	public static void setYBWaitCallBack(YBWait callBack) {
		ybWaitCallBack = callBack;
	}

	/**
	 * Looks YB up in the RMI registry at ybHost:ybPort and keeps it in yb_i. A failure is logged and
	 * leaves yb_i as it was; SendYB calls here again after a remote error.
	 */
	public static void connectToYb(BaseElvis ws) {
		try {
			Registry registry = LocateRegistry.getRegistry(ybHost, ybPort);
			yb_i = (YB_Interface_2) registry.lookup(YB_Interface_2.RMI_NAME);
			logger.info("Connected to YB at " + ybHost + ":" + ybPort);
		} catch (Exception e) {
			logger.severe("Cannot connect to YB at " + ybHost + ":" + ybPort + ": " + e);
		}
	}

	/** Index of the delivery address (type 1), or -1. */
	public static int getDeliveryId(Addresses[] addresses) {
		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				if (addresses[i] != null && addresses[i].n0_address_type == 1) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Index of the e-mail contact (type 4), or -1. */
	public static int getEmailId(Contact[] contacts) {
		if (contacts != null) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i] != null && contacts[i].n0_contact_type == 4) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Sends one text frame to the peer of this session; MainElvis writes it on the socket. */
	public void sendMessageJs(String json) throws IOException {
		throw new IOException("no connection for " + getName());
	}

	public boolean isStopped() {
		return stopped;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setStoreManagerID(int id) {
		storeManagerID = id;
	}

	public void setStoreNumber(int store) {
		storeNumber = store;
	}

	/** Ends the session of ws (another operator's login forces it off). */
	public void ForceOff(BaseElvis ws) {
		ws._stop();
	}

	/** Ends this session's work loop. */
	public void _stop() {
		stopped = true;
	}

	/** Opens an information dialog on the GUI; the operator's answer comes as GENERIC_INPUT. */
	public void dialogMsg(String title, String msg, String image) {
		JsonObjectNodeBuilder parm;
		if (image == null) {
			parm = jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Info1", msg), new ParmVal("Button", "OK"),
					new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		} else {
			parm = jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Info1", msg), new ParmVal("Image", image),
					new ParmVal("Button", "OK"), new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		}
		jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, this);
	}

	/**
	 * The query listing the function groups (id, descr) of the operator's logo for a SELECTFIELD; the
	 * alternate form lists those of every logo, for when the first finds none.
	 */
	public String getFunctionGroupQuery(BaseElvis ws, boolean alternate) {
		String q = "SELECT DISTINCT n0_func_group_id::text AS id, sz_description AS descr FROM system.function_groups";
		if (!alternate) {
			q += " WHERE n0_logo_id = " + ws.operatorLogIn.getLogo();
		}
		return q + " ORDER BY 1";
	}

	/** The lookup store number of a store (system.store.n0_lookup_store_number), as text. */
	public String getLookupStoreNumber(int storeId, DBConnectionPool pgPool) {
		return DbAccessByNick.firstValue("SELECT n0_lookup_store_number FROM system.store WHERE n0_store_id = ?", storeId).trim();
	}

	/**
	 * Records an alert with the back end (command CMD_RDB_LOG_ALERT) and in the log.
	 */
	public static class LogAlert {
		public void exec(int xactNumber, int severity, String type, String message, Object operator, String source, BaseElvis ws) {
			logger.warning("ALERT " + severity + " " + type + ": " + message + " (xact " + xactNumber + ", operator " + operator + ", " + source + ")");
			AlertRecord a = new AlertRecord();
			a.n0_xact_no = xactNumber;
			a.n0_severity = severity;
			a.sz_type = type;
			a.sz_message = message;
			a.sz_operator = String.valueOf(operator);
			a.sz_source = source;
			if (ws != null) {
				a.n0_store_id = ws.Store_id;
				a.n0_terminal_no = ws.Pos_id;
			}
			SendYB.execute(Defines.CMD_RDB_LOG_ALERT, gson.toJson(a), ws);
		}
	}

	/** One alert as sent to the back end. */
	public static class AlertRecord {
		public int n0_xact_no;
		public int n0_severity;
		public String sz_type;
		public String sz_message;
		public String sz_operator;
		public String sz_source;
		public int n0_store_id;
		public int n0_terminal_no;
	}
}
