package receiptPdf;

/**
 * Layout of the PDF receipt sent by e-mail, read with gson from the layout's JSON: header lines (text,
 * alignment "left"/"right"/"center", bold, font size (0 keeps the current one), colour, blank line after),
 * footer lines (text, alignment) and the loyalty lines.
 */
public class ReceiptPdfLayout {

	public static class Line {
		public String val;
		public String align;
		public boolean bold;
		public float fontsize;
		public int r;
		public int g;
		public int b;
		public boolean linespace;
	}

	public Line[] j_header;
	public Line[] j_footer;
	public ObteVanReceiptLines[] j_loyalty;
}
