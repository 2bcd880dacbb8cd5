/*
 * Serves the Printer entries that SAM sends. Each static method reads its parameters from the
 * message's parms node, drives the one shared JavaPOS FiscalPrinter and, when asked, answers with
 * a PrinterEvent. All device and receipt state lives in static fields, so every instance and every
 * client share one printer and one receipt in progress. A sale runs Header, then Item, NegItem or
 * adjustments, then Total or Payment, then EndTrans, which checks the printer's daily total before
 * it books anything into the hard totals. The JavaPOS listeners update the status bits under the
 * class lock and push events to a client.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jhim.ditron.DitronPrinter;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import jwebsocket.ParmVal;

/**
 * The JavaPOS fiscal printer (logical name szFiscalPrinterJposName), the target of Object "Printer"
 * when the name names no RT printer. SAM sends amounts in cents and quantities in thousandths;
 * JavaPOS currency has four decimals, so amounts are multiplied by 100. Each sale also goes into
 * the hard totals (VAT category "IVA" keyed by rate x 100, and the payments).
 */
public class Printer extends PosDevice implements FiscPrinterIF, JhimConstants, FiscalPrinterConst, JposConst,
		StatusUpdateListener, ErrorListener, OutputCompleteListener {

	/**
	 * Scale from cents to JavaPOS currency, which has four implied decimals: a price of 1250 cents
	 * becomes 125000.
	 */
	private static final long CUR = 100;

	/**
	 * Shared by all instances; each constructor call replaces it, so only the most recently built
	 * printer is driven.
	 */
	private static FiscalPrinter fp;
	private static String devName;
	/**
	 * Set only after a complete open, claim and enable; close() clears it so that checkOpen()
	 * opens the device again.
	 */
	private static boolean isOpen = false;
	/**
	 * PRT_* bit set reported to SAM. Request handlers and the JavaPOS listener callbacks both
	 * write it, hence the synchronized blocks on Printer.class.
	 */
	private static int prtStatus = 0;
	/**
	 * These are defaults until checkOpen() reads the printer's own values.
	 */
	private static int amountDecimalPlaces = 2;
	private static int descriptionLen = 30;
	private static int printerWidth = 40;

	/**
	 * Header Type of the receipt in progress. EndTrans checks the daily total and books hard
	 * totals only for 1, then sets it back to 1.
	 */
	private static int rtType = 1;
	/**
	 * Receipt state, cleared by Header: receiptTotal and paid are in cents, and totBefore is the
	 * daily total before the receipt, or -1 if it was unreadable.
	 */
	private static long receiptTotal = 0;
	private static long paid = 0;
	private static int totBefore = 0;
	/**
	 * Set when an item or line fails; Total then prints nothing until Header, reset() or EndTrans
	 * clears it.
	 */
	private static boolean errorOnLinePrint = false;
	/**
	 * Per-receipt amounts in cents, keyed by VAT value and by payment description; LinkedHashMap
	 * keeps the order of first use for the hard totals.
	 */
	private static final Map<Integer, Integer> vatAmounts = new LinkedHashMap<>();
	private static final Map<String, Integer> payments = new LinkedHashMap<>();

	/**
	 * The static entries reach the instance through open(); it is null until a Printer is
	 * constructed.
	 */
	private static Printer printer;

	/**
	 * Loads the hard totals first, then registers this object as the shared instance before the
	 * first open attempt. A failed open is retried by the next entry that calls open().
	 */
	public Printer(String szJposName) {
		HardTot.load();
		devName = szJposName;
		printer = this;
		fp = new FiscalPrinter();
		checkOpen();
	}

	@Override
	public boolean checkOpen() {
		// Once the device is open, repeated calls return at once; after a failure each call runs
		// the whole open sequence again.
		if (isOpen)
			return true;
		Jhim.logger.info("Printer open : " + devName);
		try {
			// The order follows JavaPOS: open, claim, then listeners and power notification, with
			// enabling last. Capabilities and sizes are read once the device is enabled.
			fp.open(devName);
			fp.claim(JhimConfig.claimTimeout);
			fp.addStatusUpdateListener(this);
			fp.addErrorListener(this);
			fp.addOutputCompleteListener(this);
			// Power notification is set only when the device reports a power-reporting capability.
			if (fp.getCapPowerReporting() != 0)
				fp.setPowerNotify(JPOS_PN_ENABLED);
			fp.setDeviceEnabled(true);
			synchronized (Printer.class) {
				prtStatus |= PRT_ONLINE;
			}
			// These values drive amount scaling in data(), description truncation in cut() and
			// line wrapping in split().
			amountDecimalPlaces = fp.getAmountDecimalPlaces();
			descriptionLen = fp.getDescriptionLength();
			printerWidth = fp.getMessageLength();
			Jhim.logger.info("Printer name: " + fp.getPhysicalDeviceName() + " Description: " + fp.getPhysicalDeviceDescription());
		} catch (JposException e) {
			Jhim.logJposException(e);
			try {
				// Closing after a failure lets the next attempt start again from open(). A close
				// error is ignored because false is returned either way.
				fp.close();
			} catch (JposException ignored) {
			}
			return false;
		}
		isOpen = true;
		return true;
	}

	private static boolean open() {
		// Returns false both when no Printer was built and when the open fails; callers then
		// return without a reply.
		return printer != null && printer.checkOpen();
	}

	private static void reset() {
		errorOnLinePrint = false;
		try {
			// Asks the device to drop any document in progress; a failure here is only logged.
			fp.resetPrinter();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	private static JsonNode parms(JsonRootNode root) {
		return root.getNode("parms");
	}

	private static int num(JsonNode p, String key, int dflt) {
		// A missing or JSON-null key gives dflt. A string is trimmed before parsing, so " 12 "
		// gives 12, while text such as "1.5" throws NumberFormatException to the caller.
		if (!p.isNode(key) || p.isNullNode(key))
			return dflt;
		return Integer.parseInt(p.isStringValue(key) ? p.getStringValue(key).trim() : p.getNumberValue(key));
	}

	private static String str(JsonNode p, String key) {
		// A missing or non-string value becomes an empty string, never null.
		return p.isNode(key) && p.isStringValue(key) ? p.getStringValue(key) : "";
	}

	private static String cut(String s) {
		// Truncates to the printer's description length: with the default of 30, a 35-character
		// text keeps its first 30 characters.
		return s.length() > descriptionLen ? s.substring(0, descriptionLen) : s;
	}

	private static void reply(JhimRunner runner, JsonRootNode root, String method, JsonObjectNodeBuilder parms) {
		// Sync 0 means the sender wants no answer, so nothing is sent.
		int sync = runner.getSync(root);
		if (sync != 0)
			runner.sendData(runner.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", method, sync, parms));
	}

	/**
	 * Printer data item (FPTR_GD_*) as a number, amounts in cents; dflt when the printer cannot
	 * give it.
	 */
	private static long data(int item, boolean amount, long dflt) {
		// JavaPOS getData returns its results through one-element out arrays.
		int[] opt = new int[1];
		String[] val = new String[1];
		long v;
		try {
			fp.getData(item, opt, val);
			// String.valueOf turns a null result into "null", which then fails parsing and gives
			// dflt.
			v = Long.parseLong(String.valueOf(val[0]).trim());
		} catch (JposException | NumberFormatException e) {
			Jhim.logger.warning("Printer data item " + item + " not readable: " + e);
			return dflt;
		}
		if (!amount)
			return v;
		// Brings the value to two decimals. With 0 decimal places, 12 becomes 1200. With 4, 123450
		// becomes 1234, because integer division drops the rest. With 2 the value is unchanged.
		for (int i = amountDecimalPlaces; i < 2; i++)
			v *= 10;
		for (int i = 2; i < amountDecimalPlaces; i++)
			v /= 10;
		return v;
	}

	private static int fiscalTotal() {
		// Returns -1 when the daily total cannot be read.
		return (int) data(FPTR_GD_DAILY_TOTAL, true, -1);
	}

	/**
	 * Header {Type: 1 sale, 2 void of a previous receipt, 3 refund, 4 non-fiscal, Text}. A void or
	 * refund names the original document in Text ("A zNumber receiptNumber date"), printed on it.
	 */
	public static void Header(JsonRootNode root, JhimRunner runner) {
		if (!open())
			return;
		JsonNode p = parms(root);
		// Type defaults to 1, a sale; only type 4 marks the configuration as no-sales.
		rtType = num(p, "Type", 1);
		Jhim.jhimCfg.setNosales(rtType == 4);
		// Everything from the previous receipt is dropped here, so a receipt that never reached
		// EndTrans leaves nothing in the hard totals.
		receiptTotal = 0;
		paid = 0;
		errorOnLinePrint = false;
		vatAmounts.clear();
		payments.clear();
		// Read before the receipt opens, so that EndTrans can compare the rise in the daily total
		// with the receipt total.
		totBefore = fiscalTotal();
		try {
			fp.beginFiscalReceipt(true);
			// Void and refund documents print their reference line first, e.g. "RESO " followed by
			// the Text parameter.
			if (rtType == 2 || rtType == 3)
				fp.printRecMessage((rtType == 3 ? "RESO " : "ANNULLO ") + str(p, "Text"));
		} catch (JposException e) {
			Jhim.logJposException(e);
			// A failed begin resets the printer, so the next Header does not meet a half-open
			// document.
			reset();
		}
	}

	public static void AdditionalHeader(JsonRootNode root, JhimRunner runner) {
		if (!open())
			return;
		try {
			// A missing Text sets an empty additional header.
			fp.setAdditionalHeader(str(parms(root), "Text"));
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/**
	 * Item {Descr, Qty (thousandths), Price (line amount), Vat, Unit}; Qty/Price -1/-1 sets the
	 * pre-line and -2/-2 the post-line of the next item.
	 */
	public static void Item(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		String descr = cut(str(p, "Descr"));
		// Qty defaults to 1000, which is one unit in thousandths.
		int qty = num(p, "Qty", 1000);
		int price = num(p, "Price", 0);
		int vat = num(p, "Vat", 0);
		try {
			// The -1/-1 and -2/-2 pairs are markers only; they add nothing to the VAT totals.
			if (qty == -1 && price == -1)
				fp.setPreLine(descr);
			else if (qty == -2 && price == -2)
				fp.setPostLine(descr);
			else {
				// Price is the whole line amount, and 0 is passed as the unit price. Example:
				// Price 350 with Vat 22 prints 35000 and adds 350 to the VAT 22 bucket, but only
				// if the printer accepted the line.
				fp.printRecItem(descr, price * CUR, qty, vat, 0, str(p, "Unit"));
				vatAmounts.merge(vat, price, Integer::sum);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			errorOnLinePrint = true;
		}
	}

	/** NegItem {Price, Descr, Type: 0 return of an item, 1 void of an item, 2 adjustment, Vat}. */
	public static void NegItem(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		int price = num(p, "Price", 0);
		String descr = cut(str(p, "Descr"));
		int vat = num(p, "Vat", 0);
		try {
			// Type 0 and any unknown type print a refund.
			switch (num(p, "Type", 0)) {
			case 1:
				// A voided item counts as one unit (1000 thousandths). Price keeps its sign here,
				// while the other two cases use its absolute value.
				fp.printRecVoidItem(descr, price * CUR, 1000, FPTR_AT_AMOUNT_DISCOUNT, 0, vat);
				break;
			case 2:
				fp.printRecItemAdjustment(FPTR_AT_AMOUNT_DISCOUNT, descr, Math.abs(price) * CUR, vat);
				break;
			default:
				fp.printRecRefund(descr, Math.abs(price) * CUR, vat);
				break;
			}
			// Every case, whatever the sign of Price, lowers the VAT bucket by the absolute value:
			// Price 200 or -200 on Vat 10 both subtract 200.
			vatAmounts.merge(vat, -Math.abs(price), Integer::sum);
		} catch (JposException e) {
			Jhim.logJposException(e);
			errorOnLinePrint = true;
		}
	}

	public static void Subtotal(JsonRootNode root, JhimRunner runner) {
		try {
			// Price is the subtotal in cents, or 0 when it is missing.
			fp.printRecSubtotal(num(parms(root), "Price", 0) * CUR);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void DiscTotal(JsonRootNode root, JhimRunner runner) {
		subtotalAdjustment(root, FPTR_AT_AMOUNT_DISCOUNT);
	}

	public static void IncrTotal(JsonRootNode root, JhimRunner runner) {
		subtotalAdjustment(root, FPTR_AT_AMOUNT_SURCHARGE);
	}

	private static void subtotalAdjustment(JsonRootNode root, int type) {
		JsonNode p = parms(root);
		try {
			// The sign of Price is dropped; the adjustment type alone decides between discount and
			// surcharge.
			fp.printRecSubtotalAdjustment(type, cut(str(p, "Descr")), Math.abs(num(p, "Price", 0)) * CUR);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/** Total {Total, Payment, Descr, Val}: one payment towards the receipt total. */
	public static void Total(JsonRootNode root, JhimRunner runner) {
		// Once a line has failed, no payment is printed or booked for this receipt.
		if (errorOnLinePrint) {
			Jhim.logger.warning("Total skipped because of an error on line printing!");
			return;
		}
		JsonNode p = parms(root);
		// The sign of Total is dropped.
		long total = Math.abs((long) num(p, "Total", 0));
		int payment = num(p, "Payment", 0);
		String descr = str(p, "Descr");
		// Stored before the paid check, so that a later Payment uses this total.
		receiptTotal = total;
		// As DitronPrinter, nothing is printed once the total is paid (the RT layout sends one Total a line).
		if (paid > 0 && paid >= total)
			return;
		// Example: Total 1000 with Payment 600 prints and books 600. Once paid has reached 1000, a
		// further Total 1000 line is ignored.
		pay(total, payment, descr);
	}

	/** Payment {Price, Descr, Val}: a further payment; Price -1 prints Descr as a message. */
	public static void Payment(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		int price = num(p, "Price", 0);
		try {
			// -1 is a message marker, not an amount.
			if (price == -1)
				fp.printRecMessage(str(p, "Descr"));
			else
				pay(receiptTotal, price, str(p, "Descr"));
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/** The hard totals get what stays in the till: a payment above the amount due counts net of change. */
	private static void pay(long total, int payment, String descr) {
		try {
			// printRecTotal takes the receipt total and this payment, both scaled to four
			// decimals.
			fp.printRecTotal(total * CUR, payment * CUR, descr);
			// Books only the part still due, never below 0. With total 1000, paid 0 and payment
			// 2000, it books 1000; any further payment then books 0, because total - paid is not
			// positive. Booking happens only after the printer has accepted the payment.
			payments.merge(descr, (int) Math.max(0, Math.min(payment, total - paid)), Integer::sum);
			// paid includes change, so it can exceed the total.
			paid += payment;
		} catch (JposException e) {
			Jhim.logJposException(e);
			// A failed payment resets the printer, which drops the receipt.
			reset();
		}
	}

	public static void NotPaid(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		int price = num(p, "Price", 0);
		try {
			// A zero or negative amount prints nothing.
			if (price > 0)
				fp.printRecNotPaid(str(p, "Descr"), price * CUR);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void SetPersonalTaxCode(JsonRootNode root, JhimRunner runner) {
		// These three only add a message line to the open receipt; nothing is stored or sent back.
		message("C.F. " + str(parms(root), "CodiceFiscale"));
	}

	public static void SetBusinessTaxCode(JsonRootNode root, JhimRunner runner) {
		message("P.IVA " + str(parms(root), "CodiceFiscale"));
	}

	public static void SetLotteryCode(JsonRootNode root, JhimRunner runner) {
		message("LOTTERIA " + str(parms(root), "LotteryCode"));
	}

	private static void message(String text) {
		try {
			fp.printRecMessage(text);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/**
	 * Closes the receipt and answers PrinterEvent.endTransResult {FiscErr, ExtendedErr, ErrDescr,
	 * FiscTot, ReceiptNum}; FiscErr is -1 when a sale did not raise the daily total by its total.
	 */
	public static void EndTrans(JsonRootNode root, JhimRunner runner) {
		// The defaults describe success; a failed close overwrites them with the JavaPOS error
		// codes and message.
		int fiscErr = 0, extErr = 0;
		String errStr = "OK";
		try {
			fp.endFiscalReceipt(false);
		} catch (JposException e) {
			Jhim.logJposException(e);
			fiscErr = e.getErrorCode();
			extErr = e.getErrorCodeExtended();
			errStr = e.getMessage() != null ? e.getMessage() : e.toString();
			reset();
		}
		// Read after the close attempt, whatever its outcome, so FiscTot reports the printer's
		// current daily total, or -1.
		int totAfter = fiscalTotal();
		int receiptNum = (int) data(FPTR_GD_RECEIPT_NUMBER, false, 0);
		// Only a sale with a positive total is checked. With totBefore 50000 and receiptTotal
		// 1250, totAfter must be 51250; any other value gives FiscErr -1.
		if (fiscErr == 0 && rtType == 1 && receiptTotal > 0 && totAfter - totBefore != receiptTotal) {
			fiscErr = -1;
			errStr = "Totale fiscale non incrementato correttamente.";
		}
		// Hard totals are booked only for sales that passed the check; a VAT value of 22 is stored
		// under the key "2200".
		if (fiscErr == 0 && rtType == 1) {
			for (Map.Entry<Integer, Integer> v : vatAmounts.entrySet())
				HardTot.add("IVA", Integer.toString(v.getKey() * 100), v.getValue());
			for (Map.Entry<String, Integer> v : payments.entrySet())
				HardTot.add("PAGAMENTI", v.getKey(), v.getValue());
		}
		Jhim.logger.info("EndTrans result=" + fiscErr + " fiscTot before " + totBefore + " after " + totAfter);
		// The result goes to the lock holder when there is one, otherwise to the caller. It always
		// carries sync 1 rather than the request's sync.
		JhimRunner t = jLock.getActiveClient() != null ? jLock.getActiveClient() : runner;
		t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", "endTransResult", 1,
				t.jsonFactory.BuildParms(new ParmVal("FiscErr", fiscErr), new ParmVal("ExtendedErr", extErr),
						new ParmVal("ErrDescr", errStr), new ParmVal("FiscTot", totAfter),
						new ParmVal("ReceiptNum", receiptNum))));
		// Cleared only after the reply, ready for the next Header.
		errorOnLinePrint = false;
		rtType = 1;
	}

	/** Cancel {Descr}: voids the open receipt; answers PrinterEvent.cancelResult {error}. */
	public static void Cancel(JsonRootNode root, JhimRunner runner) {
		int error = 0;
		try {
			// In monitor state no receipt is open, so nothing is voided and error stays 0.
			if (fp.getPrinterState() != FPTR_PS_MONITOR) {
				fp.printRecVoid(cut(str(parms(root), "Descr")));
				fp.endFiscalReceipt(false);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			error = e.getErrorCode();
			// error carries the JavaPOS error code, and the printer is reset so that the voided
			// receipt does not stay half open.
			reset();
		}
		reply(runner, root, "cancelResult", runner.jsonFactory.BuildParms(new ParmVal("error", error)));
	}

	public static void StartNonFiscal(JsonRootNode root, JhimRunner runner) {
		// Only the start opens the device; EndNonFiscal goes straight to the printer.
		if (!open())
			return;
		try {
			fp.beginNonFiscal();
		} catch (JposException e) {
			Jhim.logJposException(e);
			reset();
		}
	}

	public static void EndNonFiscal(JsonRootNode root, JhimRunner runner) {
		try {
			fp.endNonFiscal();
		} catch (JposException e) {
			Jhim.logJposException(e);
			reset();
		}
	}

	/** The second station has no JavaPOS fiscal-printer counterpart: lines stay on the receipt. */
	public static void Start2ST(JsonRootNode root, JhimRunner runner) {
	}

	/**
	 * Accepted and ignored, like Start2ST.
	 */
	public static void Back2ST(JsonRootNode root, JhimRunner runner) {
	}

	public static void End2ST(JsonRootNode root, JhimRunner runner) {
	}

	/**
	 * PrintCR {Text}: a message inside a fiscal receipt, a normal line otherwise; long text is
	 * split on words at the printer's line width.
	 */
	public static void PrintCR(JsonRootNode root, JhimRunner runner) {
		String text = str(parms(root), "Text");
		try {
			// Monitor and non-fiscal states count as outside a receipt, so there the text goes
			// through printNormal instead.
			boolean inReceipt = fp.getPrinterState() != FPTR_PS_MONITOR && fp.getPrinterState() != FPTR_PS_NONFISCAL;
			for (String line : split(text)) {
				if (inReceipt)
					fp.printRecMessage(line);
				else
					fp.printNormal(FPTR_S_RECEIPT, line);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			// A failure here blocks the payment, through errorOnLinePrint, only when the
			// configuration asks for it.
			if (Jhim.jhimCfg.isCheckNonFiscLinesErr())
				errorOnLinePrint = true;
		}
	}

	private static String[] split(String text) {
		// Text that fits on one line is sent untouched, spaces included.
		if (text.length() <= printerWidth)
			return new String[] { text };
		StringBuilder out = new StringBuilder();
		StringBuilder line = new StringBuilder();
		// Runs of whitespace collapse to a single space, and a word longer than the width stays
		// whole on its own line. With width 10, "aaa bbbb cccc" gives "aaa bbbb" and "cccc",
		// because 8 + 1 + 4 > 10.
		for (String w : text.split("\\s+")) {
			if (line.length() > 0 && line.length() + 1 + w.length() > printerWidth) {
				out.append(line).append('\n');
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(w);
		}
		return out.append(line).toString().split("\n");
	}

	/** PrintCRSpecial {Text, Bold, Doubleheight, Compressed, Doublewidth}: JavaPOS escape sequences. */
	public static void PrintCRSpecial(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		// JavaPOS escape prefix, ESC followed by '|'. The line ends with the "N" sequence, so the
		// chosen style does not carry over to later lines.
		String esc = "\u001b|";
		// Only one style applies, checked in this order: Bold, Compressed, double height with
		// double width, double height, double width, else normal.
		String mode = num(p, "Bold", 0) == 1 ? "bC" : num(p, "Compressed", 0) == 1 ? "1fT"
				: num(p, "Doubleheight", 0) == 1 && num(p, "Doublewidth", 0) == 1 ? "4C"
						: num(p, "Doubleheight", 0) == 1 ? "3C" : num(p, "Doublewidth", 0) == 1 ? "2C" : "N";
		try {
			fp.printNormal(FPTR_S_RECEIPT, esc + mode + str(p, "Text") + esc + "N");
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/**
	 * PrintBarcode {Type, Text}: JavaPOS barcode escape sequence (type 11, or always when
	 * printQRcode is set, is a QR code; other types are code 128).
	 */
	public static void PrintBarcode(JsonRootNode root, JhimRunner runner) {
		JsonNode p = parms(root);
		// When printQRcode is configured, the Type parameter is ignored.
		int type = Jhim.jhimCfg.getPrintQRcode() ? 11 : num(p, "Type", 0);
		String text = str(p, "Text");
		int symbology = type == 11 ? 204 : 110;
		try {
			// The escape holds the text length, the symbology number and fixed size and position
			// settings, followed by the text and a closing "e".
			fp.printNormal(FPTR_S_RECEIPT, "\u001b|" + text.length() + "Rs" + symbology + "h100w2a-2t-13d" + text + "e");
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void reprintLastReceipt(JsonRootNode root, JhimRunner runner) {
		if (!open())
			return;
		try {
			// The printer reprints its last receipt by itself; no answer is sent.
			fp.printDuplicateReceipt();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	/**
	 * DailyClos: Z report, then headers h1..h6 again; answers PrinterEvent.dailyClos {result}.
	 */
	public static void DailyClos(JsonRootNode root, JhimRunner runner) {
		String result = "OK";
		try {
			// The headers are set again only after the Z report has succeeded; a failure in either
			// step answers KO.
			fp.printZReport();
			// Header lines are numbered from 1; configured lines that are null or empty are left
			// as the printer has them.
			String[] h = { JhimConfig.h1, JhimConfig.h2, JhimConfig.h3, JhimConfig.h4, JhimConfig.h5, JhimConfig.h6 };
			for (int i = 0; i < h.length; i++)
				if (h[i] != null && !h[i].isEmpty())
					fp.setHeaderLine(i + 1, h[i], false);
		} catch (JposException e) {
			Jhim.logJposException(e);
			reset();
			result = "KO";
		}
		reply(runner, root, "dailyClos", runner.jsonFactory.BuildParms(new ParmVal("result", result)));
	}

	/** CheckZreadRequired: zReadReq 1 when the last Z report is more than a day old. */
	public static void CheckZreadRequired(JsonRootNode root, JhimRunner runner) {
		boolean required = false;
		String[] last = new String[1];
		try {
			// The EOD date type makes getDate return the date of the last end of day.
			fp.setDateType(FPTR_DT_EOD);
			fp.getDate(last);
			// The date is parsed as ddMMyyyyHHmm, and more than 86400000 ms (24 hours) since then
			// requires a Z report. A missing or unreadable date answers 0.
			if (last[0] != null)
				required = new Date().getTime() - new SimpleDateFormat("ddMMyyyyHHmm").parse(last[0]).getTime() > 86400000L;
		} catch (JposException | ParseException e) {
			Jhim.logger.warning("Date of the last Z report not readable: " + e);
		}
		reply(runner, root, "zReadRequiredResp", runner.jsonFactory.BuildParms(new ParmVal("zReadReq", required ? 1 : 0)));
	}

	/** Prints the hard totals on a non-fiscal document and renames htotals.json. */
	public static void printHardTotals(JsonRootNode root, JhimRunner runner) {
		// Reloaded so that the printout shows what is on disk.
		HardTot.load();
		try {
			fp.beginNonFiscal();
			fp.printNormal(FPTR_S_RECEIPT, HardTot.getHtDescr());
			// Each category prints its description, then one line per item: the description padded
			// or cut to 27 characters, and the amount right-aligned in 10.
			for (HTCategory c : HardTot.getCategories()) {
				fp.printNormal(FPTR_S_RECEIPT, c.descr);
				for (HTItem i : c.val)
					fp.printNormal(FPTR_S_RECEIPT, String.format("   %-27.27s %10.10s", i.descr, DitronPrinter.formatAmount(i.amt)));
			}
			fp.endNonFiscal();
		} catch (JposException e) {
			Jhim.logger.severe("Error printing HardTotals: " + e.getMessage());
			reset();
			// On failure the file is neither renamed nor reloaded, so the totals stay for a later
			// print.
			return;
		}
		// Renamed only after the document has closed, then loaded again.
		DitronPrinter.renameFile(HardTot.FILE);
		HardTot.load();
	}

	/**
	 * currStatus: PrinterEvent.currStatus {PrinterStatus, ErrLev, ErrId, ErrState, PrtState,
	 * ErrString} to the lock holder.
	 */
	public static void currStatus(JsonRootNode root, JhimRunner runner) {
		int prtState = 0, errId = 0;
		String errStr = "OK";
		// online starts from the open attempt and is cleared again if any getter below fails.
		boolean online = open();
		try {
			prtState = fp.getPrinterState();
			boolean cover = fp.getCoverOpen(), empty = fp.getRecEmpty(), nearEnd = fp.getRecNearEnd();
			boolean training = fp.getTrainingModeActive(), dayOpened = fp.getDayOpened();
			synchronized (Printer.class) {
				// Each flag sets or clears its bit, so a condition that has ended, such as a cover
				// closed again, is reported too.
				prtStatus = flag(prtStatus, PRT_COVER_OPEN, cover);
				prtStatus = flag(prtStatus, PRT_REC_EMPTY, empty);
				prtStatus = flag(prtStatus, PRT_REC_NEAR_END, nearEnd);
				prtStatus = flag(prtStatus, PRT_TRAINING, training);
				prtStatus = flag(prtStatus, PRT_DAY_OPENED, dayOpened);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
			online = false;
			errId = e.getErrorCode();
			errStr = e.toString();
		}
		synchronized (Printer.class) {
			// PRT_ONLINE is set last, from the open result and the getters.
			prtStatus = flag(prtStatus, PRT_ONLINE, online);
		}
		// Sent only to the lock holder, with the request's sync; when no client holds the lock,
		// nothing is sent.
		JhimRunner t = jLock.getActiveClient();
		if (t != null)
			t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", "currStatus", runner.getSync(root),
					t.jsonFactory.BuildParms(new ParmVal("PrinterStatus", prtStatus), new ParmVal("ErrLev", errId == 0 ? 0 : 1),
							new ParmVal("ErrId", errId), new ParmVal("ErrState", 0), new ParmVal("PrtState", prtState),
							new ParmVal("ErrString", errStr))));
	}

	private static int flag(int status, int bit, boolean on) {
		// Example: status 0b101, bit 0b100 and on false give 0b001.
		return on ? status | bit : status & ~bit;
	}

	public static void ReadFiscalGrandTotal(JsonRootNode root, JhimRunner runner) {
		// Amounts come in cents from data(), or 0 when unreadable.
		reply(runner, root, "fiscalGrandTotal", runner.jsonFactory.BuildParms(
				new ParmVal("FiscGrandTot", (int) data(FPTR_GD_GRAND_TOTAL, true, 0))));
	}

	public static void ReadFiscalTotal(JsonRootNode root, JhimRunner runner) {
		reply(runner, root, "fiscalTotal", runner.jsonFactory.BuildParms(new ParmVal("FiscTot", fiscalTotal()),
				new ParmVal("RefundTot", (int) data(FPTR_GD_REFUND, true, 0))));
	}

	/** ReadNumClosures: the number the next Z report will have (-1 when unknown). */
	public static void ReadNumClosures(JsonRootNode root, JhimRunner runner) {
		// The last Z report number plus one; an unreadable number falls back to -2, so the answer
		// is -1.
		reply(runner, root, "numClosures", runner.jsonFactory.BuildParms(
				new ParmVal("numClosures", (int) data(FPTR_GD_Z_REPORT, false, -2) + 1)));
	}

	public static void ReadSerialNumber(JsonRootNode root, JhimRunner runner) {
		String serial = "-";
		try {
			String[] val = new String[1];
			fp.getData(FPTR_GD_PRINTER_ID, new int[1], val);
			// An unreadable serial is answered as "-".
			serial = String.valueOf(val[0]).trim();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		reply(runner, root, "serialNumber", runner.jsonFactory.BuildParms(new ParmVal("serialNumber", serial)));
	}

	public static void ReadFiscalReceiptNumber(JsonRootNode root, JhimRunner runner) {
		reply(runner, root, "fiscReceiptNum", runner.jsonFactory.BuildParms(
				new ParmVal("receiptNum", (int) data(FPTR_GD_RECEIPT_NUMBER, false, 0))));
	}

	public static void ReadNonFiscalReceiptNumber(JsonRootNode root, JhimRunner runner) {
		reply(runner, root, "nonFiscReceiptNum", runner.jsonFactory.BuildParms(
				new ParmVal("nfReceiptNum", (int) data(FPTR_GD_NONFISCAL_REC, false, 0))));
	}

	public static void IsFiscal(JsonRootNode root, JhimRunner runner) {
		reply(runner, root, "isFiscal", runner.jsonFactory.BuildParms(new ParmVal("fiscal", true),
				new ParmVal("rt", Jhim.jhimCfg.isRTConfigured())));
	}

	/**
	 * Cover, paper and power events update PrinterStatus and go to the last client as
	 * PrinterEvent.statusUpdate.
	 */
	@Override
	public void statusUpdateOccurred(StatusUpdateEvent e) {
		synchronized (Printer.class) {
			// Near-empty replaces the empty bit with the near-end bit, and paper-OK clears both;
			// any other status leaves the bits as they are.
			switch (e.getStatus()) {
			case FPTR_SUE_COVER_OPEN: prtStatus |= PRT_COVER_OPEN; break;
			case FPTR_SUE_COVER_OK: prtStatus &= ~PRT_COVER_OPEN; break;
			case FPTR_SUE_REC_EMPTY: prtStatus |= PRT_REC_EMPTY; break;
			case FPTR_SUE_REC_NEAREMPTY: prtStatus = (prtStatus & ~PRT_REC_EMPTY) | PRT_REC_NEAR_END; break;
			case FPTR_SUE_REC_PAPEROK: prtStatus &= ~(PRT_REC_EMPTY | PRT_REC_NEAR_END); break;
			case JPOS_SUE_POWER_ONLINE: prtStatus |= PRT_ONLINE; break;
			case JPOS_SUE_POWER_OFF:
			case JPOS_SUE_POWER_OFFLINE:
			case JPOS_SUE_POWER_OFF_OFFLINE: prtStatus &= ~PRT_ONLINE; break;
			default: break;
			}
		}
		// Status updates go to the last client even when it no longer holds the lock; the other
		// two events go only to the active lock holder.
		JhimRunner t = jLock.lastClient;
		if (t != null)
			t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", "statusUpdate", 1,
					t.jsonFactory.BuildParms(new ParmVal("PrinterStatus", prtStatus))));
	}

	@Override
	public void outputCompleteOccurred(OutputCompleteEvent e) {
		JhimRunner t = jLock.getActiveClient();
		if (t != null)
			t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", "outPutComplete", 1,
					t.jsonFactory.BuildParms(new ParmVal("OutputID", e.getOutputID()), new ParmVal("OutputMsg", e.toString()))));
	}

	@Override
	public void errorOccurred(ErrorEvent e) {
		JhimRunner t = jLock.getActiveClient();
		if (t != null)
			t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "PrinterEvent", "errorOccurred", 1,
					t.jsonFactory.BuildParms(new ParmVal("ErrID", e.getErrorCode()),
							new ParmVal("ExtErrID", e.getErrorCodeExtended()), new ParmVal("ErrMsg", e.toString()))));
	}

	@Override
	public int getPrinterState() {
		try {
			return fp.getPrinterState();
		} catch (JposException e) {
			Jhim.logJposException(e);
			// A state that cannot be read is reported as monitor, that is, no document open.
			return FPTR_PS_MONITOR;
		}
	}

	@Override
	public int getPrtStatus() {
		return prtStatus;
	}

	@Override
	public FiscalPrinter getFp() {
		return fp;
	}

	@Override
	public void close() {
		try {
			fp.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}
		// Cleared even when close fails, so the next checkOpen() runs a full open.
		isOpen = false;
	}
}
