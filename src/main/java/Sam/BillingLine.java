package Sam;

/** One line of an EFT slip that SAM prints: its text, or a barcode when barcode is above 0. */
public class BillingLine {

	public String s;
	public int barcode;

	/** The bold and double height/width attributes are not printed on SAM's side. */
	public BillingLine(String s, int bold, int dh, int dw, int barcode) {
		this.s = s;
		this.barcode = barcode;
	}
}
