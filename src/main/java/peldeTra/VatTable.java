package peldeTra;

/**
 * One VAT rate of the transaction with the amount sold at it.
 */
public class VatTable {
	public int taxCode;
	public int vatPercentage;
	public String taxDescription;
	public String taxIdentifier;
	public int rtDeptId;
	public int amount;
}
