/*
 * Drives a fiscal printer through an RtfFiscalPrinterService19 JavaPOS service held in static
 * fields. Each static handler takes a JSON request from a JhimRunner, turns it into service calls
 * and, where asked, sends a JSON "PrinterEvent" reply back through the runner or the active
 * client. A sales receipt runs in order: Header, then item lines (Item, NegItem, Subtotal,
 * DiscTotal, IncrTotal), then Total or Payment calls, then EndTrans, which checks the printer's
 * day total against the receipt total. Static state such as the running payment sum, the subtotal
 * flag and the line-error flag carries between these calls; Header, EndTrans and resetPrinter
 * reset it. Most JposExceptions lead to resetPrinter, which rebuilds and reopens the service when
 * a plain reset fails.
 */
package jhim.ditron;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import ditron.rtf.jpos.services.RtfFiscalPrinterService19;
import ditron.rtf.jpos.services.RtfJposServiceSettings;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jhim.FiscPrinterIF;
import jhim.HTCategory;
import jhim.HTItem;
import jhim.HardTot;
import jhim.Jhim;
import jhim.JhimConfig;
import jhim.JhimConstants;
import jhim.JhimRunner;
import jhim.PosDevice;
import jhim.jLock;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

import jwebsocket.ParmVal;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the JavaPOS listener interfaces, and the constructor wraps this instance in
 * DitronCallbacks, which is what the service is opened with. Nearly every field is static, so the
 * process holds one printer connection however many instances exist. dp keeps the latest instance
 * so resetPrinter can rebuild the callbacks around it.
 */
public class DitronPrinter  extends PosDevice implements JhimConstants,JposConst,ErrorListener,OutputCompleteListener,StatusUpdateListener,DirectIOListener,FiscalPrinterConst, FiscPrinterIF,DitronDeviceInterface{

	
	private static FiscalPrinter fp;
	private static String name = "unknown";
	private static String description = "unknown";
	/**
	 * Status bit mask sent to the client: bit 0 cover open, bit 1 receipt near end, bit 2 receipt
	 * empty, bit 3 journal near empty, bit 4 journal empty, bit 5 slip low, bit 6 slip empty, bit
	 * 8 training mode, bit 30 fiscal day open and bit 31 (Integer.MIN_VALUE) online. currStatus
	 * only ORs bits in, while statusUpdateOccurred both sets and clears them.
	 */
	private static int prtStatus = 0;
	/**
	 * Latest constructed instance; resetPrinter passes it to a fresh DitronCallbacks when it
	 * reopens the service.
	 */
	private static DitronPrinter dp;
	private static int amountDecimalPlaces;
	/**
	 * Both open paths set this to 1, so amounts reach the service unchanged; outgoing amounts are
	 * multiplied by it and totals read back with getData are divided by it.
	 */
	private static int amountMultiplier; 	
	/**
	 * When 0, currStatus and journalStatus release, reclaim and re-enable the device before
	 * querying it; only currStatus refreshes the value from getCapPowerReporting.
	 */
	private static int powerStateCap = 0;
	/**
	 * Absolute value of the last Total request's Total field; Payment and NotPaid pass it as the
	 * receipt total, and EndTrans expects the day total to have grown by exactly this amount.
	 */
	private static long ReceiptTotal;
	private static boolean bCapBold = false;
	/**
	 * Set when an item line or, under the non-fiscal-lines check, a text line fails; while set,
	 * Total and PrintBarcode return at once. EndTrans clears it only when an active client is
	 * present.
	 */
	private static boolean errorOnLinePrint = false;
	/**
	 * Once true it short-circuits both open methods; nothing in this class sets it back to false,
	 * not even close or the rebuild in resetPrinter.
	 */
	private static boolean isOpen = false;
	private static String devName;
	/**
	 * Maximum item description length; the open paths replace the default 30 with the service's
	 * getDescriptionLength, and Item truncates to it.
	 */
	private static int descriptionLen=30;
	private static int rtEntryId = 1;
	private static int lastRtItem;
	/**
	 * Column count used to centre header, trailer and title lines and to wrap PrintCR text;
	 * directIO event 5 replaces the default 41.
	 */
	private static int printerWidth = 41;
	/**
	 * Sum of payments already sent in the current receipt; Total subtracts it from the requested
	 * total so a second partial payment only covers what is left. Header and resetPrinter zero it.
	 */
	private static int _payments;
	/**
	 * Day total read by fiscalTotal just before Header begins a sales receipt; EndTrans compares
	 * the day total after the receipt against it.
	 */
	private static int totBefore = 0;
	/**
	 * Set by Header for refund (Type 3) and void (Type 2) documents so EndTrans skips its
	 * day-total check; EndTrans clears both.
	 */
	private static boolean refundReceiptRunning = false;
	private static boolean voidReceiptRunning = false;
	
	/**
	 * Extended error code to text table filled by loadExtErrDescr; Total and EndTrans look up
	 * JposException extended codes here and fall back to the exception text when a code is
	 * missing.
	 */
	private static HashMap<Integer, String> extErrDescr = new HashMap<Integer, String>();
	
	/**
	 * The single service instance every handler talks to; resetPrinter may replace it with a new
	 * one, so code must read this field at each use rather than keep a copy.
	 */
	static RtfFiscalPrinterService19 service =
		new RtfFiscalPrinterService19();
	

	/**
	 * Set by loadConfig whenever the property load succeeds; checkOpen opens the service only when
	 * it is true.
	 */
	private boolean isEth;
	private static String _portType;
	/**
	 * Host with an optional ":port" suffix, loaded from the "ipAddress" property and parsed by
	 * getConnInfo; if it is never loaded, the split there throws NullPointerException, which both
	 * open paths catch and report as failure.
	 */
	private static String _ipAddress;
	
	/**
	 * Callback object passed to service.open; the constructor and resetPrinter replace it.
	 */
	static EventCallbacks callbacks = null;
	/**
	 * Service settings shared across reopens; resetPrinter turns on its ZAE and lottery-on-closure
	 * flags before reopening.
	 */
	static RtfJposServiceSettings settings = new RtfJposServiceSettings();
	
	/**
	 * Written by directIO event 2 with the text the driver reports as last printed.
	 */
	static String lastPrintedLine;
	
	/**
	 * Order matters: loadConfig must fill _ipAddress and isEth before checkOpen builds the
	 * connection string, and callbacks and dp must exist before the service is opened with them.
	 */
	public DitronPrinter(String szJposName) {
		HardTot.load();
		devName = szJposName;
		callbacks = new DitronCallbacks(this);     
		dp = this;
		loadConfig();
		loadExtErrDescr();
		checkOpen();
	}
	
	/**
	 * Fills the extended error table with codes 201 to 224; getExtErrDescription returns null for
	 * any other code.
	 */
	private void loadExtErrDescr() {
		    extErrDescr.put(201, "Err. Coperchio aperto");
		    extErrDescr.put(202, "Err. Giornale Vuoto");
		    extErrDescr.put(203, "Err. Rec. Vuoto");
		    extErrDescr.put(204, "Err. Slip Vuoto");
		    extErrDescr.put(205, "Err. Slip Form");
		    extErrDescr.put(206, "Err. Device Mancante");
		    extErrDescr.put(207, "Err. Stato Errato");
		    extErrDescr.put(208, "Err. Richiesta assistenza");
		    extErrDescr.put(209, "Err. Orologio in errore");
		    extErrDescr.put(210, "Err. Memoria fiscale piena");
		    extErrDescr.put(211, "Err. Memoria fiscale disconnessa ");
		    extErrDescr.put(212, "Err. Totalizzatori fiscali in errore");
		    extErrDescr.put(213, "Err. Quantità articolo non valida");
		    extErrDescr.put(214, "Err. Ammontare articolo non valido");
		    extErrDescr.put(215, "Err. Descrizione articolo non valida");
		    extErrDescr.put(216, "Err. Totale fiscale in overflow");
		    extErrDescr.put(217, "Err. IVA non supportata");
		    extErrDescr.put(218, "Err. Prezzo non corretto");
		    extErrDescr.put(219, "Err. Data non corretta");
		    extErrDescr.put(220, "Err. Totale negativo non ammesso");
		    extErrDescr.put(221, "Err. Parola non consentita");
		    extErrDescr.put(222, "Err. lunghezza non supportata");
		    extErrDescr.put(223, "Err. Forma di pagamento non supportata");
		    extErrDescr.put(224, "Err. Chiusura fiscale richiesta");
	}
	@Override
	public int getPrtStatus(){
		return prtStatus;
	}
	
	@Override
	public FiscalPrinter getFp(){
		return fp;
	}  
	
	public static  boolean isIntl()
	{
		return false;
	}
	
	public static boolean isEpson()
	{
		return false;
	}
	
	public static boolean isRCHPrintf(){
		return false;
	}
	   	 
	  /**
	   * Opens, claims and enables the service, then caches device data (decimal places, names,
	   * description length, double-width support) into static fields. Unlike checkOpen it always
	   * opens over the TCP connection string and also enables power notification when the service
	   * reports power capability. On any JposException or NullPointerException it closes the
	   * service, ignoring close errors, and returns false so callers abort the request. After
	   * success it resets the printer, and a failed reset there is logged without changing the
	   * result.
	   */
	  public static boolean checkOpenStatic() {  
		  if (isOpen){
			  return true;
		  }
		  Jhim.logger.info("Printer open : " + devName);
		  try
		  {
			  String tmpInfo = getConnInfo();
			  service.open(tmpInfo, callbacks, settings);
			  Jhim.logger.info("Printer claim");
			  service.claim(JhimConfig.claimTimeout);
			  Jhim.logger.info("Printer setPowerNotify"); 
			  // getCapPowerReporting returns 0 when power reporting is absent; only then is the
			  // notify call skipped.
			  if (service.getCapPowerReporting() != 0){
				  service.setPowerNotify(JPOS_PN_ENABLED);
			  }
			 
			  Jhim.logger.info("Printer setDeviceEnabled"); 
			  service.setDeviceEnabled(true);
			  // Marks the online bit as soon as the device is enabled.
			  prtStatus |= Integer.MIN_VALUE;
			  Jhim.logger.info("prStatus: " + prtStatus + "," + String.format("0x%x",prtStatus));
		 	  amountDecimalPlaces = service.getAmountDecimalPlaces();
		 	 amountMultiplier = 1;
		 	  Jhim.logger.info("static amountDecimalPlaces:" + amountDecimalPlaces + "," + "amountMultiplier:" + amountMultiplier);
			  name = service.getPhysicalDeviceName();
			  description = service.getPhysicalDeviceDescription();
			  bCapBold = service.getCapDoubleWidth(); 
			  descriptionLen = service.getDescriptionLength();
			  Jhim.logger.info("Description max length: " + descriptionLen);
			  // When the totalizer type can be chosen, it is set to 2 before any totals are read.
			  if (service.getCapTotalizerType()){
				  service.setTotalizerType(2);
			  }
			  Jhim.logger.info("Printer name: " + name + " Description: " + description);
			  if (service.getCapPredefinedPaymentLines()){
				  String ppl = service.getPredefinedPaymentLines();
				  Jhim.logger.info("Predefined payment lines:" + ppl);
			  }
			  else Jhim.logger.info("Predefined payment lines: NO");
			  
		  }catch(JposException | NullPointerException e){
			  // Closing here leaves the service unopened so the next call retries the whole open
			  // sequence.
			  BaseElvis.logger.logException(e);
			  try { service.close(); } catch (JposException ignored) { }
		   	  return false;
		  }
		  // Set only after all queries above succeeded, so a partial open is retried next time.
		  isOpen = true;
		  try
		  {
			  // A reset failure is logged but does not undo isOpen; the method still returns true.
			  service.resetPrinter();
		  }catch (JposException | NullPointerException e){
			  BaseElvis.logger.logException(e);
		  }
		  return true;
	  }

	  /**
	   * Instance variant used by the constructor: it opens the service only when isEth is set,
	   * then claims, enables and caches device data in the same way as checkOpenStatic. It does
	   * not touch power notification.
	   */
	  @Override
	  public boolean checkOpen() {
		  if (isOpen){
			  return true;
		  }
		  Jhim.logger.info("Printer open : " + devName);
		  try
		  {
			  if(isEth){
				  String tmpInfo = getConnInfo();
				  service.open(tmpInfo, callbacks, settings);
			  }
			  Jhim.logger.info("Printer claim");
			  service.claim(JhimConfig.claimTimeout);
			  Jhim.logger.info("Printer setPowerNotify");
			  Jhim.logger.info("Printer setDeviceEnabled");
			  service.setDeviceEnabled(true);
			  prtStatus |= Integer.MIN_VALUE;
			  Jhim.logger.info("prStatus: " + prtStatus + "," + String.format("0x%x",prtStatus));
			  Jhim.logger.info("Printer getPhysicalDeviceName");
			  amountDecimalPlaces = service.getAmountDecimalPlaces();
		 	  amountMultiplier = 1;
		 	  Jhim.logger.info("amountDecimalPlaces:" + amountDecimalPlaces + "," + "amountMultiplier:" + amountMultiplier);
			  
			  name = service.getPhysicalDeviceName();
			  description = service.getPhysicalDeviceDescription();
			  bCapBold = service.getCapDoubleWidth();
			  descriptionLen = service.getDescriptionLength();
			  Jhim.logger.info("Description max length: " + descriptionLen);
			  if (service.getCapTotalizerType()){
				  service.setTotalizerType(2);
			  }
			  
			  Jhim.logger.info("Printer name: " + name + " Description: " + description);
			  if (service.getCapPredefinedPaymentLines()){
				  String ppl = service.getPredefinedPaymentLines();
				  Jhim.logger.info("Predefined payment lines:" + ppl);
			  }
			  else Jhim.logger.info("Predefined payment lines: NO");
			  
		  }catch(JposException | NullPointerException e){
			  BaseElvis.logger.logException(e);
			  try { service.close(); } catch (JposException ignored) { }
		   	  return false;
		  }
		  isOpen = true;
		  try
		  {
			  service.resetPrinter();
		  }catch (JposException | NullPointerException e){
			  BaseElvis.logger.logException(e);
	
		  }
		  return true;

	  }
	 
