/*
 * Maps one marketing receipt row for JSON use, with js_msg held as a nested MarketingInfoData
 * object, and keeps the SQL that loads these rows.
 */
package peldeTra;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MarketingInfoReceipt implements Serializable 
{
	@SerializedName("n0_id")
	public int n0_id;
	@SerializedName("n0_mkt_info_hdr_id")
	public int n0_mkt_info_hdr_id;
	@SerializedName("n0_sequence")
	public int n0_sequence;
	@SerializedName("sz_receipt_area")
	public String sz_receipt_area;
	@SerializedName("js_msg")
	public MarketingInfoData js_msg;
	@SerializedName("dt_created_when")
	public String dt_created_when;
	@SerializedName("sz_created_by")
	public String sz_created_by;
	@SerializedName("dt_updated_when")
	public String dt_updated_when;
	@SerializedName("sz_updated_by")
	public String sz_updated_by;
	@SerializedName("dt_deleted_when")
	public String dt_deleted_when;
	
	/**
	 * Loads every row for the :<mInfoReceipt> header id, ordered by n0_sequence ascending; being
	 * static, it is left out by Gson.
	 */
	@Expose (serialize=false, deserialize=false)
	public static String query_mkt_info_receipt = "SELECT "
			  + " n0_id, n0_mkt_info_hdr_id, n0_sequence, sz_receipt_area, "
			  + "js_msg, dt_created_when, sz_created_by, dt_updated_when, "
			  + "sz_updated_by, dt_deleted_when "
			  + "FROM promodef.mkt_info_receipt WHERE "
			  + " n0_mkt_info_hdr_id = :<mInfoReceipt> "
			  + "ORDER BY n0_sequence ASC";
}
