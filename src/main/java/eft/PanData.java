package eft;

/**
 * The card the terminal asks the point of sale to check: acquirer id, card number and the
 * terminal's extra data.
 */
public class PanData {
	public byte acquirerID;
	public String PAN;
	public byte[] xdata;
}
