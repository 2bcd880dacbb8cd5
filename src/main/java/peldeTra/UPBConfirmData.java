package peldeTra;

/**
 * The confirmation of the meal vouchers of a transaction sent to the UPB service.
 */
public class UPBConfirmData {
	public int xact;
	public String opid;
	public boolean confirm;
}
