package Obtevan;

/**
 * Item of a scale transaction (a row of public.rdb_scale_item, read with gson).
 */
public class Rdb_scale_item {
	public String sz_item_ref_no;
	public String sz_description;
	public int n0_quantity;
	public int n2_item_price;
	public int n2_sold_amount;
	public int n0_weight_grams;
}
