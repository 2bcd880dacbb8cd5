package peldeTra;

/**
 * A request to the UPB meal-voucher service for a transaction: amount and the voucher's EAN.
 */
public class UPBMealServiceData {
	public int xact;
	public int amount;
	public String szEAN;
}
