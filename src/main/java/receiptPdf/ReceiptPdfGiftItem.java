package receiptPdf;

/**
 * A gift (prize) line of a receipt printed to PDF.
 */
public class ReceiptPdfGiftItem {
}
