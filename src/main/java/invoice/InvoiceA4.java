package invoice;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.SendYB;

import java.io.File;

/**
 * An invoice on one A4 page layout, written to a PDF file at construction: the store's logo (when the
 * file is there), the invoice heading, the customer's block, the document's numbers, the sold lines of
 * the transaction from the transaction log, and the total. A credit-note reference, when given, is printed
 * under the numbers.
 */
public class InvoiceA4 {

	public InvoiceA4(String fname, int invoiceNo, String heading, String[] custInfo, int terminal, int store, int xact,
			String date, Customer cust, String logoName, String creditNoteRef) throws PdfException {
		this(ElvisPdf.PAGESIZE_A4, fname, invoiceNo, heading, custInfo, terminal, store, xact, date, logoName, creditNoteRef);
	}

	protected InvoiceA4(int pageSize, String fname, int invoiceNo, String heading, String[] custInfo, int terminal, int store,
			int xact, String date, String logoName, String creditNoteRef) throws PdfException {
		ElvisPdf pdf = new ElvisPdf(pageSize);
		pdf.start();
		if (logoName != null && new File(logoName).exists())
			pdf.printimage(logoName, 120, 40);
		pdf.println(heading == null ? "" : heading);
		pdf.ln();
		for (String line : custInfo)
			if (line != null && !line.isEmpty())
				pdf.printRight(line);
		pdf.ln();
		pdf.println("Fattura n. " + invoiceNo + " del " + date);
		pdf.println("Negozio " + store + " - Cassa " + terminal + " - Transazione " + xact);
		if (creditNoteRef != null)
			pdf.println(creditNoteRef);
		pdf.ln();

		DbAccessByNick itemQuery = new DbAccessByNick();
		itemQuery.szNickName = "Invoice.items";
		itemQuery.paramValuesMap.put("n0_unique_str_no", store);
		itemQuery.paramValuesMap.put("n0_terminal_no", terminal);
		itemQuery.paramValuesMap.put("n0_xact_no", xact);
		String result = SendYB.execute(10002, itemQuery, null);
		int total = 0;
		if (BaseElvis.isQueryResultOk(result)) {
			for (InvoiceItem item : BaseElvis.gson.fromJson(result, InvoiceItem[].class)) {
				pdf.print(String.format("%-16s %-40s %5d %3d%%", item.code, item.description, item.quantity, item.vat));
				pdf.printRight(amount(item.price));
				pdf.ln();
				total += item.price;
			}
		} else if (result == null || BaseElvis.isQueryError(result)) {
			throw new IllegalStateException("Invoice items query failed for transaction " + xact + ": " + result);
		}
		pdf.ln();
		pdf.print("TOTALE");
		pdf.printRight(amount(total));
		pdf.ln();
		pdf.save(fname, store);
	}

	private static String amount(int cents) {
		return String.format("%s%d,%02d", cents < 0 ? "-" : "", Math.abs(cents / 100), Math.abs(cents % 100));
	}
}
