package jhim;

/**
 * One group of hard-total lines, e.g. "IVA" (amount per VAT rate) or the payments.
 */
public class HTCategory {
	public String descr;
	public HTItem[] val = new HTItem[0];
}
