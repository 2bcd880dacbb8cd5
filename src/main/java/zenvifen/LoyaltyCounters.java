package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One counter of a loyalty card: points (earned, spent, booked), balance and credit of a
 * campaign/initiative. The points still available are n0_points - n0_points_spent -
 * n0_points_booked. The fields without a column name are filled by SAM.
 */
public class LoyaltyCounters {
	@SerializedName("sz_code") public String sz_code;
	@SerializedName("sz_host_id") public String sz_host_id;
	@SerializedName("n0_campaign_id") public int n0_campaign_id;
	@SerializedName("n0_initiative_id") public int n0_initiative_id;
	@SerializedName("n0_points") public int n0_points;
	@SerializedName("n0_points_spent") public int n0_points_spent;
	@SerializedName("n0_points_booked") public int n0_points_booked;
	@SerializedName("n0_balance") public int n0_balance;
	@SerializedName("n0_discount") public int n0_discount;
	@SerializedName("n0_credit_limit") public int n0_credit_limit;
	@SerializedName("n0_credit_balance") public int n0_credit_balance;
	@SerializedName("n0_visits") public int n0_visits;

	public int collectionid;
	public String collectiondescr;
	public String campaignDescr;
	public boolean useforpayments;

	int available() {
		return n0_points - n0_points_spent - n0_points_booked;
	}
}
