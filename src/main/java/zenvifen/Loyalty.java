package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One row of services.loyalty: a loyalty card of a customer.
 */
public class Loyalty {
	@SerializedName("sz_code") public String sz_code;
	@SerializedName("n0_customer_id") public int n0_customer_id;
	@SerializedName("n0_loyalty_category_id") public int n0_loyalty_category_id;
	@SerializedName("n0_status") public int n0_status;
	@SerializedName("sz_status") public String sz_status;
	@SerializedName("bl_active") public boolean bl_active;
}
