package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * The promotion action a promovar counter belongs to (row of promodef.action_limits joined with
 * promodef.action, columns aliased as below).
 */
public class ActionPvar {
	@SerializedName("action_id") public int action_id;
	@SerializedName("promovar_descr") public String promovar_descr;
	@SerializedName("campaign_id") public int campaign_id;
	@SerializedName("initiative_id") public int initiative_id;
}
