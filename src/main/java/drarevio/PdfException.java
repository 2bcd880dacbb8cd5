package drarevio;

/** A failure while building a PDF with ElvisPdf (bad page format, call out of order, I/O error). */
public class PdfException extends Exception {
	private static final long serialVersionUID = 1L;

	public PdfException(String message) {
		super(message);
	}
}
