/*
 * Holds the hub's settings as static fields with built-in defaults. Constructing a JhimConfig
 * loads "jhim.properties" through LoadPropFromDb, applies the values to this class when the load
 * succeeds, and logs them. The instance getters and setters read and write those static fields, so
 * every instance and the static accesses elsewhere share one set of values, and each new instance
 * reloads them. The constructor also builds a list of enabled devices and, unless no device flag
 * is set, records the jar's modification time.
 */
package jhim;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;

import java.io.File;
import java.rmi.registry.Registry;
import java.util.ArrayList;

public class JhimConfig {

    /**
     * Checked by Jhim._init right after loading; true makes the process exit.
     */
    static boolean _shouldTerminate = false;


    public static int claimTimeout = -1;
    public static String h1 = "";  //printHeader1
    public static String h2 = "";  //printHeader2
    public static String h3 = "";  //printHeader3
    public static String h4 = "";  //printHeader4
    public static String h5 = "";  //printHeader5
    public static String h6 = "";  //printHeader6
    public static String h7 = "";  //printHeader7
    public static String h8 = "";  //printHeader8
    public static String h9 = "";  //printHeader9
    public static String h10 = ""; //printHeader10

    public static String t1 = "";  //printTrailer1
    public static String t2 = "";  //printTrailer2
    public static String t3 = "";  //printTrailer3
    public static String t4 = "";  //printTrailer4
    public static String t5 = "";  //printTrailer5
    public static String t6 = "";  //printTrailer6
    public static String t7 = "";  //printTrailer7
    public static String t8 = "";  //printTrailer8
    public static String t9 = "";  //printTrailer9
    public static String t10 = ""; //printTrailer10

    public static int retailHeaderRow = -1;

    private static boolean bMSRConfigured = false;
    private static boolean bEFTConfigured = false;
    private static boolean bCashChangerConfigured = false;
    private static boolean bScannerConfigured = false;
    private static boolean bFiscalPrinterConfigured = false;
    private static boolean bDrawerConfigured = false;
    private static boolean bCuLineDisplayConfigured = false;
    private static boolean bOpLineDisplayConfigured = false;
    private static boolean bDepositConfigured = false;
    private static boolean bScaleConfigured = false;
    private static boolean bRelayConfigured = false;
    private static boolean bGloryConfigured = false;
    private static boolean bGunneboConfigured = false;
    private static boolean bRTConfigured = false;
    private static boolean isNosales = false;
    private static boolean checkNonFiscLinesErr = false;
    private static boolean bRTPrinter = false;

    private static int delayBetween2Read = 500;

    public static boolean writeToFile = false;
    public static boolean tcpBridge = false;

    private static String szCashChangerJposName = "defaultCashChanger";
    private static String szEftJposName = "none";
    private static String szMsrJposName = "none";
    private static String szScannerJposName = "defaultScanner";
    private static String szFiscalPrinterJposName = "defaultFiscalPrinter";
    private static String szDrawerJposName = "defaultDrawer";
    private static String szCuDisplayJposName = "defaultLineDisplay";
    private static String szOpDisplayJposName = "none";
    private static String szDepositName = "defaultDeposit";
    /**
     * Has no default, so it is null unless loaded; initScales skips scale setup when it is null or
     * empty.
     */
    public static String szScaleName;
    public static String szRelayName = "KMTronic";
    private static String szCuLineDef1;
    private static String szCuLineDef2;

    /**
     * Path polled by Jhim.readInputFile; null unless configured.
     */
    public static String readFromFile = null;

    /**
     * WebSocket port; the optional TCP bridge uses this value plus 1000.
     */
    private static int port = 2004;

    private static boolean printQRcode = false;

    /**
     * Empty by default, and initGlory refuses to start when either address is empty.
     */
    private static String gloryServer = "";
    private static String gloryClient = "";


    /**
     * Modification time of jhim.jar in milliseconds, or 0 when the file is absent; it also stays 0
     * when no device is configured, because the constructor returns before setting it.
     */
    static long jts;
    private static String ipAddress;
    private static String jhimDescription;

    private static String eftAddress;
    private static int eftPort;
    private static int eftTermid;
    private static int eftRegid;
    private static String eftType = "eft.EftTerm88";

    public static boolean testdisp=false;
    public static boolean cclScoLamp=false;

    /**
     * Per-instance list, rebuilt on each construction and not read elsewhere in this class.
     */
    private ArrayList<Object> jd = new ArrayList <>();
    private static String rtPrinterCode;
    static Registry registry;


    public boolean isCheckNonFiscLinesErr() {
        return checkNonFiscLinesErr;
    }

    /**
     * An instance setter writing a static field, so the change is visible through every instance.
     */
    public void setCheckNonFiscLinesErr(boolean checkNonFiscLinesErr) {
        this.checkNonFiscLinesErr = checkNonFiscLinesErr;
    }

    public void setNosales(boolean nosales ) {
        isNosales = nosales;
    }
    public boolean getNosales() {
        return isNosales;
    }

    public boolean getCclScoLamp() { return cclScoLamp; }

    public String getEftAddress(){
        return eftAddress;
    }

    public int getEftPort(){
        return eftPort;
    }

    public int getEftTermid(){
        return eftTermid;
    }

    public int getEftRegid(){
        return eftRegid;
    }

    public String getEftType(){
        return eftType;
    }

    public String getSzCuLineDef1() {
        return szCuLineDef1;
    }

