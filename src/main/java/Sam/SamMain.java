/*
 * Starts and stops the SAM service in three ways: as a commons-daemon Daemon (init, start, stop),
 * as a Windows service through windowsService, or standalone through main with a JVM shutdown
 * hook. initialize first loads database properties into Parms and JhimConfig. It then opens the
 * connection pool, runs a startup WsServer, connects to YB, ensures the housekeeping scheduler row
 * and starts the scheduler. Next it replaces the socket server with one serving Sam.Sam_2 and
 * starts the monitor, beacon, coupon and cart clients. Most of this state sits in public static
 * fields for other classes to read. terminate null-checks what it stops, so it can run after a
 * partial startup.
 */
package Sam;

import dbconnpool.DBConnectionPool;
import dbconnpool.DbManager;

import zenvifen.BaseElvis;
import zenvifen.DeviceId;
import zenvifen.ElvisLogger;
import zenvifen.JhimConfig;
import zenvifen.LoadPropFromDb;
import zenvifen.Scheduler;
import zenvifen.SendYB;
import zenvifen.ServerRT;
import zenvifen.Versioning;
import zenvifen.ditech.DiTechFidelityClient;
import zenvifen.eurecart.EureCartClient;
import zenvifen.eurecartStoreManager.EureCartSMClient;

import gloryBeacon.Beacon;
import gloryBeacon.BeaconClient;
import gloryBeacon.BeaconServer;
import gloryBeacon.BeaconStatus;
import gloryBeacon.MasterOfflineHandler;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import jwebsocket.WsServer;

import monitor.MonitorNotificationClient;
import monitor.NIOMonitorClient;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

import servicecontrol.ServiceUpdate;

public class SamMain implements Daemon {
	/**
	 * Instance used only by windowsService; main builds its own separate instance.
	 */
	private static SamMain samMain = new SamMain();
	private boolean stopped = false;

	public static ElvisLogger logger;

	public static ConcurrentHashMap<String, SamPair> kioskMap = new ConcurrentHashMap<String, SamPair>();
	public WsServer wsServer;
	private ServiceUpdate upd;

	Queue<String> myQ = new LinkedList<String>();
	int cnt = 0;
	/**
	 * Registered with BaseElvis near the end of initialize.
	 */
	public YBWait ybWaitCallBack = new YBWait();

	public static Scheduler scheduler;

	public static ClosePeriodAction closePeriodAction;

	public static ServerRT srt;

	public static DBConnectionPool pgPool;

	/**
	 * Progress text advanced step by step through initialize, ending at "Ready"; static so other
	 * classes can read it.
	 */
	public static String InitStatus = "Initialization";

	public static MonitorNotificationClient monitorNotification = null;
	public static NIOMonitorClient monitorClient = null;

	public static NIOMonitorClient serverMonitorClient = null;

	public static BeaconServer beaconServer = null;
	public static BeaconClient beaconClient = null;
	public static BeaconStatus beaconStatus; // Stores the Beacon Status
												// between Master and Slave

	public static DiTechFidelityClient fidClient = new DiTechFidelityClient();
	public static EureCartClient eureCartClient = new EureCartClient();
	public static EureCartSMClient eureCartSMClient = new EureCartSMClient();

	public static DbManager dbManager;

	/**
	 * With no argument the command defaults to "start"; any other first argument stops the
	 * service. logger is still null until initialize runs, hence the guard.
	 */
	public static void windowsService(String[] args) {
		String cmd = "start";
		if (args.length > 0) {
			cmd = args[0];
			if (logger != null) {
				logger.info("cmd=" + cmd);
			}
		}

		if ("start".equals(cmd)) {
			samMain.windowsStart();
		} else {
			samMain.windowsStop();
		}
	}

	/**
	 * Blocks the calling thread until windowsStop sets stopped and notifies. The 60-second timeout
	 * means a missed notify delays exit by at most a minute, and an interrupt just resumes the
	 * loop.
	 */
	public void windowsStart() {
		this._init();

		initialize();

		while (!samMain.isStopped()) {
			synchronized (this) {
				try {
					this.wait(60000);
				} catch (InterruptedException ie) {
				}
			} // synchronized
		} // while
	}

	private boolean isStopped() {
		return stopped;
	}

