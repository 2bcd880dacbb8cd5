package invoice;

import com.google.gson.annotations.SerializedName;

/**
 * The address of the issuing store, from its row of system.store.
 */
public class InvoiceStore {
	@SerializedName("sz_route") public String sz_route;
	@SerializedName("sz_street_number") public String sz_street_number;
	@SerializedName("sz_postal_code") public String sz_postal_code;
	@SerializedName("sz_locality") public String sz_locality;
	@SerializedName("sz_area_level_2") public String sz_area_level_2;
}
