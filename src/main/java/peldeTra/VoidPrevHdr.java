package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * Key and amount of a previous transaction's header (row of rdb_log) to void.
 */
public class VoidPrevHdr {
	@SerializedName("master_sequence") public int master_sequence;
	@SerializedName("n2_amount_price") public int n2_amount_price;
}
