package cyvirel;

import java.util.ArrayList;

/** A fiscal document for the RT server: its header and its lines (items, discounts, comments, payments). */
public class RTFiscalDocument {

	private RTFiscalDocumentHeader header;
	private ArrayList<RTFiscalDocumentItemBase> details = new ArrayList<>();

	public RTFiscalDocumentHeader getHeader() {
		return header;
	}

	public void setHeader(RTFiscalDocumentHeader header) {
		this.header = header;
	}

	public ArrayList<RTFiscalDocumentItemBase> getDetails() {
		return details;
	}

	public void setDetails(ArrayList<RTFiscalDocumentItemBase> details) {
		this.details = details;
	}
}
