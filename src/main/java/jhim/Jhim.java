/*
 * Runs the point-of-sale device hub as a service, driven either by the Apache Commons Daemon
 * callbacks or, when BaseElvis reports a Docker environment, by main. Startup loads JhimConfig,
 * opens each device whose flag is set, then starts a WebSocket server whose connections are
 * handled by the class named "jhim.JhimRunner", plus an optional TCP bridge. The static log
 * helpers send an error as JSON to whichever runner Lock reports as active and then log it
 * locally, so a connected client sees device errors as they happen. terminate stops the servers
 * first and then closes the devices held in fields.
 */
package jhim;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.LoadPropFromDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import jhim.ditron.DitronDisplay;
import jhim.ditron.DitronDrawer;
import jhim.ditron.DitronPrinter;

import jpos.JposException;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

import servicecontrol.ServiceUpdate;

/**
 * A service wrapper calls these callbacks in the order init, start, stop, destroy: init loads
 * configuration and devices, start brings up the servers, and stop tears both down.
 */
public class Jhim implements Daemon {
    /**
     * Set to true by terminate; readInputFile polls it between passes to leave its loop.
     */
    public boolean stopped = false;
    private Changer ch = null;
    protected FiscPrinterIF fp;
    private DisplayInterface cu = null;
    private DrawerInterface cd = null;
    private Barcode bc = null;
    /**
     * Filled by initScales, which adds at most one scale per call; terminate stops every entry.
     */
    private ArrayList<Scale> scales = new ArrayList<Scale>();
    private ServiceUpdate upd;
    public static ElvisLogger logger = new ElvisLogger("JHIM");
    /**
     * Null until _init runs, so initialize and terminate both depend on _init having been called
     * first.
     */
    public static JhimConfig jhimCfg;
    static JsonFactory jsonFactory = new JsonFactory();

    /**
     * Stays null if construction or start fails in initialize; terminate checks for that.
     */
    public WsServer wsServer = null;
    public TCPSocketBridge tcpServer = null;
    public Relay relay;

    /**
     * With an active client, first pushes a JhimError/ShowErrorSevere message carrying msg under
     * "err", then writes the log entry; with no active client only the log entry is written.
     */
    public static void logSevere(String msg) {
        final JhimRunner t = Lock.getActiveClient();
        if (t != null) {
            final String jsonString = jsonFactory.Build("JHIM","SAM", "NONE",
                    "JhimError", "ShowErrorSevere", 1,
                    jsonFactory.BuildParms(new ParmVal("err", msg)));
            t.sendData(jsonString);
        }
        logger.severe(msg);
    }

    /**
     * Same flow as logSevere, but the client receives e.toString() under a ShowException action.
     */
    public static void logException(Exception e) {
        final JhimRunner t = Lock.getActiveClient();
        if (t != null) {
            final String jsonString = jsonFactory.Build("JHIM","SAM", "NONE",
                    "JhimError", "ShowException", 1,
                    jsonFactory.BuildParms(new ParmVal("err", e.toString())));
            t.sendData(jsonString);
        }
        logger.logException(e);
    }


