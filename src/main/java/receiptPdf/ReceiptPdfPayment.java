/*
 * Holds one payment line: an int amount and change, plus a text description and tender type.
 */
package receiptPdf;

public class ReceiptPdfPayment {
	public int amount;
	public String descr;
	public String tendertype;
	public int change;
}
