package peldeTra;

/**
 * Searches of the item maintenance: barcodes of this store's priced items (elvispos.barcode_price_new
 * joined with elvispos.article_barcodes) by barcode or by description. DDDD is the search text
 * (already quote-escaped), SSSS the store. Rows have the id/descr shape of the other maintenance
 * searches (User.query_like, Company.query_like).
 */
public class BarcodePrice {
	private static final String query = "SELECT ab.sz_barcode AS id, concat_ws(' ', ab.sz_barcode, bp.sz_default_descr, bp.n0_price) AS descr "
			+ "FROM elvispos.barcode_price_new bp "
			+ "INNER JOIN elvispos.article_barcodes ab ON bp.sz_code = ab.sz_code AND bp.n0_company_id = ab.n0_company_id "
			+ "AND bp.n0_logo_id = ab.n0_logo_id AND bp.n0_store_id = ab.n0_store_id "
			+ "WHERE bp.n0_store_id = SSSS AND bp.dt_deleted IS NULL AND ";

	public static String querybyCode = query + "ab.sz_barcode LIKE 'DDDD%' ORDER BY ab.sz_barcode";
	public static String querybyDescr = query + "bp.sz_default_descr ILIKE 'DDDD%' ORDER BY bp.sz_default_descr";
}
