/*
 * A plain data holder with no logic. Every column is a public String, so numbers, amounts and BL_
 * flags alike are set as text by the caller.
 */
package Obtevan;

/**
 * Header record of a transaction in the transaction log (rdb_log), one per transaction; TransactionManager.logHeader
 * fills it with SQL-literal text and sends it as JSON (command 20000).
 */
public class Rdb_log {
	/**
	 * The class does not extend Rdb_log_line, so it repeats the key columns itself. It has a start
	 * and an end stamp instead of DT_TIME_STAMP, and no N0_SEQUENCE_NO, which only the line
	 * records and Rdb_log_eot carry.
	 */
	public String DT_TIME_STAMP_ST;
	public String DT_TIME_STAMP_END;
	public String N0_OPERATOR_NO;
	public String N0_TERMINAL_NO;
	public String N0_XACT_NO;
	public String N0_UNIQUE_STR_NO;
	public String N0_TRANS_TYPE;
	public String DT_PERIOD_NO;
	public String N0_LKUP_DATA_SET;
	public String N0_LOGON_OPER_NO;
	public String N2_AMOUNT_PRICE;
	public String N2_TOT_DISC_AMT;
	public String N0_TOT_SOLD_ITEM;
	public String BL_TRAINING;
	public String BL_SUSPENDED;
	public String BL_RESUMED;
	public String BL_REFUND;
	public String BL_VOIDED;
	public String BL_VOID_PREV;
	public String N0_ORIGINAL_XACT;
	public String N0_ORIGINAL_TID;
	public String N0_TABLE;
	public String SZ_CPN_ORD_NO;
	public String N0_FISCAL_XACT_NO;
	public String N0_FISCAL_CLOSE_NO;
	public String SZ_FISC_SERIAL_NO;
	public String N0_SALES_CENTRE;
	public String N2_TOT_PPAID_AMT;
	public String BL_PREPAID_CARD;
	public String BL_VOUCHER;
	public String BL_LOYALTY;
	public String N0_INVOICE_STATUS;
	public String N0_LOG_STORE_NUMBER;
	public String SZ_MISC_ACCOUNT;
	public String N0_LONG_REASON_COD;
	public String N0_RED_TAX_CODE;
	public String SZ_EMPLOYEE_NO;
	public String N0_REASON_CODE;
}
