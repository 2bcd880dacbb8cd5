/*
 * Carries one customer address for gson, with each field taken from the JSON key named in its
 * @SerializedName.
 */
package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One row of customers.addresses (row_to_json), as nested in a customer's JSON.
 */
public class Addresses {
	/**
	 * BaseElvis.getDeliveryId returns the index of the first non-null entry whose type is 1, or -1
	 * when there is none or the array is null.
	 */
	@SerializedName("n0_address_type") public int n0_address_type;
	@SerializedName("sz_route") public String sz_route;
	@SerializedName("sz_street_number") public String sz_street_number;
	@SerializedName("sz_postal_code") public String sz_postal_code;
	@SerializedName("sz_locality") public String sz_locality;
	@SerializedName("sz_area_level_3") public String sz_area_level_3;
	@SerializedName("sz_area_level_2") public String sz_area_level_2;
}
