/*
 * Extends Rdb_log_line, so each item row carries the shared line key, sequence number included,
 * before these columns. All values are text, as in the header.
 */
package Obtevan;

/**
 * Item record of the transaction log (rdb_log_item): one sold, returned or voided item line.
 */
public class Rdb_log_item extends Rdb_log_line {
	/**
	 * Same name as the header's N0_LKUP_DATA_SET column.
	 */
	public String N0_LKUP_DATA_SET;
	/**
	 * Rdb_log_info and Rdb_log_authorization use the same column name for the item line they
	 * belong to.
	 */
	public String N0_ITEM_ID;
	public String SZ_ITEM_REF_NO;
	public String SZ_DESCRIPTION;
	public String N2_AMOUNT_PRICE;
	public String N0_QUANTITY;
	public String N2_ORIG_PRICE;
	public String N2_DISC_PRICE;
	public String N2_EXT_PRICE;
	public String BL_RETURN;
	public String BL_ALLOW_TOT_PROM;
	public String N0_DEPARTMENT_NO;
	public String BL_VOIDED;
	public String BL_VOIDABLE;
	public String BL_SCANNED_ITEM;
	public String BL_DEPARTMENT;
	public String SZ_ITEM_LABEL;
	public String N0_UOM_CODE;
	public String N0_REASON_CODE;
	public String N0_TAX_RATE;
	public String N0_TAX_CODE;
	public String N0_WEIGHT;
	public String N3_ORIG_WEIGHT;
	public String N3_TARE;
	public String BL_NO_TICKET_PAY;
	public String BL_EF_SUP_CPN_DISC;
	public String BL_EN_AUTO_PROM;
	public String N0_LABEL_TYPE;
	public String SZ_MULTIPACK_BARCODE;
	public String BL_LABEL_NOT_FOUND;
	public String N0_BOOKED_POINTS;
	public String BL_NOT_REFUNDABLE;
}
