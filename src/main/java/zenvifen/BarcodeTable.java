package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * One barcode definition of elvis_barcode: its type (such as "$PRICE_LABEL$", "$V1_ORDER$",
 * "BOLLONE"), the fixed prefix the codes start with, up to four parts of the code (a meaning such
 * as "CODE", "PRICE", "CHECK DIGIT", with its 0-based offset and length) and the item sold for it.
 */
public class BarcodeTable {

	/** The refund-voucher definition of the store of device :<n0_device_id>. */
	public static String query_where_ref_voucher = "SELECT * FROM elvis_barcode WHERE replace(sz_barcode_type, '$', '') = 'REFUND_VOUCHER' "
			+ "AND (n0_store_id IS NULL OR n0_store_id = (SELECT d.n0_store_id FROM system.devices d WHERE d.n0_device_id = :<n0_device_id> LIMIT 1)) "
			+ "ORDER BY n0_store_id NULLS LAST LIMIT 1";

	/** The definition of type :<search> (BOLLONE, CARTOLINA) for the store of device :<n0_device_id>. */
	public static String query_where_bollone_cartolina = "SELECT * FROM elvis_barcode WHERE replace(sz_barcode_type, '$', '') = ':<search>' "
			+ "AND (n0_store_id IS NULL OR n0_store_id = (SELECT d.n0_store_id FROM system.devices d WHERE d.n0_device_id = :<n0_device_id> LIMIT 1)) "
			+ "ORDER BY n0_store_id NULLS LAST LIMIT 1";

	@SerializedName("sz_barcode_type") public String sz_barcode_type;
	@SerializedName("sz_pattern") public String pattern;
	@SerializedName("sz_meaning1") public String meaning1;
	@SerializedName("n0_offset1") public String offset1;
	@SerializedName("n0_len1") public String len1;
	@SerializedName("sz_meaning2") public String meaning2;
	@SerializedName("n0_offset2") public String offset2;
	@SerializedName("n0_len2") public String len2;
	@SerializedName("sz_meaning3") public String meaning3;
	@SerializedName("n0_offset3") public String offset3;
	@SerializedName("n0_len3") public String len3;
	@SerializedName("sz_meaning4") public String meaning4;
	@SerializedName("n0_offset4") public String offset4;
	@SerializedName("n0_len4") public String len4;
	@SerializedName("sz_default_itemref") public String sz_default_itemref;
	@SerializedName("sz_default_descr") public String sz_default_descr;
	@SerializedName("n0_default_dept") public int n0_default_dept;

	/**
	 * Whether the definition is of the type, "$" signs and case aside; with manageVPrefix a
	 * version prefix "V<n>_" is ignored too ("$V1_ORDER$" is of type "ORDER").
	 */
	public boolean isType(String typeStr, boolean manageVPrefix) {
		if (sz_barcode_type == null || typeStr == null)
			return false;
		String t = sz_barcode_type.replace("$", "");
		if (manageVPrefix)
			t = t.replaceFirst("^[Vv][0-9]+_", "");
		return t.equalsIgnoreCase(typeStr.replace("$", ""));
	}

	/** Meaning of part n (1 to 4) as "$MEANING$", spaces as "_"; "" when the part is not defined. */
	public String getFormattedMeaning(int n) {
		String m = part(n)[0];
		return m == null ? "" : "$" + m.trim().toUpperCase().replace(' ', '_') + "$";
	}

	/** The characters of the ean that the part with this meaning covers; null without such a part. */
	public String getSubstringFromEanBySubtype(String ean, String subtype) {
		int[] r = range(ean, subtype);
		return r == null ? null : ean.substring(r[0], r[1]);
	}

	public int getIntSubStringFromEanBySubtype(String ean, String subtype) {
		return Integer.parseInt(getSubstringFromEanBySubtype(ean, subtype));
	}

	/**
	 * The ean with the characters of the part with this meaning replaced by the filler ("0"), or
	 * the ean as it is without such a part.
	 */
	public String fillPropWithSomething(String ean, String subtype, String filler) {
		int[] r = range(ean, subtype);
		if (r == null)
			return ean;
		return ean.substring(0, r[0]) + filler.repeat(r[1] - r[0]) + ean.substring(r[1]);
	}

	private String[] part(int n) {
		switch (n) {
		case 1: return new String[] { meaning1, offset1, len1 };
		case 2: return new String[] { meaning2, offset2, len2 };
		case 3: return new String[] { meaning3, offset3, len3 };
		case 4: return new String[] { meaning4, offset4, len4 };
		default: return new String[3];
		}
	}

	/** [begin, end) of the part with the meaning within the ean, null when there is none. */
	private int[] range(String ean, String subtype) {
		for (int n = 1; n <= 4; n++) {
			String[] p = part(n);
			if (p[0] != null && p[1] != null && p[2] != null && p[0].trim().equalsIgnoreCase(subtype)) {
				int begin = Integer.parseInt(p[1].trim());
				int end = begin + Integer.parseInt(p[2].trim());
				return end <= ean.length() ? new int[] { begin, end } : null;
			}
		}
		return null;
	}
}
