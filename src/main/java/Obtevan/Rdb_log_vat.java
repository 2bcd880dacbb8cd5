package Obtevan;

/**
 * VAT record of the transaction log (rdb_log_vat): sold amount and VAT of one tax rate.
 */
public class Rdb_log_vat extends Rdb_log_line {
	public String N0_COMPANY_LOGO_ID;
	public String N0_TAX_CODE;
	public String N2_SOLD_AMOUNT;
	public String N2_VAT_AMOUNT;
	public String N3_VAT_PERCENTAGE;
}
