package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * Unit of measure of an item (row of elvispos.barcode_price_unit): its symbol, the decimals of its
 * quantity and its description.
 */
public class ItemUnitDescrAndDecimals {
	@SerializedName("sz_unit") public String sz_unit;
	@SerializedName("n0_decimals_amount") public int n0_decimals_amount;
	@SerializedName("sz_default_descr") public String sz_default_descr;

	public ItemUnitDescrAndDecimals(String sz_unit, int n0_decimals_amount, String sz_default_descr) {
		this.sz_unit = sz_unit;
		this.n0_decimals_amount = n0_decimals_amount;
		this.sz_default_descr = sz_default_descr;
	}
}
