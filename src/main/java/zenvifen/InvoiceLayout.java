package zenvifen;

/**
 * One element of an invoice layout: a header ("H"), body ("B") or footer ("F") box at x/y of size
 * w/h, or a text block ("BO"). A box may carry an image (invImage.name is the macro naming the
 * file), column headings (boxHeader) and texts; boxType names the column it sizes.
 */
public class InvoiceLayout {
	public String type;
	public String boxType;
	public Float x;
	public Float y;
	public float w;
	public float h;
	public Image invImage;
	public Text[] boxHeader;
	public Text[] text;

	/** A text (or macro name) at x/y, alignment, font, size and RGB colour. */
	public static class Text {
		public String text;
		public int x;
		public int y;
		public int align;
		public int font;
		public float fontSize;
		public int r;
		public int g;
		public int b;
	}

	/** An image named by a layout macro, printed at w/h. */
	public static class Image {
		public String name;
		public float w;
		public float h;
	}
}
