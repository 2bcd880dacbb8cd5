package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * The message of a marketing receipt line (js_msg of promodef.mkt_info_receipt): a text (type txt)
 * or a format taking a macro's result (type macro), bold and/or double height.
 */
public class MarketingInfoData {
	@SerializedName("type") public String type;
	@SerializedName("macro_id") public int macro_id;
	@SerializedName("val") public String val;
	@SerializedName("bold") public boolean bold;
	@SerializedName("dh") public boolean dh;
}
