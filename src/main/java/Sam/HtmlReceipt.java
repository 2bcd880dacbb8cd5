package Sam;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvifen.BaseElvis;
import zenvifen.EmailManager;
import zenvifen.FormatCurrency;

/**
 * A receipt written as an HTML page instead of on the printer (ReceiptDetails.comandaEmail sends the
 * lines of an order, title "COMANDA"): send adds one printer line (PrinterParms, by its Method), email
 * saves the page under html_receipts/ and mails it to the transaction's customer.
 */
public class HtmlReceipt {

	private final String title;
	private final StringBuilder rows = new StringBuilder();

	public HtmlReceipt(String title) {
		this.title = title;
	}

	/** The amount in cents as the receipts show it, e.g. 1234 gives "12,34". */
	public static String amountStr(int cents) {
		return new FormatCurrency().getFormatted(cents);
	}

	public void send(PrinterParms p, Sam_2 ws) {
		switch (p.Method) {
		case "PrintCR":
		case "PrintCRSpecial":
		case "AdditionalHeader":
			row(p.Text, "");
			break;
		case "Item":
			row((p.Qty > 1000 ? (p.Qty / 1000) + " x " : "") + p.Descr, amountStr(p.Price));
			break;
		case "NegItem":
		case "DiscTotal":
			row(p.Descr, amountStr(-Math.abs(p.Price)));
			break;
		case "Total":
			row("TOTALE", amountStr(p.Total));
			break;
		default:
			// Header, Start/End markers and codes add no line
		}
	}

	public void email(Sam_2 ws) {
		String html = "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h3>" + esc(title)
				+ "</h3><table>" + rows + "</table></body></html>";
		File dir = new File("html_receipts");
		dir.mkdirs();
		File f = new File(dir, title + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".html");
		try {
			Files.write(f.toPath(), html.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
			return;
		}
		String to = ws.receiptDetails.getCustomerEmail(ws);
		if (to == null || to.isEmpty()) {
			BaseElvis.logger.info("HTML receipt " + f + " saved; no customer e-mail to send it to");
			return;
		}
		boolean sent = new EmailManager().send(to, f.getPath(), title, title);
		BaseElvis.logger.info("HTML receipt " + f + (sent ? " sent to " : " NOT sent to ") + to);
	}

	private void row(String text, String amount) {
		rows.append("<tr><td>").append(esc(text)).append("</td><td align=\"right\">").append(esc(amount)).append("</td></tr>\n");
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
