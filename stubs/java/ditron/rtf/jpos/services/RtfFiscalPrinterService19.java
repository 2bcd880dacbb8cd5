/*
 * Stand-in for the RT fiscal printer maker's JavaPOS fiscal-printer service
 * (ditron.rtf.jpos.services.RtfFiscalPrinterService19, in the maker's jar, not served by any registry),
 * which in the shop talks over TCP to the printer named in the connection string. The maker's wire
 * protocol is not known here, so this class is the printer: it keeps the fiscal memory (receipt, Z and
 * non-fiscal counters, day, refund and grand totals, the day-open flag, header, trailer and VAT lines)
 * in memory and in a state file next to the journal, and writes every printed document to the journal
 * file (system property stubs.fiscal.journal, default /tmp/jhim-fiscal-journal.txt). Amounts are in
 * cents (the caller's amountMultiplier is 1, getAmountDecimalPlaces 2). Events go to the EventCallbacks
 * given to open: DirectIOEvent 5 (line width) when enabled, 2 (last printed line) after each document,
 * StatusUpdateEvent 2001 when enabled with power notification on.
 * Only the members JHIM calls are here (jhim.ditron.DitronPrinter; jpos.FiscalPrinter of stubs/java).
 */
package ditron.rtf.jpos.services;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jpos.FiscalPrinterConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class RtfFiscalPrinterService19 extends RtfService implements FiscalPrinterConst {

	static final int WIDTH = 42;
	private static final int DESCRIPTION_LENGTH = 38;
	private static final int VAT_RATES = 5;
	private static final SimpleDateFormat DATE = new SimpleDateFormat("ddMMyyyyHHmm");

	private static final File journal = new File(System.getProperty("stubs.fiscal.journal", "/tmp/jhim-fiscal-journal.txt"));
	private static final File stateFile = new File(journal.getPath() + ".state");
	/** The fiscal memory: one simulated printer per JVM, kept across restarts in stateFile. */
	private static final Properties memory = new Properties();
	private static final List<String> lastReceipt = new ArrayList<>();

	private enum Doc { SALE, REFUND, VOID, NONFISCAL }

	private RtfJposServiceSettings settings;
	private boolean powerNotify, training, voided;
	private int printerState = FPTR_PS_MONITOR;
	private int dateType = FPTR_DT_RTC;
	private Doc doc;
	private final List<String> lines = new ArrayList<>();
	private long amount, paid;
	private String preLine, postLine, additionalHeader;
	private long refunded;
	private int selectedLogo;

	static {
		if (stateFile.exists())
			try (FileReader r = new FileReader(stateFile)) {
				memory.load(r);
			} catch (IOException e) {
				throw new IllegalStateException("fiscal memory " + stateFile + " not readable", e);
			}
		else
			memory.setProperty("lastZ", DATE.format(new Date()));
	}

	@Override
	public void open(String connInfo, EventCallbacks callbacks, RtfJposServiceSettings settings) throws JposException {
		super.open(connInfo, callbacks, settings);
		this.settings = settings;
	}

	public void release() throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "not claimed");
		enabled = false;
		claimed = false;
	}

	@Override
	public void setDeviceEnabled(boolean on) throws JposException {
		boolean wasEnabled = enabled;
		super.setDeviceEnabled(on);
		if (on && !wasEnabled) {
			EventCallbacks cb = callbacks;
			ServiceEvents.fire(() -> cb.fireDirectIOEvent(new DirectIOEvent(this, 5, WIDTH, null)));
			if (powerNotify)
				ServiceEvents.fire(() -> cb.fireStatusUpdateEvent(new StatusUpdateEvent(this, JPOS_SUE_POWER_ONLINE)));
		}
	}

	/**
	 * Power notification can be set here at any time, and the value is never checked. Under
	 * UnifiedPOS, PowerNotify is writable only while the device is disabled, so setting it on an
	 * enabled device throws.
	 */
	public void setPowerNotify(int notify) throws JposException {
		powerNotify = notify == JPOS_PN_ENABLED;
	}

	public int getCapPowerReporting() throws JposException {
		return JPOS_PR_STANDARD;
	}

	public boolean getCapDoubleWidth() throws JposException {
		return true;
	}

	public boolean getCapNonFiscalMode() throws JposException {
		return true;
	}

	public boolean getCapPostPreLine() throws JposException {
		return true;
	}

	public boolean getCapPredefinedPaymentLines() throws JposException {
		return true;
	}

	public boolean getCapTotalizerType() throws JposException {
		return true;
	}

	public String getPredefinedPaymentLines() throws JposException {
		return "0,1,2,3,4,5";
	}

	/**
	 * The totalizer type is ignored apart from the ready check. Under UnifiedPOS it selects which
	 * totalizer later getTotalizer calls read.
	 */
	public void setTotalizerType(int type) throws JposException {
		ready();
	}

	public int getAmountDecimalPlaces() throws JposException {
		return 2;
	}

	public int getDescriptionLength() throws JposException {
		return DESCRIPTION_LENGTH;
	}

	public int getMessageLength() {
		return WIDTH;
	}

	public int getNumVatRates() throws JposException {
		return VAT_RATES;
	}

	public String getPhysicalDeviceName() throws JposException {
		return "RT printer (simulated)";
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return "Simulated RT fiscal printer at " + connInfo + ", journal " + journal;
	}

	public int getState() {
		return connInfo == null ? JPOS_S_CLOSED : JPOS_S_IDLE;
	}

	public int getPrinterState() throws JposException {
		return printerState;
	}

	public boolean getDayOpened() throws JposException {
		ready();
		return flag("dayOpened");
	}

	public boolean getCoverOpen() throws JposException {
		// The cover, receipt-empty and near-end sensors always read false in this stub, even while
		// a document is printing. Under UnifiedPOS these properties report the printer's actual
		// cover and paper sensors.
		ready();
		return false;
	}

	public boolean getRecEmpty() throws JposException {
		ready();
		return false;
	}

	public boolean getRecNearEnd() throws JposException {
		ready();
		return false;
	}

	public boolean getTrainingModeActive() throws JposException {
		return training;
	}

	public void beginTraining() throws JposException {
		monitor();
		training = true;
	}

	public void endTraining() throws JposException {
		monitor();
		training = false;
	}

	public void resetPrinter() throws JposException {
		ready();
		if (doc != null && doc != Doc.NONFISCAL)
			lines.add("*** ANNULLATO ***");
		if (doc != null)
			print(doc == Doc.NONFISCAL ? "DOCUMENTO GESTIONALE (interrotto)" : "DOCUMENTO ANNULLATO");
		doc = null;
		printerState = FPTR_PS_MONITOR;
	}

	// ---- fiscal receipt

	public void beginFiscalReceipt(boolean printHeader) throws JposException {
		// printHeader is ignored: begin always copies the stored header lines into the document.
		// Under UnifiedPOS this argument decides whether the receipt header is printed.
		begin(Doc.SALE, null);
	}

	private void begin(Doc kind, String reference) throws JposException {
		monitor();
		doc = kind;
		lines.clear();
		for (int i = 1; i <= 10; i++)
			if (memory.getProperty("header." + i) != null)
				lines.add(memory.getProperty("header." + i));
		if (kind != Doc.NONFISCAL)
			lines.add(kind == Doc.SALE ? "DOCUMENTO COMMERCIALE" : kind == Doc.REFUND ? "DOCUMENTO COMMERCIALE per RESO MERCE"
					: "DOCUMENTO COMMERCIALE per ANNULLAMENTO");
		if (reference != null)
			lines.add(reference);
		if (additionalHeader != null && kind != Doc.NONFISCAL)
			lines.add(additionalHeader);
		additionalHeader = null;
		amount = 0;
		paid = 0;
		refunded = 0;
		voided = false;
		printerState = kind == Doc.NONFISCAL ? FPTR_PS_NONFISCAL : FPTR_PS_FISCAL_RECEIPT;
	}

	public void setAdditionalHeader(String text) throws JposException {
		if (inReceipt())
			lines.add(text);
		else
			additionalHeader = text;
	}

	public void setPreLine(String text) throws JposException {
		preLine = text;
	}

	public void setPostLine(String text) throws JposException {
		postLine = text;
	}

	public void printRecItem(String descr, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
		long line = price != 0 ? price : unitPrice * (quantity == 0 ? 1000 : quantity) / 1000;
		String unit = unitName == null ? "" : " " + unitName.trim();
		itemLine(descr + (quantity != 0 && quantity != 1000 ? " x" + qty(quantity) + unit : ""), line, vatInfo);
	}

	public void printRecVoidItem(String descr, long amt, int quantity, int adjustmentType, long adjustment, int vatInfo) throws JposException {
		itemLine("STORNO " + descr, -Math.abs(amt), vatInfo);
	}

	public void printRecItemAdjustment(int adjustmentType, String descr, long amt, int vatInfo) throws JposException {
		itemLine(descr, adjustmentType == FPTR_AT_AMOUNT_SURCHARGE ? Math.abs(amt) : -Math.abs(amt), vatInfo);
	}

	public void printRecRefund(String descr, long amt, int vatInfo) throws JposException {
		itemLine("RESO " + descr, -Math.abs(amt), vatInfo);
		refunded += Math.abs(amt);
	}

	private void itemLine(String descr, long amt, int vatInfo) throws JposException {
		if (printerState != FPTR_PS_FISCAL_RECEIPT)
			throw wrongState();
		if (preLine != null)
			lines.add(preLine);
		lines.add(row(descr, String.format("%s  V%d", money(amt), vatInfo)));
		if (postLine != null)
			lines.add(postLine);
		preLine = postLine = null;
		amount += amt;
	}

	public void printRecSubtotal(long amt) throws JposException {
		if (!inReceipt())
			throw wrongState();
		lines.add(row("SUBTOTALE", money(amount)));
	}

	public void printRecSubtotalAdjustment(int adjustmentType, String descr, long amt) throws JposException {
		if (!inReceipt())
			throw wrongState();
		long a = adjustmentType == FPTR_AT_AMOUNT_SURCHARGE ? Math.abs(amt) : -Math.abs(amt);
		lines.add(row(descr, money(a)));
		amount += a;
	}

	public void printRecTotal(long total, long payment, String description) throws JposException {
		if (printerState != FPTR_PS_FISCAL_RECEIPT && printerState != FPTR_PS_FISCAL_RECEIPT_TOTAL)
			throw wrongState();
		if (paid == 0)
			lines.add(row("TOTALE COMPLESSIVO", money(amount)));
		lines.add(row("PAGAMENTO " + description, money(payment)));
		paid += payment;
		long due = Math.abs(amount); // a refund's amount is negative, what it pays out is not
		if (paid >= due) {
			if (paid > due)
				lines.add(row("RESTO", money(paid - due)));
			printerState = FPTR_PS_FISCAL_RECEIPT_ENDING;
		} else
			printerState = FPTR_PS_FISCAL_RECEIPT_TOTAL;
	}

	public void printRecNotPaid(String description, long amt) throws JposException {
		printRecTotal(amount, amt, "NON RISCOSSO " + description);
	}

	public void printRecMessage(String message) throws JposException {
		if (!inReceipt())
			throw wrongState();
		lines.add(message);
	}

	public void printRecVoid(String description) throws JposException {
		if (!inReceipt())
			throw wrongState();
		lines.add(description);
		lines.add("*** ANNULLATO ***");
		voided = true;
		printerState = FPTR_PS_FISCAL_RECEIPT_ENDING;
	}

	public void endFiscalReceipt(boolean printHeader) throws JposException {
		if (printerState != FPTR_PS_FISCAL_RECEIPT_ENDING)
			throw wrongState();
		if (voided || training) {
			print(training ? "DOCUMENTO DI PROVA - NON FISCALE" : "DOCUMENTO ANNULLATO");
		} else {
			int n = count("receiptNumber") + 1;
			memory.setProperty("receiptNumber", Integer.toString(n));
			String total = doc == Doc.SALE ? "dayTotal" : doc == Doc.REFUND ? "refundTotal" : "voidTotal";
			add(total, amount);
			if (doc == Doc.SALE)
				add("grandTotal", amount);
			add("refundTotal", refunded);
			memory.setProperty("dayOpened", "true");
			for (int i = 1; i <= 10; i++)
				if (memory.getProperty("trailer." + i) != null)
					lines.add(memory.getProperty("trailer." + i));
			lines.add(String.format("DOCUMENTO N. %04d-%04d", count("zCount") + 1, n));
			lastReceipt.clear();
			lastReceipt.addAll(lines);
			print(null);
		}
		doc = null;
		printerState = FPTR_PS_MONITOR;
	}

	public void printDuplicateReceipt() throws JposException {
		monitor();
		if (lastReceipt.isEmpty())
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "no receipt to copy");
		lines.clear();
		lines.add("*** COPIA ***");
		lines.addAll(lastReceipt);
		print("COPIA DOCUMENTO COMMERCIALE");
	}

	// ---- non-fiscal documents and reports

	public void beginNonFiscal() throws JposException {
		begin(Doc.NONFISCAL, null);
	}

	public void printNormal(int station, String data) throws JposException {
		if (printerState == FPTR_PS_MONITOR)
			throw wrongState();
		lines.add(data.replace("\u001b", "<ESC>"));
	}

	public void endNonFiscal() throws JposException {
		if (printerState != FPTR_PS_NONFISCAL)
			throw wrongState();
		add("nonFiscalNumber", 1);
		lines.add(String.format("DOCUMENTO GESTIONALE N. %04d", count("nonFiscalNumber")));
		print(null);
		doc = null;
		printerState = FPTR_PS_MONITOR;
	}

	public void printXReport() throws JposException {
		monitor();
		lines.clear();
		totals();
		print("LETTURA GIORNALIERA (X)");
	}

	public void printZReport() throws JposException {
		monitor();
		int z = count("zCount") + 1;
		lines.clear();
		lines.add(String.format("CHIUSURA GIORNALIERA N. %04d", z));
		totals();
		lines.add("invio chiusura: " + (settings != null && settings.sendZAE ? "si" : "no") + ", lotteria: "
				+ (settings != null && settings.sendLotteriaAEOnClosure ? "si" : "no"));
		String now = now();
		memory.setProperty("z." + z, now + ";" + count("dayTotal") + ";" + count("refundTotal"));
		memory.setProperty("zCount", Integer.toString(z));
		memory.setProperty("lastZ", now);
		for (String k : new String[] { "dayTotal", "refundTotal", "voidTotal", "receiptNumber" })
			memory.setProperty(k, "0");
		memory.setProperty("dayOpened", "false");
		print("CHIUSURA GIORNALIERA (Z)");
	}

	private void totals() {
		lines.add(row("TOTALE GIORNALIERO", money(count("dayTotal"))));
		lines.add(row("TOTALE RESI", money(count("refundTotal"))));
		lines.add(row("TOTALE ANNULLI", money(count("voidTotal"))));
		lines.add(row("DOCUMENTI COMMERCIALI", Integer.toString(count("receiptNumber"))));
		lines.add(row("GRAN TOTALE", money(Long.parseLong(memory.getProperty("grandTotal", "0")))));
	}

	/** Closures from begin to end, by number (FPTR_RT_ORDINAL) or by date (FPTR_RT_DATE, ddMMyyyyHHmm). */
	public void printReport(int reportType, String startNum, String endNum) throws JposException {
		monitor();
		lines.clear();
		lines.add("LETTURA MEMORIA FISCALE " + startNum + " - " + endNum);
		for (int z = 1; z <= count("zCount"); z++) {
			String[] c = memory.getProperty("z." + z, "").split(";");
			if (c.length < 3)
				continue;
			boolean in;
			try {
				in = reportType == FPTR_RT_DATE
						? !DATE.parse(c[0]).before(DATE.parse(startNum)) && !DATE.parse(c[0]).after(DATE.parse(endNum))
						: z >= Integer.parseInt(startNum.trim()) && z <= Integer.parseInt(endNum.trim());
			} catch (ParseException | NumberFormatException e) {
				throw new JposException(JPOS_E_ILLEGAL, "bad report range " + startNum + " - " + endNum);
			}
			if (in)
				lines.add(String.format("Z %04d %s %s", z, c[0], money(Long.parseLong(c[1]))));
		}
		print("REPORT");
	}

	// ---- data, date, header and VAT

	public void getData(int dataItem, int[] optArgs, String[] data) throws JposException {
		ready();
		switch (dataItem) {
		case FPTR_GD_DAILY_TOTAL: data[0] = Integer.toString(count("dayTotal")); break;
		case FPTR_GD_RECEIPT_NUMBER: data[0] = Integer.toString(count("receiptNumber")); break;
		case FPTR_GD_REFUND: data[0] = Integer.toString(count("refundTotal")); break;
		case FPTR_GD_Z_REPORT: data[0] = Integer.toString(count("zCount")); break;
		case FPTR_GD_GRAND_TOTAL: data[0] = memory.getProperty("grandTotal", "0"); break;
		case FPTR_GD_PRINTER_ID: data[0] = serialNumber(); break;
		case FPTR_GD_NONFISCAL_REC: data[0] = Integer.toString(count("nonFiscalNumber")); break;
		case 99999: data[0] = journalStatus(); break;
		default: throw new JposException(JPOS_E_ILLEGAL, "data item " + dataItem + " not supported");
		}
	}

	/** Serial number: "99SIM" and the port number of the connection string. */
	private String serialNumber() {
		String port = "0";
		for (String kv : connInfo.split(";"))
			if (kv.startsWith("portNumber="))
				port = kv.substring(11).replaceAll("\\D", "");
		return String.format("99SIM%06d", Integer.parseInt("0" + port) % 1000000);
	}

	/**
	 * Journal status as DitronPrinter.journalStatus reads it: 5 reserved digits, operator (5), state (6),
	 * percentage used (7-8, journal file against 10 MB), card sequence (9-10), size class (11).
	 */
	private String journalStatus() {
		long used = Math.min(99, journal.length() * 100 / (10L << 20));
		return String.format("00000%d%d%02d%02d%d", 0, 0, used, 1, 1);
	}

	/**
	 * Only the RTC and EOD date types are accepted; every other type throws. UnifiedPOS defines
	 * further date types, such as those for configuration and VAT changes.
	 */
	public void setDateType(int type) throws JposException {
		if (type != FPTR_DT_RTC && type != FPTR_DT_EOD)
			throw new JposException(JPOS_E_ILLEGAL, "date type " + type + " not supported");
		dateType = type;
	}

	public int getDateType() throws JposException {
		return dateType;
	}

	public void getDate(String[] date) throws JposException {
		ready();
		date[0] = dateType == FPTR_DT_EOD ? memory.getProperty("lastZ") : now();
	}

	public void setDate(String date) throws JposException {
		ready();
		if (flag("dayOpened"))
			throw wrongState();
		try {
			memory.setProperty("clockOffset", Long.toString(DATE.parse(date).getTime() - System.currentTimeMillis()));
		} catch (ParseException e) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_DATE, "bad date " + date);
		}
		save();
	}

	/**
	 * doubleWidth is ignored, and stored lines print at normal width, although getCapDoubleWidth
	 * reports true. Under UnifiedPOS, with that capability present, the flag prints the header or
	 * trailer line in double width.
	 */
	public void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
		setLine("header.", lineNumber, text);
	}

	public void setTrailerLine(int lineNumber, String text, boolean doubleWidth) throws JposException {
		setLine("trailer.", lineNumber, text);
	}

	private void setLine(String kind, int n, String text) throws JposException {
		ready();
		if (n < 1 || n > 10)
			throw new JposException(JPOS_E_ILLEGAL, kind + n + " out of range");
		if (flag("dayOpened"))
			throw wrongState();
		memory.setProperty(kind + n, text);
		save();
	}

	public void setVatValue(int vatId, String vatValue) throws JposException {
		if (vatId < 1 || vatId > VAT_RATES)
			throw new JposException(JPOS_E_ILLEGAL, "VAT " + vatId + " out of range");
		memory.setProperty("vatNew." + vatId, vatValue.trim());
	}

	public void setVatTable() throws JposException {
		monitor();
		if (flag("dayOpened"))
			throw wrongState();
		for (int i = 1; i <= VAT_RATES; i++)
			if (memory.getProperty("vatNew." + i) != null)
				memory.setProperty("vat." + i, (String) memory.remove("vatNew." + i));
		save();
	}

	// ---- direct I/O

	/**
	 * The commands JHIM sends: 0 with data[0] 10003 (header line from a StringBuffer), 10200 (print mode
	 * of the next line) or a display line "=D<n>/(text)"; data[0] 0x044B with any command (logo upload:
	 * a StringBuffer header, then the bytes); 204 barcode; 208 VAT value; 414/415 select and print a
	 * logo; 418 tax code; 419 load a logo file; 421 additional trailer; 499 internal data item; 504
	 * refund and 505 void of an earlier document; 600 lottery code.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {
		ready();
		if (data != null && data.length > 0 && data[0] == 0x044B) {
			if (object instanceof byte[])
				memory.setProperty("logo.upload", Integer.toString(command));
			return;
		}
		switch (command) {
		case 0:
			if (data != null && data.length >= 5 && data[0] == 10003)
				setLine("header.", data[4], object.toString());
			else if (object instanceof String && ((String) object).startsWith("=D")) {
				String s = (String) object;
				RtfLineDisplayService19.show(Integer.parseInt(s.substring(2, s.indexOf('/'))) - 1, 0,
						s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')), true);
			} else if (data == null || data.length == 0 || data[0] != 10200)
				throw new JposException(JPOS_E_ILLEGAL, "directIO 0 not supported");
			break;
		case 204: {
			Object[] o = (Object[]) object;
			if (printerState == FPTR_PS_MONITOR)
				throw wrongState();
			lines.add("[BARCODE " + o[0] + "] " + o[4]);
			break;
		}
		case 208: {
			String v = memory.getProperty("vat." + data[0]);
			((Object[]) object)[0] = v != null ? v : "0000";
			break;
		}
		case 414:
			selectedLogo = data[0];
			break;
		case 415:
			if (printerState == FPTR_PS_MONITOR)
				throw wrongState();
			lines.add("[LOGO " + selectedLogo + ": " + memory.getProperty("logo." + selectedLogo, "none") + "]");
			break;
		case 418:
			if (!inReceipt())
				throw wrongState();
			lines.add("CODICE CLIENTE " + ((String[]) object)[0]);
			break;
		case 419: {
			Object[] o = (Object[]) object;
			if (!new File((String) o[1]).isFile())
				throw new JposException(JPOS_E_NOEXIST, "logo file " + o[1] + " not found");
			memory.setProperty("logo." + o[0], (String) o[1]);
			save();
			break;
		}
		case 421:
			if (!inReceipt())
				throw wrongState();
			break;
		case 499: {
			Properties o = options(((String[]) object)[0]);
			memory.setProperty("item." + o.getProperty("dataiteminternal"), o.getProperty("value"));
			break;
		}
		case 504:
		case 505:
			begin(command == 504 ? Doc.REFUND : Doc.VOID, "RIF. " + object);
			break;
		case 600:
			if (!inReceipt())
				throw wrongState();
			lines.add("LOTTERIA " + options((String) object).getProperty("codiceCliente"));
			break;
		default:
			throw new JposException(JPOS_E_ILLEGAL, "directIO " + command + " not supported");
		}
	}

	// ---- helpers

	private void ready() throws JposException {
		if (connInfo == null)
			throw new JposException(JPOS_E_CLOSED, "not open");
		requireEnabled();
	}

	private void monitor() throws JposException {
		ready();
		if (printerState != FPTR_PS_MONITOR)
			throw wrongState();
	}

	private boolean inReceipt() {
		return printerState >= FPTR_PS_FISCAL_RECEIPT && printerState <= FPTR_PS_FISCAL_RECEIPT_ENDING;
	}

	private JposException wrongState() {
		return new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "wrong printer state " + printerState);
	}

	/** "key=value;key=value;" as properties. */
	private static Properties options(String text) {
		Properties p = new Properties();
		for (String kv : text.split(";"))
			if (kv.indexOf('=') > 0)
				p.setProperty(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
		return p;
	}

	private static boolean flag(String key) {
		return Boolean.parseBoolean(memory.getProperty(key, "false"));
	}

	private static int count(String key) {
		return Integer.parseInt(memory.getProperty(key, "0"));
	}

	private static void add(String key, long value) {
		memory.setProperty(key, Long.toString(Long.parseLong(memory.getProperty(key, "0")) + value));
	}

	private static String now() {
		return DATE.format(new Date(System.currentTimeMillis() + Long.parseLong(memory.getProperty("clockOffset", "0"))));
	}

	private static String money(long cents) {
		return String.format("%s%d,%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
	}

	private static String qty(int thousandths) {
		return thousandths % 1000 == 0 ? Integer.toString(thousandths / 1000) : String.format("%.3f", thousandths / 1000.0);
	}

	private static String row(String left, String right) {
		int pad = Math.max(1, WIDTH - left.length() - right.length());
		return left + " ".repeat(pad) + right;
	}

	/** Writes the current document to the journal, saves the fiscal memory, fires DirectIOEvent 2. */
	private void print(String title) throws JposException {
		synchronized (journal) {
			try (Writer w = new FileWriter(journal, true)) {
				w.write("=".repeat(WIDTH) + "\n");
				w.write(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + (title != null ? " " + title : "") + "\n");
				for (String l : lines)
					w.write(l + "\n");
			} catch (IOException e) {
				throw new JposException(JPOS_E_FAILURE, "journal " + journal + " not writable", e);
			}
		}
		save();
		String last = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
		EventCallbacks cb = callbacks;
		ServiceEvents.fire(() -> cb.fireDirectIOEvent(new DirectIOEvent(this, 2, 0, last)));
		lines.clear();
	}

	private static void save() throws JposException {
		synchronized (memory) {
			try (Writer w = new FileWriter(stateFile)) {
				memory.store(w, "fiscal memory of the simulated RT printer");
			} catch (IOException e) {
				throw new JposException(JPOS_E_FAILURE, "fiscal memory " + stateFile + " not writable", e);
			}
		}
	}

}
