/*
 * Holds one line of the detailed receipt as gson fills it: each field takes the JSON value whose
 * key matches its @SerializedName. The class does no computing of its own, so callers read the
 * fields directly.
 */
package peldeTra;

import com.google.gson.annotations.SerializedName;

/**
 * One line of the detailed receipt read back from public.tmp_itemrows (grouped by code).
 */
public class RowScontrinoChiaro {
	@SerializedName("code") public String code;
	@SerializedName("description") public String description;
	@SerializedName("howmany") public int howmany;
	@SerializedName("weight") public int weight;
	@SerializedName("item_type") public int item_type;
	@SerializedName("multipack_barcode") public String multipack_barcode;
	@SerializedName("extprice") public int extprice;
	/**
	 * Like the other String amounts and discounts below, this is kept as text, so it must be
	 * parsed before any arithmetic, unlike the int extprice.
	 */
	@SerializedName("netextprice") public String netextprice;
	@SerializedName("unitprice") public String unitprice;
	@SerializedName("nettoprice") public String nettoprice;
	@SerializedName("automaticdisc") public int automaticdisc;
	@SerializedName("manualdisc") public int manualdisc;
	@SerializedName("points") public int points;
	@SerializedName("fiddisc") public String fiddisc;
	@SerializedName("massmdisc") public String massmdisc;
	@SerializedName("tenderdisc") public String tenderdisc;
	@SerializedName("vat") public String vat;
	@SerializedName("taxidentifier") public String taxidentifier;
	@SerializedName("rtdeptid") public String rtdeptid;
}
