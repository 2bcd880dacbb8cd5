package Sam;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Builds a receipt line by line into the session's ReceiptDetails; printReceipt sends the
 * collected lines to JHIM's printer. Non-fiscal documents go between startNF and endNF, fiscal
 * ones from Header to Eot. The lines stay collected after printing (a second printReceipt prints
 * a second copy) until Reset or cleanReceiptDetails starts a new receipt.
 */
public class Receipt {

	/** Tag of the lines in the receipt log when the caller gives none. */
	static final String RECEIPT = "receipt";

	private static PrinterParms line(String method, String rcptType) {
		PrinterParms p = new PrinterParms();
		p.Method = method;
		p.RcptType = rcptType;
		return p;
	}

	private static void add(String method, Sam_2 ws) {
		ws.receiptDetails.addReceiptLine(line(method, RECEIPT));
	}

	/** Drops the collected lines. */
	public void cleanReceiptDetails(Sam_2 ws) {
		ws.receiptDetails.Clean();
	}

	/** Starts a new receipt: drops the collected lines. */
	public void Reset(Sam_2 ws) {
		ws.receiptDetails.Clean();
	}

	/** Prints the collected lines (see ReceiptDetails.sendToPrinter). */
	public void printReceipt(boolean isCopy, boolean skipLogHeader, boolean skipPrintCr, Sam_2 ws) {
		ws.receiptDetails.sendToPrinter(isCopy, skipLogHeader, skipPrintCr, ws);
	}

	public void startNF(Sam_2 ws) {
		add("StartNonFiscal", ws);
	}

	public void endNF(Sam_2 ws) {
		add("EndNonFiscal", ws);
	}

	public void Start2ST(Sam_2 ws) {
		add("Start2ST", ws);
	}

	public void Back2ST(Sam_2 ws) {
		add("Back2ST", ws);
	}

	public void End2ST(Sam_2 ws) {
		add("End2ST", ws);
	}

	/** A line of text. */
	public void printNF(String text, Sam_2 ws) {
		printNF(text, RECEIPT, ws);
	}

