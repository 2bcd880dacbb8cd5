package Obtevan;

/**
 * Voucher record of the transaction log (rdb_log_voucher): a voucher issued in the transaction.
 */
public class Rdb_log_voucher extends Rdb_log_line_lower {
	public String n0_lkup_data_set;
	public String sz_voucher_id;
	public String dt_valid_from;
	public String dt_valid_to;
	public String sz_customer_no;
	public String sz_email;
	public String sz_status;
	public String n2_voucher_amount;
	public String n0_voucher_layout_id;
}
