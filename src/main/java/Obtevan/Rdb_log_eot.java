package Obtevan;

/**
 * End-of-transaction record of the transaction log (rdb_log_eot): closes a transaction with its
 * last sequence number.
 */
public class Rdb_log_eot {
	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String N0_LKUP_DATA_SET;
	public String N0_SEQUENCE_NO;
}
