package jhim;

/**
 * One group of meal vouchers used in an electronic meal payment: face amount, number of vouchers
 * and expiry date, all as the terminal sent them.
 */
public class UPBCarnet {
	public String amount;
	public String quantity;
	public String expDate;
}
