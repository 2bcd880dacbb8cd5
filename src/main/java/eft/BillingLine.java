/*
 * Immutable slip line: the text and print flags are final, set once in the constructor, and only
 * read through the getters.
 */
package eft;

/**
 * One line of the slip the terminal prints through the point of sale, with its print attributes.
 */
public class BillingLine {
	private final String text;
	private final boolean bold;
	private final boolean compressed;
	private final boolean doubleHeight;
	private final boolean doubleWidth;
	private final boolean barcode;

	/**
	 * The five flags are positional booleans in field order, so a caller that swaps two of them
	 * still compiles but prints the line with the wrong attributes.
	 */
	public BillingLine(String text, boolean bold, boolean compressed, boolean doubleHeight, boolean doubleWidth, boolean barcode) {
		this.text = text;
		this.bold = bold;
		this.compressed = compressed;
		this.doubleHeight = doubleHeight;
		this.doubleWidth = doubleWidth;
		this.barcode = barcode;
	}

	public String getText() {
		return text;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public boolean isDoubleHeight() {
		return doubleHeight;
	}

	public boolean isDoubleWidth() {
		return doubleWidth;
	}

	public boolean isBarcode() {
		return barcode;
	}
}
