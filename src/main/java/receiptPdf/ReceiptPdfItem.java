package receiptPdf;

/**
 * An item line of a receipt printed to PDF.
 */
public class ReceiptPdfItem {
}
