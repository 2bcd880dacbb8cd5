package Sam;

/**
 * One reason code offered to the operator (discounts, drawer, voids): its code and text.
 */
public class ReasonCodeRecords {
	public String code;
	public String descr;
}
