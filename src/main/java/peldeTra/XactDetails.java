package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * Store, till, transaction number, date and operator of a transaction, from a receipt barcode or a
 * row of rdb_log.
 */
public class XactDetails {
	@SerializedName("store") public String store;
	@SerializedName("pos") public String pos;
	@SerializedName("xact") public String xact;
	@SerializedName("date") public String date;
	@SerializedName("opid") public String opid;
}
