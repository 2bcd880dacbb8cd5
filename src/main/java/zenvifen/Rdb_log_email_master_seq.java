package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * A receipt to send by e-mail: a row of rdb_log_email with the master_sequence of the
 * transaction it belongs to.
 */
public class Rdb_log_email_master_seq {
	@SerializedName("master_sequence") public String master_sequence;
	@SerializedName("n0_company_id") public String n0_company_id;
	@SerializedName("n0_logo_id") public String n0_logo_id;
	@SerializedName("n0_store_id") public int n0_store_id;
	@SerializedName("n0_terminal_no") public int n0_terminal_no;
	@SerializedName("n0_operator_no") public String n0_operator_no;
	@SerializedName("n0_xact_no") public int n0_xact_no;
	@SerializedName("dt_time_stamp") public String dt_time_stamp;
	@SerializedName("sz_email_to_send") public String sz_email_to_send;
}
