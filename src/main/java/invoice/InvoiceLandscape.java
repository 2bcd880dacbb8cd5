package invoice;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import zenvifen.Customer;

/** The same invoice as InvoiceA4 on a landscape A4 page, without a logo. */
public class InvoiceLandscape extends InvoiceA4 {

	public InvoiceLandscape(String fname, int invoiceNo, String heading, String[] custInfo, int terminal, int store, int xact,
			String date, Customer cust, String creditNoteRef) throws PdfException {
		super(ElvisPdf.PAGESIZE_A4_LANDSCAPE, fname, invoiceNo, heading, custInfo, terminal, store, xact, date, null, creditNoteRef);
	}
}
