package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * Type and amount of the operator's last initial declaration or cash fund (row of rdb_log).
 */
public class LastAccountOperation {
	@SerializedName("n0_trans_type") public int n0_trans_type;
	@SerializedName("n2_amount_price") public int n2_amount_price;
}
