/*
 * Builds a customer receipt as a PDF from receipt lines already stored in the database, emails it,
 * and then marks the email record as sent. The constructor loads the store language, the logo
 * path, the header macros and the configured header lines through SendYB queries. It writes a
 * barcode image to a fixed directory and then calls createReceiptPdf, which prints the header,
 * body, closing text and barcode, saves scontrino.pdf, sends it, sets the sent flags and deletes
 * the file. The other public methods format single sections into 48-character rows through adjust
 * and rcptRow. They read the fields client, xact, date, vatArray and vatTable, which must be
 * filled before those methods are called.
 */
package receiptPdf;

import Obtevan.Rdb_log_cust_account;
import peldeTra.VatTable;

import zenvifen.BaseElvis;
import zenvifen.EmailManager;
import zenvifen.FormatCurrency;
import zenvifen.InvoiceMacrosLayout;
import zenvifen.LanguageHandler;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.Rdb_log_email_master_seq;
import zenvifen.SendYB;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class ReceiptPdf implements MsgConstants {

    ReceiptPdfItem[] items; // list of sold items
    ReceiptPdfGiftItem[] giftItems;
    ReceiptPdfVat[] vatArray; // list of applied tax rates
    ReceiptPdfItemDisc[] discArray; // list of promotions/discounts used to populate Discount
    ReceiptPdfItemDisc[] discTotArray; // result to populate Subtotal (Discounts from sz_apply_on SUB and DOC)
    ReceiptPdfPayment[] payments; // list of tender payments
    ReceiptPdfVat[] printVatArray; // array to print vat table
    Rdb_log_cust_account[] custaccount;
    NewReceiptLines[] mktinfoReceiptLine;
    /**
     * Filled in createReceiptPdf from the JSON query result; each val is one printed line, with
     * any html/tt wrapper removed before printing.
     */
    ObteVanReceiptLines[] obteVanReceiptLines;
    /**
     * Configured header lines h1 to h8 in key order; null when the query fails, and then no
     * configured header lines are printed.
     */
    ReceiptPdfHeaderLines[] rcptHeaderLinesFromDb;
    /**
     * Static, so every instance reads the language set by the most recent constructor call.
     */
    static LanguageHandler lh = null;

    int total; // total amount
    int xact; // transaction number
    int client; //POS number
    int store;
    String date; // date of sale
    int number; // fiscal number of receipt
    Date ReceiptPdfDate;
    /**
     * Image path resolved from the logo macro; it stays null when that query fails.
     */
    String logo;
    /**
     * Absolute path of the barcode image that the constructor writes and createReceiptPdf prints
     * after the last receipt line.
     */
    String barcode;
    String format = "EMBEDDED"; // image format to embed in invoice

    String emaildebug1 = "";
    String emaildebug2 = "";
    String sender = "";
    String smtp = "";
    int smtpport = 25;
    boolean donotsend = false;
    String email;
    String user = "USERNAME";
    String password = "PASSWORD";
    static ArrayList<String> receiptFooter = new ArrayList<String>();
    /**
     * Ruler to print on non-fiscal receipts
     */
    String RULER48 = "------------------------------------------------";

    /**
     * Output decimal separator
     */
    String decSep = ",";
    /**
     * divisor for decimal points
     */
    int decRatio = 100;


    // To set if Total method is called for first time (total label will be printed)
    boolean totalPrinted = false;

    // Table of VAT
    public HashMap<String, VatTable> vatTable = new HashMap<String, VatTable>();
    /**
     * Turns the integer amounts into the strings used in every money column.
     */
    FormatCurrency formatCurrency = new FormatCurrency();
    /**
     * Maps macro name to macro value; set to null when the macro query fails, and createReceiptPdf
     * treats null as the signal to print its fixed default texts instead.
     */
    HashMap<String, String> invMacrosMap = new HashMap<String, String>();
    InvoiceMacrosLayout[] iml;

    /**
     * Does all the work: after loading configuration it builds, sends and deletes the PDF, so each
     * new instance has database, mail and file side effects. Only PdfException is caught; an
     * IOException from createReceiptPdf propagates to the caller.
     */
    public ReceiptPdf(Rdb_log_email_master_seq email, ReceiptPdfLayout layout, String regualFontPath, String boldFontPath, EmailManager emailmanager, BaseElvis ws) throws Exception {
        ReceiptPdfVat[] vatArray = null;
        ReceiptPdfItem[] itemArray = null;
        ReceiptPdfGiftItem[] giftItemArray = null;
        ReceiptPdfPayment[] payments = null;
        ReceiptPdfItemDisc[] discArray = null;
        ReceiptPdfItemDisc[] discTotArray = null;
        Rdb_log_cust_account[] custaccount = null;
        String q_result;
        NewReceiptLines[] mktinfoReceiptLine = null;

        lh = new LanguageHandler();
        // The language is looked up per store, so the mail subject and body texts from lh follow
        // the store of this email.
        lh.setStoreLanguage(lh.getStoreLangFromDb(email.n0_store_id), false);

        // Asks the database to resolve the H_SOCIETA_LOGO_PATH macro for this company, logo and
        // store; the single value returned is used directly as the image path.
        String queryLogo = "SELECT tesi_invoice.search_value_by_macro(" + email.n0_company_id
                + ", " + email.n0_logo_id + ", " + email.n0_store_id
                + ", null, null, 'H_SOCIETA_LOGO_PATH')";

        BaseElvis.logger.info("QRY:" + queryLogo);
        q_result = SendYB.execute(1002, queryLogo, null);
        BaseElvis.logger.info("RES:" + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            logo = q_result;
        }

        // Both LIKE filters must match, so only macros whose name contains INTESTAZIONE and an S
        // are loaded, for example :<LAYOUT#S_2_INTESTAZIONE>.
        String invMacrosFromDBQry = "SELECT * FROM tesi_invoice.get_invoice_macros(" + email.n0_company_id + ","
                + email.n0_logo_id + "," + email.n0_store_id + ",null,null) "
                + "WHERE sz_macro LIKE '%INTESTAZIONE%' AND sz_macro LIKE '%S%'";

        BaseElvis.logger.finest("QRY:" + invMacrosFromDBQry);
        q_result = SendYB.execute(1008, invMacrosFromDBQry, ws);
        BaseElvis.logger.finest("RES:" + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            iml = BaseElvis.gson.fromJson(q_result, InvoiceMacrosLayout[].class);
        } else {
            // iml stays null on this path, so the loop below is skipped and the map is never
            // touched while null.
            invMacrosMap = null;
        }
        if (iml != null) {
            for (int i = 0; i < iml.length; i++) {
                // A macro name that appears twice keeps the value of its later row.
                invMacrosMap.put(iml[i].sz_macro, iml[i].sz_value);
            }
        }

        // receipt header lines
        String receiptHeaderFromDb = "SELECT sz_value from swdist.application_config WHERE\n"
                + "COALESCE(n0_company_id,-1) = COALESCE(" + email.n0_company_id + ",-1) "
                + "AND COALESCE(n0_logo_id,-1) = COALESCE(" + email.n0_logo_id + ",-1) "
                + "AND COALESCE(n0_store_id,-1) = COALESCE(" + email.n0_store_id + ",-1) "
                + "AND (COALESCE(n0_device_id,-1) = COALESCE(" + email.n0_terminal_no + ",-1) OR n0_device_id IS NULL) "
                + "AND sz_application_name = 'JHIM' AND n0_file_path_id = 11 "
                + "AND sz_property_key IN ('h1','h2','h3','h4','h5','h6','h7','h8') "
                + "ORDER BY sz_property_key ASC";

        // Company, logo and store must match, with nulls on both sides compared as -1, while the
        // device may match the terminal or be null for all devices; so a device row and a
        // store-wide row with the same key are both returned.
        BaseElvis.logger.finest("QRY:" + receiptHeaderFromDb);
        q_result = SendYB.execute(1008, receiptHeaderFromDb, ws);
        BaseElvis.logger.finest("RES:" + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            rcptHeaderLinesFromDb = BaseElvis.gson.fromJson(q_result, ReceiptPdfHeaderLines[].class);
        } else {
            rcptHeaderLinesFromDb = null;
        }

        // The image is written before the PDF is built because createReceiptPdf prints it from the
        // path set below.
        createBarcodeImage("barcode.png", getBarcodeCode(email));
        // Time this object was built, not the time of the sale.
        ReceiptPdfDate = new Date();
        store = email.n0_store_id;
        barcode = "/usr/share/elvispos/elvisdc/elvispos/barcode.png";
        try {
            BaseElvis.logger.info(" INIZIO CREAZIONE Scontrino PDF");
            createReceiptPdf(email, layout, regualFontPath, boldFontPath, emailmanager);
            BaseElvis.logger.info(" FINE CREAZIONE Scontrino PDF");

        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
    }

    /**
     * Returns the raw query result for the matching invoice row, matched by calendar day and not
     * by exact timestamp, or the literal string "null" when the query fails.
     */
    String getCfFromInvoiceTable(Rdb_log_email_master_seq email) {
        String q_result;
        String qry = "SELECT sz_cf FROM "
                + "public.rdb_log_invoice WHERE"
                + " n0_operator_no = " + email.n0_operator_no + " AND"
                + " n0_terminal_no = " + email.n0_terminal_no + " AND"
                + " n0_xact_no = " + email.n0_xact_no + " AND"
                + " n0_company_id = " + email.n0_company_id + " AND"
                + " date_trunc('day', dt_time_stamp) = date_trunc('day', '" + quoteLiteral(email.dt_time_stamp) + "'::timestamp) AND"
                + " n0_logo_id = " + email.n0_logo_id + " AND"
                + " n0_store_id = " + email.n0_store_id + " AND"
                + " bl_scontrino_parlante = true";

        BaseElvis.logger.info("QRY:" + qry);
        q_result = SendYB.execute(1002, qry, null);
        BaseElvis.logger.info("RES:" + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            return q_result;
        } else {
            return "null";
        }
    }

    public void createReceiptPdf(
            Rdb_log_email_master_seq email,
            ReceiptPdfLayout layout,
            String regualFontPath, String boldFontPath, EmailManager emailmanager) throws PdfException, IOException {

        String xactInfo = "X:" + email.n0_xact_no + " P:" + email.n0_terminal_no + " S:" + email.n0_store_id;

        String date_r = email.dt_time_stamp.replaceAll("T", " ");

        int receiptIva = 0;
        int receiptTotal = 0;
        int totaldiscount = 0;
        int totalpoints = 0;
        ElvisPdf receipt = null;
        receipt = new ElvisPdf(4);

        receipt.loadFontFromFiles(regualFontPath, boldFontPath, 0, 1);

        // Matches the exact timestamp, unlike the day match used for invoices; the store id is
        // compared with n0_unique_str_no.
        String rdbLogreceiptQuery = "SELECT j_receipt_line FROM "
                + "public.rdb_log_receipt WHERE "
                + "dt_time_stamp = '" + quoteLiteral(email.dt_time_stamp) + "'"
                + " AND n0_operator_no = " + email.n0_operator_no
                + " AND n0_terminal_no = " + email.n0_terminal_no
                + " AND n0_xact_no = " + email.n0_xact_no
                + " AND n0_unique_str_no = " + email.n0_store_id;

        String rdbLogreceiptQueryResult;

        BaseElvis.logger.info("QRY:" + rdbLogreceiptQuery);
        rdbLogreceiptQueryResult = SendYB.execute(1002, rdbLogreceiptQuery, null);

        BaseElvis.logger.info("RES:" + rdbLogreceiptQueryResult);

        // On failure the field keeps its previous value, which is null on a fresh object, and the
        // method returns below without building anything.
        if (BaseElvis.isQueryResultOk(rdbLogreceiptQueryResult)) {
            obteVanReceiptLines = BaseElvis.gson.fromJson(rdbLogreceiptQueryResult, ObteVanReceiptLines[].class);

        }

        if (obteVanReceiptLines != null) {
            for (int i = 0; i < obteVanReceiptLines.length; i++) {
                // Removes the html/tt wrapper so that only the text lands on the PDF row.
                if (obteVanReceiptLines[i].val.contains("<html><tt>") || obteVanReceiptLines[i].val.contains("</tt></html>"))
                {
                    obteVanReceiptLines[i].val = obteVanReceiptLines[i].val.replaceAll("<html><tt>", "");
                    obteVanReceiptLines[i].val = obteVanReceiptLines[i].val.replaceAll("</tt></html>", "");

                }
            }
        } else {
            return; // no receipt lines: no PDF and no mail, and the mail stays not sent
        }
        // The header shows the page number in place of the #PAGENUM token.
        receipt.setHeader(2, "Pag. #PAGENUM");
        receipt.newPage();
        try {
            receipt.setDefaultFont(4);
        } catch (PdfException e) {
            e.printStackTrace();
            BaseElvis.logger.logException(e);
        }
        receipt.printimage(logo, 150f, 70f);
        // With both sides empty, adjust returns 48 spaces, which serves as a blank spacer row here
        // and in the rest of the method.
        rcptRow(adjust("", "", 48), receipt);
        // Header lines
        if (rcptHeaderLinesFromDb != null) {
            for (int i = 0; i < rcptHeaderLinesFromDb.length; i++) {
                // replaceFirst takes a regex, and "." matches any character, so the first
                // character is dropped, e.g. "Xabc" becomes "abc". The array entry is changed in
                // place, so a second call would drop one more character.
                rcptHeaderLinesFromDb[i].sz_value = rcptHeaderLinesFromDb[i].sz_value.replaceFirst(".", "");
                rcptRow(adjust(rcptHeaderLinesFromDb[i].sz_value, "", 48), receipt);
                rcptRow(adjust("", "", 48), receipt);
            }
        }
        // Configured macros replace the fixed default header; a macro that is missing prints as an
        // empty row through macroValue.
        if (invMacrosMap != null) {
            rcptRow(adjust(macroValue(":<LAYOUT#S_2_INTESTAZIONE>"), "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
            rcptRow(adjust(macroValue(":<LAYOUT#S_3_INTESTAZIONE>"), "", 48), receipt);
            rcptRow(adjust(macroValue(":<LAYOUT#S_4_INTESTAZIONE>"), "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
            // S_5 and S_6 share one row with 18 spaces between them; if the result is longer than
            // 48, adjust adds nothing and the row is printed at its full length.
            rcptRow(adjust(macroValue(":<LAYOUT#S_5_INTESTAZIONE>")
                    + "                  "
                    + macroValue(":<LAYOUT#S_6_INTESTAZIONE>"), "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
        } else {
            rcptRow(adjust("Dettaglio", "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
            rcptRow(adjust("COPIA DOCUMENTO COMMERCIALE", "", 48), receipt);
            rcptRow(adjust("di vendita o prestazione", "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
            rcptRow(adjust("DESCRIZIONE                  PREZZO", "", 48), receipt);
            rcptRow(adjust("", "", 48), receipt);
        }
        try {
            receipt.setDefaultFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        // Body loop: every stored line is printed in order, except barcode text lines, and the
        // closing block is printed after the final index.
        for (int e = 0; e < obteVanReceiptLines.length; e++) {
            // A line containing TOTALE gets a blank row before it and font 5, the font Header uses
            // for bold lines; the reset to font 4 at the end of each pass limits this to that one
            // line.
            if (obteVanReceiptLines[e].val.contains("TOTALE")) {
                rcptRow(adjust("", "", 48), receipt);
                try {
                    receipt.setFont(5);
                } catch (PdfException f) {
                    f.printStackTrace();
                    BaseElvis.logger.logException(f);
                }
            }
            // Text lines holding the barcode are skipped; the barcode image is printed after the
            // last line instead.
            if (!obteVanReceiptLines[e].val.contains("- Barcode"))
            {
                rcptRow(adjust(obteVanReceiptLines[e].val, "", 48), receipt);
            }

            // after the last line: closing text and barcode
            if (e == (obteVanReceiptLines.length - 1)) {
                if (invMacrosMap != null) {
                    rcptRow(adjust("", "", 48), receipt);
                    rcptRow(adjust(macroValue(":<LAYOUT#S_1_INTESTAZIONE>"), "", 48), receipt);
                } else {
                    rcptRow(adjust("", "", 48), receipt);
                    rcptRow(adjust("Grazie per il tuo acquisto", "", 48), receipt);
                }
                rcptRow(adjust("", "", 48), receipt);

                receipt.printimage(barcode, 150f, 70f);
            }

            try {
                receipt.setFont(4);
            } catch (PdfException f) {
                f.printStackTrace();
                BaseElvis.logger.logException(f);
            }

        }
        String updateSendFlag;
        try {
            // A save failure is only logged; the send below is still attempted with whatever file
            // exists under that name.
            receipt.save("scontrino.pdf", store);
        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
        // The flags are set only when send returns true; otherwise the email row is left as it
        // was.
        if (emailmanager.send(email.sz_email_to_send, "scontrino.pdf", lh.getMsg(51329, 0), lh.getMsg(51330, 0))) {
            updateSendFlag = "UPDATE public.rdb_log_email SET"
                    + " bl_send = true,"
                    + "bl_receipt_sent = true"
                    + " WHERE master_sequence = " + email.master_sequence;
            BaseElvis.logger.info("updateSendFlag: " + updateSendFlag);
            String q_result = SendYB.execute(1001, updateSendFlag, null);
            BaseElvis.logger.info("q_result: " + q_result);
            if (BaseElvis.isQueryResultOk(q_result)) {
                BaseElvis.logger.info("Update send flag into rdb_log_email");
            }

        }

        // Deleted whatever the send result was, so the PDF never stays on disk after this call.
        new File("scontrino.pdf").delete();
    }

    /**
     * Writes an Interleaved 2 of 5 PNG of myString; this symbology encodes digits in pairs, and
     * getBarcodeCode always yields 20 digits. Errors are only logged, so any earlier barcode.png
     * is left in place.
     */
    public static void createBarcodeImage(String image_name, String myString) {
        try {

            Interleaved2Of5Bean il2o5 = new Interleaved2Of5Bean(); // Create the barcode bean

            // Bar height 15 and narrow bar width 0.3, in barcode4j's millimetre units, with quiet
            // zones enabled on both sides.
            il2o5.setHeight(15);
            il2o5.setModuleWidth(0.3);
            il2o5.setQuietZone(10);
            il2o5.doQuietZone(true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 300 dpi black-and-white bitmap, without antialiasing and without rotation.
            BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                    baos, "image/x-png", 300, BufferedImage.TYPE_BYTE_BINARY, false, 0);
            il2o5.generateBarcode(canvas, myString);
            canvas.finish();

            FileOutputStream fos = new FileOutputStream("/usr/share/elvispos/elvisdc/elvispos/" + image_name);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();

        } catch (Exception e) {
            BaseElvis.logger.logException(e);
        }
    }

    public String getBarcodeCode(Rdb_log_email_master_seq email) {
        // Store and terminal are reduced to 5 digits and the transaction to 4, then today's yyMMdd
        // is added. For example, store 12, terminal 3 and xact 123456 give 00012, 00003 and 3456
        // (123456 % 10000), followed by the six date digits. The date is the current date, not the
        // sale date.
        String barcodedata = String.format("%05d%05d%04d%s", email.n0_store_id % 100000, email.n0_terminal_no % 100000,
                email.n0_xact_no % 10000, new SimpleDateFormat("yyMMdd").format(new Date()));
        BaseElvis.logger.info("Codice BarCode : " + barcodedata);
        return barcodedata;
    }

    public void Discount(String descr, int discount, ElvisPdf receipt) {
        BaseElvis.logger.info("Discount: " + descr + " (" + discount + ")");

        // The four trailing spaces keep the amount in the same column as item prices, which are
        // followed by three spaces and a one-character tax code.
        rcptRow(ReceiptPdf.adjust(descr, "-" + formatCurrency.getFormatted(discount) + "    ", 48), receipt);
    }

    public void LoyaltyInformation(ReceiptPdfLayout layout, ElvisPdf receipt, int discount) {

        // Only the first :<discount> token in each line is replaced, and the layout line is
        // changed in place, so a second call finds no token to fill.
        for (int i = 0; i < layout.j_loyalty.length; i++) {
            if (layout.j_loyalty[i].val.contains(":<discount>"))
            {
                layout.j_loyalty[i].val = layout.j_loyalty[i].val.replaceFirst(":<discount>", formatCurrency.getFormatted(discount));
            }
            rcptRow(layout.j_loyalty[i].val, receipt);
        }
        rcptRow(RULER48, receipt);
    }

    // Returns the macro value, or an empty string when the macro is not configured
    private String macroValue(String key) {
        String value = invMacrosMap.get(key);
        return value == null ? "" : value;
    }

    // Doubles single quotes so the value stays inside an SQL string literal
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A failing println is logged and swallowed, so one bad row does not stop the rest of the
     * receipt.
     */
    private void rcptRow(String text, ElvisPdf receipt) {
        try {
            receipt.println(text);
        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
    }

    public void Header(ElvisPdf receipt, ReceiptPdfLayout layout) {
        try {
            receipt.setHeader(2, "Pag. #PAGENUM");
            // Footer alignment maps left to slot 0, center to slot 1 and right to slot 2; any
            // other value falls back to the center slot.
            for (int i = 0; i < layout.j_footer.length; i++) {
                switch (layout.j_footer[i].align) {
                    case "left":
                        receipt.setFooter(0, layout.j_footer[i].val);
                        break;
                    case "right":
                        receipt.setFooter(2, layout.j_footer[i].val);
                        break;
                    case "center":
                        receipt.setFooter(1, layout.j_footer[i].val);
                        break;

                    default:
                        receipt.setFooter(1, layout.j_footer[i].val);
                        break;
                }
            }
            receipt.newPage();

            receipt.printimage(logo, 150f, 70f);

            receipt.setDefaultFont(4);
            for (int i = 0; i < layout.j_header.length; i++) {
                // The bold flag selects font 5, otherwise font 4, which makes 5 the bold font
                // across this class.
                if (layout.j_header[i].bold == true) {
                    receipt.setFont(5);
                } else {
                    receipt.setFont(4);
                }

                // A font size of 0 means keep the current size.
                if (layout.j_header[i].fontsize != 0)
                {
                    receipt.setFontSize(layout.j_header[i].fontsize);
                }

                receipt.setFontColor(layout.j_header[i].r, layout.j_header[i].g, layout.j_header[i].b);

                // Only "right" puts the text on the right edge; "center" and any other value are
                // printed flush left.
                switch (layout.j_header[i].align) {
                    case "left":

                        rcptRow(ReceiptPdf.adjust(layout.j_header[i].val, "", 48), receipt);
                        if (layout.j_header[i].linespace) {
                            rcptRow("", receipt);
                        }
                        break;
                    case "right":

                        rcptRow(ReceiptPdf.adjust("", layout.j_header[i].val, 48), receipt);
                        if (layout.j_header[i].linespace) {
                            rcptRow("", receipt);
                        }
                        break;
                    default:
                        rcptRow(ReceiptPdf.adjust(layout.j_header[i].val, "", 48), receipt);
                        if (layout.j_header[i].linespace) {
                            rcptRow("", receipt);
                        }
                        break;
                }
            }
            try {
                receipt.setFontSize(11);
            } catch (Exception e1) {
                BaseElvis.logger.logException(e1);
            }

            rcptRow(RULER48, receipt);
        } catch (PdfException e) {
            BaseElvis.logger.logException(e);
        }
    }

    public void Total(int total, ElvisPdf receipt, int receiptIva, ReceiptPdfPayment[] payments) {
        int paymenttotal = 0;

        rcptRow(RULER48, receipt);
        // Total and VAT lines are printed only on the first call per instance; later calls print
        // just the ruler, payments and change.
        if (!totalPrinted) {
            try {
                receipt.setFont(5);
                receipt.setFontSize(11);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            rcptRow(ReceiptPdf.adjust(lh.getMsg(51325, 0), formatCurrency.getFormatted(total) + "    ", 48), receipt);

            try {
                receipt.setFontSize(11);
            } catch (Exception e1) {
                BaseElvis.logger.logException(e1);
            }
            rcptRow(ReceiptPdf.adjust(lh.getMsg(51326, 0), formatCurrency.getFormatted(receiptIva) + "    ", 48), receipt);
            rcptRow("", receipt);

            totalPrinted = true;
        }

        try {
            receipt.setFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        // Payments
        for (ReceiptPdfPayment rpdfp : payments) {

            String tender = Integer.toString(rpdfp.amount);
            // The decimal string contains "-" only for a negative amount, so a payment is listed
            // unless it is negative with a nonzero change flag. For example, amount -500 with
            // change 1 is skipped here and shown below as change.
            if (!tender.contains("-") || rpdfp.change == 0) {
                paymenttotal += rpdfp.amount;
                rcptRow(ReceiptPdf.adjust(rpdfp.descr, formatCurrency.getFormatted(rpdfp.amount) + "    ", 48), receipt);
            }

        }

        try {
            receipt.setFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        // Change
        for (ReceiptPdfPayment rpdfp : payments) {
            // Payments flagged as change are printed again under the change label, with their
            // amount unchanged.
            if (rpdfp.change == 1) {
                rcptRow(ReceiptPdf.adjust(lh.getMsg(51327, 0), formatCurrency.getFormatted(rpdfp.amount) + "    ", 48), receipt);
            }
        }

        rcptRow("", receipt);
    }

    public void Subtotal(String descr, int tot, ElvisPdf receipt) {
        BaseElvis.logger.info("Subtotal: " + descr + " (" + tot + ")");
        try {
            receipt.setFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        rcptRow(ReceiptPdf.adjust(descr, formatCurrency.getFormatted(tot) + "    ", 48), receipt);
    }

    public void Item(ElvisPdf receipt, String descr, int qty, int price, int netprice, String taxcode, int id) {
        ReceiptPdfItemDisc[] discDescrArray = null;
        String q_result;

        try {
            receipt.setDefaultFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }

        // discounts applied to this item
        String discQry = "SELECT  SUM(n2_perc_off_amount) AS percoff, SUM(n2_allowance) AS allowance, "
                + " sz_description as descr, "
                + " n0_reward_type as n0_reward_type"
                + " FROM rdb_log_discount "
                + " WHERE n0_terminal_no=" + client + " AND n0_xact_no=" + xact + " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '" + quoteLiteral(date) + "'::timestamp)"
                + " AND n0_item_id_from=" + id + " AND (sz_apply_on = 'ITEM' OR sz_apply_on= 'DEPT' OR sz_apply_on= 'GROUP')"
                + " GROUP BY n0_prom_id,sz_description,n0_reward_type";

        BaseElvis.logger.info("QRY:" + discQry);
        q_result = SendYB.execute(1008, discQry, null);
        BaseElvis.logger.info("RES:" + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            discDescrArray = BaseElvis.gson.fromJson(q_result, ReceiptPdfItemDisc[].class);
        }

        try {
            receipt.setFont(4);
        } catch (PdfException e) {
            e.printStackTrace();
            BaseElvis.logger.logException(e);
        }
        // Padding
        descr = String.format("%-35.35s", descr);

        BaseElvis.logger.info("Item: " + descr + " (" + qty + "," + price + ")");
        // A quantity of 1 or less gives a single row with the price. Larger quantities first print
        // a right-aligned "qty X netprice" row, then the description with qty * netprice; for
        // example, qty 3 prints the line total of three times netprice.
        if (qty <= 1) {

            rcptRow(ReceiptPdf.adjust(descr, formatCurrency.getFormatted(price) + "   " + taxcode, 48), receipt);
        } else {

            rcptRow(ReceiptPdf.adjust("", qty + " X " + formatCurrency.getFormatted(netprice) + "    ", 48), receipt);

            rcptRow(ReceiptPdf.adjust(descr, formatCurrency.getFormatted(qty * netprice) + "   " + taxcode, 48), receipt);
        }

        if (discDescrArray != null) {
            try {
                receipt.setFont(5);
                receipt.setFontSize(11);
            } catch (Exception e1) {
                BaseElvis.logger.logException(e1);
            }
            for (int i = 0; i < discDescrArray.length; i++) {

                // Types 310, 313 and 312 print the allowance as a negative amount, and 309 prints
                // the percent-off amount. Type 311 prints the raw unformatted allowance without a
                // minus, and type 2 prints allowance plus percent-off as a positive RESO SCONTO
                // row. Any other type prints nothing.
                if (discDescrArray[i].n0_reward_type == 310) {
                    rcptRow(ReceiptPdf.adjust(discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
                } else if (discDescrArray[i].n0_reward_type == 309) {
                    rcptRow(ReceiptPdf.adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].percoff) + "    ", 48), receipt);
                } else if (discDescrArray[i].n0_reward_type == 313) {
                    rcptRow(ReceiptPdf.adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
                } else if (discDescrArray[i].n0_reward_type == 312) {
                    rcptRow(ReceiptPdf.adjust("   " + discDescrArray[i].descr, "-" + formatCurrency.getFormatted(discDescrArray[i].allowance) + "    ", 48), receipt);
                } else if (discDescrArray[i].n0_reward_type == 311) {
                    rcptRow(ReceiptPdf.adjust(discDescrArray[i].descr, discDescrArray[i].allowance + "    ", 48), receipt);
                } else if (discDescrArray[i].n0_reward_type == 2) {
                    rcptRow(ReceiptPdf.adjust("RESO SCONTO ", formatCurrency.getFormatted(discDescrArray[i].allowance + discDescrArray[i].percoff) + "    ", 48), receipt);
                }
            }
        }
    }

    public void giftItem(ElvisPdf receipt, String descr, int price) {
        try {
            receipt.setFont(4);
            receipt.setDefaultFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }

        // Padding
        descr = String.format("%-35.35s", descr);

        BaseElvis.logger.info("Item: " + descr + " (" + price + ")");

        // Same 35-character description width as Item, but with four spaces where Item prints its
        // tax code.
        rcptRow(ReceiptPdf.adjust(descr, formatCurrency.getFormatted(price) + "    ", 48), receipt);

    }

    // Pads between left and right text up to len characters
    static public String adjust(String left, String right, int len) {
        String pad = "";
        // When left and right together reach len or more, no padding is added and nothing is
        // truncated; for example, adjust("AB", "12", 6) gives "AB  12", while adjust("ABCD",
        // "123", 6) gives "ABCD123".
        int padlen = len - (left.length() + right.length());
        if (padlen > 0) {
            for (int i = 0; i < padlen; i++) {
                pad = pad.concat(" ");
            }
        }
        return left + pad + right;
    }

    public void addNonFiscal(String descr, ElvisPdf receipt) {
        BaseElvis.logger.info("NonFiscal:  (" + descr + ")");
        try {

            receipt.setFontSize(10);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        // The single-space right side still makes adjust pad the description out to 48 characters.
        rcptRow(ReceiptPdf.adjust(descr, " ", 48), receipt);

    }

    public void addNonFiscalPoints(String descr, int points, ElvisPdf receipt) {
        BaseElvis.logger.info("NonFiscal:  (" + descr + ")");
        try {
            receipt.setFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }
        // Prints the localised points label with the points as a plain integer, followed by a
        // blank row.
        rcptRow(ReceiptPdf.adjust(descr, " " + lh.getMsg(51328, 0) + points + "    ", 48), receipt);
        rcptRow("", receipt);
    }

    // Update VAT Table with last information
    private void updateVatTable(ReceiptPdfVat va) {

        String vIdValue = "A";
        int charValue = vIdValue.charAt(0);
        // Keyed by the tax code as a string. A new code gets the next letter after the entries
        // already stored, so the first code gets A, the second B and so on; an entry that already
        // exists is stored back as it was.
        VatTable vat = vatTable.get(va.n0_tax_code + "");
        if (vat == null) {
            vat = new VatTable();
            vat.amount = va.n2_vat_amount;
            vat.vatPercentage = va.n3_vat_percentage;
            vat.taxCode = va.n0_tax_code;
            vat.taxDescription = getVatDescription(va.n0_tax_code, va.n0_company_logo_id);
            vat.taxIdentifier = String.valueOf((char) (charValue + vatTable.size()));
            BaseElvis.logger.info("Vat code is " + va.n0_tax_code + " Vat is " + vat.taxDescription + "vat");
        }
        BaseElvis.logger.info("Vat %: " + vat.vatPercentage + " amt: " + vat.amount);
        vatTable.put(va.n0_tax_code + "", vat);
    }

    /**
     * Looks up the default description by tax id only; "TBD" is returned when the query fails.
     */
    public String getVatDescription(int id, int logo) {
        String szQuery, q_result;
        szQuery = "SELECT sz_default_descr"
                + " FROM elvispos.vat_tax_rates"
                + " WHERE n0_id = " + id;
        BaseElvis.logger.fine("Executing " + szQuery);
        q_result = SendYB.execute(1002, szQuery, null);

        BaseElvis.logger.fine("result: " + q_result);
        if (BaseElvis.isQueryResultOk(q_result)) {
            return q_result;
        }
        return "TBD";
    }

    /**
     * Linear search of vatArray, which must be non-null; returns null when no entry has that tax
     * code.
     */
    private ReceiptPdfVat getVatFromVatTable(int taxCode) {
        for (int i = 0; i < vatArray.length; i++) {
            if (vatArray[i].n0_tax_code == taxCode) {
                return vatArray[i];
            }
        }
        return null;
    }

    /**
     * Returns the letter that updateVatTable gave this tax code, or an empty string when the code
     * is not in the table.
     */
    public String getRtVatIdefier(int n0_tax_code) {
        String vatId = n0_tax_code + "";

        VatTable v = vatTable.get(vatId);
        if (v != null) {
            return v.taxIdentifier;
        } else {
            return "";
        }
    }

    // Prints the VAT table sorted by tax code key
    public void PrintVatTable(ElvisPdf receipt) {
        int z = 0;
        // TreeSet sorts the string keys lexically, so code "10" is printed before code "9".
        SortedSet<String> keys = new TreeSet<String>(vatTable.keySet());

        // Sized by vatArray, so vatTable must hold no more entries than vatArray has; otherwise
        // the fill below goes past the end of the array.
        printVatArray = new ReceiptPdfVat[vatArray.length];

        try {
            receipt.setFontSize(11);
        } catch (Exception e1) {
            BaseElvis.logger.logException(e1);
        }

        for (String key : keys) {
            VatTable v = vatTable.get(key);
            printVatArray[z++] = getVatFromVatTable(v.taxCode);

            rcptRow(v.taxIdentifier + ": " + v.taxDescription, receipt);
        }
        rcptRow("", receipt);

    }
}
