package peldeTra;

/**
 * A saved restaurant order (comanda) that a transaction resumes: its total, time, operator, till,
 * transaction number and store, as logged with the resumed transaction.
 */
public class ComandaList implements Cloneable {
	public String total;
	public String timestamp;
	public String operator;
	public String pos;
	public String xactnumber;
	public String store;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
