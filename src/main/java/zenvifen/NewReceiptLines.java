package zenvifen;

/**
 * One printed receipt line as the receipt log keeps it (rdb_log_receipt.j_receipt_lines): its
 * text and the tag of the line (PrinterParms.RcptType). Its text form is the line.
 */
public class NewReceiptLines {
	public String val;
	public String type;

	@Override
	public String toString() {
		return val;
	}
}
