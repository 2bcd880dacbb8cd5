package centralassets;

/**
 * A voucher as the central voucher store holds it: its values as JSON text (see VoucherJvalues;
 * null once the voucher is used up) and its validity dates as text.
 */
public class VoucherData {
	public String jvalues;
	public String dt_valid_from;
	public String dt_valid_to;
}
