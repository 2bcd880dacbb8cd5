/*
 * Result of a manual recharge: rc, ex and a Cash array.
 */
package quataTo;

public class ManualRechargeResponseData {
	public int rc;
	public String ex;
	public Cash[] cash;

}
