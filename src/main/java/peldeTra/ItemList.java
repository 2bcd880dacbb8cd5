package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * One item of a fixed menu (restaurant), with its category, read with gson.
 */
public class ItemList {
	@SerializedName("n0_category") public int n0_category;
	@SerializedName("sz_category_descr") public String sz_category_descr;
	@SerializedName("sz_item_code") public String sz_item_code;
	@SerializedName("sz_short_descr") public String sz_short_descr;
	@SerializedName("n0_price") public int n0_price;
}