	public void printNF(String text, String rcptType, Sam_2 ws) {
		PrinterParms p = line("PrintCR", rcptType);
		p.Text = text;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** A line of text in bold and/or double height (1 = on). */
	public void printNFSpecial(String text, int bold, int doubleHeight, Sam_2 ws) {
		printNFSpecial(text, bold, doubleHeight, RECEIPT, ws);
	}

	public void printNFSpecial(String text, int bold, int doubleHeight, String rcptType, Sam_2 ws) {
		PrinterParms p = line("PrintCRSpecial", rcptType);
		p.Text = text;
		p.Bold = bold;
		p.Doubleheight = doubleHeight;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** A comment inside a fiscal receipt. */
	public void Comment(String text, Sam_2 ws) {
		printNF(text, ws);
	}

	public void printBarcode(int type, String code, Sam_2 ws) {
		PrinterParms p = line("PrintBarcode", RECEIPT);
		p.Type = type;
		p.Text = code;
		ws.receiptDetails.addReceiptLine(p);
	}

	/**
	 * Opens the fiscal receipt: a sale (Type 1), the void of a previous receipt (2) or a refund
	 * (3, negative total). Void and refund name the receipt they cancel as
	 * "A zNumber receiptNumber ddMMyyyy".
	 */
	public void Header(Sam_2 ws) {
		PrinterParms p = line("Header", RECEIPT);
		if (ws.returnXact.isVoidPrevXact())
			p.Type = 2;
		else if (ws.T_Manager.getNetTotal() < 0)
			p.Type = 3;
		else
			p.Type = 1;
		TransactionList ref = ws.returnXact.getRetXactDetails();
		if (p.Type != 1 && ref != null)
			p.Text = "A " + ref.srtznumber + " " + ref.srtdocnumber + " " + printerDate(ref.timestamp);
		ws.receiptDetails.addReceiptLine(p);
	}

	/** "2024-03-05T10:20:30" gives "05032024"; any other text is passed on as it is. */
	static String printerDate(String timestamp) {
		if (timestamp == null)
			return "";
		try {
			return new SimpleDateFormat("ddMMyyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(timestamp));
		} catch (ParseException e) {
			return timestamp;
		}
	}

	/**
	 * An item: qty in thousandths, price of the line in cents, VAT rate or RT department, and the
	 * VAT identifier for the printer to use when vat is 0. weight is not printed.
	 */
	public void Item(String descr, int qty, int price, int vat, int weight, String vatId, Sam_2 ws) {
		PrinterParms p = line("Item", RECEIPT);
		p.Descr = descr;
		p.Qty = qty;
		p.Price = price;
		p.Vat = (long) vat;
		p.Vec = vatId;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** The same for rows read from SQL, where price and VAT/department come as text (null VAT is 0). */
	public void Item(String descr, int qty, String price, String vat, int weight, String vatId, Sam_2 ws) {
		Item(descr, qty, new BigDecimal(price.trim()).intValue(), vat == null ? 0 : new BigDecimal(vat.trim()).intValue(), weight, vatId, ws);
	}

	/** A negative line: type 0 returned item, 1 void, 2 adjustment. */
	public void NegItem(String descr, int price, int type, int vat, Sam_2 ws) {
		PrinterParms p = line("NegItem", RECEIPT);
		p.Descr = descr;
		p.Price = price;
		p.Type = type;
		p.Vat = (long) vat;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** A discount on the receipt's subtotal (price: negative cents, as HtmlReceipt takes it). */
	public void DiscTotal(String descr, int price, Sam_2 ws) {
		PrinterParms p = line("DiscTotal", RECEIPT);
		p.Descr = descr;
		p.Price = price;
		ws.receiptDetails.addReceiptLine(p);
	}

	/**
	 * A payment of the receipt total with a tender. Its printer payment type is the tender's RT
	 * payment id, or 400 + the number of tickets for meal tickets. The not-paid subtype and the
	 * kind of sale are not sent to the printer.
	 */
	public void Total(int total, int payment, int rtPaymentId, int rtNotPaidSubtypeId, int rtKindOfSaleId, int numOfTickets,
			String descr, Sam_2 ws) {
		PrinterParms p = line("Total", RECEIPT);
		p.Total = total;
		p.Payment = payment;
		p.Descr = descr;
		p.Val = numOfTickets > 0 ? 400 + numOfTickets : rtPaymentId;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** A payment line of the RT layout, with the VAT amount of the receipt. */
	public void Total(int total, int payment, String descr, long vatAmount, Sam_2 ws) {
		PrinterParms p = line("Total", RECEIPT);
		p.Total = total;
		p.Payment = payment;
		p.Descr = descr;
		p.Vat = vatAmount;
		ws.receiptDetails.addReceiptLine(p);
	}

	/** Closes the fiscal receipt. */
	public void Eot(Sam_2 ws) {
		add("EndTrans", ws);
	}

	public void setPersonalTaxCode(String taxCode, Sam_2 ws) {
		PrinterParms p = line("SetPersonalTaxCode", RECEIPT);
		p.CodiceFiscale = taxCode;
		ws.receiptDetails.addReceiptLine(p);
	}

	public void setBusinessTaxCode(String vatNumber, Sam_2 ws) {
		PrinterParms p = line("SetBusinessTaxCode", RECEIPT);
		p.CodiceFiscale = vatNumber;
		ws.receiptDetails.addReceiptLine(p);
	}

	public void setPersonalLotteryCode(String lotteryCode, Sam_2 ws) {
		PrinterParms p = line("SetLotteryCode", RECEIPT);
		p.LotteryCode = lotteryCode;
		ws.receiptDetails.addReceiptLine(p);
	}
}
