package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A question the cashier asks the customer for a marketing action (row of
 * promodef.mkt_info_cashier); the answer is logged under sz_tag_to_log.
 */
public class MarketingInfoCashier {
	@SerializedName("sz_title") public String sz_title;
	@SerializedName("sz_question") public String sz_question;
	@SerializedName("sz_input_type") public String sz_input_type;
	@SerializedName("n0_min_len") public int n0_min_len;
	@SerializedName("n0_max_len") public int n0_max_len;
	@SerializedName("sz_tag_to_log") public String sz_tag_to_log;

	/** One row by id. */
	@Expose (serialize=false, deserialize=false)
	public static String query_mkt_info_cashier = "SELECT "
			  + " n0_id, sz_title, sz_question, sz_input_type, n0_min_len, n0_max_len, sz_tag_to_log "
			  + "FROM promodef.mkt_info_cashier WHERE "
			  + " n0_id = :<mInfoCashier> AND dt_deleted_when IS NULL";
}