	  /**
	   * Builds the service connection string from _ipAddress; the port type and protocol are
	   * fixed. For example "printhost:9100" gives
	   * "portType=tcp;hostName=printhost;portNumber=9100;protocol=1", and plain "printhost" falls
	   * back to port 12345.
	   */
	  static String getConnInfo(){
			StringBuilder sb = new StringBuilder("");
			String portType = "tcp";
			String[] addressAndPort = _ipAddress.split(":"); 
			String hostName = addressAndPort[0];
			String portNumber = "12345"; 
			if(addressAndPort.length > 1) { 
				portNumber = addressAndPort[1]; 
			}
			String protocol = "1"; 
			sb.append("portType=" + portType + ";"); 
			sb.append("hostName=" + hostName + ";");
			sb.append("portNumber=" + portNumber + ";"); 
			sb.append("protocol=" + protocol);
			
	        return sb.toString();
	  }
	 
	  /**
	   * Sends directIO with command 0 and a one-element int array carrying the code; Back2ST and
	   * End2ST use the same shape with their own codes and reset the printer on failure.
	   */
	  public static void Start2ST(JsonRootNode root,JhimRunner runner){
		  int[] comando = {10000};
		  if (isIntl() == false) return;
		  if (checkOpenStatic()==false) return;
		  try
		  {
			  Jhim.logger.info("*** Start2ST");
			 
				  service.directIO(0, comando, null);
			  } catch (JposException e) {
			       Jhim.logJposException(e);
			       resetPrinter(null,null);
			  }
	  }
	 
	  public static void Back2ST(JsonRootNode root,JhimRunner runner){
		  int[] comando = {10001};
		  if (isIntl() == false) return;
		  try
		  {
			  Jhim.logger.info("*** Back2ST");
			  service.directIO(0, comando, null);
		  }catch (JposException e){
			  Jhim.logJposException(e);
			  resetPrinter(null,null);
		  }
	  }
	 
	  public static void End2ST(JsonRootNode root,JhimRunner runner){
		  int[] comando = {10002};
		  if (isIntl() == false) return;
		  try
		  {
			  Jhim.logger.info("*** End2ST");
			  service.directIO(0, comando, null);
		  }catch (JposException e){
			  Jhim.logJposException(e);
			  resetPrinter(null,null);
		  }
	  }
	 
	  /**
	   * Sends the CodiceFiscale parameter as the only element of a String array through directIO
	   * 418. SetBusinessTaxCode sends the same command with the same field, so the two differ only
	   * in their log text.
	   */
	  public static void SetPersonalTaxCode(JsonRootNode root,JhimRunner runner){ // it is used to set the Tax ID for a private customer
	        String[] custCodFisc = new String[1];
	        JsonNode jsonParms = (JsonNode) root.getNode("parms");
	        custCodFisc[0] = jsonParms.getStringValue("CodiceFiscale");
	        try {
	            Jhim.logger.info("===> RT-SetPersonalTaxCode - "+ custCodFisc+ " invoking DirectIO 418 ...");
	            service.directIO(418, null, custCodFisc);
	        } catch (JposException e) {
	            Jhim.logJposException(e);
	            resetPrinter(null, null);
	            }
	     }
	  
	  /**
	   * Wraps LotteryCode in a key=value option, e.g. "ABC123" becomes "codiceCliente=ABC123;",
	   * and passes it through directIO 600.
	   */
	  public static void SetLotteryCode(JsonRootNode root,JhimRunner runner){
	        JsonNode jsonParms = (JsonNode) root.getNode("parms");
	        String lotteryCode = jsonParms.getStringValue("LotteryCode");
	        try {
				String option = String.format("codiceCliente=%s;", lotteryCode);
				Jhim.logger.info("===> RT-SetLotteryCode - "+ option + " invoking DirectIO 600...");
				service.directIO(600, null, option);
			} catch (JposException e) {
				 Jhim.logJposException(e);
				 resetPrinter(null,null);
			} 
	  }
	  
	   
	  public static void SetBusinessTaxCode(JsonRootNode root,JhimRunner runner){ // it is used to set the Tax ID for a business customer
	        String[] custPIVA = new String[1];
	        JsonNode jsonParms = (JsonNode) root.getNode("parms");
	        custPIVA[0] = jsonParms.getStringValue("CodiceFiscale");
	        try {
	            Jhim.logger.info("===> RT-SetBusinessTaxCode - "+ custPIVA+ " invoking DirectIO 418 ...");
	            service.directIO(418, null, custPIVA);
	        } catch (JposException e) {
	            Jhim.logJposException(e);
	            resetPrinter(null, null);
	        }
	    }
	 
	  /**
	   * Builds the status reply for the client. It refreshes the power capability, re-enables the
	   * device if power reporting is absent, reads training mode, day open, cover and paper flags,
	   * ORs them into prtStatus, and sends a currStatus event to the active client with the
	   * request's sync value. Each query failure is contained, so a reply is still sent with
	   * whatever could be read.
	   */
	  public static void currStatus(JsonRootNode root,JhimRunner runner){
		int sync = runner.getSync(root);
		boolean offline=false,coverOpen=false,dayOpened=false,recEmpty=false,recNearEnd=false,trainMode=false;
		int errLev = 0;
		int errId = 0,errState=0, prtState = 0;
		String errStr="OK";
		Jhim.logger.info("prStatus: " + prtStatus);
		try {
			// A service without power reporting throws here; treating that as 0 forces the reclaim
			// step below.
			powerStateCap = service.getCapPowerReporting();
		}catch (JposException jEx) {
			Jhim.logger.warning("getCapPowerReporting NOT SUPPORTED");
			powerStateCap = 0;
		}
		// Without power events, a successful release, claim and enable is the only sign that the
		// printer is reachable; a failure marks it offline.
		if (powerStateCap == 0){
			try
			{
				service.release();
				service.claim(JhimConfig.claimTimeout);
				service.setDeviceEnabled(true);
				  prtStatus |= Integer.MIN_VALUE;
			}catch (JposException e){
				 Jhim.logJposException(e);
				 offline=true;
			}
		}
		try {
			trainMode = service.getTrainingModeActive();
		}catch (JposException e){
			Jhim.logger.warning("Printer exception. Not possible to get training mode, assume false!");
			 trainMode = false;
		}
		// A failure in any of these reads leaves the flags after it at false, so a partial read
		// reports those conditions as absent.
		try {
			dayOpened = service.getDayOpened();
			coverOpen = service.getCoverOpen();
			recEmpty = service.getRecEmpty();
			recNearEnd = service.getRecNearEnd();
			prtState = service.getPrinterState();
			errStr = "OK";
			String tmpErrString = null;
			if (tmpErrString != null && tmpErrString != ""){
				errStr = tmpErrString;
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			// 105 is JavaPOS's disabled error; the device is disabled, marked online and reset,
			// and counted as offline only when resetPrinter reports failure.
			if(e.getErrorCode() == 105){
				try {
					service.setDeviceEnabled(false);
					prtStatus |= Integer.MIN_VALUE;
					if (resetPrinter(root,runner)==false) offline = true;
				} catch (JposException e2){
					offline = true;
					Jhim.logJposException(e2);
				}
			}
		}
		Jhim.logger.info("prSTatus before: " + prtStatus);
		Jhim.logger.info("coverOpen: " + coverOpen);
		Jhim.logger.info("recEmpty: " + recEmpty);
		Jhim.logger.info("recNearEnd: " + recNearEnd);
		Jhim.logger.info("trainMode: " + trainMode);
		Jhim.logger.info("dayOpened: " + dayOpened);
		Jhim.logger.info("offline: " + offline);
		// Each true flag ORs in its bit, e.g. cover open plus receipt near end adds 0x1 | 0x2 =
		// 0x3. Bits already set stay set, since this method never clears them.
		prtStatus |= (coverOpen) ? 1:0;
		prtStatus |= (recEmpty) ? 4:0;
		prtStatus |= (recNearEnd) ? 2:0;
		prtStatus |= (trainMode) ? 256:0;
		prtStatus |= (dayOpened) ? 1073741824:0;
		// Sets the online bit only when no step above marked the printer offline; otherwise the
		// bit keeps its earlier value.
		prtStatus |= (offline) ? 0:Integer.MIN_VALUE;
		Jhim.logger.info("prSTatus after: " + prtStatus);
		Jhim.logger.info(String.format("printerStatus 0x%x offline is %b",prtStatus,offline));
		Jhim.logger.info(String.format("coverOpen %b,recEmpty %b,REcNearEnd %b, trainMode %b, dayOpenend %b,offline %b", coverOpen,recEmpty,recNearEnd,trainMode,dayOpened,offline));
		JhimRunner t = jLock.getActiveClient();
		if (t!=null){
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","currStatus",sync,
					t.jsonFactory.BuildParms(
							new ParmVal("PrinterStatus", prtStatus),
							new ParmVal("ErrLev", errLev),
							new ParmVal("ErrId", errId),
							new ParmVal("ErrState", errState),
							new ParmVal("PrtState", prtState),
							new ParmVal("ErrString", errStr)
							));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			t.sendData(jsonString);
		}
	 }
	 
