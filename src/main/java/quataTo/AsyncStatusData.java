package quataTo;

/**
 * Status pushed by the cash machine: status is a numeric code as text, amount the amount counted
 * so far, error the error text; each starts null.
 */
public class AsyncStatusData {
	public String status;
	public String amount;
	public String error;
}
