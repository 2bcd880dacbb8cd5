package Obtevan;

/**
 * Resumed-transaction record of the transaction log (rdb_log_resumed): links this transaction to the
 * suspended one (ORI_*) it resumed.
 */
public class Rdb_log_resumed {
	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String N2_AMOUNT_PRICE;
	public String ORI_DT_TIME_STAMP;
	public String ORI_N0_OPERATOR_NO;
	public String ORI_N0_TERMINAL_NO;
	public String ORI_N0_XACT_NO;
	public String ORI_N0_UNIQUE_STR_NO;
}
