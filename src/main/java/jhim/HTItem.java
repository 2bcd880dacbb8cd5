package jhim;

/**
 * One line of the hard totals: its description (for the VAT category, the rate times 100) and the
 * amount in cents.
 */
public class HTItem {
	public String descr;
	public int amt;
}