	public void windowsStop() {
		// The flag is set before terminate and the notify comes last, so the waking thread in
		// windowsStart sees stopped as true and leaves its loop.
		stopped = true;
		terminate();
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void init(DaemonContext context) throws DaemonInitException, Exception {
		_init();
	}

	@Override
	public void start() {
		initialize();
	}

	@Override
	public void stop() {
		stopped = true;
		terminate();
	}

	@Override
	public void destroy() {
	}

	private void initialize() {

		// The logger is created first because loadSamConfig below logs through it.
		logger = new ElvisLogger("SAM");

		logger.info("Call WsServer");
		// Parms must be filled from the database before any later step reads ports, addresses or
		// flags from it.
		loadSamConfig("sam.properties", null);
		loadJhimConfigPrinter("jhim.properties", "bFiscalPrinterConfigured");

		if (Parms._shouldTerminate) {
			BaseElvis.logger.info("Terminating because _shouldTerminate is TRUE in swdist.application_config. Goodbye!");
			terminate();
			// Only the logger exists at this point, so terminate skips the remaining null
			// resources before the process exits with code 7.
			System.exit(7);
		}

		pgPool = new DBConnectionPool();

		// This first server uses the "Sam.SamStartup" handler only during startup; it is stopped
		// further down and replaced on the same port by one using "Sam.Sam_2".
		wsServer = new WsServer(logger, Parms.web_socket_port, "Sam.SamStartup");
		logger.info("Out of WsServer");
		wsServer.start();
		logger.info("WsServer Started");

		// start connection to yb
		InitStatus = "Connecting to Background Services...";
		logger.info("Connecting to YB...");
		// The housekeeping queries below go through SendYB, so they come after the YB connection.
		BaseElvis.connectToYb(null);
		logger.info("YB Connect Done!");

		// use house keeping
		if (Parms.doHouseKeeping) {
			// if already exists do not insert new record
			if (existsSamHouseKeeping()) {
				logger.info("HouseKeeping record for SAM present");
			} else {
				// insert HouseKeeping task
				insertSamHouseKeeping();
			}
		}

		InitStatus = "Starting scheduler";
		// The owner list includes SAM, the owner written into the housekeeping row.
		scheduler = new Scheduler("SAM,CLOSEPERIOD,PERIODCTL");

		scheduler.start();
		logger.info("Scheduler started");

		InitStatus = "Completing initialization";
		logger.info("Startup at 1");
		File dir = new File("log");
		// mkdir just returns false when the directory already exists; the result is ignored.
		dir.mkdir();
		logger.info("Startup at 2");
		logger.info("Startup at 3");
		BaseElvis.setYBWaitCallBack(ybWaitCallBack);
		logger.info("Startup at 4");
		InitStatus = "Ready";
		wsServer.stopAll();

		logger.info("Startup at 5");

		logger.info("Wait connection....");
		wsServer = new WsServer(logger, Parms.web_socket_port, "Sam.Sam_2");
		logger.info("Starting websocket thread");
		wsServer.start();

		logger.info("WS Started");

		Beacon.initialize();
		// start MonitorNotification
		logger.info("Starting MonitorNotification...");
		monitorNotification = new MonitorNotificationClient();
		// A monitor client is created only for a non-empty address, always on port 37777.
		if (Parms.monitorAddress != null && !"".equals(Parms.monitorAddress)) {
			logger.info("Starting MonitorClient...");
			monitorClient = new NIOMonitorClient(Parms.monitorAddress, 37777);
		}
		if (Parms.serverMonitorAddress != null && !"".equals(Parms.serverMonitorAddress)) {
			logger.info("Starting ServerMonitorClient...");
			serverMonitorClient = new NIOMonitorClient(Parms.serverMonitorAddress, 37777);
			serverMonitorClient.isServer = true;
		}
		if (Parms.useBeacon) {
			// start BeaconTransport
			if (!"".equals(Parms.slaveAddress)) {
				logger.info("Starting BeaconClient");
				// The client and server both use port 12030, and only when beacons are enabled and
				// a slave address is set.
				beaconClient = new BeaconClient(Parms.slaveAddress, 12030, 2000);
				logger.info("Starting BeaconServer");
				beaconServer = new BeaconServer(12030, 4000, new MasterOfflineHandler());

			}
		}
		// Parms.deviceId may already have been replaced from ELVIS_DEVICE_ID in loadSamConfig.
		setzReadStore(Parms.deviceId);
		wakeUpDigitalCouponService();

		EureCartClient.setBaseAPIUrl(Parms.eureCartAPIUrl);
		eureCartClient.useYB(Parms.eureCartUseYB);
		eureCartClient.onSetLoginParms(Parms.eureCartUsername, Parms.eureCartPassword);

		EureCartSMClient.setBaseAPIUrl(Parms.eureCartSMAPIUrl);
		eureCartSMClient.useYB(Parms.eureCartUseYB);
		eureCartSMClient.onSetLoginParms(Parms.eureCartSMUsername, Parms.eureCartSMPassword);

	}

	/**
	 * Runs only when a DiTech API URL is configured. The request with all -1 values is a dummy
	 * call to open the connection early, so the first real coupon request does not pay the warm-up
	 * delay.
	 */
	public static void wakeUpDigitalCouponService() {
		if (Parms.diTechAPIUrl != null && !"".equalsIgnoreCase(Parms.diTechAPIUrl)) {
			DiTechFidelityClient.setBaseAPIUrl(Parms.diTechAPIUrl);
			fidClient.useYB(Parms.diTechUseYB);
			DiTechFidelityClient.setbaseDCEmitApiUrl(Parms.diTechDCEmitAPIUrl);
			DiTechFidelityClient.setbaseDCRedeemApiUrl(Parms.diTechDCRedeemAPIUrl);
			BaseElvis.logger.info("Perform fake request to initialize DiTech IIS connection (first request may take up to 40 seconds)");
			fidClient.onCheckFixValueDigitalCoupons("-1", "-1", -1, -1, -1, -1);
		}
	}

	/**
	 * Returns true only when the query result passes isQueryResultOk and equals "t", the text
	 * PostgreSQL returns for a true boolean. Any failure counts as absent, which leads initialize
	 * to attempt an insert.
	 */
	private boolean existsSamHouseKeeping() {
		// Verify if already exists the task in DB (used be SAM)
		String sql =
		"SELECT EXISTS(SELECT * FROM system.scheduler " +
		"WHERE sz_task_owner = 'SAM' AND sz_class_name = 'Sam.HouseKeeping' and bl_processed = 0)";

		String q_result = SendYB.execute(1002, sql, null);
		if (BaseElvis.isQueryResultOk(q_result)) {
			if(q_result.equalsIgnoreCase("t")){
				return true;
			}
		}

		return false;
	}

	/**
	 * The run time is today's date in yyyy-MM-dd form followed by Parms.houseKeepingTime. A
	 * formatting failure leaves the date empty, so the time string starts with a space.
	 */
	private void insertSamHouseKeeping() {
		// Insert inside scheduler the HouseKeeping task
		String correctDate = "";
		try {
			Date date = new Date();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			correctDate = dateFormat.format(date);
		} catch (Exception e) {

		}

		// VALUES is positional, so the order here must match the column order of system.scheduler.
		// Company, logo and store ids are all resolved by subqueries starting from the device row
		// for Parms.deviceId.
		String sql = "INSERT INTO system.scheduler VALUES (" +
				"DEFAULT," +
				"(SELECT c.n0_company_id FROM system.companies c join system.logos lo ON (c.n0_company_id = lo.n0_company_id) " +
				"WHERE lo.n0_logo_id = " +
				"(SELECT n0_logo_id FROM system.store where n0_store_id = " +
				"(SELECT n0_store_id from system.devices WHERE n0_device_id = " + Parms.deviceId + "))),"

				+ "(SELECT l.n0_logo_id FROM "
				+ "system.logos l join system.store s "
				+ "ON (l.n0_logo_id = s.n0_logo_id) "
				+ "WHERE s.n0_store_id = "
				+ "(SELECT n0_store_id from system.devices WHERE n0_device_id = " + Parms.deviceId + ")),"

				+ "(SELECT n0_store_id FROM system.devices WHERE n0_device_id = " + Parms.deviceId + "),"

				+ "0," + "'HouseKeeping from SAM'," + "'Sam.HouseKeeping',"
				+ "'doHouseKeeping'," + "'0'," + "'" +
				correctDate + " " + Parms.houseKeepingTime + "'," + "0," + "0," + "'1,0,0',"
				+ "null," + "null," + "'SAM'," + "0," + "0)";

		logger.info("HouseKeeping Query: " + sql);
		String q_result = SendYB.execute(1002, sql, null);
		if (BaseElvis.isQueryResultOk(q_result)) {
			logger.info("HouseKeeping record for SAM inserted");
		} else {
			logger.warning("HouseKeeping record for SAM not Inserted ERROR");
		}

	}

	/**
	 * Fills the ":<deviceId>" placeholder and parses the reply. "n0_store_id=12" splits at "=" and
	 * gives 12, while a bare "12" parses directly. A parse error is logged and 0 returned, so 0
	 * means no store for both a failed query and bad text.
	 */
	public int getStoreFromByDeviceId(int deviceId) {
		String response = "";

		String sqlstatement = DeviceId.queryGetStoreFromDeviceId.replaceAll(":<deviceId>", deviceId + "");

		int ret = 0;

		response = SendYB.execute(1002, sqlstatement, null);

		if (BaseElvis.isQueryResultOk(response)) {
			try {
				String[] splitted = response.split("=");
				if (splitted.length > 1) {
					ret = Integer.parseInt(splitted[1]);
				} else {
					ret = Integer.parseInt(response);
				}
			} catch (Exception e) {
				logger.logException(e);
			}
			return ret;
		} else {
			logger.warning("query GetStore From DeviceId store not found " + response);
			return 0;
		}
	}

	/**
	 * A null virtualDeviceId loads with device 0; otherwise the id is parsed, and a non-numeric id
	 * throws before the try block. Properties are applied to Parms only when loading reports
	 * success.
	 */
	public static void loadSamConfig(String path, String virtualDeviceId) {
		LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
		if (virtualDeviceId == null) {
			boolean response = loadPropFromDb.LoadProperties(path, "SAM", null, 0, logger);

			if (response) {
				loadPropFromDb.applyProperties(Parms.class);
			}
		} else {
			int intDeviceId = Integer.parseInt(virtualDeviceId);
			boolean response = loadPropFromDb.LoadProperties(path, "SAM", null, intDeviceId, logger);

			if (response) {
				loadPropFromDb.applyProperties(Parms.class);
			}
		}

		try {

			// ELVIS_DEVICE_ID, when set, overrides both zreadDeviceId and deviceId. A non-numeric
			// value is logged and leaves both unchanged, because the parse fails before either
			// assignment.
			if (System.getenv("ELVIS_DEVICE_ID") != null && !System.getenv("ELVIS_DEVICE_ID").equalsIgnoreCase("")) {
				String deviceId = System.getenv("ELVIS_DEVICE_ID");
				Parms.zreadDeviceId = Integer.parseInt(deviceId);
				Parms.deviceId = Parms.zreadDeviceId;
			}
		} catch (Exception e) {
			logger.severe(e.getMessage());
		}
	}

	/**
	 * Loads JHIM properties selected by propertyKey into JhimConfig only on successful load.
	 * Errors while applying are logged, not thrown.
	 */
	public static void loadJhimConfigPrinter(String path, String propertyKey) {
		LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
		boolean response = loadPropFromDb.LoadProproperties("jhim.properties", "JHIM", propertyKey, BaseElvis.logger);

		if (response) {
			try {
				loadPropFromDb.applyProperties(JhimConfig.class);
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}
	}

	/**
	 * Acts only when ELVIS_DEVICE_ID is set. A lookup result of 0 leaves Parms.zreadStoreId as
	 * loaded, and the value is logged either way.
	 */
	private void setzReadStore(int deviceId) {
		if (System.getenv("ELVIS_DEVICE_ID") != null && !System.getenv("ELVIS_DEVICE_ID").equalsIgnoreCase("")) {

			int tmpStoreId = getStoreFromByDeviceId(deviceId);
			if (tmpStoreId != 0) {
				Parms.zreadStoreId = getStoreFromByDeviceId(deviceId);
			}
			logger.warning("zreadStoreId " + Parms.zreadStoreId);
		}
	}

	public void terminate() {
		if (wsServer != null) {
			wsServer.stopAll();
		}
		if (pgPool != null) {
			pgPool.close();
		}
		if (monitorNotification != null) {
			logger.info("Stopping MonitorNotification...");
			monitorNotification._stop();
		}
		if (monitorClient != null) {
			logger.info("Stopping MonitorClient...");
			monitorClient._stop();
		}
		if (serverMonitorClient != null) {
			logger.info("Stopping ServerMonitorClient...");
			serverMonitorClient._stop();
		}
		if (Parms.useBeacon) {
			// stop BeaconTransport
			if (!"".equals(Parms.slaveAddress)) {
				logger.info("Stopping BeaconClient...");
				if (beaconClient != null) {
					beaconClient._stop();
				}
				logger.info("Stopping BeaconServer...");
				if (beaconServer != null) {
					beaconServer._stop();
				}
			}
		}
		if (upd != null) {
			// The update thread is told to stop and then joined, so terminate returns only after
			// it has ended.
			upd._stop();
			try {
				upd.join();
			} catch (InterruptedException e) {
				logger.logException(e);
			}
		}
	}

	private void _init() {
	}

	/**
	 * Shutdown hook thread that calls stop on the daemon it was given. Exceptions are printed, so
	 * the hook always completes.
	 */
	public class Shutdown extends Thread {
		Daemon d;

		public Shutdown(Daemon daemon) {
			setName("Terminator2");
			d = daemon;
		}

		@Override
		public void run() {
			BaseElvis.logger.info("Terminating");
			try {
				d.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Uses a fresh instance rather than samMain and skips _init. The main thread then sleeps
	 * forever in one-second steps; JVM shutdown runs the hook, which calls stop and then
	 * terminate.
	 */
	public static void main(String[] args) {
		Versioning.show();
		SamMain sam = new SamMain();
		Runtime.getRuntime().addShutdownHook(sam.new Shutdown(sam));

		sam.initialize();
		BaseElvis.logger.info("Ready");
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

}
