/*
 * Result of enabling denominations: rc, ex and a Cash array.
 */
package quataTo;

public class GloryEnableDenomResponse {
	public int rc;
	public String ex;
	public Cash[] cash;
}
