package receiptPdf;

import com.google.gson.annotations.SerializedName;

/**
 * The discounts of one receipt item (or of the subtotal), summed per promotion from
 * rdb_log_discount: amounts as text, description and reward type.
 */
public class ReceiptPdfItemDisc {
	@SerializedName("percoff") public String percoff;
	@SerializedName("allowance") public String allowance;
	@SerializedName("descr") public String descr;
	@SerializedName("n0_reward_type") public int n0_reward_type;
}