    /**
     * Sends the JPOS message (or "n/a" when it is null) with the error code and extended code,
     * then logs the exception and, when one is wrapped, the original cause as well.
     */
    public static void logJposException(JposException e) {
        final JhimRunner t = Lock.getActiveClient();
        if (t != null) {
            final String jsonString = jsonFactory.Build("JHIM","SAM", "NONE",
                    "JhimError", "ShowJposException", 1,
                    jsonFactory.BuildParms(new ParmVal("msg", e.getMessage() != null? e.getMessage() : "n/a"),
                            new ParmVal("err", e.getErrorCode()),
                            new ParmVal("exterr", e.getErrorCodeExtended())));
            t.sendData(jsonString);
        }
        logger.logException(e);

        // The wrapped exception is logged separately so its own stack trace is not lost behind the
        // JPOS wrapper.
        if (e.getOrigException() != null) {
            logger.severe("****** original exception: ******");
            logger.logException(e.getOrigException());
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
        terminate();
    }

    @Override
    public void destroy() {
    }



    /**
     * Under Docker no daemon init callback happens, so _init runs here instead; its exceptions are
     * logged and startup continues without the full device set.
     */
    private void initialize() {
        logger.info("JHIM WebSocket starting...");
        logger.info("jhimCfg.getPort() ");
        if (BaseElvis.isDocker()) {
            try {
                _init();
            } catch (UnknownHostException e) {
                logger.logException(e);
            } catch (IOException e) {
                logger.logException(e);
            }
        }

        try {
            // A failure here is only logged, so the TCP bridge step below still runs.
            wsServer = new WsServer(logger, jhimCfg.getPort(), "jhim.JhimRunner");
            wsServer.start();
            logger.info("JHIM WebSocket started!");
        } catch (Exception ex) {
            logger.info("Error initialization " + ex.getMessage());
            logger.logException(ex);
        }

        if (JhimConfig.tcpBridge) {

            //start the tcp server
            logger.info("JHIM TCP Socket Bridge starting...");
            // Listens on all interfaces at the WebSocket port plus 1000, e.g. the default 2004
            // gives 3004. The bridge is stored on the static shared instance, not on this one.
            jhim.tcpServer = new TCPSocketBridge("0.0.0.0", jhimCfg.getPort() + 1000);
            jhim.tcpServer.start();

            logger.info("JHIM TCP Socket Bridge started!");
        }
    }

    /**
     * Order matters: stopped is raised and the servers are shut first so no new requests reach
     * devices, then each device held in a field is closed.
     */
    public void terminate() {
        stopped = true;
        if (wsServer != null) {
            wsServer.stopAll();
        }

        logger.info("JHIM is stopping...");
        if(JhimConfig.tcpBridge && jhim.tcpServer != null) {
            // _stop asks the bridge to finish and interrupt wakes it if it is blocked or sleeping.
            jhim.tcpServer._stop();
            jhim.tcpServer.interrupt();
        }

        if (jhimCfg.isGunneboConfigured()) {
            BaseElvis.logger.info("JHIM stop Gunnebo...");
            try {
                Gunnebo.terminate();
            } catch (Exception e) {
                BaseElvis.logger.logException(e);
            }
        }

        if (ch != null) ch.close();
        if (fp != null) fp.close();
        if (cu != null) cu.close();
        if (cd != null) cd.close();
        if (bc != null) bc.close();
        // Waits for the update thread to end after asking it to stop; an interrupt during the wait
        // is only logged.
        if (upd != null) {
            upd._stop();
            try {
                upd.join();
            } catch (InterruptedException e) {
                logger.logException(e);
            }
        }

        if (jhimCfg.isScaleConfigured()) {
            for (Scale scale : scales) {
                scale.stop();
                scale.stopConnectionThread();
            }
        }
        if (jhimCfg.isRelayConfigured()) {
            Relay.terminate();
        }
        logger.info("JHIM stopped!");
    }

    /**
     * Creates the configuration, which loads it, then opens devices in a fixed order: changer,
     * printer, display, drawer, scanner, EFT, scales, relay, Glory, Gunnebo. The printer must come
     * before the display because the generic Display receives fp.
     */
    private void _init() throws UnknownHostException, IOException {


        BaseElvis.logger.info("JHIM init start...");
        //init JHIM system configuration
        jhimCfg = new JhimConfig();

        // Exits the process with status 7 right after loading when the configuration asks for it.
        if(jhimCfg._shouldTerminate) {
            BaseElvis.logger.info("Terminating because _shouldTerminate is TRUE in swdist.application_config. Goodbye!");
            terminate();
            System.exit(7);
        }


        if (jhimCfg.isCashChangerConfigured()) {
            BaseElvis.logger.info("JHIM init CashChanger...");
            ch = new Changer(jhimCfg.getSzCashChangerJposName());
        }

        if (jhimCfg.isFiscalPrinterConfigured()) {
            String s = jhimCfg.getSzFiscalPrinterJposName();
            BaseElvis.logger.info("JHIM init FiscalPrinter... " + s);

            // The printer class is picked by substring of the configured name: a name containing
            // either marker gets DitronPrinter, any other name gets Printer.
            if (s.contains("Ditron") || s.contains("Toshiba"))
                fp = new DitronPrinter(jhimCfg.getSzFiscalPrinterJposName());
            else
                fp = new Printer(jhimCfg.getSzFiscalPrinterJposName());
            // Also stored on the static shared instance so getJhim().getFp() returns the same
            // printer.
            jhim.fp = fp;
        }

        if (jhimCfg.isCuLineDisplayConfigured()) {
            BaseElvis.logger.info("JHIM init LineDisplay...");

            // The display family is chosen from the fiscal printer's name, not the display's, so
            // display and printer always follow the same family.
            String s = jhimCfg.getSzFiscalPrinterJposName();

            if (s.contains("Ditron") || s.contains("Toshiba")) {
                BaseElvis.logger.info("Configuring Ditron LineDisplay...");
                cu = new DitronDisplay(jhimCfg.getSzCuDisplayJposName());
            } else {
                // fp is still null here when no fiscal printer is configured.
                cu = new Display(jhimCfg.getSzCuDisplayJposName(), fp);
            }
        }

        if (jhimCfg.isDrawerConfigured()) {
            BaseElvis.logger.info("JHIM init CashDrawer...");
            // As with the display, the drawer family follows the fiscal printer's name.
            String s = jhimCfg.getSzFiscalPrinterJposName();

            if (s.contains("Ditron") || s.contains("Toshiba")) {
                BaseElvis.logger.info("Configuring Ditron CashDrawer...");
                cd = new DitronDrawer(jhimCfg.getSzCuDisplayJposName());
            } else
                cd = new Drawer(jhimCfg.getSzDrawerJposName());
        }

        if (jhimCfg.isScannerConfigured()) {
            BaseElvis.logger.info("JHIM init Scanner...");
            bc = new Barcode(jhimCfg.getSzScannerJposName());
        }

        if (jhimCfg.isEFTConfigured()) {
            BaseElvis.logger.info("JHIM init EFT...");
            // The instance is not kept in a field, so terminate has nothing to close for it.
            Eft e = new Eft();
        }

        if (jhimCfg.isScaleConfigured()) {
            BaseElvis.logger.info("JHIM init Scale...");
            initScales();
        }


        if (jhimCfg.isRelayConfigured()) {
            BaseElvis.logger.info("JHIM init Relay...");
            Relay.initialize();
        }

        if (jhimCfg.isGloryConfigured()) {
            BaseElvis.logger.info("JHIM init Glory...");
            initGlory();
        }

        if (jhimCfg.isGunneboConfigured()) {
            BaseElvis.logger.config("JHIM init Gunnebo...");
            Gunnebo.initialize(JhimConfig.gunnebo_connection, JhimConfig.gunnebo_ip_serial_port);
        }


        BaseElvis.logger.info("JHIM init complete!");
    }

    /**
     * Both addresses must be non-empty; otherwise a severe entry is logged and nothing is created.
     * Any exception is logged rather than thrown.
     */
    public void initGlory() {
        try {
            String _gloryServer = jhimCfg.getGloryServer();
            String _gloryClient = jhimCfg.getGloryClient();
            if (_gloryServer.length() == 0 || _gloryClient.length() == 0)
                BaseElvis.logger.severe("Glory addresses not configured!");
            else {
                new Glory(_gloryServer, _gloryClient);
            }
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
        }
    }

    /**
     * Does nothing when szScaleName is null or empty. For a name "X" it loads "X.properties" from
     * the database under "JHIM" and builds the scale only if that load succeeds.
     */
    public void initScales() throws UnknownHostException, IOException {
        //load the properties and initialize the scale
        if (JhimConfig.szScaleName != null && !JhimConfig.szScaleName.isEmpty()) {

            LoadPropFromDb loadPropFromDb = new LoadPropFromDb();
            String scaleConfigFileName = JhimConfig.szScaleName + ".properties";

            boolean loadSuccess = loadPropFromDb.LoadProproperties(scaleConfigFileName, "JHIM", null, BaseElvis.logger);
            if (loadSuccess) //load of properties was successful
            {
                BaseElvis.logger.info("Found Scale Config File: " + JhimConfig.szScaleName);
                try {
                    Properties scaleProps = new Properties();

                    //copy the loaded key/value pairs
                    for (int i = 0; i < loadPropFromDb.properties.length; i++) {
                        // Pairs with a null key or value are skipped because Properties rejects
                        // nulls.
                        if (loadPropFromDb.properties[i].sz_property_key != null && loadPropFromDb.properties[i].sz_value != null)
                            scaleProps.setProperty(loadPropFromDb.properties[i].sz_property_key, loadPropFromDb.properties[i].sz_value);
                    }


                    // Set after the copy, so it overrides any "model" key the loaded file
                    // contained.
                    scaleProps.setProperty("model", JhimConfig.szScaleName);


                    //create the scale
                    scales.add(new Scale(scaleProps));
                } catch (Exception e) {
                    BaseElvis.logger.logException(e);
                }
            }

        }
    }

    /**
     * Connects as a WebSocket client to this hub's own port, then every 5 seconds sends each line
     * of readFromFile as a message and deletes the file. If the connection fails, wsc stays null
     * and lines are read but not sent.
     */
    private void readInputFile() {
        WsClient wsc = null;

        try {
            wsc = new WsClient(new URI("ws://127.0.0.1:" + jhimCfg.getPort()));
            wsc.connect();
        } catch (Exception e) {
            BaseElvis.logger.logException(e);
        }

        while (!stopped) {

            try (BufferedReader br = new BufferedReader(new FileReader(JhimConfig.readFromFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // process the line.

                    if (wsc != null)
                        wsc.send(line);
                }
            } catch (IOException ex) {
                BaseElvis.logger.logException(ex);
            } catch (Exception eb) {
                BaseElvis.logger.logException(eb);
            }

            File f = new File(JhimConfig.readFromFile);
            // Deleting after each pass means a line is sent once per time the file is written, not
            // on every pass.
            f.delete();

            try {
                //sleep for 5 sec
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                BaseElvis.logger.logException(e);
            }
        }
        BaseElvis.logger.info("jhim readfile loop out ");
        wsc.close();
    }

    /**
     * Shared instance returned by getJhim and used by initialize, terminate and _init for
     * tcpServer and fp; main creates a separate instance.
     */
    public static Jhim jhim = new Jhim();

    /**
     * Only under Docker does main build and start a hub; it then sleeps in an endless loop to keep
     * the JVM alive, ignoring interrupts.
     */
    public static void main(String[] args) {

        if (BaseElvis.isDocker()) {
            Jhim jhim = new Jhim();
            jhim.initialize();
        }

        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                continue;
            }
        }


    }

    public static Jhim getJhim() {
        return jhim;
    }


    public FiscPrinterIF getFp() {
        return fp;
    }
}
