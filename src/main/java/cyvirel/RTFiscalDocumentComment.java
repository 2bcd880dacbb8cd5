package cyvirel;

/** A text line of a fiscal document. */
public class RTFiscalDocumentComment extends RTFiscalDocumentItemBase {
}
