package Sam;

/**
 * One line of a receipt: the Printer method JHIM runs for it (Method) and the parms it reads
 * (sent as the frame's parms, so the field names are JHIM's keys). Amounts are in cents,
 * quantities in thousandths. RcptType tags the line in the receipt log ("receipt",
 * "mktinfo", ...) and Payment/Total are also summed by ReceiptDetails.
 */
public class PrinterParms {
	public String Method;
	public String RcptType;
	public String Text;
	public String Descr;
	public int Bold;
	public int Doubleheight;
	public int Doublewidth;
	public int Compressed;
	public int Type;
	public int Qty;
	public int Price;
	/** VAT rate or RT department of an item; VAT amount of a Total (left out when null). */
	public Long Vat;
	/** VAT identifier of an item, read by the printer when Vat is 0. */
	public String Vec;
	public int Total;
	public int Payment;
	/** Payment type of a Total: 0 cash, 201, 4xx = xx tickets, 500, 600. */
	public Integer Val;
	public String CodiceFiscale;
	public String LotteryCode;
}