    public void setSzCuLineDef1(String szCuLineDef1) {
        this.szCuLineDef1 = szCuLineDef1;
    }

    public String getSzCuLineDef2() {
        return szCuLineDef2;
    }

    public void setSzCuLineDef2(String szCuLineDef2) {
        this.szCuLineDef2 = szCuLineDef2;
    }

    /**
     * The relative path resolves against the working directory, so the result is 0 when the
     * process runs from anywhere else.
     */
    private long jhimTimestamp()
    {
        File file = new File("jhim.jar");

        if (!file.exists())
            return 0;

        return file.lastModified();
    }

    public JhimConfig() {
        getJhimProperties();
    }

    /**
     * Defaults stay in place when the load fails; only a successful load is applied.
     */
    private void getJhimProperties() {

        LoadPropFromDb loadPropFromDb = new LoadPropFromDb();

        boolean response = loadPropFromDb.LoadProproperties("jhim.properties", "JHIM", null, BaseElvis.logger);

        if (response) {
            loadPropFromDb.applyProperties(JhimConfig.class);
        }
        // Logs even after a failed load, so the log then shows the defaults in effect.
        loadPropFromDb.logProperties(JhimConfig.class);


        // One entry per enabled flag, in the same order the flags are checked.
        if (bCashChangerConfigured) jd.add(new JhimDevice("Changer", szCashChangerJposName));
        if (bEFTConfigured) jd.add(new JhimDevice("Eft", szEftJposName));
        if (bMSRConfigured) jd.add(new JhimDevice("MSR", szMsrJposName));
        if (bScannerConfigured) jd.add(new JhimDevice("Barcode", szScannerJposName));
        if (bFiscalPrinterConfigured) jd.add(new JhimDevice("Printer", szFiscalPrinterJposName));
        if (bDrawerConfigured) jd.add(new JhimDevice("Drawer", szDrawerJposName));
        if (bCuLineDisplayConfigured) jd.add(new JhimDevice("Display", szCuDisplayJposName));
        if (bDepositConfigured) jd.add(new JhimDevice("Deposit", szDepositName));
        if (bScaleConfigured) jd.add(new JhimDevice("Scale", "SCALE"));
        // The relay entry reuses the "Scale" type label and is told apart only by its "RELAY"
        // name.
        if (bRelayConfigured) jd.add(new JhimDevice("Scale", "RELAY"));

        // With no flags set the constructor stops here, leaving jts unchanged.
        if (jd.size() == 0) { //no device enabled in the loaded configuration
            Jhim.logger.severe("NO DEVICES CONFIGURED");
            return;
        }

        jts = jhimTimestamp();
    }

    public boolean isCashChangerConfigured() {
        return bCashChangerConfigured;
    }

    public boolean isEFTConfigured() {
        return bEFTConfigured;
    }

    public boolean isMSRConfigured() {
        return bMSRConfigured;
    }

    public boolean isScannerConfigured() { return bScannerConfigured; }

    public boolean isFiscalPrinterConfigured() {
        return bFiscalPrinterConfigured;
    }

    public boolean isDrawerConfigured() {
        return bDrawerConfigured;
    }

    public boolean isCuLineDisplayConfigured() {
        return bCuLineDisplayConfigured;
    }

    public boolean isRTPrinter() {
        return bRTPrinter;
    }

    public boolean isOpLineDisplayConfigured() {
        return bOpLineDisplayConfigured;
    }

    public boolean isDepositConfigured() {
        return bDepositConfigured;
    }

    public boolean isScaleConfigured() {
        return bScaleConfigured;
    }

    public boolean isRelayConfigured() {
        return bRelayConfigured;
    }

    public boolean isGloryConfigured() {
        return bGloryConfigured;
    }

    public boolean isGunneboConfigured() {
        return bGunneboConfigured;
    }

    /**
     * The no-sales setting overrides the flag: when isNosales is true this returns false whatever
     * bRTConfigured holds.
     */
    public boolean isRTConfigured() {
        if (isNosales)
            return false;
        return bRTConfigured;
    }

    public String getSzCashChangerJposName() {
        return szCashChangerJposName;
    }

    public String getSzEftJposName() {
        return szEftJposName;
    }

    public String getSzMsrJposName() {
        return szMsrJposName;
    }

    public String getSzScannerJposName() {
        return szScannerJposName;
    }

    public String getSzFiscalPrinterJposName() {
        return szFiscalPrinterJposName;
    }

    public String getSzDrawerJposName() {
        return szDrawerJposName;
    }

    public String getSzCuDisplayJposName() {
        return szCuDisplayJposName;
    }

    public String getSzOpDisplayJposName() {
        return szOpDisplayJposName;
    }

    public String getSzDepositName() {
        return szDepositName;
    }

    public int getPort() { return port; }

    public boolean getPrintQRcode() { return printQRcode; }

    public String getGloryServer() { return gloryServer; }
    public String getGloryClient() { return gloryClient; }

    public String getRTPrinterCode() { return rtPrinterCode; }

    public static boolean disableScaleOverride = true;
    public static String hTotStrDecpoint = ".";
    public static int hTotDecPosPrinted = 2;
    public static int hTotDecPos = 2;
    public static int hTotCurDivisor = 100;

    /**
     * Default connection string passed, together with gunnebo_ip_serial_port, to
     * Gunnebo.initialize in Jhim._init.
     */
    public static String gunnebo_connection = "pro:arq;cha:rs232;addr";
    public static String gunnebo_ip_serial_port = "/dev/ttyS0";
}
