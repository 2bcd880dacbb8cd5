package peldeTra;

/**
 * A meal voucher accepted in payment through the UPB service; bToConfirm stays true until the
 * service confirms it.
 */
public class AcceptedMealVouchers {
	public int voucherValue;
	public String voucherCode;
	public String voucherIssuer;
	public String voucherExpiryDate;
	public String upbOperationID;
	public boolean bToConfirm;
	public int tenderInd;
}
