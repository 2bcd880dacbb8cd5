package Obtevan;

/**
 * Receipt record of the transaction log (rdb_log_receipt): the printed lines of the receipt.
 */
public class Rdb_log_receipt {
	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String DT_PERIOD_NO;
	public String j_receipt_lines;
}
