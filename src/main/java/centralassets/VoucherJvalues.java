package centralassets;

/**
 * The values of a voucher (VoucherData.jvalues): amount loaded and amount already spent, in cents.
 */
public class VoucherJvalues {
	public int loaded;
	public int spent;
}
