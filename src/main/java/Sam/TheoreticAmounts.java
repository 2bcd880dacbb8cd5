package Sam;

import com.google.gson.annotations.SerializedName;

/**
 * The theoretic amount of one tender in an operator's period, as Accountability.getTheoretical
 * sums it from rdb_log_tender.
 */
public class TheoreticAmounts {
	@SerializedName("sz_description") public String sz_description;
	@SerializedName("n0_tender_no") public String n0_tender_no;
	@SerializedName("sz_tender_type") public String sz_tender_type;
	@SerializedName("n0_teorico") public int n0_teorico;
}
