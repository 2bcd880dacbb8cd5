/*
 * Result of disabling denominations: rc, ex and a Cash array.
 */
package quataTo;

public class GloryDisableDenomResponse {
	public int rc;
	public String ex;
	public Cash[] cash;
}
