package Sam;

import com.google.gson.annotations.SerializedName;

/**
 * A row of promodef.action, read to find the action of a host promotion id.
 */
public class ElvisPromoRecord {
	@SerializedName("n0_id") public int n0_id;
}
