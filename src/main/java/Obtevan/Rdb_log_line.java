package Obtevan;

/**
 * The key every line record of a transaction in the transaction log starts with: when, by which
 * operator, on which till, in which transaction, at which sequence, in which store, in which period
 * (left null: the back end fills it).
 */
public class Rdb_log_line {
	public String DT_TIME_STAMP;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_SEQUENCE_NO;
	public String N0_UNIQUE_STR_NO;
	public String DT_PERIOD_NO;
}
