package Sam;

/**
 * A logged transaction found again (to resume, refund or void it): where and when it was made,
 * its references on the fiscal printer (srt*), its amount and whether a loyalty card was used.
 */
public class TransactionList implements Cloneable {
	public String store;
	public String pos;
	public String deviceid;
	public String operator;
	public String xactnumber;
	public String timestamp;
	public String total;
	public String master_sequence;
	public boolean bl_loyalty;
	public String sz_cpn_ord_no;
	public String srtznumber;
	public String srtdocnumber;
	public String srtstoreid;
	public String srttillid;
	public String srtfiscserialid;

	@Override
	public TransactionList clone() {
		try {
			return (TransactionList) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
