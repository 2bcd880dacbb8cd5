package Obtevan;

/**
 * Receipt-by-e-mail request of the transaction log (rdb_log_email): the address to send the
 * receipt of a transaction to; bl_send stays false until it is sent.
 */
public class Rdb_log_email {
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public String dt_time_stamp;
	public int n0_operator_no;
	public int n0_terminal_no;
	public int n0_xact_no;
	public String sz_email_to_send;
	public boolean bl_send;
	public String dt_time_sent;
}
