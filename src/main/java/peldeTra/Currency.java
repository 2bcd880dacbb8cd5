package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * The currency of a tender (the row_to_json "currency" column of TenderRecord's query): buy rate
 * and minimum accepted amount.
 */
public class Currency {
	@SerializedName("n0_buy_rate") public int n0_buy_rate;
	@SerializedName("n0_min_amount") public int n0_min_amount;
}
