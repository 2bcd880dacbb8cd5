package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tender bound to an item or department: the tender number and what to do with it (sz_action).
 */
public class TenderConstraintsData {
	@SerializedName("n0_tender_no") public int n0_tender_no;
	@SerializedName("sz_action") public String sz_action;

	/** The constraint of one item (itemType ITEM) or department (DEPT) for this store, the most specific first. */
	@Expose (serialize=false, deserialize=false)
	public static String queryGetConstraint = "SELECT n0_tender_no, sz_action FROM elvispos.tender_constraints "
			+ "WHERE sz_item_type = ':<itemType>' AND sz_item_code = ':<itemCode>' AND n0_company_id = :<company> "
			+ "AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) AND (n0_store_id = :<store> OR n0_store_id IS NULL) "
			+ "AND dt_deleted IS NULL ORDER BY n0_store_id NULLS LAST, n0_logo_id NULLS LAST";
}
