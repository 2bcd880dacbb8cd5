package peldeTra;

/**
 * One item line of the transaction with the discounts applied to it, stored in public.tmp_itemrows
 * to print the detailed receipt.
 */
public class ItemrowsDiscounts {
	public int xactNum;
	public int guiIndex;
	public int itemrow;
	public String itemDescr;
	public String itemCode;
	public int itemPrice;
	public int weight;
	public String vat;
	public String taxIdentifier;
	public int rtDeptId;
	public int item_type;
	public String multipack_barcode;
	public boolean bTenderDiscount;
	public int tenderDiscount;
	public boolean bFidelityDiscount;
	public int fidDiscAmt;
	public int points;
	public String fidPromoDescr;
	public boolean bMassMarketDiscount;
	public int mmDiscAmt;
	public String mmPromoDescr;
	public boolean bManualDiscount;
	public int manDiscAmt;
	public String manPromoDescr;
}
