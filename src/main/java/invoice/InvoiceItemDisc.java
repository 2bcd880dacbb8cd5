package invoice;

import com.google.gson.annotations.SerializedName;

/**
 * The discounts of one invoiced item, summed per promotion from rdb_log_discount: percentage off
 * amount and allowance, in cents.
 */
public class InvoiceItemDisc {
	@SerializedName("percoff") public int percoff;
	@SerializedName("allowance") public int allowance;
}
