package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A marketing action's info header (row of promodef.mkt_info_hdr): its type (CASHIER_MSG or
 * RECEIPT_MSG) and id, the key of its cashier question or receipt lines.
 */
public class MarketingInfoHeader {
	@SerializedName("n0_id") public int n0_id;
	@SerializedName("sz_mkt_info_type") public String sz_mkt_info_type;

	/**
	 * The header of a marketing action for this store (or for every store of the logo, or of the
	 * company), the most specific first.
	 */
	@Expose (serialize=false, deserialize=false)
	public static String query_mkt_info_hdr = "SELECT "
			  + " n0_id, sz_mkt_info_type "
			  + "FROM promodef.mkt_info_hdr WHERE "
			  + " n0_action_id = :<mktAction> AND sz_mkt_info_type = ':<mktInfoType>' "
			  + " AND n0_company_id = :<company_id> "
			  + " AND (n0_logo_id = :<logo_id> OR n0_logo_id IS NULL) "
			  + " AND (n0_store_id = :<store_id> OR n0_store_id IS NULL) "
			  + " AND (n0_store_group_id = :<store_group_id> OR n0_store_group_id IS NULL) "
			  + " AND dt_deleted_when IS NULL "
			  + "ORDER BY n0_store_id NULLS LAST, n0_logo_id NULLS LAST";
}
