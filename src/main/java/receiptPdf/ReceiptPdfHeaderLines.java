/*
 * Wraps one string value as a single header line entry.
 */
package receiptPdf;

public class ReceiptPdfHeaderLines {
	public String sz_value;
}
