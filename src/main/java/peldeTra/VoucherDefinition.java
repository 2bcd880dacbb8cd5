package peldeTra;

/**
 * Voucher definitions. queryGetVoucherForRefund finds the active voucher definition used to give a
 * refund (the change of an over-tendered voucher) as a new voucher, for this store or for every
 * store of the logo; a row means such a voucher can be printed.
 */
public class VoucherDefinition {
	public static String queryGetVoucherForRefund = "SELECT n0_id FROM promodef.voucher_definition "
			+ "WHERE bl_for_refund = true AND bl_active = true AND dt_deleted_when IS NULL "
			+ "AND n0_company_id = :<companyId> AND n0_logo_id = :<logoId> "
			+ "AND (n0_store_id = :<storeId> OR n0_store_id IS NULL) LIMIT 1";
}
