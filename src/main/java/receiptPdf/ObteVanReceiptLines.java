/*
 * Pairs an id with a value; its fields are package-private, so only receiptPdf code reads them.
 */
package receiptPdf;

public class ObteVanReceiptLines {
	String id;
	String val;
}
