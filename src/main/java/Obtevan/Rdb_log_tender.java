package Obtevan;

/**
 * Tender record of the transaction log (rdb_log_tender): one payment, change or rounding line.
 */
public class Rdb_log_tender extends Rdb_log_line {
	public String N0_LKUP_DATA_SET;
	public String N0_TENDER_NO;
	public String SZ_DESCRIPTION;
	public String SZ_TENDER_TYPE;
	public String N2_AMOUNT;
	public String SZ_AUTH_NUMBER;
	public String SZ_TRACK_DATA;
	public String N0_TENDER_QTY;
	public String N0_RESPONSE_CODE;
	public String BL_VOIDED;
	public String BL_IS_CHANGE;
	public String BL_CREDIT_CARD;
	public String BL_IN_NEG_FILE;
	public String SZ_CUSTOMER_NAME;
	public String SZ_ACCT_NUMBER;
	public String DT_TIME_START_PAY;
}
