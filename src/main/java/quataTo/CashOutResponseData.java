/*
 * Result of a cash-out: rc, ex and an array of Cash entries.
 */
package quataTo;

public class CashOutResponseData {
	public int rc;
	public String ex;
	public Cash[] cash;
}