	 /**
	  * Reports journal details parsed from the status string that getJournalFullStatus reads. Any
	  * exception, including a null or too-short string, turns into a reply with -1 in every field
	  * plus the exception message as JrnError. Like currStatus, it reclaims the device first when
	  * powerStateCap is 0.
	  */
	 public static void journalStatus(JsonRootNode root,JhimRunner runner){
			int sync = runner.getSync(root);
			boolean offline=false,trainMode=false;
			
			if (powerStateCap == 0){
				try
				{
					service.release();
					service.claim(JhimConfig.claimTimeout);
					service.setDeviceEnabled(true);
					  prtStatus |= Integer.MIN_VALUE;
				}catch (JposException e){
					 Jhim.logJposException(e);
					 offline=true;
				}
			}
			try {
				trainMode = service.getTrainingModeActive();
			}catch (JposException e){
				Jhim.logger.warning("Printer exception. Not possible to get training mode, assume false!");
				 trainMode = false;
			}
			
			
			try {
				String fullstatus = getJournalFullStatus();
				// Zero-based fixed positions in the status string: character 5 operator, 6 state,
				// 7–8 percentage, 9–10 card sequence and 11 size, each parsed as a decimal
				// integer.
				int jrnStat = Integer.parseInt(fullstatus.substring(6, 7));
				int jrnPerc = Integer.parseInt(fullstatus.substring(7, 9));
				int jrnCardSeq = Integer.parseInt(fullstatus.substring(9, 11));
				int jrnSize = Integer.parseInt(fullstatus.substring(11, 12));
				int jrnOperator = Integer.parseInt(fullstatus.substring(5, 6));
				JhimRunner t = jLock.getActiveClient();
				if (t!=null){
					String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","journalStatus",sync,
							t.jsonFactory.BuildParms(
									new ParmVal("JrnOp", jrnOperator),
									new ParmVal("JrnStat", jrnStat),
									new ParmVal("JrnPercentage", jrnPerc),
									new ParmVal("JrnCardSeq", jrnCardSeq),
									new ParmVal("JrnSize",jrnSize)
									));
					Jhim.logger.info("<<<=== To SAM: " + jsonString);  
					t.sendData(jsonString);
				}
			}catch(Exception ex)
			{
				JhimRunner t = jLock.getActiveClient();
				if (t!=null){
					String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","journalStatus",sync,
							t.jsonFactory.BuildParms(
									new ParmVal("JrnOp", -1),
									new ParmVal("JrnStat", -1),
									new ParmVal("JrnPercentage", -1),
									new ParmVal("JrnCardSeq", -1),
									new ParmVal("JrnSize",-1),
									new ParmVal("JrnError",ex.getMessage())
									));
					Jhim.logger.info("<<<=== To SAM: " + jsonString);  
					t.sendData(jsonString);
				}
				Jhim.logger.info("Error in journalStatus " + ex.getMessage());
			}
		 }

	/**
	 * Reads getData item 99999 into the first of a ten-slot string array and returns it, or null
	 * on any exception, which journalStatus then treats as an error reply.
	 */
	public static String getJournalFullStatus(){
		String[] s = new String[10];
		int[] opts = new int[1];
		try {
			service.getData(99999, opts, s);
			Jhim.logger.info("getdata"+ s[0]);
			return s[0];
		} catch (Exception ex)
		{	
			Jhim.logger.info("Exception in getJournalFullStatus " + ex.getMessage());
			return null;
		}
	}
  
	/**
	 * Clears the receipt flags (trailer initialised, subtotal pending, payment sum) first, so they
	 * reset even when the printer reset fails. On failure it disables and closes the service,
	 * builds a new service and callbacks, turns on two settings flags and reopens with the
	 * configured connection string, then claims and enables. It returns false when the reopen or
	 * the claim/enable fails. Most handlers call it with null arguments, which makes it send a
	 * "reset" event to the active client when there is one.
	 */
	public static boolean resetPrinter(JsonRootNode root,JhimRunner runner){
		boolean result = true;
		try {
			 // Without these, the next receipt could inherit a payment sum or a skipped subtotal
			 // from the failed one.
			 additionalTrailerInitialized = false;
			  printSubTotal = true;
			  _payments = 0;
			  service.resetPrinter();
		} catch (Exception e) {
			try {
			    	service.setDeviceEnabled(false);
			
			    try {
			    	service.close();
			    } catch (JposException e2) {
			    	Jhim.logJposException(e2);

			    }

			    try {
			    	 // Replaces the static service, so every later handler uses the new instance.
			    	 service = new RtfFiscalPrinterService19();
					 callbacks = new DitronCallbacks(dp);
					 settings.setSendZAE(true);
					 settings.setSendLotteriaAEOnClosure(true);
					 service.open(getConnInfo(), callbacks, settings);

				} catch (JposException e3) {
					result = false;
					Jhim.logJposException(e3);
				}catch (Exception ex) {
					Jhim.logException(ex);
				}
			    // Runs even when the reopen above failed; its exception falls to the outer catch
			    // and sets the result to false.
			    service.claim(JhimConfig.claimTimeout);
			    service.setDeviceEnabled(true);

			    JhimRunner t = jLock.getActiveClient();
			    // The reset event goes out only for internal resets (null runner); a caller
			    // passing its runner gets no extra message.
			    if (runner == null && t != null){
			    	String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","reset", 1, (JsonObjectNodeBuilder) null);
					t.sendData(jsonString);
			     }

			}
			catch (JposException e1)
			{
			    result = false;
			    Jhim.logJposException(e1);
			}
		}

		    return result; 

	}

	/**
	 * Reads FileName from parms and sends its contents inside a non-fiscal document using command
	 * 0x044B: first a header of operator, six-digit length and five zeros, then the buffer with
	 * the byte count as the data argument. A missing file resets the printer and returns before
	 * anything is printed.
	 */
	public static void TestLogo(JsonRootNode root,JhimRunner runner){
			String operatore= "01";
			String nomeFile = "test.bin";
			String lunghezza;
			int maxGrandezzaFile = 100000;
			byte[] buffer = new byte[maxGrandezzaFile];
			int grandezzaFile = 0;
			int leggeFile = 0;
			JsonNode jsonParms = (JsonNode) root.getNode("parms");
			nomeFile = jsonParms.getStringValue("FileName");
			FileInputStream inputStream;
			try { inputStream = new FileInputStream(nomeFile);}
			catch (FileNotFoundException e1) {
				Jhim.logException(e1);
				resetPrinter(null,null); return;}
			try {
				service.beginNonFiscal();
				//Step 1: read the logo file and send its header (operator, length)
				while (((leggeFile = inputStream.read(buffer)) != -1))
					grandezzaFile = grandezzaFile + leggeFile;
					
				Jhim.logger.info("File dimension = " + grandezzaFile);	
				int [] comando = {0x044B}; // Code for directIO
				// The length is zero-padded to six digits: a 5120-byte file gives "005120", so the
				// header reads "01" + "005120" + "00000" = "0100512000000".
				lunghezza = String.format("%06d", grandezzaFile);
		
				StringBuffer data = new StringBuffer(operatore + lunghezza + "00000");
				service.directIO(0, comando, data);	
				
				//Step 2 sending file
				try{	
					service.directIO(grandezzaFile, comando, buffer);

				}catch (Exception e){Jhim.logger.severe("Data error Exception: " + e.getMessage()); 
				}	
				   
					Jhim.logger.info("Closing file");
					inputStream.close();

				service.endNonFiscal();
			}catch (Exception e) 
			{ Jhim.logger.severe("Exception " + e + " in Fiscal Receipt"); }
	  }
	
	  public static void resetIfNeeded(){
		  if (isRCHPrintf() || isEpson()){
			  int ps;
			  try {
				  ps = service.getPrinterState();
				  BaseElvis.logger.info("Printer state is " + ps);
				  if (ps!=FPTR_PS_MONITOR && ps!=FPTR_PS_NONFISCAL) service.resetPrinter();
			  } catch (JposException e) {
				  BaseElvis.logger.logException(e);
			  }
		  }
	  }
	  
	  /*
	   * Json format to initialize a fiscal receipt:
	   * "parms":{"Type":<n>,"Text":"<S>"}
	   * Type: 1 sale, 2 void of a previous receipt, 3 refund, 4 non fiscal.
	   * For Type 2 and 3, Text holds the referenced document as space separated
	   * fields: <A> <zNumber> <receiptNumber> <date>
	   */
	  
	  //Header
	  public static void Header(JsonRootNode root,JhimRunner runner){

		  // Starts a document. It opens the device if needed, reads Type (missing or non-numeric
		  // falls back to 1), sets the printer's rounding through directIO 499, and syncs the
		  // printer clock when the fiscal day is not yet open. Types other than 2 and 3 begin a
		  // fiscal receipt; 2 and 3 start a void or refund of the referenced document through
		  // directIO 505 or 504.
		  Jhim.logger.info("" + runner.getId(root) +'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		  int rtType =1;
		  if (checkOpenStatic()==false) return;
		  resetIfNeeded();
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  try{
			  // The number arrives as text and is parsed; an absent field or bad number both raise
			  // IllegalArgumentException (NumberFormatException is a subclass), which selects Type
			  // 1.
			  rtType = Integer.parseInt(jsonParms.getNumberValue("Type"));
		  }catch(IllegalArgumentException e)
		  {
			  rtType = 1;
		  }
		  try {
			  printSubTotal = true;
			  _payments = 0;
			  // Two item writes go through directIO 499 as "dataiteminternal=N;value=V;" strings;
			  // a failure is only logged and the document still starts.
			  String[] command = new String[1];
			  command[0] = "dataiteminternal=150;value=4;";
			  service.directIO(499, new int[1], command);
			  command[0] = "dataiteminternal=151;value=1;";
			  service.directIO(499, new int[1], command);
			  Jhim.logger.config("Set rounding type 4 and rounding value 1");
		  }catch (JposException e) {
			  Jhim.logJposException(e);
		   }
		 
		 // Type 4 flags a no-sales document in the shared config; any other type clears that flag
		 // and turns on the non-fiscal-line error check that PrintCR and PrintCRSpecial read.
		 if(rtType == 4)
		 { 
			 Jhim.jhimCfg.setNosales(true);
		 }
		 else
		 {
			 Jhim.jhimCfg.setNosales(false);
			 Jhim.jhimCfg.setCheckNonFiscLinesErr(true);
		 }
		  // The clock is adjusted only before the day opens; after that the printer keeps its own
		  // time.
		  try{
			  if(service.getDayOpened()==false){
				  adjustDate();
			  }
		  }catch (JposException e) {
			  Jhim.logJposException(e);
			  resetPrinter(null,null);
		  }

		  if (rtType != 3 && rtType != 2)
		  {
			  // Commercial receipt
			  try {
				    // Read before beginFiscalReceipt so EndTrans can compare the day total against
				    // this receipt alone.
				    totBefore = fiscalTotal();
				    service.beginFiscalReceipt(true);

				    // These title lines are printed only when RT is configured but the printer is
				    // not an RT printer. For any Type outside 1 to 3 (such as 4) the switch
				    // returns after the receipt has begun, so no title is printed.
				    if (Jhim.jhimCfg.isRTConfigured() && !Jhim.jhimCfg.isRTPrinter()){
				    	String docType ="DOCUMENTO COMMERCIALE";
				    	String docType2 ="di vendita o prestazione";
				    	switch (rtType){
				    		case 1: break;
				    		case 2:
				    			docType2 = "emesso per ANNULLAMENTO";
				    			break;
				    		case 3:
				    			docType2 = "emesso per RESO";
				    			break;
				    		default: return;
				    	}

				    	String s = "";
				    	service.printNormal(FPTR_S_RECEIPT, "");
				    	// Left padding is half the free width with integer division: for width 41
				    	// and "DOCUMENTO COMMERCIALE" (21 chars), (41 − 21) / 2 = 10 spaces; "di
				    	// vendita o prestazione" (24 chars) gets 8.
				    	for (int i=0;i<(printerWidth - docType.length())/2;i++)
				    	{
				    		s = s + " ";
				    	}
				    	s = s + docType;
				    	service.printNormal(FPTR_S_RECEIPT, s);
				    	s="";
				    	for (int i=0;i<(printerWidth - docType2.length())/2;i++)
				    	{
				    		s = s + " ";
				    	}
				    	s = s + docType2;
				    	service.printNormal(FPTR_S_RECEIPT, s);
				    	service.printNormal(FPTR_S_RECEIPT, "");
				    	String heading1 = "DESCRIZIONE";
				    	String heading2 = "PREZZO  IVA";
				    	s = heading1;
				    	// The headings are pushed to opposite edges: 41 − (11 + 11) = 19 spaces
				    	// between "DESCRIZIONE" and "PREZZO  IVA".
				    	for (int i=0;i<(printerWidth - (heading1.length() + heading2.length()));i++)
				    	{
				    		s = s + " ";
				    	}
				    	s = s + heading2;
				    	service.printNormal(FPTR_S_RECEIPT, s); 
				    }

			   }catch (JposException e) {
				     Jhim.logJposException(e);
				     resetPrinter(null,null);
			   }
			   return;
		  }

		    // Refund or void prev receipt
	    	String tmp = (rtType == 3 ? "refund":"void prev");
	    	String text ="";
	    	Jhim.logger.info("Start " + tmp + " transaction");
	    	try{
	    		text = jsonParms.getStringValue("Text");
	    	}catch(IllegalArgumentException e){
	    		Jhim.logger.info("Error when jsonParms.getStringValue(\"Text\")");
	    		Jhim.logException(e);
	    		text = null;
	    	}
	    	
	        try {
	        	String serNum,option="";
	        	// Text is split on single spaces and field 0 is ignored. With fewer than four
	        	// fields the option stays empty and the directIO is still sent.
	        	String[] refOpt = text.split(" ");
	        	serNum = ReadSerialNumberForJhim();
	        	if(rtType == 3){
	        		refundReceiptRunning = true;
	        		if (refOpt.length >= 4){
	        			// For Text "X 12 345 <date>" and a serial S the option is
	        			// "zNumber=12;number=345;date=<date>;serialNumber=S;". A non-numeric
	        			// number field throws NumberFormatException, which the JposException catch
	        			// does not handle.
	        			option = String.format("zNumber=%d;number=%d;date=%s;serialNumber=%s;",Integer.parseInt(refOpt[1]), Integer.parseInt(refOpt[2]),refOpt[3],serNum);
	        		}
	        		Jhim.logger.info("Performing refund with option: " + option);
	        		service.directIO(504, null, option);
	        	} else if (rtType == 2) {
	        		voidReceiptRunning = true;
	        		if (refOpt.length >= 4){
	        			option = String.format("zNumber=%d;number=%d;date=%s;serialNumber=%s;automatic=false;",Integer.parseInt(refOpt[1]), Integer.parseInt(refOpt[2]),refOpt[3],serNum);
	        		}
	        		Jhim.logger.info("Performing void prev with option: " + option);
	        		service.directIO(505, null, option);
	        	}
	        } catch (JposException e) {
	            Jhim.logJposException(e);
	        }
	  }

	  //AdditionalHeader
	  public static void AdditionalHeader(JsonRootNode root,JhimRunner runner){
		  // Sets the additional header text. When Doubleheight or Bold ask for a non-default print
		  // mode, it first sends that mode through directIO code 10200 with the mode as a string.
		  // Missing numeric fields throw IllegalArgumentException, which is not caught here.
		  JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
	  	  Jhim.logger.info("JsonNode=" + JSON_FORMATTER.format(root));
		  int rtType = 1;
		  if (checkOpenStatic()==false) return;
		  resetIfNeeded();
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  Jhim.logger.info("JsonNode=" + jsonParms);
		  String text;
		  try {
			  	text = jsonParms.getStringValue("Text");
			    int doubleHeight = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
			  	int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
			  	// Mode 1 is the plain style, so the directIO is skipped and only the header text
			  	// is set.
			  	int printMode = getPrintModeForRT(doubleHeight,bold);
			  	if (printMode!=1 )
			  	{
			  		int[] array = new int[1];
					array[0]=10200;
					
					service.directIO(0, array,""+printMode);
			  	}
			  	
			    service.setAdditionalHeader(text);
			  } catch (JposException e) {
				  Jhim.logJposException(e);
				  resetPrinter(null,null);
			  }
		  	
	  }

	  	/** Strips accents and any other non ASCII chars,
		 * so header strings only carry chars the printer accepts.
		 */
	  	public static String flattenToAscii(String string) 
	  	{ 	
		    // NFD splits accented letters into a base letter plus combining marks, and the loop
		    // keeps only chars up to U+007F, so "è" becomes "e". Characters with no ASCII base,
		    // such as "€", are dropped entirely.
		    StringBuilder sb = new StringBuilder(string.length());
		    string = Normalizer.normalize(string, Normalizer.Form.NFD);
		    for (char c : string.toCharArray()) {
		        if (c <= '\u007F') sb.append(c);
		    }
		    return sb.toString();
		}
		  
	  	/**
	  	 * Whether directIO 421 has been sent for the current receipt's trailer; PrintCR sets it,
	  	 * and EndTrans and resetPrinter clear it.
	  	 */
	  	private static boolean additionalTrailerInitialized = false;
	  	/**
	  	 * True until the first Total of a receipt prints the subtotal; Header, EndTrans and
	  	 * resetPrinter set it back to true.
	  	 */
	  	private static boolean printSubTotal = false;
	  	
		/**
		 * Number of tickets a 4xx payment code splits into, set by getDitronRTPayment; Total sets
		 * it to -1 after printing the tickets, so later totals take the normal path.
		 */
		private static int _nTicket;
		
		public static String getLastPrintedLine() {
			return lastPrintedLine;
		}
		public static void setLastPrintedLine(String lastPrintedLn) {
			lastPrintedLine = lastPrintedLn;
		}

	  /**
	   * Prints a sale line, or sets a pre/post line when both Qty and Price are the sentinel -1 or
	   * -2. The description is cut to descriptionLen. A missing Vat means 0, and on failure the
	   * printer is reset and errorOnLinePrint blocks the receipt's Total.
	   */
	  public static void Item(JsonRootNode root,JhimRunner runner){
		 String salesUnit = "";
		  int vatPerc = 0;
		  String vec = "";
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  String descr = jsonParms.getStringValue("Descr");
		  
		  // Qty and Price are required; a missing one throws before the try and nothing is
		  // printed.
		  int qty = Integer.parseInt(jsonParms.getNumberValue("Qty"));
		  long  price= Integer.parseInt(jsonParms.getNumberValue("Price"));
		  try{
		    vatPerc = Integer.parseInt(jsonParms.getNumberValue("Vat"));
		    Jhim.logger.info("vatPerc=" + vatPerc);
		  }catch (IllegalArgumentException e){
		    vatPerc = 0;
		  }
		  if (vatPerc==0)
		  {
		    try{
		      vec = jsonParms.getStringValue("Vec");
		    }catch (IllegalArgumentException e){
		      vec = "N1";
		    }
		  }
		  // With qty in thousandths, price 250 for qty 2000 gives 250 × 1000 / 2000 = 125. The
		  // value is only logged; the call below passes 0 as the unit price.
		  long unitPrice = 0;
		  // qty is expressed in thousandths
		  if (price>0 && qty>0)
		    unitPrice = price * 1000 / qty;
		  try{
		    salesUnit = jsonParms.getStringValue("Unit");
		  }catch (IllegalArgumentException e){
		    salesUnit = " ";
		  }
		  // Keeps the first descriptionLen chars, e.g. a 35-char text with the default 30 loses
		  // its last 5.
		  if (descr.length()>descriptionLen) descr = descr.substring(0, descriptionLen);
		  Jhim.logger.info(qty + " " + descr + " "  + price + " Unit " + salesUnit);
		  Jhim.logger.info("price * amountMultiplier:" + (price * amountMultiplier));
		  Jhim.logger.info("vatPerc:" + vatPerc);
		  Jhim.logger.info("unitPrice:" + unitPrice);
		  try  {
		        // The pre/post line only takes effect when the service supports it; otherwise the
		        // sentinel request does nothing.
		        if (qty==-1 && price==-1){ 
	        	  	if (service.getCapPostPreLine()){
	        	  		service.setPreLine(descr);
	        	  	}
		        }
		        else if (qty==-2 && price==-2) {
					if (service.getCapPostPreLine()){
						service.setPostLine(descr);
	        	  	}
				}
				else  {
					unitPrice = 0;
					service.printRecItem(descr, price * amountMultiplier, qty, vatPerc, unitPrice, salesUnit);
				}
		  }catch (JposException e) {
			     Jhim.logJposException(e); 
			     resetPrinter(null,null);
			     errorOnLinePrint = true;
		  }
	  }

	  //Total
	  public static void Total(JsonRootNode root,JhimRunner runner){
		  // Registers a payment against the receipt. It makes the total positive, subtracts
		  // payments already sent, prints the subtotal once per receipt, then applies cash
		  // rounding to a multiple of 5 when the payment code is "0" or "3". It then sends the
		  // payment as one total or split over tickets, and adds the payment to _payments. A
		  // JposException with the extended code (114) is logged with its table text before the
		  // printer is reset.
		  int error = 0, extErr = 0;
		  long origTotal = 0;
		  String errStr = null;
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		  // A failed item line makes the whole Total a no-op, so the receipt is left open for
		  // EndTrans or Cancel to deal with.
		  if (errorOnLinePrint){
			  Jhim.logger.warning("Total command skipped because of error on line printing!");
			  return;
		  }

		  try  {
			  
			    JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
			    Jhim.logger.info("Total JsonNode=" + JSON_FORMATTER.format((JsonRootNode)jsonParms));
			    String desc;
			    long vatAmt = -1;
			    long total, payment, round;
			    int val=100;
				 // A negative Total (e.g. a refund) is made positive, and ReceiptTotal stores the
				 // positive value.
				 origTotal = total = Long.parseLong(jsonParms.getNumberValue("Total"));
				 if(total < 0) total = total * -1;
				   ReceiptTotal = total;
				   payment = Long.parseLong(jsonParms.getNumberValue("Payment"));
				   desc = jsonParms.getStringValue("Descr");
		    	  // Val may be a string or a number. An explicit null keeps 100; any read or parse
		    	  // error sets 0. getDitronRTPayment maps both 100 and 0 to payment code "0".
		    	  try {
					    if(!jsonParms.isNullNode("Val"))
					    {
					    	if(jsonParms.isStringValue("Val")) {
					    		val = Integer.parseInt(jsonParms.getStringValue("Val"));
					     	}
					    	else {
					    		val = Integer.parseInt(jsonParms.getNumberValue("Val"));
						     }
					    }
					   
					   }catch(Exception ex){
						   Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = " + 100);
						   val = 0;
					   }  
				  String rtPayment = getDitronRTPayment(val);
				  if (Jhim.jhimCfg.isRTConfigured()){
					  try{
					    vatAmt = Long.parseLong(jsonParms.getNumberValue("Vat"));
					  } catch(IllegalArgumentException e){
					    Jhim.logger.warning("Vat field not found inside JSON");
					    vatAmt = -1;
					  }
				  }

				  // rounding of the total to the nearest multiple of 5
				  round = total%5;
				  Jhim.logger.info("ROUND for current transaction: "+round);
				  // round is total mod 5, turned negative when 3 or more: 1237 gives 2, while 1238
				  // gives 3 and then 3 − 5 = −2, so adding round always lands on a multiple of 5.
				  if(round >=3 )
				  {
					  round = round-5;
					  Jhim.logger.info("NEW ROUND for current transaction: "+round);
				  }
				  		
				  // From here on, total is what is left to pay: total 5000 with 2000 already paid
				  // becomes 3000.
				  total = total * amountMultiplier;
				  total = total - _payments;
				  payment = payment * amountMultiplier;
				  round = round * amountMultiplier;
				  
				  // Printed only on the first Total of a receipt, so a second partial payment does
				  // not print another subtotal.
				  if(printSubTotal)
				  {
					  service.printRecSubtotal(total);
					  printSubTotal = false;
				  }
				 
				  Jhim.logger.info("payments before DitronRounding: " + _payments + ", rtPayment: " + rtPayment+", roundVal: " + round+", total: " + total + ", payment+round: " + (payment + round));
				 
				  // Rounding applies only to payment codes "0" or "3" when the payment is short by
				  // the rounding or covers the total. For total 1238, round −2, payment 1240: 1240
				  // + (−2) = 1238, so the service gets printRecTotal(1238, −2, "5") and total
				  // becomes 1240. Then printRecTotal(1240, 1240, "0") follows.
				  if ((rtPayment.equals("0") || rtPayment.equals("3")) && total != payment && round != 0 && ((payment + round)==total || payment>=total))
				  {
					        
							Jhim.logger.info("DitronRounding total: " + total + ", roundVal: " + round + " payment "+ payment + " origTotal " +  origTotal);
							service.printRecTotal(total, round, "5");
							total -=  round;
				  }

				  Jhim.logger.info("Now total is: " + total + ", roundVal: " + round + " payment " + payment + " origTotal " +  origTotal);
					  // A zero or negative remainder sends no payment line, but the payment is
					  // still added to _payments below.
					  if(total > 0) {
						if (_nTicket > 0) {
							Jhim.logger.info("print Tickets n0="+ _nTicket + " , " + payment);
							printTickets(total, payment, rtPayment);
							_nTicket = -1;
						}
					    else 
					    {
					    	Jhim.logger.info("Ditron normal paynment: total: " + total + ", payment: " + payment + " rtPayment: " + rtPayment);
					    	service.printRecTotal(total, payment, rtPayment);

					    }
					  }
			  // Accumulated so the next Total in the same receipt pays only the remainder.
			  _payments += payment;
		  }catch (JposException e) {
			  Jhim.logJposException(e);
			  error = e.getErrorCode();
			  // 114 is JavaPOS's extended error; its extended code picks the text from the error
			  // table.
			  if (error == 114)  {
				  extErr = e.getErrorCodeExtended();
				  errStr = getExtErrDescription(extErr);
				  if (errStr == null) errStr = e.toString();
				  Jhim.logger.warning("JPOS ERR Occurred:" + errStr);
			  }
			  resetPrinter(null,null);      
		  }
	  }
	  
	  /**
	   * Splits the payment evenly over _nTicket payment lines, each sent with the shrinking total.
	   * Payment 3000 over 3 tickets sends 1000 against 3000, 2000 and 1000. Integer division drops
	   * the remainder: 1000 over 3 sends 333 three times, 999 in all.
	   */
	  private static void printTickets(long total, long payment, String rtPayment) throws JposException {
		long singlePayment = payment/_nTicket;     
		for (int i=0; i<_nTicket; i++) {
			service.printRecTotal(total, singlePayment, rtPayment);
			total -= singlePayment;
		}
	  }
	    
		/**
		 * Maps a payment id to the service's payment code: 0 → "0", 400–499 → "3", 500 and 600 →
		 * "3", 201 → "4", and anything else (including the default 100) → "0". For 403 it also
		 * sets _nTicket to 403 % 400 = 3 before mapping to "3".
		 */
		private static String getDitronRTPayment(int rt_payment_id) {
	
	        String  retStr = "0";
	        // 4xx means a payment split in (xx) tickets
	        if(rt_payment_id>=400 && rt_payment_id<500)
	        {
	            _nTicket = rt_payment_id % 400;
	            rt_payment_id = 400;
	        }
	        switch (rt_payment_id) {
	        case 0: retStr = "0";break;
	        case 400: retStr = "3"; break;
	        case 500:
	        case 600: retStr = "3"; break; 
	        case 201:
				retStr = "4";
				break;
	        }
	        return retStr;
	    }
	  

	  /**
	     * Verifies that particular array contains a given value
	     */
	    public static boolean arrayContains(int[] array,
	            int key)
	        {
	        	
	            // Linear scan returning on the first match; an empty array returns false after
	            // logging.
	            for (int value : array)
	            {
	                if (value == key)
	                {
	                    return true;
	                }
	            }
	            Jhim.logger.info("#### Value '" + key + "' NOT VALID, set to default CASH = " + 100);
	            return false;
	        }
	  
	  /**
	   * Returns the table text or null for an unknown code; callers substitute the exception's own
	   * text.
	   */
	  private static String getExtErrDescription(int extErrCode) {
			try {
				return extErrDescr.get(extErrCode);
			}catch(Exception e) {
				return null;
			}
	    }

	  //End transaction
	public static void EndTrans(JsonRootNode root,JhimRunner runner){
		// Closes the fiscal receipt, reads the day total and receipt number, and reports them to
		// the active client with any error. For a sale (not void or refund) with a positive
		// ReceiptTotal, it reports error -1 when the day total did not rise by exactly
		// ReceiptTotal. It finally clears the per-receipt flags so the next Header starts clean.
		String errStr = "OK";
		int fiscErr = 0, extErr = 0;
		int totAfter = 0;
		int fiscRcptNum = 0;

		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		if(fiscErr==0)  {

			 try{
			   service.endFiscalReceipt(false);
			     }catch (JposException e) {
			    // This message is treated as a paper-near-end warning: the receipt counts as
			    // closed and no error is reported.
			    if ("ERR0102".equals(e.getMessage()))
			    {
			       Jhim.logger.warning("Receipt paper near end!");
			    }
			    else
			    {
			    	Jhim.logJposException(e); 
			       Jhim.logger.info("The printer is fiscal= " +  Jhim.jhimCfg.isFiscalPrinterConfigured());
			       
			       fiscErr = e.getErrorCode();
			       	
			       extErr = e.getErrorCodeExtended();
				   errStr = getExtErrDescription(extErr);
				   if (errStr == null) errStr = e.toString();
				   resetPrinter(null,null);

			    }
				}
		}
			
			// Read after the close, so the difference from totBefore is what this receipt added to
			// the day total.
			totAfter = fiscalTotal();
			fiscRcptNum = fiscalReceiptNumber();
			Jhim.logger.info("EndTrans result=" + fiscErr +"-"+errStr + " fiscTot before " + totBefore + " after " + totAfter + " diff " + (totAfter-totBefore) + " fiscRcpt " + fiscRcptNum);
			// With totBefore 10000 and ReceiptTotal 1500, a day total of 11500 passes; 10000
			// (unchanged) or 11000 is flagged with error -1.
			if ( voidReceiptRunning==false && refundReceiptRunning==false && 
					(totAfter == totBefore || (totAfter-ReceiptTotal != totBefore)) &&
					ReceiptTotal>0){
				
					fiscErr = -1;
					errStr = "Totale fiscale non incrementato correttamente.";
				
			    
			}
			
			JhimRunner t = jLock.getActiveClient();
			if (t!=null){
				String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","endTransResult",1,
						t.jsonFactory.BuildParms(
								new ParmVal("FiscErr", fiscErr),
								new ParmVal("ExtendedErr", extErr),
								new ParmVal("ErrDescr", errStr),
								new ParmVal("FiscTot", totAfter),
								new ParmVal("ReceiptNum", fiscRcptNum)
								));
				Jhim.logger.info("<<<=== To SAM: " + jsonString);  
				t.sendData(jsonString);
				// Cleared only inside the client branch, so with no active client a line error
				// still blocks the next receipt's Total.
				errorOnLinePrint = false;
		  	      Jhim.jhimCfg.setCheckNonFiscLinesErr(false);
			}
			additionalTrailerInitialized = false;
			printSubTotal = true;
			refundReceiptRunning = false;
			voidReceiptRunning = false;

	  }  
	  
	/**
	 * (doubleHeight, bold) maps to a mode: (0,0) → 1, (0,1) → 2, (1,0) → 3, (1,1) → 4; any other
	 * values give 1.
	 */
	private static int getPrintModeForRT(int doubleHeight, int bold)
	{
		int printMode = 1;
		if(doubleHeight ==1 && bold == 0) { printMode = 3;}
		else if(doubleHeight ==1 && bold == 1) printMode = 4;
		else if(doubleHeight ==0 && bold == 1) printMode = 2;
		return printMode;
	}
	
	//SetHeader
	 /* json for SetHeader is:
	   "parms":{"Line":<n>,"Text":<string>,"Bold":<1|0>,"Doublewidth":<1|0>,"Doubleheight":<1|0>}
	   */
     public static void SetHeader(JsonRootNode root,JhimRunner runner){
		  // Before daily close
	 	  boolean dayOpened = false;
		  // Sets one receipt header line, but only before the fiscal day opens; with the day open
		  // it returns without changing anything. Text longer than one char is centred, and bold
		  // is forced off when the printer lacks double width. The line is set through
		  // setHeaderLine for the one device name the switch lists, and through directIO 10003 for
		  // every other device.
		  try {
			dayOpened = service.getDayOpened();
		     } catch (JposException e1) {
		    	 Jhim.logJposException(e1);
			       resetPrinter(null,null);
		    }
		  if(dayOpened){
			  Jhim.logger.info("Fiscal Day already opened. Set SKIPPED!");
			  return;
		  }
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		  try {
		
			  int line = Integer.parseInt(jsonParms.getNumberValue("Line"));
			  String txt = jsonParms.getStringValue("Text");
			  int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
			  int dw = Integer.parseInt(jsonParms.getNumberValue("Doublewidth"));
			  int dh = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
		  	 // bCapBold holds getCapDoubleWidth, so bold depends on double-width support.
		  	 if(bCapBold==false)  bold=0;
		  	 // StringUtils.center pads both sides, with any odd space going to the right; double
		  	 // width halves the span to 41 / 2 = 20 columns. Text already at or past the span is
		  	 // left as it is.
		  	 if (txt.length() >1){
		  		if (dw==1){
			  		txt=StringUtils.center(txt,printerWidth/2);
			  	}else{
			  		txt=StringUtils.center(txt,printerWidth);
			  	}
		  	 }

		  	 switch (DitronPrinter.devName) {
			     case "epsonFiscalPrinter":
			           service.setHeaderLine(line, txt, bold==1);
			           return;
			     default:
			    	break;
			    }
		  	 Jhim.logger.info("!!NEW WAY!!");
		  	 setIternationalPrinterHeader(txt, bold, dw, dh, line);
		  } catch (JposException e) {
			  Jhim.logJposException(e);
			  resetPrinter(null,null);
		  }
	  }

		//SetTrailer
		public static void SetTrailer(JsonRootNode root,JhimRunner runner){
			
			// Same rules as SetHeader, but the centring span halves when Bold is set rather than
			// double width, and the line always goes through setTrailerLine.
			boolean dayOpened = false;
			JsonNode jsonParms;
			try {
				dayOpened = service.getDayOpened();
			     } catch (JposException e1) {
			       Jhim.logJposException(e1);
			       resetPrinter(null,null);
			    }
			if(dayOpened)
			{
				Jhim.logger.info("Fiscal Day already opened. SetTrailer SKIPPED!");
				return;
			}
			jsonParms = (JsonNode) root.getNode("parms");
			Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
			try {
				int line = Integer.parseInt(jsonParms.getNumberValue("Line"));
				String txt = jsonParms.getStringValue("Text");
				int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
				if(bCapBold==false)  bold=0;
				if (txt.length() >1){
			  		if (bold==1){
				  		txt=StringUtils.center(txt,printerWidth/2);
				  	}else{
				  		txt=StringUtils.center(txt,printerWidth);
				  	}
			  	 }
				service.setTrailerLine(line, txt, (bold==1));
			} catch (JposException e) {
				Jhim.logJposException(e);
				resetPrinter(null,null);
			}
		}
		
	//SetTraining
	public static void SetTraining(JsonRootNode root,JhimRunner runner){
		// Mode 0 ends training mode and any other number begins it.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		try {
	    	int mode = Integer.parseInt(jsonParms.getNumberValue("Mode"));
	    	if (mode!=0) {
	    		service.beginTraining();
	    	} else {
	    		service.endTraining();
	    	}
	    	
	    } catch (JposException e) {
	    	Jhim.logJposException(e);
	    	resetPrinter(null,null);
	    }  
	  }

	//NegItem
	public static void NegItem(JsonRootNode root,JhimRunner runner){
		// Applies a negative line by Type. 0 sends a sale item of quantity 1000 (one unit) with
		// the price as unit price; 1 voids an item; 2 sends a negative price as a positive
		// "Rettif." item with quantity 0, and a non-negative price as an amount discount. Any
		// other Type does nothing.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));
		String descr = jsonParms.getStringValue("Descr");
		int type =  Integer.parseInt(jsonParms.getNumberValue("Type"));
		int vatPerc = 0;
		try{
		    vatPerc = Integer.parseInt(jsonParms.getNumberValue("Vat"));
		    Jhim.logger.info("Neg vatPerc=" + vatPerc);
		  }catch (IllegalArgumentException e){
		    vatPerc = 0;
		  }
		try {
	    	switch (type){
	    	case 0:
		    	service.printRecItem(descr,price * amountMultiplier, 1000 ,vatPerc,price* amountMultiplier,  " ");
		    	break;
	    	case 1: 
	    		    service.printRecVoidItem(descr, price * amountMultiplier, 1000, 1, 0, vatPerc);

	    	break;
	    	case 2:
	    		if(price < 0) service.printRecItem("Rettif." + descr, (-price) *amountMultiplier, 0 , vatPerc, 0, "");
		     	else
		    	{
					service.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, descr, price * amountMultiplier, vatPerc);
				}
		      	break;
    	}
	   }catch (JposException e) {
		  Jhim.logJposException(e);
		  resetPrinter(null,null);    
		  errorOnLinePrint = true;
	  }    
	  
	}
  
	  
	//Cancel
	  public static void Cancel(JsonRootNode root,JhimRunner runner){
		  // Voids and closes the open receipt, then replies with cancelResult when sync is
		  // non-zero. An extended error 114 with code 207 (wrong state in the error table) is
		  // reported as success, while the printer is still reset.
		  int sync = runner.getSync(root);
		  int error = 0;
		  int extErr = 0;
		  Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		  try
		  {
			  JsonNode jsonParms = (JsonNode) root.getNode("parms");
			  String descr = jsonParms.getStringValue("Descr");
			  if (descr == null)
			  {
				  descr = "";
			  }
			  service.printRecVoid(descr);
			  service.endFiscalReceipt(false);
		  } catch (JposException e) {
			  error = e.getErrorCode();
			  extErr = e.getErrorCodeExtended();
			  if (error == 114)  {
				  extErr = e.getErrorCodeExtended();
				  if (extErr == 207) error = 0;
			  }
			  else
			  {
				  Jhim.logJposException(e);
			  }
			  resetPrinter(null,null);
		  }
		  if (sync!=0)  {
		      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","cancelResult",sync,
                      runner.jsonFactory.BuildParms(new ParmVal("error",error)));
		      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
		      runner.sendData(jsonString);
	      }
	  
	  }
	 
	//Subtotal
	  
	public static void Subtotal(JsonRootNode root,JhimRunner runner){
		// Sets the post line when supported, then prints the subtotal with the given price, which
		// is not checked against the receipt.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));
		String descr = jsonParms.getStringValue("Descr");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		try {
			if (service.getCapPostPreLine()){
				service.setPostLine(descr);
			}
	    	service.printRecSubtotal(price  * amountMultiplier);
	    } catch (JposException e) {
	    	Jhim.logJposException(e);
	    	resetPrinter(null,null);
	    }
	  }
	  
	  //DiscTotal
	public static void DiscTotal(JsonRootNode root,JhimRunner runner){
		// Applies an amount discount to the subtotal; IncrTotal below sends the same call as a
		// surcharge.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));
		String descr = jsonParms.getStringValue("Descr");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		
		try {
	    	service.printRecSubtotalAdjustment(FPTR_AT_AMOUNT_DISCOUNT, descr, price * amountMultiplier);
	    } catch (JposException e) {
	    	Jhim.logJposException(e);
	    	resetPrinter(null,null);
	    }
	  }
	
	  
	  //IncrTotal
	public static void IncrTotal(JsonRootNode root,JhimRunner runner){
		
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));
		String descr = jsonParms.getStringValue("Descr");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		try {
	    	service.printRecSubtotalAdjustment(FPTR_AT_AMOUNT_SURCHARGE, descr, price * amountMultiplier);
	    } catch (JposException e) {
	    	Jhim.logJposException(e);
	    	resetPrinter(null,null);
	    }
	  }

	  
	  //Payment 
	public static void Payment(JsonRootNode root,JhimRunner runner){
		// Sends one payment line against ReceiptTotal from the last Total. Price -1 prints Descr
		// as a message only, and Descr starting with "RESTO" (any case) sends nothing. An RT
		// printer gets the amount times 1000 plus the Val code with Descr as the payment text;
		// other printers get the plain amount.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));
		String descr = jsonParms.getStringValue("Descr");
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		int val=100;
		  // fixed payment type for RCH 
	      if (isRCHPrintf()){
	    	  descr="CONTANTI";
	      }  
	     
	     try {
			    try{
				    	 if(!jsonParms.isNullNode("Val"))
				         {
				            if(jsonParms.isStringValue("Val"))
				            val = Integer.parseInt(jsonParms.getStringValue("Val"));
				            else
				             val = Integer.parseInt(jsonParms.getNumberValue("Val"));
				         }
			    	 }catch(Exception ex){
			    		 Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = " + 100);
			    		 val=0;
						  }
	    	if (price == -1){
		    	service.printRecMessage(descr);
		    }
		    else  {
		    	if (descr.regionMatches(true, 0, "RESTO", 0, 5)){
		    		// nel caso di resto considera tutto il totale come pagato per chiudere il pagamento
		    		// (ignora quello che viene passato per mantenere il totale corretto)
		    	}
		    	else if(Jhim.jhimCfg.isRTPrinter())
		    			{
		    			 // For price 20 and Val 2 the amount sent is 20 × 1 × 1000 + 2 = 20002.
		    			 service.printRecTotal(ReceiptTotal, price  * amountMultiplier * 1000 + val  , ""+  descr+"");
		    	     	}
		    	else
		    	{
		    		service.printRecTotal(ReceiptTotal, price  * amountMultiplier, ""+  descr+"");
		    	}
		    		}
		  }catch (JposException e) {
		    Jhim.logJposException(e);
		    resetPrinter(null,null);
		   }
		 }
	

	/**
	 * Closes any still-open payment phase with a zero payment coded by Val, then records an unpaid
	 * amount when Price is positive.
	 */
	public static void NotPaid(JsonRootNode root,JhimRunner runner){
		
		int val=100;
		JsonNode jsonParms = (JsonNode) root.getNode("parms");

		int price = Integer.parseInt(jsonParms.getNumberValue("Price"));

		String descr = jsonParms.getStringValue("Descr");

		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		try{
					try{
				    	 if(!jsonParms.isNullNode("Val"))
				         {
				            if(jsonParms.isStringValue("Val"))
				            val = Integer.parseInt(jsonParms.getStringValue("Val"));
				            else
				             val = Integer.parseInt(jsonParms.getNumberValue("Val"));
				         }
				    	}catch(Exception ex){
				    		   Jhim.logger.info("#### Error RETREIVING 'Val', set to default CASH = " + 100);
				    		 val=0;
				    	  }
				     // Only in the receipt state is the zero payment needed; in other states it is
				     // skipped.
				     if(service.getPrinterState()==FPTR_PS_FISCAL_RECEIPT) {
				    	 service.printRecTotal(ReceiptTotal, 0, ""+val+"");
				     }
				     if (price > 0){
				    	service.printRecNotPaid(descr, price * amountMultiplier);
				    }
				    
				   
	    }catch (JposException e) {
				    Jhim.logJposException(e);
				    resetPrinter(null,null);
				   }

	}
	  
	/**
	 * Fallback for DailyClos when the Z report fails with error 999: prints the locally stored
	 * hard totals on a non-fiscal document, then resets them. For the "IVA" category, each item's
	 * descr holds a rate in hundredths and amt a gross amount in cents; the VAT share is printed
	 * and summed. HardTot.reset runs even when printing failed.
	 */
	public static void SimulateDailyClose(){
		
		try {

		      service.beginNonFiscal();
		      service.printNormal(FPTR_S_RECEIPT,"Chiusura giornaliera "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
			  service.printNormal(FPTR_S_RECEIPT,HardTot.getHtDescr());
			  if (!HardTot.isEmpty()){
				    // Print all categories
					for (HTCategory htc : HardTot.getCategories()){
						int total = 0;
						service.printNormal(FPTR_S_RECEIPT,htc.descr);
						for (HTItem item : htc.val){
							if("IVA".equals(htc.descr)) {
								// VAT items: descr holds the rate, amt the gross amount
								int vatRate= Integer.parseInt(item.descr);
								// Integer arithmetic truncates the rate to whole percent: rate
								// 2200 and gross 12200 give 12200 × 22 / 122 = 2200, labelled "
								// 22,00% su 122,00".
								int vatAmt = item.amt*(vatRate/100)/(100 + vatRate/100);
					
								String vat = String.format(" %d,%02d%% su %d,%02d", vatRate/100,vatRate%100,item.amt/100,item.amt%100);
								total = total + vatAmt;

								service.printRecItem(vat,vatAmt * amountMultiplier, 1,0,0,"");

 
							} else {
								total = total + item.amt;
								service.printRecItem(" " + item.descr,item.amt * amountMultiplier, 1,0,0,"");
							}
						}
						service.printRecItem(" Totale",total * amountMultiplier,1,0,0,"");
					}
			  }else
				  service.printNormal(FPTR_S_RECEIPT,"* Nessun dato disponibile *");
		      service.endNonFiscal();

		}catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
		}
		HardTot.reset();
		return;
	}  
	  

	/**
	 * Reads the printer clock (date type 4, format ddMMyyyyHHmm) and sets it to the system time
	 * only when the two are between one minute and one day apart. For example, 5 minutes apart
	 * gets set; 30 seconds or two days apart are left alone. Any read, parse or null failure
	 * returns without setting.
	 */
	public static void adjustDate(){
	   String printerDate[] = new String[1];
	   SimpleDateFormat dateFormat = new SimpleDateFormat ("ddMMyyyyHHmm");
	   Date prnDate;
	   Date date = new Date();
	   String sDate = dateFormat.format(date);
		try {
			service.setDateType(4);
			int dt = service.getDateType();
			Jhim.logger.info("getDateType returned "+dt);
			service.getDate(printerDate);
		} catch (JposException e) {
			   Jhim.logJposException(e);
			   resetPrinter(null,null);
			   return;
		}
		if (printerDate[0]==null){
			  return;
		}
		try {
			prnDate = dateFormat.parse(printerDate[0]);
		} catch (ParseException e) {
			Jhim.logException(e);
			return;
		}
		Jhim.logger.info("System date="+sDate+", Printer date="+printerDate[0]);
		// Printer date may be ahead or behind the system one
		long diff = Math.abs(date.getTime() - prnDate.getTime());

		// 86400000 ms is one day and 60000 ms one minute; both bounds are exclusive of the adjust
		// range.
		if (diff>86400000){
			Jhim.logger.warning("Not set, more than 1 day apart");
			return;
		}
		else if (diff<60000){
			Jhim.logger.warning("Not set, less than 1 minute apart");
			return;
		}
		Jhim.logger.info("Setting printer date to "+sDate);
		try {
			service.setDate(sDate);
		} catch (JposException e) {
		    Jhim.logger.warning("Date not set. May be day is already open");
			resetPrinter(null,null);
		}
		
	}
	  
	//DailyClos Z-read
	public static void DailyClos(JsonRootNode root,JhimRunner runner){
		String result = "OK";
		int sync = runner.getSync(root);
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));
		try {
		
	    	Jhim.logger.info("Resetting printer before z-read");
	    	resetPrinter(null,null);
	    	service.printZReport(); 
			
			if (JhimConfig.h1 != null) {
				// replaceFirst takes a regex, so "." matches any first char and replaces it with a
				// space: "XSHOP" becomes " SHOP".
				String hdr = JhimConfig.h1.replaceFirst(".", " ");
				Jhim.logger.config("Setting header: " + hdr);
				service.setHeaderLine(1, hdr, false);
				Jhim.logger.config("header Line1 = " + hdr);
			}
			if (JhimConfig.h2 != null) {
				String hdr = JhimConfig.h2.replaceFirst(".", " ");
				service.setHeaderLine(2, hdr, false);
				Jhim.logger.config("header Line2 = " + hdr);
			}
			if (JhimConfig.h3 != null) { 
				String hdr = JhimConfig.h3.replaceFirst(".", " ");
				service.setHeaderLine(3, hdr, false);
				Jhim.logger.config("header Line3 = " + hdr);
			}
			if (JhimConfig.h4 != null) { 
				String hdr = JhimConfig.h4.replaceFirst(".", " ");
				service.setHeaderLine(4, hdr, false);
				Jhim.logger.config("header Line4 = " + hdr);
			}
			if (JhimConfig.h5 != null) {
				String hdr = JhimConfig.h5.replaceFirst(".", " ");
				service.setHeaderLine(5, hdr, false);
				Jhim.logger.config("header Line5 = " + hdr);
			}
			if (JhimConfig.h6 != null) {
				String hdr = JhimConfig.h6.replaceFirst(".", " ");
				service.setHeaderLine(6, hdr, false);
				Jhim.logger.config("header Line6 = " + hdr);
			}

	    	// Any failure here also reports "KO", even though the Z report already printed.
	    	initializeVatTable();
	    
			loadLogos();

	    } catch (JposException e) {
		    if (e.getErrorCode() == 999) SimulateDailyClose();
		    else {
		    	Jhim.logJposException(e);
		    	resetPrinter(null,null);
		    }

		    result = "KO";
	    }

	
		if (sync!=0) {
			String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","dailyClos",sync,
	                  runner.jsonFactory.BuildParms(
	                          new ParmVal("result", result)
	                          ));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			runner.sendData(jsonString);
		}

	}	  

	/**
	 * Writes the five fixed rate strings into indices 1 to 5, capped by the printer's programmable
	 * count: with 3 rates only the first three are set, with 8 rates indices 6–8 are left
	 * untouched. It then logs the value behind each of 14 indices through directIO 208 and commits
	 * with setVatTable.
	 */
	private static void initializeVatTable() throws JposException {
		//Initialize VAT Table
		int programmableVats;
		programmableVats = service.getNumVatRates();
		
		String[] vatValues = {"0000", "0400", "1000", "2200", "0500"};
		        
        for(int i = 1; i <= programmableVats; i++)
        {
           if(i <= vatValues.length)
           {
        	   Jhim.logger.info("giroVAt, index:" + i + ",val:" + vatValues[i - 1]);
               service.setVatValue(i,  String.format("%4s", vatValues[i - 1]));
           }
       }
        // The first programmableVats entries are logged as programmable and the rest as fixed
        // exemptions; a directIO error here aborts before setVatTable.
        int vatIndex[] = {1,2,3,4,5,6,7,8,0,10,20,30,40,50};
        for (int i = 0; i < vatIndex.length; i++)
        	if (i < programmableVats)
        		Jhim.logger.info("Programmable VAT #" + vatIndex[i] +
        				": " + getVatValueExtend(fp, vatIndex[i] ));
        	else
        		Jhim.logger.info("Fixed VAT Exemption #" + vatIndex[i] +
        				": " + getVatValueExtend(fp, vatIndex[i] ));
		
        service.setVatTable();
	}

	 /**
	  * Loads logo/logo.bmp into slot 63 and, when present, logo/logobottom.bmp into slot 64 via
	  * directIO 419; both paths are relative to the working directory that is logged first. It
	  * then resets the printer, selects slot 63 (414) and prints it in a non-fiscal document
	  * (415). Each stage catches its own errors, so a failed upload does not stop the later
	  * stages.
	  */
	 private static void loadLogos(){
		 Path currentPath = Paths.get("");
		 String myPath = currentPath.toAbsolutePath().toString();
		 File f = new File("logo/logo.bmp");
		 Jhim.logger.info("Loading logo... path is " + myPath + " file exists " + f.exists());
	      try {
	    	  	int state = service.getState();
	    	  	int printerState = service.getPrinterState();
	    	  	Jhim.logger.info("state " + state + " printer state " + printerState);
	    	  	service.directIO(419,null, new Object[]{63,"logo/logo.bmp",true});
	        } catch (JposException e) {
	    	      Jhim.logJposException(e);
	    	      resetPrinter(null,null); 
	      
	        }
	      if (new File("logo/logobottom.bmp").exists())
	      {
	    	  Jhim.logger.info("Loading bottom logo...");
	    	  try {service.directIO(419, null, new Object[]{64,"logo/logobottom.bmp",true});}
	    	  catch (JposException e) {Jhim.logJposException(e); resetPrinter(null,null);};
	      }

	      try {
	    	      service.resetPrinter();
	    	      Jhim.logger.info("Trying to select logo to print on header...");
	    	      service.directIO(414, new int[]{63,1}, null);
	    	      service.beginNonFiscal();
	    	      Jhim.logger.info("Trying to print selected logo for header...");
	    	      service.directIO(415, new int[]{63,1}, null);
	    	      service.endNonFiscal();

	      }catch (JposException e) {
	    	  	Jhim.logJposException(e);
	    	  	resetPrinter(null,null);
	      }
	 }

	//DumpAll
	public static void DumpAll(JsonRootNode root,JhimRunner runner){
		// Prints an X report, which reads totals without closing the day.
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
	  try
	  {
		  service.printXReport();
	  } catch (JposException e) {
		  Jhim.logJposException(e);
		  resetPrinter(null,null);
	  }
	 }
	
	//DumpDates
	public static void DumpDates(JsonRootNode root,JhimRunner runner){
		// Appends 0000 and 2359 as the time part so the date range covers each day from its start
		// to 23:59.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
	  	Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
	  	String begin = jsonParms.getStringValue("begin")+"0000";
		String end = jsonParms.getStringValue("end")+"2359";
	  	try {
	  		service.printReport(FPTR_RT_DATE, begin, end);
	  	} catch (JposException e) {
	  		Jhim.logJposException(e);
	  		resetPrinter(null,null);
	  	}
	}
	
	//DumpClosures
	public static void DumpClosures(JsonRootNode root,JhimRunner runner){
		// Report type 1 is JavaPOS's ordinal type, so Begin and End are closure numbers passed as
		// strings.
		JsonNode jsonParms = (JsonNode) root.getNode("parms");
	  	int begin = Integer.parseInt(jsonParms.getNumberValue("Begin"));
		int end = Integer.parseInt(jsonParms.getNumberValue("End"));
	  	Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		  try {
			  service.printReport(1, Integer.toString(begin), Integer.toString(end));
		  } catch (JposException e) {
			  Jhim.logJposException(e);
			  resetPrinter(null,null);
		  }
	  }

	/**
	 * The date string is passed as given, and only while the fiscal day is not open.
	 */
	public static void SetDate(JsonRootNode root,JhimRunner runner) 
	{  
	    JsonNode jsonParms = (JsonNode) root.getNode("parms");
	    Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
	    String date = jsonParms.getStringValue("Date");
		try {
			if (service.getDayOpened()==false){
				service.setDate(date);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
		}
	}
	
	//StartNonFiscal
	public static void StartNonFiscal(JsonRootNode root,JhimRunner runner){
	// Opens the device if needed, then begins non-fiscal mode only when the service supports it;
	// otherwise it silently does nothing.
	if (checkOpenStatic()==false) return;
	resetIfNeeded();
	Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
	try {
		if (service.getCapNonFiscalMode()){
			service.beginNonFiscal();
		}
	    } catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
		}
	}
	public static void reprintLastReceipt(JsonRootNode root,JhimRunner runner){
	if (checkOpenStatic()==false) return;
	Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
	try {
		service.printDuplicateReceipt();
	    } catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
		}
	}
	/**
	 * Reads getData item 2 as the day total, divided by amountMultiplier; returns -1 after logging
	 * and resetting when the read fails.
	 */
	public static int fiscalTotal(){
		int[] opts = new int[2];
		String tot[] = new String[1];
		int dayTot = -1; 	
		try {
			service.getData(2, opts, tot);
			dayTot = Integer.parseInt(tot[0].trim()) / amountMultiplier;
		} catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
		}
		return dayTot;	
	}
	
	
	/**
	 * Reads getData item 3 as the current fiscal receipt number, or 0 on failure.
	 */
	public static int fiscalReceiptNumber(){
		int fReceiptNum = 0;
		String[] tot = new String[1];
		int[] opts = new int[2];
		try {
			service.getData(3, opts, tot);
			fReceiptNum = Integer.parseInt(tot[0].trim());
		} catch (JposException e) {
			Jhim.logJposException(e);
			resetPrinter(null,null);
			fReceiptNum = 0;
		}
		return fReceiptNum;	
	}
	
	//ReadFiscalGrandTotal
	public static void ReadFiscalGrandTotal(JsonRootNode root,JhimRunner runner){
		// Reads the grand total (getData item 8) as a long before narrowing it. Error 106 (JavaPOS
		// illegal) is logged without a reset, and the reply then carries 0.
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));	
		
		String tot[] = new String[1];
		int opts[] = new int[2];
		int sync = runner.getSync(root);
		int dayTot = 0;
		try {
			service.getData(8, opts, tot);
			Jhim.logger.info("Grand total read from printer: " + tot[0] );
			// the grand total may exceed the int range
			long tmpDayTot = Long.parseLong(tot[0].trim()) / amountMultiplier;
			 dayTot = (int) tmpDayTot;
	} catch (JposException e) {
			Jhim.logJposException(e);
			if (e.getErrorCode() == 106)
				{
				  Jhim.logger.info("getTotalizer() not supported for the moment. err. 106");
				  tot[0] = "0";
				}
					else resetPrinter(null,null);	
		}	
		if (sync!=0)  {
		      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","fiscalGrandTotal",sync,
	                  runner.jsonFactory.BuildParms(new ParmVal("FiscGrandTot",dayTot)));
		      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
		      runner.sendData(jsonString);
	       }  
	}
	
	//ReadFiscalTotal
		public static void ReadFiscalTotal(JsonRootNode root,JhimRunner runner){
			// Reads the day total (item 2) and refund total (item 4) and replies with both. If the
			// second read fails, the day total already read is still sent with refund 0.
			Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));	
			String tot[] = new String[1];
			int opts[] = new int[2];
			int sync = runner.getSync(root);
			int dayTot = 0;
			int refundTot = 0;
			
			try {
			    service.getData(2, opts, tot);
				dayTot = Integer.parseInt(tot[0].trim()) / amountMultiplier;
				service.getData(4, opts, tot) ;
				refundTot = Integer.parseInt(tot[0].trim()) / amountMultiplier;
		} catch (JposException e) {
				Jhim.logJposException(e);
			if (e.getErrorCode() == 106)
			 	{
			 	  Jhim.logger.info("getTotalizer() not supported for the moment. err. 106");
			 	  tot[0] = "0";
				} else resetPrinter(null,null);	
			}

			if (sync!=0)  {
			      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","fiscalTotal",sync,
		                  runner.jsonFactory.BuildParms(
		                  new ParmVal("FiscTot",dayTot),
		                  new ParmVal("RefundTot",refundTot)
		                  ));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			runner.sendData(jsonString);
			}  
		}

	    /**
	     * Reports getData item 7 plus one, e.g. 41 is sent as 42; a failure sends -1.
	     */
	    public static void ReadNumClosures(JsonRootNode root,JhimRunner runner){
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		String[] tot = new String[1];
		int[] opts = new int[2];
		int numClosures = -1;
		int sync = runner.getSync(root);
		try {
			service.getData(7, opts, tot);
		    numClosures = Integer.parseInt(tot[0].trim());
		    numClosures ++;	
		} catch (JposException e) {
		    Jhim.logJposException(e);
		    resetPrinter(null,null);
		    numClosures = -1;
		}
		if (sync!=0)  {
		      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","numClosures",sync,runner.jsonFactory.BuildParms(new ParmVal("numClosures",numClosures)));
		      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
		      runner.sendData(jsonString);
		}
      }

	    /**
	     * Replies with the serial from getData item 9, or "-" when the read fails.
	     */
	    public static void ReadSerialNumber(JsonRootNode root,JhimRunner runner){
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		String[] tot = new String[1];
		int[] opts = new int[2];
		String serialNumber  = "";
		int sync = runner.getSync(root);
		try {
		      service.getData(9, opts, tot);
		      serialNumber = tot[0];
		} catch (JposException e) {
		    Jhim.logJposException(e);
		    resetPrinter(null,null);
		    serialNumber = "-";
		}
		if (sync!=0)  {
		      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","serialNumber",sync,
                      runner.jsonFactory.BuildParms(new ParmVal("serialNumber",serialNumber)));
		      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
		      runner.sendData(jsonString);
		}
	    }
	    
	    /**
	     * Same read as ReadSerialNumber, returned to Header for the refund and void option
	     * strings.
	     */
	    public static String ReadSerialNumberForJhim(){
	    	String[] tot = new String[1];
			int[] opts = new int[2];
			String serialNumber  = "";
			try {
			      service.getData(9, opts, tot);
			      serialNumber = tot[0];
			} catch (JposException e) {
			    Jhim.logJposException(e);
			    resetPrinter(null,null);
			    serialNumber = "-";
			}
			return serialNumber;
	    }
	      
    //CheckZreadRequired
	public static void CheckZreadRequired(JsonRootNode root,JhimRunner runner){
		// Asks for the last Z-read date (date type 2) and replies zReadReq 1 when it lies more
		// than a day from the system time. If the date cannot be read or parsed, prnDate keeps the
		// current time, so the difference is 0 and 0 is reported.
		String[] lastZreadDate = new String[1];
	    SimpleDateFormat dateFormat = new SimpleDateFormat ("ddMMyyyyHHmm");
	    Date prnDate = new Date();
	    Date date = new Date();
	    String sysDate = dateFormat.format(date);
	    boolean zReadRequired = false;
	    int sync = runner.getSync(root);
	    try {
			service.setDateType(2);// date of last ZRead
			int dt = service.getDateType();
			Jhim.logger.info("getDateType returned "+dt);
			service.getDate(lastZreadDate);
			Jhim.logger.info("getDate returned "+lastZreadDate);
		} catch (JposException e) {
			Jhim.logger.warning("getDateType exception "+e.getMessage());
		}
		if (lastZreadDate[0]!=null){
			try {
				prnDate = dateFormat.parse(lastZreadDate[0]);
			} catch (ParseException e) {
				Jhim.logger.warning("Error parsing last ZREAD date: " + e.getMessage());
				 zReadRequired = false;
			}
		}
		Jhim.logger.info("System date="+sysDate+", Last ZREAD Printer date="+lastZreadDate[0]);
		long diff = Math.abs(date.getTime() - prnDate.getTime());
		if (diff>86400000) {
			Jhim.logger.warning("ZREAD is NOT executed since more than 1 day apart");
			zReadRequired = true;  
		} else { 
			Jhim.logger.info("NO need to perform ZREAD");;
		}
		if (sync!=0)  {
		      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","zReadRequiredResp",sync,runner.jsonFactory.BuildParms(new ParmVal("zReadReq",zReadRequired ? 1 : 0)));
		      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
		      runner.sendData(jsonString);
	    }
	}
	   
	//ReadFiscalReceiptNumber
		public static void ReadFiscalReceiptNumber(JsonRootNode root,JhimRunner runner){
			Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
			String[] tot = new String[1];
			int[] opts = new int[2];
			int fReceiptNum = 0;
			int sync = runner.getSync(root);
			try {
			      service.getData(3, opts, tot);
			      fReceiptNum = Integer.parseInt(tot[0].trim());
			} catch (JposException e) {
			    Jhim.logJposException(e);
			    resetPrinter(null,null);
			    fReceiptNum = 0;
			}
			if (sync!=0)  {
			      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","fiscReceiptNum",sync,
	                      runner.jsonFactory.BuildParms(new ParmVal("receiptNum",fReceiptNum)));
			      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			      runner.sendData(jsonString);
		}
	}
	
	//ReadNonFiscalReceiptNumber
		public static void ReadNonFiscalReceiptNumber(JsonRootNode root,JhimRunner runner){
			Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
			String[] tot = new String[1];
			int[] opts = new int[2];
			int nfReceiptNum = 0;
			int sync = runner.getSync(root);
			try {
			      service.getData(24, opts, tot);
			      nfReceiptNum = Integer.parseInt(tot[0].trim());
			} catch (JposException e) {
			    Jhim.logJposException(e);
			    resetPrinter(null,null);
			    nfReceiptNum = 0;
			}
			if (sync!=0)  {
			      String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","nonFiscReceiptNum",sync,
	                      runner.jsonFactory.BuildParms(new ParmVal("nfReceiptNum",nfReceiptNum)));
			      Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			      runner.sendData(jsonString);
		}
		}
	
	//ReadName
	public static void ReadName(JsonRootNode root,JhimRunner runner)
	{
		 // Replies with the device name cached when the service was opened, "unknown" before that.
		 Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root));	
		int sync = runner.getSync(root);
	    if (sync!=0)  {     
	    	String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","printerName",sync,
	                      runner.jsonFactory.BuildParms(
	                      new ParmVal("printerName",name)
	                      ));
	    	Jhim.logger.info("<<<=== To SAM: " + jsonString);  
	    	runner.sendData(jsonString);
	    }		   
	}
	
	//Fiscal or not
	public static void IsFiscal(JsonRootNode root,JhimRunner runner){
		// fiscal is always true here; rt comes from the shared config. The null runner check must
		// come first, because getSync needs it.
		if (runner==null){
			Jhim.logger.info("tsc IS NULL, operation NOT possible!"); 
			return;
		}

		int sync = runner.getSync(root);
		boolean isFiscalPrt = true;
		Jhim.logger.info("Received fiscal printer configuration request...");
		if (sync!=0)
	    { 
			Jhim.logger.info("Is fiscal printer? " + isFiscalPrt);	
			String jsonString = runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","isFiscal",sync,
	                  runner.jsonFactory.BuildParms(
	                		  new ParmVal("fiscal", isFiscalPrt),
	                		  new ParmVal("rt", Jhim.jhimCfg.isRTConfigured())));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			runner.sendData(jsonString);
		}	
	}

	//EndNonFiscal
	public static void EndNonFiscal(JsonRootNode root,JhimRunner runner){
	Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root)+'.'+runner.getMethod(root) );
		try {
			if (service.getCapNonFiscalMode()){
				service.endNonFiscal();
			}
		    } catch (JposException e) {
				Jhim.logJposException(e);
				resetPrinter(null,null);
			}
	}
	  
	  //PrintBarcode
	  public static void PrintBarcode(JsonRootNode root,JhimRunner runner){
		
		// Sends a barcode through directIO 204 as six objects: two-digit type, char size 1,
		// alignment 3, HRI 2, text and cut mode 1. When the config asks for QR codes, type 11
		// replaces the requested Type. It is skipped while a line error is pending, and a failure
		// is only logged without a reset.
		Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root) +'.'+runner.getMethod(root) );
		String charSize = "1";
		String alignment = "3";
		String hri = "2";
		int cutMode = 1;

		if (errorOnLinePrint){

			  Jhim.logger.warning("PrintBarcode command skipped because of error on line printing!");
			  return;

		  }

		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  int type;
		  if(Jhim.jhimCfg.getPrintQRcode())
		  {
			  type = 11;
		  }else
		  {
			  type = Integer.parseInt(jsonParms.getNumberValue("Type"));
		  }
		  String txt = jsonParms.getStringValue("Text");
		  Jhim.logger.info("Barcode sending DIRECTIO for barcode: " + txt);

	      try {
			  // "%02d" pads the type, e.g. 8 becomes "08".
			  service.directIO(204, null, new Object[]{String.format("%02d",type),charSize,alignment,hri,txt,cutMode});
	      }catch (JposException e) {
		     Jhim.logJposException(e);
	      }

	  }

	  
	  /* Splits a line of text on word boundaries into segments
	     no longer than printerWidth. Used by PrintCR.
	  */

	public static ArrayList<String> normalizeToPrinterwidth (String input) {
           
		
		 // The check counts the separating space even before the first word, so each line stays
		 // within printerWidth. With width 10, "one two three four" becomes "one two" (adding
		 // "three" would need 13) and "three four" (5 + 4 + 1 = 10). A word longer than the width
		 // is kept whole on its own line.
		 ArrayList<String> result = new ArrayList<>();
		 
		 if (input.length() <= printerWidth ) {
		        result.add(input);		       
		        return result;
		 }


		 String[] words = input.split("\\s+");
		 StringBuilder currentLine = new StringBuilder();
		 
		
		    for (String word : words) {
		        if (currentLine.length() + word.length() + 1 <= printerWidth) {
		            if (currentLine.length() > 0) {
		                currentLine.append(" ");
		            }
		            currentLine.append(word);
		        } else {
		            result.add(currentLine.toString()); // line width reached
		            currentLine = new StringBuilder(word); // Reset the running accumulation
		        }
		    }
		    
		    if (currentLine.length() > 0) {  // add reminder to list
		        result.add(currentLine.toString());
		    }
		    	    
		    return result;
     
	}
   
    // ************         inizio PrintCR              **********************
	
	
	  public static void PrintCR(JsonRootNode root,JhimRunner runner){
	      
		    // Prints free text wrapped to printerWidth. Inside a fiscal receipt the lines go out
		    // as receipt messages; anywhere else they are printed as normal receipt lines. A null
		    // Text returns before any printing.
		    String textToPrint;
	        ArrayList<String> lineToPrint = new ArrayList<>();
	        JsonNode jsonParms = (JsonNode) root.getNode("parms");
	        Jhim.logger.info(""+runner.getId(root)+'>'+runner.getObj(root) +'.'+runner.getMethod(root) );
	        try {
	        	//take whole string text from JSON
	             textToPrint = jsonParms.getStringValue("Text");
	             JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
	             Jhim.logger.info("## JsonNode=" + JSON_FORMATTER.format(root));
	             if (textToPrint == null) return;
	             lineToPrint = normalizeToPrinterwidth(textToPrint);
                 
	             int state = service.getState();
	   	   	  	 int printerState = service.getPrinterState();
	   	   	  	 Jhim.logger.info("state " + state + " printer state " + printerState);
	   	   	     if ((printerState == FPTR_PS_FISCAL_RECEIPT) || (printerState == FPTR_PS_FISCAL_RECEIPT_ENDING) || (printerState == FPTR_PS_FISCAL_RECEIPT_TOTAL)){
	            	   	 
	            	   	 // In the ending or total phase, directIO 421 is sent once per receipt
	            	   	 // before the first trailer message; the flag stops a second send until
	            	   	 // EndTrans or resetPrinter clears it.
	            	   	 if(additionalTrailerInitialized == false && (printerState == FPTR_PS_FISCAL_RECEIPT_ENDING || printerState == FPTR_PS_FISCAL_RECEIPT_TOTAL)){
		       				  	service.directIO(421, null, null);
		       				  	additionalTrailerInitialized = true;
		       			  	}
		       			  	for (int y = 0; y<lineToPrint.size(); y++) {
		       			  		Jhim.logger.info("printRecMessage ["+lineToPrint.get(y)+"]");
		       			  		service.printRecMessage(lineToPrint.get(y));
		       			  	 }
		       	   
	            }
            	else {
                	for (int y = 0; y<lineToPrint.size(); y++) {
                		service.printNormal(FPTR_S_RECEIPT, lineToPrint.get(y));
              		  
    	            }
                		  
            		  
             }
          
	     } catch (JposException e) {
	             Jhim.logJposException(e);
	             resetPrinter(null,null);
	             // A failed text line blocks Total and PrintBarcode only when the non-fiscal-line
	             // check is on; Header turns it on for every Type except 4.
	             if (Jhim.jhimCfg.isCheckNonFiscLinesErr()){
	             		errorOnLinePrint = true;
	              }
	     }

	  }
	  // ******            end  PrintCR                   *********************
	    
	  // ******  inizio    PrintCRSpecial  *********************
	  
	  private static final Character cESC = new Character((char) 0x1B);
	
	  /**
	   * Prints one line wrapped in a JavaPOS escape sequence and ends it with ESC|N to restore
	   * normal print. Only one style applies, checked in order: bold, compressed, double height
	   * plus width, double height, double width. All four numeric parameters must be present, or
	   * parsing throws before printing.
	   */
	  public static void PrintCRSpecial(JsonRootNode root,JhimRunner runner){
		  String line = "";
		  String escapeSeq = "";
		  String restoreNormal  = cESC + "|N";
		  Jhim.logger.info("" + runner.getId(root) + '>' + runner.getObj(root) + '.' + runner.getMethod(root));
		  JsonNode jsonParms = (JsonNode) root.getNode("parms");
		  line = jsonParms.getStringValue("Text");
		  int bold = Integer.parseInt(jsonParms.getNumberValue("Bold"));
		  int doubleheight = Integer.parseInt(jsonParms.getNumberValue("Doubleheight"));
		  int compressed = Integer.parseInt(jsonParms.getNumberValue("Compressed"));
		  
		  
		  int doublewidth = Integer.parseInt(jsonParms.getNumberValue("Doublewidth"));
		  
		  
		  if(bold == 1) {  
			  escapeSeq = cESC + "|bC";
		  }else if(compressed == 1){
			  escapeSeq = cESC + "|6T";
		  }else if(doubleheight ==1 && doublewidth== 1){
			  escapeSeq= cESC + "|4C";
		  }else if(doubleheight ==1) { 
			  escapeSeq = cESC + "|3C";
			  
		  }else if(doublewidth== 1) { 
			  escapeSeq = cESC + "|2C";
		  }
		  // With Bold 1, "SALE" becomes ESC + "|bC" + "SALE" + ESC + "|N"; with no flag set only
		  // the trailing restore is added.
		  String data = String.format("%s%s%s", escapeSeq, line, restoreNormal);
		  try {
			  service.printNormal(FPTR_S_RECEIPT, data);
		  } catch (JposException e) {
			  Jhim.logJposException(e);
			  resetPrinter(null, null);
			  if (Jhim.jhimCfg.isCheckNonFiscLinesErr()) {
				  errorOnLinePrint = true;
			  }
		  }
	    } 
	  
	
	// **********************     fine PrintCRSpecial   ********************************************************
	  
	/** 
	 *  Direct IO event listener.
	 *  @param e DirectIOEvent.
	 */
    @Override
	public void directIOOccurred(DirectIOEvent e) {
		// Handles driver events by number: 5 updates printerWidth, which later centring and
		// wrapping use; 2 stores the last printed line; 1 logs the exception the driver sends.
		// Events 3 and 4 are accepted without effect, and any other number is logged as unknown.
		switch (e.getEventNumber()){
		
		case 5:
			printerWidth = e.getData();
			BaseElvis.logger.info("printerWidth:"+printerWidth );
			break;
    	
		case 2:
			setLastPrintedLine((String)e.getObject());
			BaseElvis.logger.info("setLastPrintedLine:"+getLastPrintedLine());
			break;
			
    	case 3:
		    break;
		
    	case 4:
    		{
    			String text = (String) e.getObject();
    			break;
    		}
		
    	case 1:
		    Exception exception = (Exception) e.getObject();
		    BaseElvis.logger.severe("Exception from printer driver");
		    BaseElvis.logger.logException(exception);
		    break;
		     
    	default:
		    BaseElvis.logger.severe("Unknown DirectIOEvent " + e.getEventNumber());
		}
    }  
    
    //statusUpdateOccurred
    @Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
	    // Updates prtStatus bits from JavaPOS status codes, then sends the whole mask to
	    // jLock.lastClient, not the active client used elsewhere. Power online (2001) re-enables
	    // the device and sets bit 31; power off or offline (2002–2004) disables it and clears bit
	    // 31 with the Integer.MAX_VALUE mask. Codes not listed leave the mask unchanged but still
	    // trigger a report.
	    String statusDescr = "n/a";

	    int status = e.getStatus();
	    BaseElvis.logger.info("|STAT -"+"|Printer Status before the switch: " + status);
	    
	    switch (status)
	    {
		    case 11: prtStatus |= 1; statusDescr = "(Cover Open)"; break;
		    case 12: prtStatus &= ~1; statusDescr = "(Cover ok)"; break;
		    case 21: prtStatus |= 0x10; statusDescr = "(Journal Empty)"; break;
	 		case 22: prtStatus |= 8; statusDescr = "(Journal near empty)"; break;
		    case 23: prtStatus &= ~0x18;statusDescr = "(paper OK)"; break;
		    case 24: prtStatus |= 4; statusDescr = "(Receipt paper end)"; break;  
		    // Receipt-low first clears both receipt bits (~6) and then sets bit 1, so a mask of
		    // 0x4 (empty) becomes 0x2.
		    case 25: prtStatus &= ~6;prtStatus |=2; statusDescr = "(Receipt paper low)"; break;
		    case 26: prtStatus &= ~6; statusDescr = "(Receipt paper OK)"; break;
		    case 27: prtStatus |= 0x40; statusDescr = "(Slip paper empty)"; break;
		    case 28: prtStatus |= 0x20; statusDescr = "(Slip paper low)"; break;
		    case 29: prtStatus &= ~0x60; statusDescr = "(Slip paper OK)"; break;
		    case 2001: 
		    	try {
		    		service.setDeviceEnabled(true);
		    	}catch(Exception e1){
		    		Jhim.logger.info("Printer online. Error enabling: " + e1.toString());
		    	}
		    	prtStatus |= Integer.MIN_VALUE;
		    	statusDescr = "(Online)";
		    	break;
		    case 2002:
		    case 2003:
		    case 2004: 
		    	try {
		    		service.setDeviceEnabled(false);
		    	}catch(Exception e2){
		    		Jhim.logger.info("Printer off or offline. Error disabling: " + e2.toString());
		    		
		    	}
		    	prtStatus &= Integer.MAX_VALUE;
		    	statusDescr = "(Offline)";
		    	break;
		    default:
		    	break;
	   }
       Jhim.logger.info("Printer status=" + status + " " + statusDescr);
       
	    JhimRunner t = jLock.lastClient;
	    if (t!=null){
	    	
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","statusUpdate",1,
					t.jsonFactory.BuildParms(
						new ParmVal("PrinterStatus", prtStatus)));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			t.sendData(jsonString); 
			}
		else Jhim.logger.info("no active client");
		
	    	  	
	    } 
    
    //outputCompleteOccurred
    @Override
	public void outputCompleteOccurred(OutputCompleteEvent e) {
	    // Forwards the output id and the event's text to the active client, if any.
	    Jhim.logger.info(e.toString());
	    JhimRunner t = jLock.getActiveClient();
	    if (t!=null){
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","outPutComplete",1,
					t.jsonFactory.BuildParms(
							new ParmVal("OutputID", e.getOutputID()),
							new ParmVal("OutputMsg", e.toString())));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);  
			t.sendData(jsonString);
	    }
    }
    
    //errorOccurred
    @Override
	public void errorOccurred(ErrorEvent e) {
	    // Forwards the error and extended codes with the event text to the active client; nothing
	    // is sent when no client is active.
	    Jhim.logger.info(e.toString());
	    JhimRunner t = jLock.getActiveClient();
	    if (t!=null){
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent","errorOccurred",1,
					t.jsonFactory.BuildParms(
							new ParmVal("ErrID", e.getErrorCode()),
							new ParmVal("ExtErrID", e.getErrorCodeExtended()),
							new ParmVal("ErrMsg", e.toString())));
			Jhim.logger.info(jsonString );
			Jhim.logger.warning("<<<=== To SAM: " + jsonString);  
			t.sendData(jsonString);
	    }
    }
    
    
	/**
	 * Closes the service and logs any failure.
	 */
	@Override
	public void close() {
		try {
			service.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}
	}
	
	/**
	 * Reloads the hard totals and prints each category with its items on a non-fiscal document.
	 * Only after a successful print is htotals.json renamed, so a print error leaves the file in
	 * place.
	 */
	public static void printHardTotals(JsonRootNode root,JhimRunner runner){
		
		BaseElvis.logger.info("I SHOULD PRINT HARD TOTALS");
		HardTot.load();
	
		HTCategory[] htc = HardTot.getCategories();

		try {
			service.beginNonFiscal();

			for(int i=0;i<htc.length;i++){
				service.printNormal(FPTR_S_RECEIPT, htc[i].descr);
				for (int y=0; y<htc[i].val.length;y++)
				{
					long amtValue = htc[i].val[y].amt;
					// Descriptions are padded or cut to 27 chars and amounts to 10, e.g. a 30-char
					// description loses its last 3.
					service.printNormal(FPTR_S_RECEIPT, String.format("   %-27.27s %10.10s", htc[i].val[y].descr, formatAmount(amtValue)));
				}
				
			}


			service.endNonFiscal();
			
		}catch (JposException e) {
	      BaseElvis.logger.severe("Error printing HardTotals: " + e.getMessage());
	      resetPrinter(null,null);
	      return;
	   }

	   renameFile("htotals.json");
		
	}
	/**
	 * When decimals are configured, it splits the amount by the divisor and pads the fraction to
	 * hTotDecPos digits before cutting it to hTotDecPosPrinted. With divisor 100, two decimals and
	 * ",": -1234 gives "-12,34" and 5 gives "0,05". Without decimals it returns the plain
	 * quotient.
	 */
	public static String formatAmount(long amount)
	{
		if (JhimConfig.hTotDecPos >0)
		{
			boolean isNeg = false;
			if (amount < 0){isNeg = true; amount = -amount;}
			// Decimal handling based on hTotDecPos>0
			String strDec = Long.toString(amount % JhimConfig.hTotCurDivisor);
			while(strDec.length()<JhimConfig.hTotDecPos) strDec = "0"+strDec;
			if (strDec.length()>JhimConfig.hTotDecPosPrinted) strDec = strDec.substring(0, JhimConfig.hTotDecPosPrinted);
			return String.format("%s%d%s%s", isNeg?"-":"", amount/JhimConfig.hTotCurDivisor,JhimConfig.hTotStrDecpoint,strDec);
		}
		else return Long.toString(amount/JhimConfig.hTotCurDivisor);
	}
	
		// Renames the file adding the day of month as suffix (".DD"),
		// replacing a previous backup with the same suffix
		public static void renameFile(String file_path){
			// The suffix is the day of the month, so "htotals.json" printed on the 7th becomes
			// "htotals.json.7". The backup from the same day of an earlier month is deleted first
			// so the rename can succeed.
			String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			LocalDate currentDate = LocalDate.parse(timeStamp);
			int day = currentDate.getDayOfMonth();
			
			File file = new File(file_path);
			String pathname = null;
			File file2 = null;
			file2 = new File(file_path+"."+day);
			if (file2.exists()){
				try {
					pathname = file2.getCanonicalPath();
				} catch (IOException e) {
					pathname = "";
				}
				Jhim.logger.warning("File " + pathname + " esiste già, verrà cancellato ");
				file2.delete();
			}
			
			boolean success = file.renameTo(file2);
			if (!success){
				  Jhim.logger.warning("Errore Renaming file ");
			}
		}
	
	/**
	 * Sends the header text through directIO 0 with code 10003 followed by bold, double width,
	 * double height and the line number; failures are only logged.
	 */
	public static void setIternationalPrinterHeader(String txt, int bold, int dw, int dh, int line) {
	        int[] comando = {10003, bold, dw, dh, line};
			try{
				  service.directIO(0, comando, new StringBuffer(txt));	  
			}catch (JposException e) {
				  Jhim.logJposException(e);
				  
			}
	}

	/**
	 * @param fp fiscal printer
	 * @param vatInfo VAT index
	 * @return VAT value
	 * @throws JposException
	 */
	
	public static String getVatValueExtend(FiscalPrinter fp, int vatInfo) throws JposException
    {
       
        // Asks through directIO 208 for the value behind one VAT index and returns the first slot
        // of the result array cast to String.
        Object[] vatValueExtend = new Object[1];
        service.directIO(208, new int[] {vatInfo}, vatValueExtend);
        return (String)vatValueExtend[0];
    }
	
	/**
	 * Reads the property set from the database and keeps the "portType" and "ipAddress" values.
	 * isEth becomes true whenever the load succeeds, even if no ipAddress was found.
	 */
	private void loadConfig() {
		LoadPropFromDb fpPropFromDB = new LoadPropFromDb();
		
		boolean propLoadSuccess = fpPropFromDB.LoadProproperties("epson-fiscal-printer.properties","JHIM",null,BaseElvis.logger);
		if(propLoadSuccess) {
			for(int i = 0; i < fpPropFromDB.properties.length; i++) {
				
				String value = fpPropFromDB.properties[i].sz_value;
			    if(value != null) {
			    	 try {
			    		switch (fpPropFromDB.properties[i].sz_property_key) {
				         case "portType":
				        	_portType = value;
				        	BaseElvis.logger.info("Port type: " + _portType);
				            break;
				           
				         case "ipAddress":
				        	_ipAddress = value;
				            break;
				            
			           }
			    	}catch (Exception e) {
			    		continue;
			    	}
			       
		       }
			}
			
			isEth = true;
        }
	}
	
	/**
	 * Returns 1 when the query fails.
	 */
	@Override
	public int getPrinterState(){
		try {
			return fp.getPrinterState();
		} catch (JposException e) {
			Jhim.logJposException(e);
			return 1;
		}
	}

	@Override
	public boolean GetDrawerOpened() {
		return false;
	}
}
