package Sam;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;

/**
 * Which kind of code a barcode is ("$PRICE_LABEL$", "$CUSTOMER$", "$GIFTCARD$" ...): the definitions of
 * elvis_barcode for the till's store (and those of no store), read once the store is known and kept.
 * A barcode is of the definition whose prefix (pattern) it starts with and whose parts fit in it; the
 * longest prefix wins, a store's own definition before a general one.
 */
public class BarcodeTableManager {

	private static final String QUERY = "SELECT * FROM elvis_barcode WHERE n0_store_id IS NULL OR n0_store_id = ? "
			+ "ORDER BY n0_store_id NULLS LAST";

	private final Sam_2 ws;
	private BarcodeTable[] definitions;
	private int loadedStore = -1;

	public BarcodeTableManager(Sam_2 ws) {
		this.ws = ws;
	}

	private synchronized BarcodeTable[] definitions() {
		if (definitions == null || loadedStore != ws.Store_id) {
			String q_result = DbAccessByNick.queryJson(QUERY, ws.Store_id);
			if (!BaseElvis.isQueryResultOk(q_result))
				return new BarcodeTable[0];
			definitions = BaseElvis.gson.fromJson(q_result, BarcodeTable[].class);
			loadedStore = ws.Store_id;
			Sam_2.logger.info(definitions.length + " barcode definitions for store " + ws.Store_id);
		}
		return definitions;
	}

	/** The definition the barcode is of, null for a plain item code. */
	public BarcodeTable getBarcodeTypeFull(String ean) {
		if (ean == null)
			return null;
		BarcodeTable found = null;
		for (BarcodeTable b : definitions()) {
			if (b.pattern == null || !ean.startsWith(b.pattern) || !partsFit(b, ean.length()))
				continue;
			if (found == null || b.pattern.length() > found.pattern.length())
				found = b;
		}
		return found;
	}

	private static boolean partsFit(BarcodeTable b, int length) {
		String[][] parts = { { b.offset1, b.len1 }, { b.offset2, b.len2 }, { b.offset3, b.len3 }, { b.offset4, b.len4 } };
		for (String[] p : parts) {
			if (p[0] == null || p[1] == null)
				continue;
			try {
				if (Integer.parseInt(p[0].trim()) + Integer.parseInt(p[1].trim()) > length)
					return false;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/** The type of the barcode ("$PRICE_LABEL$" ...), null for a plain item code. */
	public String getBarcodeType(String ean) {
		BarcodeTable b = getBarcodeTypeFull(ean);
		return b == null ? null : b.sz_barcode_type;
	}

	/** The definition of type (as getBarcodeType gives it), null when there is none. */
	public BarcodeTable getBarcodeObject(String type) {
		if (type == null)
			return null;
		for (BarcodeTable b : definitions())
			if (type.equals(b.sz_barcode_type))
				return b;
		return null;
	}
}
