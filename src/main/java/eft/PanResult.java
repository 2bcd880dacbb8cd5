package eft;

/**
 * The point of sale's answer to a card check: result, currency code, amount as text, and optional
 * extra data of xtraDataLen bytes.
 */
public class PanResult {
	public byte result;
	public byte currency;
	public String amount;
	public int xtraDataLen;
	public byte[] xtraData;
}
