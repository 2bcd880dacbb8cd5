/*
 * Builds one invoice-style PDF for a stored till transaction and, for most document types, writes
 * matching summary records back to the database. The constructor runs its queries in a fixed order
 * (VAT rows, note and vector text, items, already-refunded items, split payment, tenders, layout
 * macros), reduces items and VAT rows for earlier refunds, fills the instance fields and calls
 * createPdf as its last step. createPdf pages through the items, calling createHeader and
 * createBody for every page and createFooter once on the final page, all driven by the
 * InvoiceLayout array and the macro map. Several values pass through static fields of BeldeZo,
 * which this class both reads (invAttributes, iban) and writes (VAT and item arrays, note,
 * deffDate, conaiList), so those fields reflect the most recent invoice handled here.
 */
package invoice;

import static zenvifen.BaseElvis.gson;
import static zenvifen.BaseElvis.isQueryResultOk;
import static zenvifen.BaseElvis.logger;

import Obtevan.Rdb_log_invoice;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.InvoiceLayout;
import zenvifen.InvoiceMacrosLayout;
import zenvifen.SendYB;

import beldeZo.BeldeZo;
import beldeZo.PFRecord1;
import beldeZo.PFRecord2;
import beldeZo.PFRecord3;
import beldeZo.PFRecord6;
import beldeZo.rdbLogs.ObteVanInvoiceWithSeq;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jwebsocket.ParmVal;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import drarevio.ElvisPdf;
import drarevio.PdfException;

public class InvoiceFixedLayout
{

    String number;
    /**
     * Replaced in the constructor by the credit-note or invoice date from the invoice attributes
     * when attributes exist; it stays the current time only when there are none. It is printed as
     * the invoice date and used as the fallback transport date and as the date after "Scadenza" in
     * several payment lines.
     */
    Date invoiceDate = new Date();
    /**
     * Shipment start time parsed from the invoice attributes. It stays null for document types
     * matched by isDiffDocument or when no start time is recorded, and createHeader then falls
     * back to invoiceDate for the transport date and hour.
     */
    Date transDate;
    String logo;
    String header;
    String[] customerData;
    Customer customer;
    /**
     * Layout elements for a page. Type H entries are drawn by createHeader, B by createBody, F by
     * createFooter and BO by the last-page block of createPdf; each element carries its box
     * geometry, optional boxType key and the header and text entries placed inside it.
     */
    private InvoiceLayout localInvLayout[];
    /**
     * Item rows in query order (ddt_number, then ddt_date, then id). Quantities and discounts are
     * already reduced for earlier refunds, and a quantity of 0 means the item prints no line at
     * all.
     */
    InvoiceItem items[];
    /**
     * Tender rows for the transaction. Amounts are changed in place while printing (split-payment
     * amount added, refunded total subtracted), so they are only valid for a single createPdf run.
     */
    InvoicePayment payments[];
    /**
     * VAT rows for the transaction, ordered by percentage. fixLogVat lowers their sold and VAT
     * amounts for refunded items before createFooter and insertPiedeFatturaData read them, so both
     * totals and stored records reflect the refunds.
     */
    InvoiceVat vatArray[];
    /**
     * Split rows for the multi-VAT item currently being printed; replaced each time such an item
     * is reached.
     */
    InvoiceSalesBridgeDetails isbd[];
    /**
     * Items of this transaction already returned by later refunds. The refund-matching loop in the
     * constructor consumes their quantities and blanks the code of rows it has fully used.
     */
    Plu[] pluRefundedArray = null;
    /**
     * createFooter adds each VAT row's sold amount to it; it is not reset there.
     */
    int total; //total in cents
    int xact;
    int store;
    String term;
    int terminal_no;
    /**
     * Transaction timestamp as given to the constructor; parsed with dbSdf in createPdf for the
     * reference line and reused unchanged in several later queries.
     */
    String date;
    /**
     * Display pattern for dates printed on the document, such as invoice, transport and reference
     * dates.
     */
    SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Pattern for database timestamps such as the transaction time and the invoice and credit-note
     * dates in the attributes.
     */
    SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
    /**
     * Pattern with a literal T separator, used only to parse the shipment start time.
     */
    SimpleDateFormat dbSdfnew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    private BaseElvis gWs;
    /**
     * Amount in cents of the SPLIT-PAYMENT tender, or 0 when there is none or the result is not a
     * plain integer; added once to the first payment line printed.
     */
    private int splitPayment = 0;
    private int round = 0;
    private String vexDescr = null;
    private boolean isBdv = false;

    private int defFontSize;

    /**
     * Estimated page count computed in createPdf; raised by one when payments and the optional
     * block do not fit on the estimated last page, so the final-page checks follow the real page.
     */
    int numOfPages;

    /**
     * Reference to the credited document. On input it is a master_sequence value; the constructor
     * rebuilds it into printable title, number, date-label and date text used as the reference
     * line for types 10 and 12.
     */
    String ncRefInvoiceInfo = "";
    int document_type;
    /**
     * Seal amount in cents, printed in the footer only when the seal-flagged taxable exceeds
     * invoiceSealLimit.
     */
    int invoiceSeal;
    int invoiceSealLimit;
    /**
     * Text printed in the VAT columns in place of each rate; the sentinel "-1" means no override
     * and is compared as a string wherever the columns are filled.
     */
    String exemptCode = "";
    /**
     * Invoice row for the transaction; supplies the invoice number, sz_cup and sz_cig, document
     * type, sz_td and the bl_hide_amounts flag read while printing.
     */
    ObteVanInvoiceWithSeq rdb_inv;
    /**
     * Date in dd/MM/yyyy form derived from the customer's def_days; null means none, which selects
     * the payment texts that show invoiceDate instead.
     */
    String deffDate = null;
    /**
     * Taxable plus VAT over all VAT rows, set by createFooter and written into record 03 by
     * insertPiedeFatturaData.
     */
    int invoiceTotal = 0;
    /**
     * Sum of every item's disc_item_total, accumulated in the constructor before refund
     * adjustments.
     */
    int invoiceDiscount = 0;
    /**
     * Sum of all tender amounts except rows whose tender type is ARROTONDAMENTO.
     */
    int invoiceTotalPayments = 0;
    boolean skip_this;
    /**
     * Total in cents removed from VAT rows for already-refunded items; subtracted once from the
     * first ordinary payment printed and then cleared.
     */
    int payToSub = 0;
    /**
     * Package count printed for the :<num_colli> placeholder.
     */
    int colli = 0;
    /**
     * Added to every layout x coordinate when drawing. Header text entries set it to -30 for
     * address placeholders and always put it back to 10 before the next entry, because the other
     * draw methods read the same field.
     */
    int xOffsetMargin = 10;
    int yOffsetMargin = 0;
    /**
     * Two-digit tender number of the last tender row that is neither rounding nor split, e.g.
     * tender 3 gives "03".
     */
    String paymentCode = "";
    String notatoWrite = "";
    String vectorToWrite = "";
    /**
     * Note text split into at most three printable lines, or null when there is no note.
     */
    List<String> noteLines;
    /**
     * sz_vector text split into at most two printable lines, or null when there is none.
     */
    List<String> vectorLines;
    /**
     * True when the note must come from the transaction's info row of type 2 rather than from the
     * attribute comment.
     */
    boolean nota = false;
    /**
     * Number of items with a non-null sz_lotto, so the page estimate reserves a line for each.
     */
    int lottoLines = 0;

    String regularFontPath;
    String boldFontPath;

    /**
     * Maps a macro name to its printable value; layout entries whose text starts with :<LAYOUT#
     * are looked up here. When the query returns the same macro twice, the later value is kept.
     */
    HashMap<String, String> invMacrosMap = new HashMap<>();
    InvoiceMacrosLayout iml[];

    /**
     * Lines reserved on the last page for the optional text block; used both in the page estimate
     * and in the check that moves the payments to a new page.
     */
    final static int OPTIONAL_LINE_NUMBER = 8;

    /**
     * Loads everything the document needs for one transaction and renders it to filename before
     * returning, so constructing the object is the whole job. Each query result gates the next
     * step: a failed VAT, item, tender or macro query ends in an Exception and no PDF is written.
     * Earlier refunds are applied to the items and VAT rows first, so the document shows only what
     * is still invoiceable.
     */
    public InvoiceFixedLayout(String filename, ObteVanInvoiceWithSeq inv, Customer cust, String dt, InvoiceLayout layout[], int defFontSize, String ncRefInvoiceInfo, int document_type, int invoiceSeal, int invoiceSealLimit, boolean lotto, boolean nota, String regularFontPath, String boldFontPath, BaseElvis ws) throws Exception
    {

        // Needed by getTerminalNumber, which runs before the field block further down assigns it
        // again.
        this.gWs = ws;

        // Locals that shadow the fields; vatArray is copied into this.vatArray right after parsing
        // because fixLogVat works on the field.
        InvoiceVat vatArray[] = null;
        InvoiceItem itemArray[] = null;

        // Rows with tax code 0 are left out and the rest are ordered by percentage; this order
        // becomes the row order of the VAT summary in createFooter and of record 02. Only the day
        // of dt is matched here.
        String vatQuery = "SELECT * FROM rdb_log_vat WHERE n0_terminal_no=" + inv.n0_terminal_no + " AND n0_unique_str_no = " + inv.n0_store_id + " AND n0_xact_no=" + inv.n0_xact_no + " AND n0_operator_no= " + inv.n0_operator_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + dt + "'::timestamp)" + " AND n0_tax_code <> 0 " + " ORDER BY n3_vat_percentage";

        logger.finest("Executing:" + vatQuery);

        String result = SendYB.execute(1008, vatQuery, ws);

        logger.finest("RES:" + result);

        // Everything that follows depends on the VAT rows; a failed query skips to the outermost
        // else and throws "Dati IVA non trovati".
        if (isQueryResultOk(result))
        {
            vatArray = gson.fromJson(result, InvoiceVat[].class);
            // Published through BeldeZo before the refund adjustments that fixLogVat makes on the
            // field's array.
            BeldeZo.setVatArray(vatArray);
            this.vatArray = vatArray;

            String notaQuery = "";

            // Vector text comes only from the invoice attributes; with no attributes or no
            // sz_vector, vectorLines is null and both vector placeholders print empty.
            if (BeldeZo.invAttributes != null)
            {
                vectorLines = new ArrayList<>();
                if (BeldeZo.invAttributes.sz_vector != null)
                {
                    // Line breaks become spaces so the text is broken only where
                    // usingSubstringMethod splits it.
                    vectorToWrite = BeldeZo.invAttributes.sz_vector.replaceAll("[\\n\\r]", " ");
                    vectorToWrite = vectorToWrite.toUpperCase();
                    vectorToWrite = vectorToWrite.replaceAll("[\\n\\r]", " ");

                    // Texts over 30 characters are split into a 30-character first line and
                    // continuations of up to 50, keeping at most two lines; e.g. 40 characters
                    // with a space at index 20 give a 20-character line and a 20-character line
                    // that starts with that space.
                    if (vectorToWrite.length() > 30)
                    {
                        vectorLines = usingSubstringMethod(vectorToWrite, 30, 50, 2);
                    }
                    else
                    {
                        vectorLines.add(vectorToWrite);
                    }
                }
                else
                {
                    vectorLines = null;
                }
            }
            else
            {
                vectorLines = null;
            }

            BaseElvis.logger.info("Flag nota: "+nota);

            // When nota is false the note comes from the attribute comment; when nota is true this
            // block clears it and the block below reloads it from the info row instead.
            if (BeldeZo.invAttributes != null && nota == false)
            {
                noteLines = new ArrayList<>();
                if (BeldeZo.invAttributes.sz_comment != null && BeldeZo.invAttributes.sz_comment.length() > 0)
                {
                    // BeldeZo.note keeps the note before upper-casing and splitting, for readers
                    // of the shared field.
                    BeldeZo.note = BeldeZo.invAttributes.sz_comment.replaceAll("[\\n\\r]", " ");
                    notatoWrite = BeldeZo.invAttributes.sz_comment.replaceAll("[\\n\\r]", " ");
                    notatoWrite = notatoWrite.toUpperCase();

                    if (notatoWrite.length() > 30)
                    {
                        // Notes keep up to three lines: 30 characters first, then up to 50 each.
                        noteLines = usingSubstringMethod(notatoWrite, 30, 50, 3);
                    }
                    else
                    {
                        noteLines.add(notatoWrite);
                    }
                }
                else
                {
                    BeldeZo.note = null;
                    noteLines = null;
                }
            }
            else
            {
                BeldeZo.note = null;
                noteLines = null;
            }

            // The info row of type 2 for this exact timestamp supplies the note; an empty or
            // failed result clears both the shared note and noteLines.
            if (nota == true)
            {
                noteLines = new ArrayList<>();

                notaQuery = "SELECT sz_info_data FROM public.rdb_log_info WHERE dt_time_stamp = '" + dt + "'" + " AND n0_terminal_no = " + inv.n0_terminal_no + " AND n0_xact_no = " + inv.n0_xact_no + " AND n0_unique_str_no = " + inv.n0_store_id + " AND n0_info_data_type = 2";

                logger.finest("NOTE QRY:" + notaQuery);

                result = SendYB.execute(1009, notaQuery, ws);

                if (isQueryResultOk(result) && result.length() > 0)
                {
                    BeldeZo.note = result.replaceAll("[\\n\\r]", " ");
                    notatoWrite = result.replaceAll("[\\n\\r]", " ");
                    notatoWrite = notatoWrite.toUpperCase();

                    if (notatoWrite.length() > 30)
                    {
                        noteLines = usingSubstringMethod(notatoWrite, 30, 50, 3);
                    }
                    else
                    {
                        noteLines.add(notatoWrite);
                    }
                }
                else
                {
                    BeldeZo.note = null;
                    noteLines = null;
                }
            }

            BaseElvis.logger.info("notatoWrite: "+notatoWrite);
            //QUERY ARTICOLI CON CAMPI ddt_number E ddt_date
            StringBuilder itmQuery = new StringBuilder();

            // Item rows with their summed discounts (reward type 311 left out), the barcode's
            // internal code, unit label and decimals, the sz_lotto text from info type 1, and
            // ddt_number and ddt_date split at ';' from info type 3. Voided lines, label type 9
            // and reference 9991 are excluded. The subselect lets rows be ordered by ddt_number,
            // ddt_date and id, the order createPdf relies on when it prints a reference line
            // whenever ddt_number changes.
            itmQuery.append("SELECT * FROM (");
            itmQuery.append("SELECT ");
            itmQuery.append("rli.n0_item_id AS id,");
            itmQuery.append("rli.sz_item_ref_no AS code,");
            itmQuery.append("ab.sz_code as internal_code,");
            itmQuery.append("rli.sz_description AS description,");
            itmQuery.append("rli.n0_quantity AS quantity,");
            itmQuery.append("rli.n0_tax_rate / 100 AS vat,");
            itmQuery.append("rli.n2_ext_price AS price,");
            itmQuery.append("rli.n0_tax_code,");
            itmQuery.append("rli.n2_amount_price as netprice,");
            itmQuery.append("rli.n2_orig_price,");
            itmQuery.append("bpu.sz_unit AS unit,");
            itmQuery.append("rli.n0_uom_code,");
            itmQuery.append("rli.n0_weight as weight,");
            itmQuery.append("bpu.n0_decimals_amount AS decimal,");
            itmQuery.append("rdi.sz_info_data  as sz_lotto,");
            itmQuery.append("SPLIT_PART(rdid.sz_info_data,';',1) as ddt_number,");
            itmQuery.append("SPLIT_PART(rdid.sz_info_data,';',2) as ddt_date,");
            itmQuery.append("SUM(COALESCE(rld.n2_perc_off_amount,0)) AS percoff,");
            itmQuery.append("SUM(COALESCE(rld.n2_allowance,0)) AS allowance,");
            // disc_item_total is the per-item sum of percentage and fixed discounts; a non-zero
            // value adds a discount line under the item and one line to the page estimate.
            itmQuery.append("SUM (COALESCE(rld.n2_perc_off_amount,0))+SUM(COALESCE(rld.n2_allowance,0)) as disc_item_total");
            itmQuery.append(" FROM ");
            itmQuery.append("    rdb_log_item rli ");
            itmQuery.append("LEFT JOIN rdb_log_discount rld ON ");
            itmQuery.append("rli.n0_terminal_no = rld.n0_terminal_no AND ");
            itmQuery.append("rli.n0_xact_no = rld.n0_xact_no AND ");
            itmQuery.append("rli.n0_unique_str_no = rld.n0_unique_str_no AND ");
            itmQuery.append("rli.dt_time_stamp = rld.dt_time_stamp AND ");
            itmQuery.append("rld.n0_reward_type <> 311 AND ");
            itmQuery.append("rld.n0_item_id_from=rli.n0_item_id ");
            itmQuery.append("LEFT JOIN elvispos.article_barcodes ab ON ");
            itmQuery.append("ab.sz_barcode = TRIM(rli.sz_item_ref_no) AND ");
            itmQuery.append("ab.n0_company_id = " + inv.n0_company_id + " ");
            itmQuery.append("AND ab.n0_logo_id = " + inv.n0_logo_id + " ");
            itmQuery.append("AND ab.n0_store_id = rli.n0_unique_str_no ");
            itmQuery.append("LEFT JOIN elvispos.barcode_price_unit bpu ON ");
            itmQuery.append("bpu.n0_id = rli.n0_uom_code ");
            itmQuery.append("LEFT JOIN rdb_log_info rdi ON ");
            itmQuery.append("rdi.dt_time_stamp = rli.dt_time_stamp ");
            itmQuery.append("AND rdi.n0_terminal_no = rli.n0_terminal_no ");
            itmQuery.append("AND rdi.n0_xact_no = rli.n0_xact_no AND rdi.n0_unique_str_no = rli.n0_unique_str_no AND rdi.n0_info_data_type = 1 ");
            itmQuery.append("AND rdi.n0_item_id = rli.n0_item_id ");
            itmQuery.append("LEFT JOIN rdb_log_info rdid ON ");
            itmQuery.append("rdid.dt_time_stamp = rli.dt_time_stamp ");
            itmQuery.append("AND rdid.n0_terminal_no = rli.n0_terminal_no ");
            itmQuery.append("AND rdid.n0_xact_no = rli.n0_xact_no AND rdid.n0_unique_str_no = rli.n0_unique_str_no AND rdid.n0_info_data_type = 3 ");
            itmQuery.append("AND rdid.n0_item_id = rli.n0_item_id ");
            itmQuery.append("WHERE ");
            itmQuery.append("rli.n0_terminal_no = " + inv.n0_terminal_no + " ");
            itmQuery.append("AND rli.n0_operator_no = " + inv.n0_operator_no + " ");
            itmQuery.append("AND rli.n0_unique_str_no = " + inv.n0_store_id + " ");
            itmQuery.append("AND rli.sz_item_ref_no <> '9991' ");
            itmQuery.append("AND rli.n0_label_type <> 9 ");
            itmQuery.append("AND rli.bl_voided = 0 ");
            itmQuery.append("AND rli.n0_xact_no = " + inv.n0_xact_no + " ");
            // Items must match the exact timestamp, unlike the day-based VAT, refund and tender
            // queries.
            itmQuery.append("AND rli.dt_time_stamp = '" + dt + "' :: timestamp ");
            itmQuery.append("GROUP BY rli.n0_item_id, ");
            itmQuery.append("rli.sz_item_ref_no, ");
            itmQuery.append("ab.sz_code, ");
            itmQuery.append("rli.sz_description, ");
            itmQuery.append("rli.n0_quantity, ");
            itmQuery.append("rli.n0_tax_rate, ");
            itmQuery.append("rli.n2_ext_price, ");
            itmQuery.append("rli.n0_tax_code, ");
            itmQuery.append("rli.n2_amount_price, ");
            itmQuery.append("rli.n2_orig_price, ");
            itmQuery.append("bpu.sz_unit, ");
            itmQuery.append("rli.n0_uom_code, ");
            itmQuery.append("rli.n0_weight, ");
            itmQuery.append("bpu.n0_decimals_amount, ");
            itmQuery.append("rdi.sz_info_data, ");
            itmQuery.append("rdid.sz_info_data");
            itmQuery.append(") as invitm ORDER BY invitm.ddt_number ASC, invitm.ddt_date ASC, invitm.id ASC");

            logger.finest("QRY:" + itmQuery.toString());

            result = SendYB.execute(1008, itmQuery.toString(), ws);

            logger.finest("RESULT:" + result);

            if (isQueryResultOk(result))
            {
                // Item rows are published through BeldeZo before refund adjustments are applied to
                // them.
                itemArray = gson.fromJson(result, InvoiceItem[].class);
                BeldeZo.setItemArray(itemArray);
                // Local counter that shadows the field; it reaches this.lottoLines only just
                // before createPdf runs.
                int lottoLines = 0;

                // netprice is overwritten with the unit price: the extended price divided by
                // quantity and rounded, e.g. price 1000 over quantity 4 gives 250. This unit price
                // is what the refund match below compares with each refund's price.
                for (InvoiceItem ii : itemArray)
                {
                    if (ii.sz_lotto != null) lottoLines++;
                    int origPrice = ii.price;
                    invoiceDiscount += ii.disc_item_total;
                    float fNetprice = ((float) origPrice) / ((float) ii.quantity);
                    ii.netprice = Math.round((fNetprice));
                }

                // Returns, per returned item, the quantity already taken back by refunds that
                // reference this transaction, with ordinary discounts summed into discount and
                // reward type 311 allowances into points. Rows are matched back to items by code,
                // returnedItemId and price.
                String query_refunded = "SELECT code, descr, price, returnedItemId, CASE WHEN points = 0 THEN SUM(qty) ELSE MAX(qty) END as qty, sum(discount) as discount, sum(points) as points, false as voided, false as refund, 0 as dept, 0 as vat, false as pricereq, false as wigthflg, false as discontable, 0 as origprice, 0 as n0reasonCode "
                        + "FROM "
                        + "(SELECT itm.sz_item_ref_no AS code, "
                        + "refi.sz_description AS descr, "
                        + "refi.n2_amount_price AS price, "
                        + "refi.sz_item_ref_no::numeric as returnedItemId, "
                        + "CASE WHEN refi.n0_quantity = 1 AND itm.n0_quantity = 1 "
                        + "THEN SUM(refi.n0_quantity) ELSE refi.n0_quantity END AS qty, "
                        + "CASE WHEN dsc.n0_reward_type <> 311 "
                        + "THEN SUM(COALESCE(dsc.n2_perc_off_amount, 0) + COALESCE(dsc.n2_allowance, 0)) ELSE 0 END AS discount, "
                        + "CASE WHEN dsc.n0_reward_type = 311 "
                        + "THEN SUM(COALESCE(dsc.n2_allowance, 0)) ELSE 0 END AS points, "
                        + "false AS voided, "
                        + "false AS refund, "
                        + "0 AS dept, "
                        + "0 as vat, "
                        + "false AS pricereq, "
                        + "false AS weightflg, "
                        + "false AS discountable, "
                        + "0 AS origPrice, "
                        + "0 AS n0reasonCode "
                        + "FROM rdb_log_ref_item refi "
                        + "LEFT JOIN rdb_log_discount dsc ON "
                        + "refi.refby_n0_terminal_no = dsc.n0_terminal_no AND "
                        + "refi.refby_n0_xact_no = dsc.n0_xact_no AND "
                        + "refi.refby_n0_unique_str_no = dsc.n0_unique_str_no AND "
                        + "dsc.dt_time_stamp = refi.refby_dt_time_stamp AND "
                        + "refi.sz_item_ref_no::numeric = dsc.n0_item_id_from "
                        + "JOIN rdb_log_item itm ON "
                        + "refi.refby_n0_terminal_no = itm.n0_terminal_no AND "
                        + "refi.n0_xact_no = itm.n0_xact_no AND "
                        + "refi.n0_unique_str_no = itm.n0_unique_str_no AND "
                        + "itm.dt_time_stamp = refi.dt_time_stamp AND "
                        + "refi.sz_item_ref_no::numeric = itm.n0_item_id "
                        + "WHERE refi.n0_unique_str_no = " + inv.n0_store_id + " AND"
                        + " refi.n0_terminal_no = " + inv.n0_terminal_no + " AND"
                        + " refi.n0_xact_no = " + inv.n0_xact_no + " AND"
                        + " date_trunc('day', refi.dt_time_stamp) = date_trunc('day', '" + dt + "'::timestamp)"
                        + " GROUP BY itm.sz_item_ref_no, itm.n0_quantity, refi.sz_description, refi.n2_amount_price, refi.n0_quantity, dsc.n0_reward_type, refi.sz_item_ref_no) a "
                        + " GROUP BY a.code, a.descr, a.price, a.qty, a.points, a.returnedItemId";
                logger.finest(">>EXECUTING REFUND QUERY: " + query_refunded);
                String q_result = SendYB.execute(1008, query_refunded, ws);
                // A failed refund query leaves pluRefundedArray null and every item stays fully
                // invoiceable.
                if (isQueryResultOk(q_result))
                {
                    pluRefundedArray = gson.fromJson(q_result, Plu[].class);
                }

                /* GESTIONE ARTICOLI GIA' RESI */
                int invoiceable = itemArray.length;
                // invoiceable starts at the item count and drops by one for each item whose whole
                // quantity a larger refund row covers.
                if (pluRefundedArray != null)
                {
                    if (pluRefundedArray.length > 0)
                    {
                        for(int i=0; i<itemArray.length; i++)
                        {
                            for(int y=0; y<pluRefundedArray.length; y++)
                            {

                                // A refund row matches an item only when trimmed code (ignoring
                                // case), item id and unit price all agree.
                                if (itemArray[i].code.trim().equalsIgnoreCase(pluRefundedArray[y].code.trim()) &&
                                itemArray[i].id == pluRefundedArray[y].returneditemid &&
                                itemArray[i].netprice == pluRefundedArray[y].price)
                                {
                                    int qtyAlreadyRet = pluRefundedArray[y].qty;
                                    int discAlreadyReturned = pluRefundedArray[y].discount;
                                    int qtySold = itemArray[i].quantity;

                                    // A single unit refunded without discount while the item
                                    // carries a discount leaves this item untouched: no quantity
                                    // or VAT change is made for it.
                                    if (qtySold == qtyAlreadyRet && qtySold == 1 && pluRefundedArray[y].discount == 0 && itemArray[i].discount > 0)
                                    {
                                        break;
                                    }

                                    // The refund row covers more units than this item sold: the
                                    // item is cleared, the VAT share of the sold units is removed
                                    // and the leftover refund quantity stays for a later item,
                                    // e.g. 3 refunded against 2 sold leaves 1.
                                    if (qtySold < qtyAlreadyRet)
                                    {
                                        if (qtySold == 1 && pluRefundedArray[y].discount == 0 && itemArray[i].discount > 0)
                                        {
                                            break;
                                        }
                                        // Removes (refund price minus refund discount) times the
                                        // sold quantity from the matching VAT row and adds the
                                        // same amount to payToSub.
                                        this.fixLogVat(itemArray[i].n0_tax_code, (pluRefundedArray[y].price - discAlreadyReturned) * qtySold);
                                        // Quantity 0 makes createPdf skip this item's line.
                                        itemArray[i].quantity = 0;
                                        pluRefundedArray[y].qty = pluRefundedArray[y].qty - qtySold;
                                        invoiceable--;
                                        skip_this = true;
                                        BaseElvis.logger.info("Discard item "+itemArray[i].code+" since already refunded and decrease refunded qty "+pluRefundedArray[y].qty);
                                        break;
                                    }

                                    // Riduzione codice vat e importo
                                    this.fixLogVat(itemArray[i].n0_tax_code, (pluRefundedArray[y].price - discAlreadyReturned)* pluRefundedArray[y].qty );

                                    // Partial refund: the VAT row and payToSub were reduced just
                                    // above for the refunded units, and the item keeps only the
                                    // unrefunded quantity and discount, e.g. 5 sold with 2
                                    // refunded leaves 3.
                                    itemArray[i].quantity = itemArray[i].quantity - qtyAlreadyRet;
                                    itemArray[i].discount = itemArray[i].discount - discAlreadyReturned;

                                    // Blanking the code stops this refund row from matching any
                                    // later item, since a trimmed blank equals only a blank item
                                    // code.
                                    pluRefundedArray[y].code = " ";
                                    BaseElvis.logger.info("--> For item "+itemArray[i].code+" already refunded qty "+qtyAlreadyRet+" discount "+discAlreadyReturned);

                                }
                            }
                            if(skip_this)
                            {
                                skip_this = false;
                            }
                        }
                        // Every item was already refunded: an alert is logged for the operator,
                        // yet the document is still produced.
                        if (invoiceable <= 0)
                        {
                            BaseElvis.logAlert.exec(inv.n0_xact_no, 1, "Fattura da scontrino", "Tutti gli articoli già resi", inv.n0_operator_no, "ELVISDC", ws);
                        }
                    }
                }

                /* Calcolo colli */
                if (BeldeZo.invAttributes != null && BeldeZo.invAttributes.n0_packages != 0)
                {
                    // An explicit package count in the attributes wins over counting the items.
                    colli = BeldeZo.invAttributes.n0_packages;
                }
                else
                {
                    // Otherwise each weighed item counts as one package and every other item adds
                    // its quantity after refund reductions; e.g. one weighed item plus an item of
                    // quantity 3 give 4.
                    for (int i = 0; i < itemArray.length; i++)
                    {
                        if (itemArray[i].weight != 0)
                        {
                            colli++;
                        }
                        else
                        {
                            colli += itemArray[i].quantity;
                        }
                    }
                }

                /* Gestione SPLIT PAYMENT */
                String splitQuery = "SELECT n2_amount FROM rdb_log_tender WHERE n0_terminal_no="+inv.n0_terminal_no+" AND n0_xact_no="+inv.n0_xact_no+" AND n0_unique_str_no = "+inv.n0_store_id+" AND n0_operator_no= "+inv.n0_operator_no+" AND sz_tender_type = '"+"SPLIT-PAYMENT"+"'"+" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+dt+"'::timestamp)";
                logger.finest("Executing:" + splitQuery);
                result = SendYB.execute(1009, splitQuery, ws);

                // The SPLIT-PAYMENT tender amount for the transaction day; a failed query or a
                // non-integer result leaves splitPayment at 0.
                if (isQueryResultOk(result))
                {
                    try
                    {
                        splitPayment = Integer.parseInt(result);
                    }
                    catch (NumberFormatException e)
                    {
                        splitPayment = 0;
                    }
                }
                else
                {
                    splitPayment = 0;
                }

                // Sums tender amounts per tender type and number, excluding SPLIT-PAYMENT, and
                // tags CASH, CCARD and E_PAYMENT as CON and the rest as CRED. The tender table's
                // sz_ade_payment_code decides later which payment text createPdf prints.
                String paymentQuery = "SELECT  SUM(rdblt.n2_amount) AS amount, rdblt.sz_description,  rdblt.sz_tender_type as tendertype ,  CASE WHEN (rdblt.sz_tender_type IN ('CASH','CCARD','E_PAYMENT' ) ) THEN 'CON' ELSE 'CRED' END AS paymentcode,  (SELECT sz_ade_payment_code from public.tender_type WHERE sz_type = rdblt.sz_tender_type ) as sz_ade_payment_code,  rdblt.n0_tender_no as n0_tender_no FROM public.rdb_log_tender as rdblt  WHERE  rdblt.n0_xact_no=" + inv.n0_xact_no + " AND rdblt.n0_terminal_no = " + inv.n0_terminal_no + " AND rdblt.n0_unique_str_no = " + inv.n0_store_id + " AND n0_operator_no= " + inv.n0_operator_no + " AND date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', '" + inv.dt_time_stamp + "'::timestamp)" + " AND sz_tender_type <> '" + "SPLIT-PAYMENT" + "'" + " GROUP BY rdblt.sz_tender_type,rdblt.n0_tender_no,rdblt.n0_unique_str_no,rdblt.sz_description";
                logger.finest("QRY:" + paymentQuery);
                result = SendYB.execute(1008, paymentQuery, ws);
                logger.finest("RES:" + result);

                // A failed tender query ends the build with "Pagamenti non trovati".
                if (isQueryResultOk(result))
                {
                    payments = gson.fromJson(result, InvoicePayment[].class);

                    // invoiceTotalPayments leaves out rounding rows, and paymentCode keeps the
                    // tender number of the last row that is neither rounding nor split.
                    for (int i = 0; i < payments.length; i++)
                    {
                        if (!payments[i].tendertype.equalsIgnoreCase("ARROTONDAMENTO"))
                        {
                            invoiceTotalPayments += payments[i].amount;
                        }
                        if (payments[i].tendertype.equalsIgnoreCase("ARROTONDAMENTO"));
                        else if (payments[i].tendertype.equalsIgnoreCase("SPLIT-PAYMENT"));
                        else
                        {
                            logger.finest("paymentCode1(" + payments[i].n0_tender_no + ")");
                            paymentCode = String.format("%02d", payments[i].n0_tender_no);
                            logger.finest("paymentCode2(" + paymentCode + ")");
                        }
                    }

                    //GESTIONE DATA DI SCADENZA
                    if (cust.def_days != null)
                    {
                        String dataResult = "";
                        int day = Integer.parseInt(cust.def_days);

                        if (day != 0)
                        {
                            // E.g. with 30 days and force_month_end, starting on the 20th of a
                            // 30-day month lands on the 20th of the next month, which then moves
                            // to that month's last day.
                            if (cust.force_month_end == true)
                            {
                                LocalDate dataDiPartenza = LocalDate.now();
                                int giorniDaSommare = day;
                                LocalDate dataRisultante = dataDiPartenza.plusDays(giorniDaSommare);
                                LocalDate fineDelMese = dataRisultante.with(TemporalAdjusters.lastDayOfMonth());
                                LocalDate fineDelMeseConGiorniAggiunti = fineDelMese;
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                                dataResult = fineDelMeseConGiorniAggiunti.format(formatter);
                            }
                            else
                            {
                                LocalDate dataDiPartenza = LocalDate.now();
                                int giorniDaSommare = day;
                                LocalDate dataRisultante = dataDiPartenza.plusDays(giorniDaSommare);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                                dataResult = dataRisultante.format(formatter);
                            }
                            // Stored both here and in BeldeZo for readers outside this class.
                            deffDate = dataResult;
                            BeldeZo.deffDate = deffDate;
                        }
                        if (day == 0)
                        {
                            if (cust.force_month_end == true)
                            {
                                LocalDate dataCorrente = LocalDate.now();
                                LocalDate fineDelMese = dataCorrente.with(TemporalAdjusters.lastDayOfMonth());
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                                dataResult = fineDelMese.format(formatter);
                                deffDate = dataResult;
                                BeldeZo.deffDate = deffDate;
                            }
                            else
                            {
                                deffDate = null;
                                BeldeZo.deffDate = deffDate;
                            }
                        }
                    }
                    else
                    {
                        deffDate = null;
                        BeldeZo.deffDate = deffDate;
                    }

                    //DATA DI TRASPORTO PER OGNI TIPO DI FATTURA TRANNE DDT
                    if (!isDiffDocument(inv.n0_document_type))
                    {
                        if (BeldeZo.invAttributes != null && BeldeZo.invAttributes.dt_start_shipment != null)
                        {
                            transDate = dbSdfnew.parse(BeldeZo.invAttributes.dt_start_shipment);
                        }
                        else
                        {
                            transDate = null;
                        }
                    }
                    else
                    {
                        transDate = null;
                    }

                    /*MACROS */
                    String invoiceMacrosSql = "SELECT * FROM tesi_invoice.get_invoice_macros(" + inv.n0_company_id + "," + inv.n0_logo_id + "," + inv.n0_store_id + "," + inv.n0_document_type + "," + inv.n0_reason + ")";
                    logger.finest("QRY:" + invoiceMacrosSql);
                    result = SendYB.execute(1008, invoiceMacrosSql, ws);
                    logger.finest("RES:" + result);

                    if (isQueryResultOk(result))
                    {
                        iml = gson.fromJson(result, InvoiceMacrosLayout[].class);
                        for (int i = 0; i < iml.length; i++)
                        {
                            invMacrosMap.put(iml[i].sz_macro, iml[i].sz_value);
                        }
                        /* DATA NUM RIFERIMENTO DOCUMENTO DA STAMPARE PER NC */
                        if ((ncRefInvoiceInfo != null) && (ncRefInvoiceInfo.length() > 0))
                        {

                            String ncRefDocNumQuery = "SELECT sz_invoice_number FROM public.rdb_log_invoice WHERE master_sequence = " + ncRefInvoiceInfo;
                            logger.finest("QRY:" + ncRefDocNumQuery);
                            String ncRefDocNumResult = SendYB.execute(1002, ncRefDocNumQuery, ws);
                            logger.finest("RES:" + ncRefDocNumResult);
                            BeldeZo.setDocRefNumber(ncRefDocNumResult);

                            String ncRefDocDateQuery = "SELECT to_char(dt_time_stamp, 'DD/MM/YYYY') as dt_time_stamp FROM public.rdb_log_invoice WHERE master_sequence = " + ncRefInvoiceInfo;
                            logger.finest("QRY:" + ncRefDocDateQuery);
                            String ncRefDocDateResult = SendYB.execute(1002, ncRefDocDateQuery, ws);
                            logger.finest("RES:" + ncRefDocDateResult);
                            BeldeZo.setDocRefDate(ncRefDocDateResult);

                            // E.g. with title label T, number 15 and date label D the result reads
                            // "T 15 D" followed by the date text.
                            ncRefInvoiceInfo = invMacrosMap.get(":<LAYOUT#D_TITOLO_DOC_REF>") + " " + ncRefDocNumResult + " " + invMacrosMap.get(":<LAYOUT#D_DT_DOC_REF>") + " " + ncRefDocDateResult;
                        }

                        this.number = number;
                        this.customer = cust;
                        this.items = itemArray;
                        this.xact = inv.n0_xact_no;
                        this.date = dt;

                        // Types 10, 11 and 12 use the attribute dt_credit_note when present; every
                        // other case with attributes parses dt_invoice_date with dbSdf, so that
                        // field must hold a yyyy-MM-dd HH:mm:ss value.
                        if (BeldeZo.invAttributes != null)
                        {
                            if (isCreditNoteDocument(document_type) && BeldeZo.invAttributes.dt_credit_note != null)
                            {
                                invoiceDate = dbSdf.parse(BeldeZo.invAttributes.dt_credit_note);
                            }
                            else
                            {
                                invoiceDate = dbSdf.parse(BeldeZo.invAttributes.dt_invoice_date);
                            }
                        }
                        else
                        {
                            invoiceDate = new Date();
                        }
                        this.store = inv.n0_store_id;
                        // term holds the device number looked up for the terminal id and is
                        // printed in the reference line; terminal_no keeps the raw id for queries.
                        this.term = getTerminalNumber(inv.n0_terminal_no);
                        this.terminal_no = inv.n0_terminal_no;
                        this.localInvLayout = layout;
                        this.defFontSize = defFontSize;
                        this.gWs = ws;
                        this.ncRefInvoiceInfo = ncRefInvoiceInfo;
                        this.document_type = document_type;
                        this.rdb_inv = inv;
                        this.invoiceSeal = invoiceSeal;
                        this.invoiceSealLimit = invoiceSealLimit;
                        this.nota = nota;

                        // Only invoice rows with n0_invoice 99 get an exemptCode from the
                        // customer's custom VAT id; all others keep the "-1" sentinel.
                        if (inv.n0_invoice == 99)
                        {
                            this.exemptCode = getExemptCode(customer);
                        }
                        else
                        {
                            this.exemptCode = "-1";
                        }

                        // Copies the local lotto counter into the field read by createPdf's page
                        // estimate.
                        this.lottoLines = lottoLines;

                        this.regularFontPath = regularFontPath;
                        this.boldFontPath = boldFontPath;

                        // Must stay last: createPdf and the methods it calls read every field
                        // assigned above.
                        createPdf(filename);
                    }
                    else
                    {
                        // Reached when the macro query fails; it reuses the tender failure
                        // message.
                        throw new Exception("Pagamenti non trovati");
                    }
                }
                else
                {
                    throw new Exception("Pagamenti non trovati");
                }
            }
            else
            {
                throw new Exception("Articoli non trovati");
            }
        }
        else
        {
            throw new Exception("Dati IVA non trovati");
        }
    }



    /**
     * Removes price cents from the sold amount of each VAT row with the given tax code, recomputes
     * that row's VAT as gross times p over (100 + p) with p the rate in percent, and adds price to
     * payToSub once per matching row. Rates are stored in hundredths: sold 12200 at 2200 gives
     * 12200 × 2200 / 122 / 100 = 2200 cents of VAT. A tax code with no row changes nothing.
     */
    private void fixLogVat(int vatcode, int price) {

        for (int i = 0; i < vatArray.length; i++) {
            if(vatArray[i].n0_tax_code == vatcode)
            {
                logger.finest("vatArray[i].n2_sold_amount:"+vatArray[i].n2_sold_amount+" price: "+price);
                vatArray[i].n2_sold_amount = vatArray[i].n2_sold_amount - price;
                logger.finest("vatArray[i].n2_sold_amount AFTER:"+vatArray[i].n2_sold_amount);

                vatArray[i].n2_vat_amount = (int) Math.round( (  vatArray[i].n2_sold_amount * vatArray[i].n3_vat_percentage / (100.0 + (vatArray[i].n3_vat_percentage / 100.0)) / 100.0  ));
                logger.finest("vatArray[i].n2_vat_amount:"+vatArray[i].n2_vat_amount);
                this.payToSub += price;
                logger.finest("payToSub:"+this.payToSub);
            }
        }
    }

    /**
     * Formats cents with a comma and two decimals, e.g. 1234 gives "12,34" and -150 gives "-1,50".
     * Values from -1 to -99 need the explicit minus because n / 100 is 0 there: -50 gives "-0,50".
     */
    private String fmtCurrency(int n)
    {
        int euro = n / 100;
        int cents = n % 100;
        if (n <= -1 && n > -100)
        {
            return "-" + String.format("%d,%02d", euro, Math.abs(cents));
        }
        else
        {
            return String.format("%d,%02d", euro, Math.abs(cents));
        }
    }

    /**
     * Draws a white-filled rectangle with a black border. The stream is expected to be inside a
     * text block: the block is closed for the path drawing and reopened afterwards, so text calls
     * after box keep working. An IOException is printed and swallowed.
     */
    public void box(PDPageContentStream stream, float x, float y, float w, float h)
    {
        try
        {
            stream.endText();
            stream.addRect(x, y, w, h);
            stream.setNonStrokingColor(255, 255, 255);
            stream.setStrokingColor(0, 0, 0);
            stream.fillAndStroke();
            stream.beginText();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws every H layout element on the current page: the framed box, an optional image, fixed
     * labels from the macro map and template texts whose placeholders are filled from the
     * customer, the invoice row, BeldeZo.invAttributes and constructor values, then the customer
     * name and main address at fixed points. It runs once per page, so the null-to-empty
     * normalising of customer and attribute fields repeats harmlessly. A store query with no row
     * or several rows throws PdfException.
     */
    private void createHeader(ElvisPdf fattura) throws PdfException
    {
        PDPageContentStream stream = fattura.getStream();
        // Index of the address entry used for delivery; every customer address field below reads
        // that entry.
        int deliveryId = BaseElvis.getDeliveryId(customer.addresses);
        String qryStore = "SELECT * from system.store WHERE n0_store_id=" + this.store;
        InvoiceStore st = null;
        boolean expWithNoIntentData = false;

        String result = SendYB.execute(1008, qryStore, gWs);
        if (isQueryResultOk(result))
        {
            InvoiceStore[] stArray = gson.fromJson(result, InvoiceStore[].class);
            if (stArray.length == 0)
            {
                throw new PdfException("No store found");
            }

            if (stArray.length > 1)
            {
                throw new PdfException("More than 1 store found");
            }
            st = stArray[0];
        }

        // A missing street number would otherwise appear as the word null in the store address.
        if (st.sz_street_number == null) st.sz_street_number = "";

        String storeAddress = new String(st.sz_route + " " + st.sz_street_number + " " + st.sz_postal_code + " " + st.sz_locality + " (" + st.sz_area_level_2 + ")");
        String custAddress = "";
        String mainCustAddress = "";

        // Null fields and the literal text "null" become empty strings on the customer's own
        // address object, so joined addresses contain no null words here or in later pages.
        if (customer.addresses[deliveryId].sz_route == null || "null".equalsIgnoreCase(customer.addresses[deliveryId].sz_route))
        {
            customer.addresses[deliveryId].sz_route = "";
        }

        if (customer.addresses[deliveryId].sz_street_number == null || "null".equalsIgnoreCase(customer.addresses[deliveryId].sz_street_number))
        {
            customer.addresses[deliveryId].sz_street_number = "";
        }

        if (customer.addresses[deliveryId].sz_postal_code == null || "null".equalsIgnoreCase(customer.addresses[deliveryId].sz_postal_code))
        {
            customer.addresses[deliveryId].sz_postal_code = "";
        }

        if (customer.addresses[deliveryId].sz_locality == null || "null".equalsIgnoreCase(customer.addresses[deliveryId].sz_locality))
        {
            customer.addresses[deliveryId].sz_locality = "";
        }

        if (customer.addresses[deliveryId].sz_area_level_2 == null || "null".equalsIgnoreCase(customer.addresses[deliveryId].sz_area_level_2))
        {
            customer.addresses[deliveryId].sz_area_level_2 = "";
        }

        // Destination address from the attributes only for types not matched by isDiffDocument; if
        // it is blank once all whitespace is removed, the main customer address is used instead.
        if (BeldeZo.invAttributes != null && !isDiffDocument(rdb_inv.n0_document_type))
        {
            if (BeldeZo.invAttributes.sz_dy_address == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_address))
            {
                BeldeZo.invAttributes.sz_dy_address = "";
            }

            if (BeldeZo.invAttributes.sz_dy_house_number == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_house_number))
            {
                BeldeZo.invAttributes.sz_dy_house_number = "";
            }

            if (BeldeZo.invAttributes.sz_dy_postal_code == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_postal_code))
            {
                BeldeZo.invAttributes.sz_dy_postal_code = "";
            }

            if (BeldeZo.invAttributes.sz_dy_locality == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_locality))
            {
                BeldeZo.invAttributes.sz_dy_locality = "";
            }

            if (BeldeZo.invAttributes.sz_dy_province == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_province))
            {
                BeldeZo.invAttributes.sz_dy_province = "";
            }

            if (BeldeZo.invAttributes.sz_dy_state == null || "null".equalsIgnoreCase(BeldeZo.invAttributes.sz_dy_state))
            {
                BeldeZo.invAttributes.sz_dy_state = "";
            }

            custAddress = new String(BeldeZo.invAttributes.sz_dy_address + " " + BeldeZo.invAttributes.sz_dy_house_number + " " + BeldeZo.invAttributes.sz_dy_postal_code + " " + BeldeZo.invAttributes.sz_dy_locality + " " + BeldeZo.invAttributes.sz_dy_province + " " + BeldeZo.invAttributes.sz_dy_state);
            mainCustAddress = new String(customer.addresses[deliveryId].sz_route + " " + customer.addresses[deliveryId].sz_street_number + " " + customer.addresses[deliveryId].sz_postal_code + " " + customer.addresses[deliveryId].sz_locality + " " + customer.addresses[deliveryId].sz_area_level_2);
            String custAddressWithoutSpaces = custAddress.replaceAll("\\s", "");

            BaseElvis.logger.info("custAddress: " + custAddress);

            if (custAddressWithoutSpaces == null || custAddressWithoutSpaces.length() == 0 || "".equalsIgnoreCase(custAddressWithoutSpaces))
            {
                custAddress = mainCustAddress;
            }
        }
        else
        {
            mainCustAddress = custAddress = new String(customer.addresses[deliveryId].sz_route + " " + customer.addresses[deliveryId].sz_street_number + " " + customer.addresses[deliveryId].sz_postal_code + " " + customer.addresses[deliveryId].sz_locality + " " + customer.addresses[deliveryId].sz_area_level_2);
        }

        custAddress = custAddress.toUpperCase();
        mainCustAddress = mainCustAddress.toUpperCase();
        storeAddress = storeAddress.toUpperCase();

        // Fixed widths on the page: 62 characters for the destination and store addresses, 58 for
        // the main address drawn at the end of this method.
        if (custAddress.length() > 62)
        {
            custAddress = custAddress.substring(0, 62);
        }

        if (mainCustAddress.length() > 58)
        {
            mainCustAddress = mainCustAddress.substring(0, 58);
        }

        if (storeAddress.length() > 62)
        {
            storeAddress = storeAddress.substring(0, 62);
        }

        // Only H elements are handled here; B and F elements belong to createBody and
        // createFooter.
        for (InvoiceLayout inv : localInvLayout)
        {
            if ("H".equalsIgnoreCase(inv.type))
            {
                // Every layout coordinate is shifted by the margin fields.
                box(stream, inv.x + xOffsetMargin, inv.y + yOffsetMargin, inv.w, inv.h);

                // The image is found through the macro map under the image's name.
                if (inv.invImage != null)
                {
                    BaseElvis.logger.finest("CERCO DI STAMPARE immagine:" + invMacrosMap.get(inv.invImage.name));
                    fattura.printimage(invMacrosMap.get(inv.invImage.name), inv.invImage.w, inv.invImage.h);
                }

                fattura.ln();
                fattura.println("");
                fattura.setDefaultFont(4);

                if (inv.boxHeader != null)
                {
                    for (int j = 0; j < inv.boxHeader.length; j++)
                    {
                        BaseElvis.logger.finest("Intestazione testata: " + inv.boxHeader[j].text);
                        // Placement rule used throughout this class: an entry with x or y (or
                        // both) at 0 is printed in the text flow with its own alignment, font,
                        // size and colour; only entries with both x and y above 0 are drawn at a
                        // fixed point with txtAt.
                        if ((inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0))
                        {
                            fattura.print(invMacrosMap.get(inv.boxHeader[j].text), inv.boxHeader[j].align, inv.boxHeader[j].font, inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);

                        }

                        if (inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0)
                        {
                            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
                            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
                            // H_CLIENTE_CUU, H_CLIENTE_CIG and H_CLIENTE_CUP are drawn only for
                            // customers with bl_is_pa set; others get an empty string at the same
                            // spot.
                            if (":<LAYOUT#H_CLIENTE_CUU>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_CLIENTE_CIG>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_CLIENTE_CUP>".equalsIgnoreCase(inv.boxHeader[j].text))
                            {
                                if (customer.bl_is_pa)
                                {
                                    fattura.setFont(5);
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, invMacrosMap.get(inv.boxHeader[j].text));
                                }
                                else
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                }
                            }
                            else if (":<LAYOUT#H_INTENTO>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_DATA_INTENTO>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_NUM_INTENTO>".equalsIgnoreCase(inv.boxHeader[j].text))
                            {
                                // The H_INTENTO, H_DATA_INTENTO and H_NUM_INTENTO labels are drawn
                                // only for customers with bl_exporter set and are left blank when
                                // note lines exist. A missing macro value for one of them sets
                                // expWithNoIntentData, which blanks :<cod_int> and :<date_int> in
                                // text entries processed after it.
                                fattura.setDefaultFont(5);

                                if (customer.bl_exporter)
                                {
                                    if (invMacrosMap.get(inv.boxHeader[j].text) != null)
                                    {
                                        if (noteLines != null && noteLines.size() != 0)
                                        {
                                            fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                        }
                                        else
                                        {
                                            fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, invMacrosMap.get(inv.boxHeader[j].text));
                                        }
                                    }
                                    else
                                    {
                                        expWithNoIntentData = true;
                                        fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                    }
                                }
                                else
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                }
                            }
                            else if (":<LAYOUT#H_CLIENTE_SDI>".equalsIgnoreCase(inv.boxHeader[j].text))
                            {
                                // An sz_sdi_code of seven zeros counts as no code.
                                if (customer.sz_sdi_code != null && !"0000000".equalsIgnoreCase(customer.sz_sdi_code))
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, invMacrosMap.get(inv.boxHeader[j].text));
                                }
                                else
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                }
                            }
                            else
                            {
                                if (":<LAYOUT#H_CLIENTE_PIVA>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_CLIENTE_CF>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_CLIENTE_SPETT>".equalsIgnoreCase(inv.boxHeader[j].text) || ":<LAYOUT#H_TITOLO>".equalsIgnoreCase(inv.boxHeader[j].text))
                                {
                                    fattura.setDefaultFont(5);
                                }

                                // The H_CLIENTE_CF label is left blank when the customer has no
                                // tax code.
                                if (":<LAYOUT#H_CLIENTE_CF>".equalsIgnoreCase(inv.boxHeader[j].text) && (customer.sz_tax_code == null || "".equalsIgnoreCase(customer.sz_tax_code)))
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                }
                                else
                                {
                                    fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, invMacrosMap.get(inv.boxHeader[j].text));
                                }
                            }
                        }
                    }
                }
                String pdfText = "";

                if (inv.text != null)
                {
                    for (int j = 0; j < inv.text.length; j++)
                    {
                        // Each text entry starts from a clean state: empty text, default margins
                        // and font 5.
                        pdfText = "";
                        xOffsetMargin = 10;
                        yOffsetMargin = 0;
                        fattura.setFont(5);

                        BaseElvis.logger.finest("Corpo testata: " + inv.text[j].text);

                        // Every substitution below starts from the raw template, not from pdfText,
                        // so each entry is expected to carry one placeholder; with two, only the
                        // later one checked ends up filled.
                        if (inv.text[j].text.contains(":<inv_number>"))
                        {
                            BaseElvis.logger.finest("pdfText pre replace: " + pdfText);
                            pdfText = inv.text[j].text.replace(":<inv_number>", rdb_inv.sz_invoice_number);
                            BaseElvis.logger.finest("pdfText after replace: " + pdfText);
                        }

                        if (inv.text[j].text.contains(":<inv_date>"))
                        {
                            pdfText = inv.text[j].text.replace(":<inv_date>", itSdf.format(invoiceDate));
                        }

                        if (inv.text[j].text.contains(":<page_num>"))
                        {
                            pdfText = inv.text[j].text.replace(":<page_num>", "" + fattura.getPageNumber());

                        }

                        if (inv.text[j].text.contains(":<p_iva>"))
                        {
                            fattura.setFont(4);

                            if (customer.sz_vat_number != null)
                            {
                                // Upper-casing writes back into the customer object, so later
                                // pages and the stored records see the upper-case value.
                                customer.sz_vat_number = customer.sz_vat_number.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<p_iva>", customer.sz_vat_number);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<p_iva>", "");
                            }
                        }

                        if (inv.text[j].text.contains(":<c_fisc>"))
                        {
                            fattura.setFont(4);

                            if (customer.sz_tax_code != null)
                            {
                                customer.sz_tax_code = customer.sz_tax_code.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<c_fisc>", customer.sz_tax_code);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<c_fisc>", "");
                            }
                        }

                        // :<cuu>, :<cup> and :<cig> are filled only for customers with bl_is_pa
                        // set, and :<sdi> only for the others; otherwise pdfText stays empty for
                        // the entry unless another placeholder matched.
                        if (inv.text[j].text.contains(":<cuu>") && customer.bl_is_pa)
                        {
                            fattura.setFont(4);

                            if (customer.sz_cuu_code != null)
                            {
                                customer.sz_cuu_code = customer.sz_cuu_code.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<cuu>", customer.sz_cuu_code);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<cuu>", "");
                            }
                        }

                        if (inv.text[j].text.contains(":<cup>") && customer.bl_is_pa)
                        {
                            fattura.setFont(4);

                            if (rdb_inv.sz_cup != null)
                            {
                                rdb_inv.sz_cup = rdb_inv.sz_cup.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<cup>", rdb_inv.sz_cup);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<cup>", "");
                            }
                        }

                        if (inv.text[j].text.contains(":<cig>") && customer.bl_is_pa)
                        {
                            fattura.setFont(4);

                            if (rdb_inv.sz_cig != null)
                            {
                                rdb_inv.sz_cig = rdb_inv.sz_cig.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<cig>", rdb_inv.sz_cig);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<cig>", "");
                            }
                        }

                        if (inv.text[j].text.contains(":<sdi>") && !customer.bl_is_pa)
                        {
                            fattura.setFont(4);

                            if ((customer.sz_sdi_code != null && !"0000000".equalsIgnoreCase(customer.sz_sdi_code)))
                            {
                                customer.sz_sdi_code = customer.sz_sdi_code.toUpperCase();
                                pdfText = inv.text[j].text.replace(":<sdi>", customer.sz_sdi_code);
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<sdi>", "");
                            }
                        }

                        // Goods, transport, address, reason, carrier and vector placeholders are
                        // filled only for types not matched by isDiffDocument.
                        if (!isDiffDocument(rdb_inv.n0_document_type))
                        {

                            if (inv.text[j].text.contains(":<content_descr>"))
                            {
                                if (BeldeZo.invAttributes != null)
                                {
                                    if (BeldeZo.invAttributes.sz_goods != null)
                                    {
                                        fattura.setDefaultFontSize(inv.text[j].fontSize);
                                        pdfText = inv.text[j].text.replace(":<content_descr>", BeldeZo.invAttributes.sz_goods);
                                    }
                                    else
                                    {
                                        // "A VISTA" is the default when the attributes are missing
                                        // or have no sz_goods.
                                        pdfText = inv.text[j].text.replace(":<content_descr>", "A VISTA");
                                    }
                                }
                                else
                                {
                                    pdfText = inv.text[j].text.replace(":<content_descr>", "A VISTA");
                                }
                            }

                            // With attributes, transport date and hour come from the shipment
                            // start when present and from invoiceDate otherwise; without
                            // attributes invoiceDate is always used.
                            if (BeldeZo.invAttributes != null)
                            {
                                //DATA DI PARTENZA PRESA DALL'INFORMATION
                                if (inv.text[j].text.contains(":<trans_date>"))
                                {
                                    if (transDate != null)
                                    {

                                        pdfText = inv.text[j].text.replace(":<trans_date>", itSdf.format(transDate));
                                    }
                                    else
                                    {
                                        pdfText = inv.text[j].text.replace(":<trans_date>", itSdf.format(invoiceDate));
                                    }
                                }

                                if (inv.text[j].text.contains(":<trans_hour>"))
                                {
                                    if (transDate != null)
                                    {
                                        pdfText = inv.text[j].text.replace(":<trans_hour>", hourFormat.format(transDate));
                                    }
                                    else
                                    {
                                        pdfText = inv.text[j].text.replace(":<trans_hour>", hourFormat.format(invoiceDate));
                                    }
                                }
                            }
                            else
                            {
                                if (inv.text[j].text.contains(":<trans_date>"))
                                {
                                    pdfText = inv.text[j].text.replace(":<trans_date>", itSdf.format(invoiceDate));
                                }

                                if (inv.text[j].text.contains(":<trans_hour>"))
                                {
                                    pdfText = inv.text[j].text.replace(":<trans_hour>", hourFormat.format(invoiceDate));
                                }
                            }

                            if (inv.text[j].text.contains(":<num_colli>"))
                            {
                                pdfText = inv.text[j].text.replace(":<num_colli>", "" + colli);
                            }

                            if (inv.text[j].text.contains(":<cust_address>"))
                            {
                                // Address placeholders are drawn 40 units further left than other
                                // entries (margin -30 instead of 10) to fit the longer text; the
                                // margin returns to 10 at the end of the entry.
                                xOffsetMargin = -30;
                                pdfText = inv.text[j].text.replace(":<cust_address>", custAddress.toUpperCase());
                            }

                            if (inv.text[j].text.contains(":<store_address>"))
                            {
                                xOffsetMargin = -30;
                                pdfText = inv.text[j].text.replace(":<store_address>", storeAddress.toUpperCase());
                            }

                            //CAUSALE E CARRIER
                            if (inv.text[j].text.contains(":<reason>"))
                            {
                                // "VENDITA" and "DESTINATARIO" are printed when the attributes
                                // give no sz_reason or sz_carrier.
                                if (BeldeZo.invAttributes != null && BeldeZo.invAttributes.sz_reason != null)
                                {
                                    pdfText = inv.text[j].text.replace(":<reason>", BeldeZo.invAttributes.sz_reason);
                                }
                                else
                                {
                                    pdfText = inv.text[j].text.replace(":<reason>", "VENDITA");
                                }
                            }

                            if (inv.text[j].text.contains(":<sz_carrier>"))
                            {
                                if (BeldeZo.invAttributes != null && BeldeZo.invAttributes.sz_carrier != null)
                                {
                                    pdfText = inv.text[j].text.replace(":<sz_carrier>", BeldeZo.invAttributes.sz_carrier);
                                }
                                else
                                {
                                    pdfText = inv.text[j].text.replace(":<sz_carrier>", "DESTINATARIO");
                                }
                            }

                            //STAMPA VETTORE NELLE DUE RIGHE
                            if (vectorLines != null)
                            {
                                // :<vector0> and :<vector1> take the first and second vector
                                // lines; with a single line, :<vector1> is not replaced and its
                                // entry prints as pdfText, which stays empty.
                                if (vectorLines.size() >= 1 && inv.text[j].text.contains(":<vector0>"))
                                {
                                    if (vectorLines.get(0) == null)
                                    {
                                        BaseElvis.logger.finest("VECTOR0 IS NULL");
                                        pdfText = inv.text[j].text.replace(":<vector0>", "");

                                    }
                                    else
                                    {
                                        BaseElvis.logger.finest("VECTOR0: " + vectorLines.get(0));
                                        pdfText = inv.text[j].text.replace(":<vector0>", vectorLines.get(0));
                                    }

                                }
                                if (vectorLines.size() == 2 && inv.text[j].text.contains(":<vector1>"))
                                {
                                    if (vectorLines.get(1) == null)
                                    {
                                        BaseElvis.logger.finest("VECTOR1 IS NULL");
                                        pdfText = inv.text[j].text.replace(":<vector1>", "");
                                    }
                                    else
                                    {
                                        BaseElvis.logger.finest("VECTOR1: " + vectorLines.get(1));
                                        pdfText = inv.text[j].text.replace(":<vector1>", vectorLines.get(1));
                                    }

                                }
                            }
                            else
                            {
                                if (inv.text[j].text.contains(":<vector0>"))
                                {
                                    pdfText = inv.text[j].text.replace(":<vector0>", "");
                                }
                                if (inv.text[j].text.contains(":<vector1>"))
                                {
                                    pdfText = inv.text[j].text.replace(":<vector1>", "");
                                }
                            }
                        }

                        // :<cod_int> and :<date_int> are printed for customers with bl_exporter
                        // set only when there are no note lines and no intent macro was missing
                        // earlier; date_int is cut to its first 10 characters, so it must be at
                        // least that long.
                        if (inv.text[j].text.contains(":<cod_int>") && customer.bl_exporter)
                        {
                            BaseElvis.logger.fine("inv.text[i].text:" + inv.text[j].text + " bl_exporter: " + customer.bl_exporter + " code_int: " + customer.code_int);

                            if (customer.code_int != null)
                            {
                                if (expWithNoIntentData == false)
                                {
                                    if (noteLines != null && noteLines.size() != 0)
                                    {
                                        pdfText = inv.text[j].text.replace(":<cod_int>", "");
                                    }
                                    else
                                    {
                                        pdfText = inv.text[j].text.replace(":<cod_int>", customer.code_int);
                                    }
                                }
                                else
                                {
                                    pdfText = inv.text[j].text.replace(":<cod_int>", "");
                                }
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<cod_int>", "");
                            }

                        }

                        if (inv.text[j].text.contains(":<date_int>") && customer.bl_exporter)
                        {
                            BaseElvis.logger.finest("inv.text[i].text:" + inv.text[j].text + " bl_exporter: " + customer.bl_exporter + " date_int: " + customer.date_int);

                            if (customer.date_int != null)
                            {
                                if (expWithNoIntentData == false)
                                {
                                    if (noteLines != null && noteLines.size() != 0)
                                    {
                                        pdfText = inv.text[j].text.replace(":<date_int>", "");
                                    }
                                    else
                                    {
                                        pdfText = inv.text[j].text.replace(":<date_int>", customer.date_int.substring(0, 10));
                                    }
                                }
                                else
                                {
                                    pdfText = inv.text[j].text.replace(":<date_int>", "");
                                }
                            }
                            else
                            {
                                pdfText = inv.text[j].text.replace(":<date_int>", "");
                            }
                        }

                        if (noteLines != null)
                        {
                            // :<nota0> to :<nota2> take the note lines in order; a missing line
                            // leaves its placeholder unreplaced, and the entry prints empty for
                            // the same reason as the vector lines.
                            if (noteLines.size() >= 1 && inv.text[j].text.contains(":<nota0>"))
                            {
                                if (noteLines.get(0) == null)
                                {
                                    BaseElvis.logger.finest("NOTA0 IS NULL");
                                    pdfText = inv.text[j].text.replace(":<nota0>", "");
                                }
                                else
                                {
                                    BaseElvis.logger.finest("NOTA0: " + noteLines.get(0));
                                    pdfText = inv.text[j].text.replace(":<nota0>", noteLines.get(0));
                                }

                            }
                            if (noteLines.size() >= 2 && inv.text[j].text.contains(":<nota1>"))
                            {
                                if (noteLines.get(1) == null)
                                {
                                    BaseElvis.logger.finest("NOTA1 IS NULL");
                                    pdfText = inv.text[j].text.replace(":<nota1>", "");
                                }
                                else
                                {
                                    BaseElvis.logger.finest("NOTA1: " + noteLines.get(1));
                                    pdfText = inv.text[j].text.replace(":<nota1>", noteLines.get(1));
                                }

                            }
                            if (noteLines.size() >= 3 && inv.text[j].text.contains(":<nota2>"))
                            {
                                if (noteLines.get(2) == null)
                                {
                                    BaseElvis.logger.finest("NOTA2 IS NULL");
                                    pdfText = inv.text[j].text.replace(":<nota2>", "");
                                }
                                else
                                {
                                    BaseElvis.logger.finest("NOTA2: " + noteLines.get(2));
                                    pdfText = inv.text[j].text.replace(":<nota2>", noteLines.get(2));
                                }

                            }
                        }
                        else
                        {
                            if (inv.text[j].text.contains(":<nota0>"))
                            {
                                pdfText = inv.text[j].text.replace(":<nota0>", "");
                            }
                            if (inv.text[j].text.contains(":<nota1>"))
                            {
                                pdfText = inv.text[j].text.replace(":<nota1>", "");
                            }
                            if (inv.text[j].text.contains(":<nota2>"))
                            {
                                pdfText = inv.text[j].text.replace(":<nota2>", "");
                            }
                        }

                        BaseElvis.logger.finest("Text After replace: " + " " + pdfText);

                        // Flowed entries print the raw template or, for :<LAYOUT# entries, the
                        // macro value; placeholder substitution only reaches entries drawn at
                        // fixed points below.
                        if ((inv.text[j].x == 0 && inv.text[j].y == 0) || (inv.text[j].x > 0 && inv.text[j].y == 0) || (inv.text[j].x == 0 && inv.text[j].y > 0))
                        {
                            if (!(inv.text[j].text.startsWith(":<LAYOUT#")))
                            {
                                pdfText = inv.text[j].text;
                            }
                            else
                            {
                                pdfText = invMacrosMap.get(inv.text[j].text);
                            }
                            fattura.print(pdfText, inv.text[j].align, inv.text[j].font, inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);

                        }

                        if ((inv.text[j].x > 0 && inv.text[j].y > 0))
                        {
                            // H_TITOLO_DPR switches the default font to 4; other entries keep the
                            // font chosen above.
                            if (":<LAYOUT#H_TITOLO_DPR>".equalsIgnoreCase(inv.text[j].text))
                            {
                                fattura.setDefaultFont(4);
                            }

                            fattura.setDefaultFontSize(inv.text[j].fontSize);
                            fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);

                            // A non-macro entry prints pdfText, which is empty unless one of the
                            // placeholders above matched.
                            if (!(inv.text[j].text.startsWith(":<LAYOUT#")))
                            {
                                fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, pdfText);
                            }
                            else
                            {

                                fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, invMacrosMap.get(inv.text[j].text));
                            }
                        }

                        // Restores the margins changed for address placeholders, so later entries
                        // and the other draw methods use the defaults.
                        xOffsetMargin = 10;
                        yOffsetMargin = 0;
                    }
                }
            }
        }

        // Customer name and main address are drawn at fixed points (x 22, y 620 and 604 with the
        // default margins) whatever the layout says; the company name wins over first and last
        // name.
        fattura.setFont(4);
        fattura.setFontSize(7.0f);

        if (customer.sz_company_name != null)
        {
            fattura.txtAt(12 + xOffsetMargin, 620 + yOffsetMargin, customer.sz_company_name);
        }
        else
        {
            fattura.txtAt(12 + xOffsetMargin, 620 + yOffsetMargin, customer.sz_first_name + " " + customer.sz_last_name);
        }

        fattura.txtAt(12 + xOffsetMargin, 604 + yOffsetMargin, mainCustAddress);

    }

    /**
     * Draws every B layout element and records each box's width under its boxType key in
     * bodyBoxWidths, which createPdf uses for the item columns (article-cod, article-descr, um,
     * qty, unit_price, extended_price, vat). Returns the same map it was given. All labels are
     * macro values; the four document-reference macros are skipped because createPdf prints them
     * together as one reference line.
     */
    private HashMap<String, Float> createBody(ElvisPdf fattura, HashMap<String, Float> bodyBoxWidths) throws PdfException
    {
        logger.info("numOfPages: " + numOfPages + " fattura.getPageNumber(): " + fattura.getPageNumber());

        PDPageContentStream stream = fattura.getStream();

        for (InvoiceLayout inv : localInvLayout)
        {
            if ("B".equalsIgnoreCase(inv.type))
            {
                box(stream, inv.x + xOffsetMargin, inv.y + yOffsetMargin, inv.w, inv.h);

                if (inv.boxType != null)
                {
                    // A later box with the same boxType replaces the earlier width.
                    bodyBoxWidths.put(inv.boxType, inv.w);

                }
                if (inv.boxHeader != null)
                {
                    for (int j = 0; j < inv.boxHeader.length; j++)
                    {
                        BaseElvis.logger.finest("Intestazione testata: " + inv.boxHeader[j].text);
                        if ((inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0))
                        {
                            fattura.print(invMacrosMap.get(inv.boxHeader[j].text), inv.boxHeader[j].align, inv.boxHeader[j].font, inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);

                        }

                        if ((inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0))
                        {
                            fattura.setDefaultFont(inv.boxHeader[j].font);
                            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
                            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
                            // The empty txtAt sets the starting point, then the macro value is
                            // centred across the box width.
                            fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                            fattura.printCenterInArea(invMacrosMap.get(inv.boxHeader[j].text), inv.w);
                        }
                    }
                }

                if (inv.text != null)
                {

                    for (int j = 0; j < inv.text.length; j++)
                    {
                        /* SKIP DOCREF TOP RIGHT FRAME */
                        if (!":<LAYOUT#D_TITOLO_DOC_REF>".equalsIgnoreCase(inv.text[j].text) && !":<LAYOUT#D_XACT_DOC_REF>".equalsIgnoreCase(inv.text[j].text) && !":<LAYOUT#D_TERM_DOC_REF>".equalsIgnoreCase(inv.text[j].text) && !":<LAYOUT#D_DT_DOC_REF>".equalsIgnoreCase(inv.text[j].text))
                        {
                            BaseElvis.logger.finest("Corpo testata: " + inv.text[j].text);

                            if ((inv.text[j].x == 0 && inv.text[j].y == 0) || (inv.text[j].x > 0 && inv.text[j].y == 0) || (inv.text[j].x == 0 && inv.text[j].y > 0))
                            {
                                fattura.print(invMacrosMap.get(inv.text[j].text), inv.text[j].align, inv.text[j].font, inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);

                            }

                            if ((inv.text[j].x > 0 && inv.text[j].y > 0))
                            {
                                fattura.setDefaultFont(inv.text[j].font);
                                fattura.setDefaultFontSize(inv.text[j].fontSize);
                                fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
                                fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, invMacrosMap.get(inv.text[j].text));
                            }
                        }
                    }
                }
            }
        }

        return bodyBoxWidths;
    }

    /**
     * Computes document totals from the VAT rows after refund adjustments and draws every F layout
     * element plus the VAT summary table. Taxable is sold minus VAT per row, and rows whose rate
     * is flagged for the seal add their taxable to totImpExemptVat, which decides whether the seal
     * amount is printed. Sets invoiceTotal for insertPiedeFatturaData and records footer widths
     * under their boxType ("%", "imp", "imp-vat") for the summary columns.
     */
    private void createFooter(ElvisPdf fattura) throws PdfException
    {
        PDPageContentStream stream = fattura.getStream();
        int totImponibile = 0;
        int totVat = 0;
        int remainingVat = this.vatArray.length;
        int grossTotal = 0;
        String natureFromVat = "-1";
        int sectionVatNumberMax = 7;
        int printedIva = 0;
        int totImpExemptVat = 0;
        String impExemptVatRes = "";
        HashMap<String, Float> footerBoxWidths = new HashMap<>();

        // Adds onto the total field rather than resetting it.
        for (InvoiceVat vat : vatArray)
        {
            total += vat.n2_sold_amount;
        }

        logger.finest("total:" + total);

        // grossTotal is only logged.
        for (InvoiceItem ii : items)
        {
            grossTotal += (ii.price * ii.quantity);
        }
        logger.finest("grossTotal:" + grossTotal);

        for (int i = 0; i < this.vatArray.length; i++)
        {
            logger.finest("vatArray[i].n2_sold_amount:"+vatArray[i].n2_sold_amount);
            // A VAT row's sold amount includes VAT, so taxable is sold minus VAT; e.g. 12200 sold
            // with 2200 VAT gives 10000 taxable.
            totImponibile += this.vatArray[i].n2_sold_amount - this.vatArray[i].n2_vat_amount;
            totVat += this.vatArray[i].n2_vat_amount;

            // One query per VAT row; a result of "t" marks the rate as counting toward the seal.
            String sealAgreeQuery = "SELECT bl_seal FROM elvispos.vat_tax_rates WHERE n0_id = " + this.vatArray[i].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
            logger.finest("QRY:" + sealAgreeQuery);
            impExemptVatRes = SendYB.execute(1002, sealAgreeQuery, gWs);
            logger.finest("RES:" + impExemptVatRes);
            if (impExemptVatRes.equalsIgnoreCase("t"))
            {
                totImpExemptVat += this.vatArray[i].n2_sold_amount - this.vatArray[i].n2_vat_amount;
            }
        }

        logger.finest("totImponibile:" + totImponibile);
        logger.finest("totVat:" + totVat);
        // Equals the sum of sold amounts after refunds, since taxable plus VAT cancels the VAT.
        this.invoiceTotal = totImponibile + totVat;

        for (InvoiceLayout inv : localInvLayout)
        {
            logger.finest("FOOTER LOOP FOUND TYPE " + inv.type);
            if ("F".equalsIgnoreCase(inv.type))
            {
                box(stream, inv.x + xOffsetMargin, inv.y + yOffsetMargin, inv.w, inv.h);

                if (inv.boxType != null)
                {
                    footerBoxWidths.put(inv.boxType, inv.w);
                }

                if (inv.boxHeader != null)
                {
                    for (int j = 0; j < inv.boxHeader.length; j++)
                    {
                        BaseElvis.logger.finest("Intestazione testata: " + inv.boxHeader[j].text);
                        if ((inv.boxHeader[j].x == 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x > 0 && inv.boxHeader[j].y == 0) || (inv.boxHeader[j].x == 0 && inv.boxHeader[j].y > 0))
                        {
                            fattura.print(invMacrosMap.get(inv.boxHeader[j].text), inv.boxHeader[j].align, inv.boxHeader[j].font, inv.boxHeader[j].fontSize, true, inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);

                        }

                        if ((inv.boxHeader[j].x > 0 && inv.boxHeader[j].y > 0))
                        {
                            fattura.setDefaultFontSize(inv.boxHeader[j].fontSize);
                            fattura.setDefaultTextColor(inv.boxHeader[j].r, inv.boxHeader[j].g, inv.boxHeader[j].b);
                            // The F_TOT_DOC label uses font 5 and every other fixed-point footer
                            // label font 4.
                            if (":<LAYOUT#F_TOT_DOC>".equalsIgnoreCase(inv.boxHeader[j].text))
                            {
                                fattura.setFont(5);
                            }
                            else
                            {
                                fattura.setFont(4);
                            }
                            // Boxes with a boxType get the label left-aligned within their width;
                            // others draw it at the point.
                            if (inv.boxType != null)
                            {
                                fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, "");
                                fattura.printLeftInArea(invMacrosMap.get(inv.boxHeader[j].text), inv.w);
                            }
                            else
                            {
                                fattura.txtAt(inv.boxHeader[j].x + xOffsetMargin, inv.boxHeader[j].y + yOffsetMargin, invMacrosMap.get(inv.boxHeader[j].text));
                            }
                        }
                    }
                }

                // Text entries start with default font 4.
                fattura.setDefaultFont(4);

                if (inv.text != null)
                {

                    for (int j = 0; j < inv.text.length; j++)
                    {

                        String pdfTextf = "";

                        BaseElvis.logger.finest("Corpo testata: " + inv.text[j].text);

                        // CALCOLO IMPORTI IMPOSTA
                        if (inv.text[j].text.contains(":<tot_imp>"))
                        {
                            // Amounts print as absolute values, so negative totals show as
                            // positive figures; :<tot> and :<tot_inv> both show taxable plus VAT.
                            pdfTextf = inv.text[j].text.replace(":<tot_imp>", fmtCurrency(Math.abs(totImponibile)));
                        }

                        if (inv.text[j].text.contains(":<tot_vat>"))
                        {
                            BaseElvis.logger.finest(":<tot_vat> FOUND!: "+inv.text[j].text);
                            pdfTextf = inv.text[j].text.replace(":<tot_vat>", fmtCurrency(Math.abs(totVat)));
                        }

                        if (inv.text[j].text.contains(":<tot>"))
                        {
                            pdfTextf = inv.text[j].text.replace(":<tot>", fmtCurrency(Math.abs(totImponibile + totVat)));
                        }

                        if (inv.text[j].text.contains(":<tot_inv>"))
                        {
                            pdfTextf = inv.text[j].text.replace(":<tot_inv>", fmtCurrency(Math.abs(totImponibile + totVat)));
                        }

                        // Flowed entries print pdfTextf, which is empty unless an amount
                        // placeholder matched.
                        if ((inv.text[j].x == 0 && inv.text[j].y == 0) || (inv.text[j].x > 0 && inv.text[j].y == 0) || (inv.text[j].x == 0 && inv.text[j].y > 0))
                        {
                            fattura.print(pdfTextf, inv.text[j].align, inv.text[j].font, inv.text[j].fontSize, true, inv.text[j].r, inv.text[j].g, inv.text[j].b);
                        }

                        if ((inv.text[j].x > 0 && inv.text[j].y > 0))
                        {
                            fattura.setDefaultFontSize(inv.text[j].fontSize);
                            fattura.setDefaultTextColor(inv.text[j].r, inv.text[j].g, inv.text[j].b);
                            logger.finest("inv.boxType: " + inv.boxType);
                            if (!(inv.text[j].text.startsWith(":<LAYOUT#")))
                            {
                                logger.finest("inv.text[i].text: " + inv.text[j].text);
                                logger.finest("inv.text[i].x: " + inv.text[j].x);
                                logger.finest("inv.text[i].y: " + inv.text[j].y);
                                logger.finest("xOffsetMargin: " + xOffsetMargin);
                                logger.finest("yOffsetMargin: " + yOffsetMargin);
                                logger.finest("pdfTextf: " + pdfTextf);

                                // Amount texts are right-aligned within the box width with a
                                // 20-unit inset and omitted entirely when the invoice row sets
                                // bl_hide_amounts.
                                fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, "");
                                if (!rdb_inv.bl_hide_amounts)
                                {
                                    fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, "");
                                    fattura.printRightInArea(pdfTextf, inv.w, 20);
                                }
                            }
                            else
                            {
                                logger.finest("inv.text[i].text: " + inv.text[j].text);
                                logger.finest("inv.text[i].x: " + inv.text[j].x);
                                logger.finest("inv.text[i].y: " + inv.text[j].y);
                                logger.finest("xOffsetMargin: " + xOffsetMargin);
                                logger.finest("yOffsetMargin: " + yOffsetMargin);

                                // Types matched by isDdtDocument draw no footer macros at all. For
                                // the others, when the seal-flagged taxable exceeds
                                // invoiceSealLimit (e.g. 6000 against 5000, but not 5000 against
                                // 5000), F_BOLLO shows its label plus the seal amount and
                                // F_IMPOSTA_BOLLO is drawn at its raw coordinates in font 5, size
                                // 6; any other macro containing BOLLO is never drawn.
                                if (!isDdtDocument(rdb_inv.n0_document_type))
                                {
                                    if (totImpExemptVat > invoiceSealLimit)
                                    {
                                        if (":<LAYOUT#F_BOLLO>".equalsIgnoreCase(inv.text[j].text))
                                        {
                                            logger.finest("Ciao passo di qui text: " + inv.text[j].text);
                                            if(!rdb_inv.bl_hide_amounts)
                                            {
                                                fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, "");
                                                fattura.printRightInArea(invMacrosMap.get(inv.text[j].text) + " " + fmtCurrency(invoiceSeal), inv.w, 20);
                                            }
                                            continue;
                                        }
                                        else if (":<LAYOUT#F_IMPOSTA_BOLLO>".equalsIgnoreCase(inv.text[j].text))
                                        {
                                            logger.finest("Ciao passo di qui text: " + inv.text[j].text);
                                            fattura.setFont(5);
                                            fattura.setDefaultFontSize(6.0f);
                                            fattura.setDefaultTextColor(0, 0, 0);
                                            fattura.txtAt(inv.text[j].x, inv.text[j].y, invMacrosMap.get(inv.text[j].text));

                                            continue;
                                        }
                                    }
                                    if (!inv.text[j].text.contains("BOLLO"))
                                    {
                                        fattura.txtAt(inv.text[j].x + xOffsetMargin, inv.text[j].y + yOffsetMargin, invMacrosMap.get(inv.text[j].text));
                                    }

                                }
                            }
                        }
                    }
                }

            }
        }

        // Resets font, size and colour for the VAT summary rows.
        fattura.setDefaultFont(4);
        fattura.setDefaultFontSize(defFontSize);
        fattura.setDefaultTextColor(0, 0, 0);
        //STAMPO LIV IVA PERCENTUALE

        if (!rdb_inv.bl_hide_amounts)
        {
            // One row per VAT entry: rows 0 to 7 go down the left column from y 119 one font
            // height apart, and later rows restart at y 119 in a second column at x 152. E.g. with
            // defFontSize 8, row 3 sits at y 95 and row 8 at the top of the second column.
            for (int i = 0; i < this.vatArray.length; i++)
            {
                if (i > sectionVatNumberMax)
                {
                    fattura.txtAt(152 + xOffsetMargin, 119 - ((i - sectionVatNumberMax - 1) * defFontSize) + yOffsetMargin, "");
                }
                else
                {
                    fattura.txtAt(8 + xOffsetMargin, 119 - (i * defFontSize) + yOffsetMargin, "");
                }

                // An exemptCode replaces the rate; the VAT amount is printed only when the code is
                // 4%, 5%, 10% or 22%, otherwise "Non Soggetto" is drawn in its place.
                if (!"-1".equalsIgnoreCase(exemptCode))
                {
                    fattura.printCenterInArea(exemptCode + "     ", footerBoxWidths.get("%"));
                    fattura.printCenterInArea("  " + fmtCurrency(Math.abs(this.vatArray[i].n2_sold_amount - this.vatArray[i].n2_vat_amount)), footerBoxWidths.get("imp"));

                    if ("4%".equalsIgnoreCase(exemptCode) || "5%".equalsIgnoreCase(exemptCode) || "10%".equalsIgnoreCase(exemptCode) || "22%".equalsIgnoreCase(exemptCode))
                    {
                        fattura.printRightInArea(fmtCurrency(Math.abs(this.vatArray[i].n2_vat_amount)) + "         ", footerBoxWidths.get("imp-vat"));
                    }
                    else
                    {
                        fattura.txtAt(92 + xOffsetMargin, 119 - (i * 8) + yOffsetMargin, "   Non Soggetto");
                    }
                }
                else
                {
                    String zeroVatNat = "";
                    // Zero-rate rows show the sz_art_law and sz_comma_law text of their tax code
                    // instead of a percentage; other rates are shown divided by 100, since they
                    // are stored in hundredths.
                    if (this.vatArray[i].n3_vat_percentage == 0)
                    {
                        String szQueryNatVat = "SELECT CONCAT(sz_art_law, ' ',sz_comma_law) FROM elvispos.vat_tax_rates WHERE n0_id = " + this.vatArray[i].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
                        logger.finest("QRY:" + szQueryNatVat);
                        zeroVatNat = SendYB.execute(1002, szQueryNatVat, gWs);
                        logger.finest("RES:" + zeroVatNat);

                        if (zeroVatNat != null)
                        {
                            // A null law text falls back to the rate itself.
                            fattura.printCenterInArea(zeroVatNat + "  ", footerBoxWidths.get("%"));
                        }
                        else
                        {
                            fattura.printCenterInArea(this.vatArray[i].n3_vat_percentage / 100 + "    ", footerBoxWidths.get("%"));
                        }
                    }
                    else
                    {
                        fattura.printCenterInArea(this.vatArray[i].n3_vat_percentage / 100 + "  ", footerBoxWidths.get("%"));
                    }
                    fattura.printRightInArea(fmtCurrency(Math.abs(this.vatArray[i].n2_sold_amount - this.vatArray[i].n2_vat_amount)) + "        ", footerBoxWidths.get("imp"));

                    // A zero rate prints "Non Soggetto" instead of a VAT amount.
                    if (this.vatArray[i].n3_vat_percentage == 0)
                    {
                        fattura.txtAt(92 + xOffsetMargin, 119 - (i * 8) + yOffsetMargin, "   Non Soggetto");
                    }
                    else
                    {
                        fattura.printRightInArea(fmtCurrency(Math.abs(this.vatArray[i].n2_vat_amount)) + "         ", footerBoxWidths.get("imp-vat"));
                    }
                }
            }
        }
    }

    /**
     * Returns the sz_nature stored for a tax code, or "-1" when the query result is not usable.
     */
    private String getNatureFromTaxCode(int n0_tax_code)
    {

        String szQueryInvoiced = "SELECT sz_nature FROM elvispos.vat_tax_rates WHERE n0_id = " + n0_tax_code;
        logger.finest("QRY:" + szQueryInvoiced);
        String result = SendYB.execute(1002, szQueryInvoiced, gWs);
        logger.finest("RES:" + result);

        if (isQueryResultOk(result))
        {
            return result;
        }

        return "-1";
    }

    /**
     * Returns the default description of a VAT code, or the code followed by " - Iva " when the
     * query result is not usable, e.g. code 5 gives "5 - Iva ". The query is sent with a null
     * connection argument.
     */
    String getVatDescr(int vat_code)
    {
        String query = "select sz_default_descr from elvispos.vat_tax_rates where n0_id = " + vat_code;
        logger.fine("Esecuting:" + query);
        String result = SendYB.execute(1002, query, null);
        if (!isQueryResultOk(result))
        {
            return vat_code + " - Iva ";
        }
        else
        {
            return result;
        }
    }

    /**
     * Lays out the whole document page by page and saves it. Each page pass draws header and body,
     * then fills up to articlesPerPage line slots with item lines plus inserted lines (references,
     * multi-VAT splits, lots, discounts) that push later lines down through referenceLine. On the
     * estimated last page, once the last item is reached, it adds the optional block, payments and
     * footer, opening one more page first if they would not fit. After saving, types not matched
     * by isDdtDocument also get their footer data records written.
     */
    public void createPdf(String pdfname) throws Exception
    {
        BaseElvis.logger.info("regularFontPath:" + regularFontPath + " boldFontPath: " + boldFontPath);

        // Font 4 is the default; the two font files are registered as fonts 2 and 3.
        ElvisPdf fattura = new ElvisPdf(4); //Default font
        fattura.loadFontFromFiles(regularFontPath, boldFontPath, 2, 3);
        String tmpRefInvInfo[] = null;
        HashMap<String, Float> bodyBoxWidths = new HashMap<String, Float>();
        HashMap<String, Float> mainBodyBoxM = new HashMap<String, Float>();
        float xWritePoint = 0;
        float yWritePoint = 0;
        int articlesPerPage = 0;
        int remainingItems = items.length;
        int offset = 0;
        int referenceLine = 0;
        int printedLines = 0;
        int discountLines = 0;
        int printedItems = 0;
        int printedItemsonPage = 0;
        boolean splitAssign = false;
        Date xactDate = null;
        String stringDate = null;
        boolean footerprinted = false;
        // Items are ordered by ddt_number, ddt_date and id, so this is the id of the last row; the
        // array must hold at least one item. Reaching it marks where payments and footer may
        // start.
        int lastItemId = items[items.length - 1].id; //L'ultimo items relativo al totale dell'ordine
        int lastPrintedItemId = 0;
        boolean lastPagepayment = false;
        int multivaPrices[] = null;


        // Position and height of the B box with boxType M; the layout must contain one, and with
        // several the last wins.
        mainBodyBoxM = getMainBoxMeasure(mainBodyBoxM);

        // Algebraically this equals defFontSize, since the box x cancels out.
        xWritePoint = (mainBodyBoxM.get("x") + (defFontSize - mainBodyBoxM.get("x")));

        //PRIMA RIGA DI TESTO ANCORATA ALLA PRIMA RIGA NELLA BOX
        yWritePoint = (mainBodyBoxM.get("h") + mainBodyBoxM.get("y") - (defFontSize + (defFontSize - mainBodyBoxM.get("x"))));

        // With box x 10, y 150, h 400 and font size 8, the first line sits at 400 + 150 - (8 + (8
        // - 10)) = 544, and slots per page are 400 / 8 - 3 = 47.
        articlesPerPage = (int) (mainBodyBoxM.get("h") / defFontSize) - 3;

        // Page margin is a twentieth of the page width.
        fattura.setMargin(fattura.getWidth() / 20);
        fattura.start();

        //calcolo righe sconto
        for (int x = 0; x < items.length; x++)
        {
            // Each item with a discount total gets an extra discount line, counted here for the
            // page estimate.
            if (items[x].disc_item_total != 0)
            {
                discountLines++;
            }
        }

        // The document type's sz_xml is only logged.
        final String docTypeSql = "select sz_xml from system.document_types where n0_id = " + this.rdb_inv.n0_document_type;
        String docTypeRes = SendYB.execute(1002, docTypeSql, null);
        logger.info("Doc type: " + docTypeRes);

        int refXactLine = 0;
        // With attributes the reference line count is n0_rif_count when positive and 0 otherwise;
        // without attributes one reference line is assumed.
        if (BeldeZo.invAttributes != null)
        {
            if (BeldeZo.invAttributes.n0_rif_count > 0)
            {
                refXactLine = BeldeZo.invAttributes.n0_rif_count;
            }
            if (BeldeZo.invAttributes.n0_rif_count == 0)
            {
                refXactLine = 0;
            }
        }
        else
        {
            refXactLine = 1;
        }

        // Page estimate from the lines to be printed: items, payments, discount lines, the
        // optional block, references and lots. E.g. 30 items, 2 payments, 5 discounts, 8 optional,
        // 1 reference and no lots with 47 slots give 46 / 47 + 1 = 1 page; at 47 lines it becomes
        // 2.
        this.numOfPages = ((remainingItems + payments.length + discountLines + OPTIONAL_LINE_NUMBER + refXactLine + lottoLines) / articlesPerPage) + 1;

        BaseElvis.logger.finest("** articlesPerPage: " + articlesPerPage + " **remainingItems: " + remainingItems + " **discountLines " + discountLines + " **payments Lines " + payments.length + " **optionalLineLenght " + OPTIONAL_LINE_NUMBER + " **numOfPages " + this.numOfPages);

        try
        {
            // The transaction timestamp appears in dd/MM/yyyy form in the reference line; an
            // unparseable value sets xactDate to now.
            xactDate = dbSdf.parse(date);
            stringDate = itSdf.format(xactDate); //transoform xact date WHEN XACT IS PRINTED
        }
        catch (ParseException e)
        {
            xactDate = new Date();
            e.printStackTrace();
        }

        /* CREO STRINGA DOC RIFERIMENTO - RIEMPIO LO SPAZIO A SINISTRA */
        String invoiceReference = "";

        // Types other than 10 and 12 print a reference to the originating receipt (fiscal number,
        // transaction, terminal, date); types 10 and 12 print the credited-document text the
        // constructor built.
        if (document_type != 10 && document_type != 12)
        {
            invoiceReference = invMacrosMap.get(":<LAYOUT#D_TITOLO_DOC_REF>")
                    + " " + getFiscalDocumentNumber() + " / " + invMacrosMap.get(":<LAYOUT#D_XACT_DOC_REF>")
                    + " " + xact + " " + invMacrosMap.get(":<LAYOUT#D_TERM_DOC_REF>") + " " + term + "  " + invMacrosMap.get(":<LAYOUT#D_DT_DOC_REF>")
                    + "  " + stringDate;
        }
        else
        {
            invoiceReference = this.ncRefInvoiceInfo;
        }

        // LOGICA DI STAMPA
        do
        {
            // Per-page counters; printedLines and referenceLine count rows used on the current
            // page only.
            printedLines = 0;
            referenceLine = 0;
            printedItemsonPage = 0;
            // Header and body are redrawn on every page, and createBody refreshes the column
            // widths each time.
            this.createHeader(fattura);
            bodyBoxWidths = createBody(fattura, bodyBoxWidths);
            fattura.setDefaultFontSize(defFontSize);
            fattura.setDefaultTextColor(0, 0, 0);
            fattura.setDefaultFont(4);

            // Slot i is the i-th item on this page, found at items[i + offset]; inserted lines
            // shift its y through referenceLine. Slots still run when no items are left, so the
            // payment and footer block can be reached.
            for (int i = 0; i < articlesPerPage; i++)
            {
                if (i < remainingItems || (remainingItems == 0 && !footerprinted))
                {
                    if (printedLines < articlesPerPage)
                    {

                        // For types not matched by isDiffDocument with exactly one reference line,
                        // the reference goes in the first slot of page 1 only.
                        if ((refXactLine == 1) && (!isDiffDocument(rdb_inv.n0_document_type)))
                        {
                            if (fattura.getPageNumber() == 1)
                            {
                                if (i == 0)
                                {
                                    fattura.setFont(5);
                                    fattura.setDefaultFontSize(defFontSize);
                                    fattura.setDefaultTextColor(0, 0, 0);
                                    fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - (i * defFontSize)) + yOffsetMargin, invoiceReference);
                                    fattura.setFont(4);
                                    fattura.setDefaultFontSize(defFontSize);
                                    fattura.setDefaultTextColor(0, 0, 0);
                                    referenceLine++;
                                    printedLines++;
                                }
                            }
                        }
                        else if ((refXactLine > 0) && (isDiffDocument(rdb_inv.n0_document_type)))
                        {
                            // Types matched by isDiffDocument print a ddt reference at the top of
                            // page 1 and, when refXactLine is above 1, another before each item
                            // whose ddt_number differs from the previous item's, relying on the
                            // query order.
                            fattura.setFont(5);
                            fattura.setDefaultFontSize(defFontSize);
                            fattura.setDefaultTextColor(0, 0, 0);

                            if (fattura.getPageNumber() == 1 && i == 0)
                            {
                                fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - (i * defFontSize)) + yOffsetMargin, invMacrosMap.get(":<LAYOUT#D_TITOLO_DOC_REF>") + items[0].ddt_number + " " + invMacrosMap.get(":<LAYOUT#D_DT_DOC_REF>") + " " + items[0].ddt_date);
                                referenceLine++;
                                printedLines++;
                            }
                            else if (i > 0 && !items[i + offset].ddt_number.equalsIgnoreCase(items[(i + offset) - 1].ddt_number))
                            {
                                if(refXactLine > 1)
                                {
                                    BaseElvis.logger.finest("items[i+offset].ddt_number: (" + items[i + offset].ddt_number + ") items[(i+offset)-1].ddt_number: " + items[(i + offset) - 1].ddt_number);
                                    fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + referenceLine) * defFontSize)) + yOffsetMargin, invMacrosMap.get(":<LAYOUT#D_TITOLO_DOC_REF>") + items[i + offset].ddt_number + " " + invMacrosMap.get(":<LAYOUT#D_DT_DOC_REF>") + " " + items[i + offset].ddt_date);
                                    referenceLine++;
                                    printedLines++;
                                }
                            }
                            fattura.setFont(4);
                            fattura.setDefaultFontSize(defFontSize);
                            fattura.setDefaultTextColor(0, 0, 0);
                        }

                        // Item line for the slot; y is yWritePoint minus (i + referenceLine)
                        // lines, e.g. 544 - (2 + 3) × 8 = 504.
                        if (remainingItems > 0)
                        {
                            BaseElvis.logger.finest("i+offset: " + (i + offset) + ") items[i+offset].description: " + items[i + offset].description);

                            if (items[i + offset].quantity != 0)
                            {

                                fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + referenceLine) * defFontSize)) + yOffsetMargin, "");

                                // internal_code is shown when known, the item reference otherwise.
                                if (items[i + offset].internal_code == null)
                                {
                                    fattura.printLeftInArea(items[i + offset].code, bodyBoxWidths.get("article-cod"));
                                }
                                else
                                {
                                    fattura.printLeftInArea(items[i + offset].internal_code, bodyBoxWidths.get("article-cod"));
                                }

                                fattura.printLeftInArea(items[i + offset].description, bodyBoxWidths.get("article-descr"));

                                // Unit code 0 is treated as 8 with unit "pz", and the change is
                                // made on the item itself.
                                if (items[i + offset].n0_uom_code == 0)
                                {
                                    BaseElvis.logger.warning("items[i+offset].n0_uom_code: 0 index:" + i + offset + " SET DEFAULT unit = pz");
                                    items[i + offset].n0_uom_code = 8;
                                    items[i + offset].unit = "pz";
                                }

                                if (items[i + offset].unit != null)
                                {
                                    if ("pezzo".equalsIgnoreCase(items[i + offset].unit))
                                    {
                                        items[i + offset].unit = "pz";
                                    }

                                    fattura.printCenterInArea(items[i + offset].unit.toUpperCase(), bodyBoxWidths.get("um"));
                                }
                                else
                                {
                                    fattura.printCenterInArea("", bodyBoxWidths.get("um"));
                                }

                                // Units 7 and 8 print the quantity; other units print the weight
                                // with the unit's decimals, e.g. weight 1250 with 3 decimals gives
                                // "1,250".
                                if (items[i + offset].n0_uom_code == 7 || items[i + offset].n0_uom_code == 8)
                                {
                                    fattura.printCenterInArea(String.valueOf(items[i + offset].quantity), bodyBoxWidths.get("qty"));
                                }
                                else
                                {
                                    String sz_weight = String.format("%01d,%03d", (int) (items[i + offset].weight / Math.pow(10, items[i + offset].decimal)), (int) (items[i + offset].weight % Math.pow(10, items[i + offset].decimal)));
                                    fattura.printCenterInArea(sz_weight, bodyBoxWidths.get("qty"));
                                }

                                // Price and VAT columns are filled only when the unit price is
                                // non-zero. Other units show n2_orig_price as unit price and
                                // netprice as line amount; units 7 and 8 show netprice and
                                // netprice times quantity, e.g. 250 × 4 printed as "10,00".
                                if (items[i + offset].netprice != 0)
                                {
                                    if (items[i + offset].n0_uom_code != 7 && items[i + offset].n0_uom_code != 8)
                                    {
                                        if (!rdb_inv.bl_hide_amounts)
                                        {
                                            fattura.printCenterInArea("" + fmtCurrency(Math.abs(items[i + offset].n2_orig_price)), bodyBoxWidths.get("unit_price"));
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));
                                        }
                                    }
                                    else
                                    {
                                        if (!rdb_inv.bl_hide_amounts)
                                        {
                                            fattura.printCenterInArea("" + fmtCurrency(Math.abs(items[i + offset].netprice)), bodyBoxWidths.get("unit_price"));
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));
                                        }
                                    }

                                    if (items[i + offset].n0_uom_code != 7 && items[i + offset].n0_uom_code != 8)
                                    {
                                        if (!rdb_inv.bl_hide_amounts)
                                        {
                                            fattura.printCenterInArea("" + fmtCurrency(Math.abs(items[i + offset].netprice)), bodyBoxWidths.get("extended_price"));
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea("", bodyBoxWidths.get("extended_price"));
                                        }
                                    }
                                    else
                                    {
                                        if (!rdb_inv.bl_hide_amounts)
                                        {
                                            fattura.printCenterInArea("" + fmtCurrency(Math.abs(items[i + offset].netprice * items[i + offset].quantity)), bodyBoxWidths.get("extended_price"));
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea("", bodyBoxWidths.get("extended_price"));
                                        }
                                    }

                                    // VAT column: exemptCode when set; otherwise blank for items
                                    // with neither rate nor tax code, the law text for other
                                    // zero-rate items, and the rate for the rest.
                                    if (!"-1".equalsIgnoreCase(exemptCode))
                                    {
                                        fattura.printCenterInArea(exemptCode, bodyBoxWidths.get("vat"));
                                    }
                                    else
                                    {
                                        String zeroVatNat = "";
                                        if (items[i + offset].vat == 0)
                                        {
                                            if(items[i + offset].n0_tax_code == 0)
                                            {
                                                fattura.printCenterInArea("", bodyBoxWidths.get("vat"));
                                            }
                                            else
                                            {
                                                String szQueryNatVat = "SELECT CONCAT(sz_art_law, ' ',sz_comma_law) FROM elvispos.vat_tax_rates WHERE n0_id = " + items[i + offset].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
                                                logger.finest("QRY:" + szQueryNatVat);
                                                zeroVatNat = SendYB.execute(1002, szQueryNatVat, gWs);
                                                logger.finest("RES:" + zeroVatNat);
                                                fattura.printCenterInArea(zeroVatNat, bodyBoxWidths.get("vat"));
                                            }
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea(items[i + offset].vat + "", bodyBoxWidths.get("vat"));
                                        }
                                    }
                                }

                                // printedItems and printedItemsonPage count only items that
                                // printed a line, and drive offset and remainingItems at the end
                                // of the page.
                                printedLines++;

                                printedItems++;

                                printedItemsonPage++;

                                //AGGIUNTA RIGA SUCCESSIVA CON LE MULTI IVA
                                if (items[i + offset].vat == 0 && items[i + offset].n0_tax_code == 0)
                                {
                                    // Items with neither rate nor tax code are split over their
                                    // sales-bridge rows of type 7, ordered by n0_sequence; each
                                    // row adds a line beneath the item with its share of the price
                                    // and its own rate. A failed lookup throws and stops the
                                    // document.
                                    String salesBridgeQry = "SELECT *,(select n0_vat_percentage from elvispos.vat_tax_rates WHERE n0_id = sdb.n0_vat_tax_rate_id) as n0_vat_percentage from services.sales_bridge_details as sdb WHERE sz_code = '" + quoteLiteral(items[i + offset].code.trim()) + "' AND n0_bridge_type_id = " + 7 + " ORDER BY n0_sequence";
                                    String result = "";
                                    logger.finest("salesBridgeQry:" + salesBridgeQry);

                                    result = SendYB.execute(1008, salesBridgeQry, gWs);
                                    logger.finest("salesBridgeQry RESULT:" + result);

                                    if (isQueryResultOk(result))
                                    {
                                        isbd = gson.fromJson(result, InvoiceSalesBridgeDetails[].class);
                                        // The split rows are also published through BeldeZo.
                                        BeldeZo.setIsbd(isbd);

                                        int comboItemAcc = 0;

                                        multivaPrices = new int[isbd.length];

                                        if (isbd != null && isbd.length > 0)
                                        {
                                            for (int e = 0; e < isbd.length; e++)
                                            {
                                                // Each share is n0_amount / 1000 percent of the
                                                // price, truncated: e.g. two rows of 50000 on a
                                                // price of 1001 give 500 each, 1000 in total.
                                                double perc = (double) isbd[e].n0_amount / 1000.0;
                                                BaseElvis.logger.finest("Percentuale: " + perc);
                                                int quotaParte = (int) ((perc * items[i + offset].price) / 100);
                                                BaseElvis.logger.finest("quotaParte: " + quotaParte);
                                                multivaPrices[e] = quotaParte;
                                                comboItemAcc += quotaParte;
                                            }

                                            //GESTISCO MULTIVA: distribuisco la differenza di arrotondamento
                                            if (comboItemAcc != items[i + offset].price)
                                            {
                                                // The truncation difference is spread one cent per
                                                // row from the first row on until it is used up or
                                                // the rows run out, so the example becomes 501 and
                                                // 500; a negative difference takes cents off the
                                                // same way.
                                                int multiIvaDiff = items[i + offset].price - comboItemAcc;
                                                for (int x = 0; x < multivaPrices.length; x++)
                                                {
                                                    if (multiIvaDiff == 0)
                                                    {
                                                        break;
                                                    }

                                                    if (multiIvaDiff > 0)
                                                    {
                                                        multivaPrices[x] += 1;
                                                        multiIvaDiff--;
                                                    }
                                                    else
                                                    {
                                                        multivaPrices[x] -= 1;
                                                        multiIvaDiff++;
                                                    }
                                                }
                                            }

                                            for (int x = 0; x < multivaPrices.length; x++)
                                            {

                                                // Split lines go one line below the current position
                                                // and push later lines down through referenceLine.
                                                fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + 1 + referenceLine) * defFontSize)) + yOffsetMargin, "");

                                                fattura.printLeftInArea("", bodyBoxWidths.get("article-cod"));

                                                fattura.printLeftInArea("Articolo con + aliquote", bodyBoxWidths.get("article-descr"));

                                                // Unit and quantity repeat the parent item's values
                                                // on every split line.
                                                fattura.printCenterInArea(items[i + offset].unit != null ? items[i + offset].unit.toUpperCase() : "", bodyBoxWidths.get("um"));

                                                if (items[i + offset].n0_uom_code == 7 || items[i + offset].n0_uom_code == 8)
                                                {
                                                    fattura.printCenterInArea(String.valueOf(items[i + offset].quantity), bodyBoxWidths.get("qty"));
                                                }
                                                else
                                                {
                                                    String sz_weight = String.format("%01d,%03d", (int) (items[i + offset].weight / Math.pow(10, items[i + offset].decimal)), (int) (items[i + offset].weight % Math.pow(10, items[i + offset].decimal)));
                                                    fattura.printCenterInArea(sz_weight, bodyBoxWidths.get("qty"));
                                                }

                                                if (!rdb_inv.bl_hide_amounts)
                                                {
                                                    // Each split line shows its share as both unit and
                                                    // line amount, and the bridge row's rate divided by
                                                    // 100.
                                                    fattura.printCenterInArea("" + fmtCurrency(multivaPrices[x]), bodyBoxWidths.get("unit_price"));

                                                    fattura.printCenterInArea("" + fmtCurrency(multivaPrices[x]), bodyBoxWidths.get("extended_price"));
                                                }
                                                else
                                                {
                                                    fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));
                                                    fattura.printCenterInArea("", bodyBoxWidths.get("extended_price"));
                                                }

                                                fattura.printCenterInArea("" + isbd[x].n0_vat_percentage / 100, bodyBoxWidths.get("vat"));

                                                referenceLine++;
                                                printedLines++;

                                            }
                                        }
                                    }
                                    else
                                    {
                                        throw new Exception("Dettagli Multivat non trovati");
                                    }
                                }

                                if (items[i + offset].sz_lotto != null)
                                {
                                    if (items[i + offset].sz_lotto.length() > 0)
                                    {

                                        // A line under the item shows "LOTTO:" and the sz_lotto
                                        // text in the description column.
                                        fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + 1 + referenceLine) * defFontSize)) + yOffsetMargin, "");

                                        fattura.printLeftInArea("", bodyBoxWidths.get("article-cod"));

                                        fattura.printLeftInArea("LOTTO: " + items[i + offset].sz_lotto, bodyBoxWidths.get("article-descr"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("um"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("qty"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));

                                        referenceLine++;
                                        printedLines++;

                                    }

                                }

                                // Discount line only when amounts are shown: the item's code and
                                // description again, with the discount total as a negative amount,
                                // e.g. 150 printed as "-1,50".
                                if (!rdb_inv.bl_hide_amounts)
                                {
                                    if (items[i + offset].disc_item_total != 0)
                                    {
                                        //riga articolo statica con Sconto

                                        fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + 1 + referenceLine) * defFontSize)) + yOffsetMargin, "");

                                        if (items[i + offset].internal_code == null)
                                        {
                                            fattura.printLeftInArea(items[i + offset].code, bodyBoxWidths.get("article-cod"));
                                        }
                                        else
                                        {
                                            fattura.printLeftInArea(items[i + offset].internal_code, bodyBoxWidths.get("article-cod"));
                                        }

                                        fattura.printLeftInArea(items[i + offset].description, bodyBoxWidths.get("article-descr"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("um"));
                                        fattura.printCenterInArea("", bodyBoxWidths.get("qty"));
                                        fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));
                                        fattura.printCenterInArea("-" + fmtCurrency(items[i + offset].disc_item_total), bodyBoxWidths.get("extended_price"));

                                        if (!"-1".equalsIgnoreCase(exemptCode))
                                        {
                                            fattura.printCenterInArea(exemptCode, bodyBoxWidths.get("vat"));
                                        }
                                        else
                                        {
                                            fattura.printCenterInArea(items[i + offset].vat + "", bodyBoxWidths.get("vat"));
                                        }

                                        referenceLine++;
                                        printedLines++;
                                    }
                                }
                            }
                            else
                            { //AVOID STAMPA RIGA ARTICOLO CON QTY 0
                                // A fully refunded item prints nothing; lowering referenceLine
                                // lets the next item take this slot's position.
                                referenceLine--;
                            }
                            // Records how far the items have been processed, including
                            // zero-quantity items that printed nothing, so the last-page check
                            // below can still match.
                            lastPrintedItemId = items[i + offset].id;
                        }

                        // Last-page block: only on the estimated last page and once the last item
                        // has been processed.
                        if (numOfPages == fattura.getPageNumber() && (lastPrintedItemId == lastItemId))
                        { //ultima pagina
                            // Payments and the optional block need payments.length + 8 more lines;
                            // e.g. 40 lines used + 2 + 8 = 50 > 47 opens a new page, redraws
                            // header and body and raises numOfPages so the check below matches the
                            // new page.
                            if (printedLines + payments.length + OPTIONAL_LINE_NUMBER > articlesPerPage)
                            {
                                //aggiungo nuova pagina
                                logger.info("printedLines+payments.length+1+optionalLineLenght: " + printedLines + payments.length + OPTIONAL_LINE_NUMBER);
                                logger.info("articlesPerPage: " + articlesPerPage);
                                fattura.newPage();
                                this.createHeader(fattura);
                                bodyBoxWidths = createBody(fattura, bodyBoxWidths);
                                this.numOfPages++;
                                lastPagepayment = true;
                            }

                            // BO entries go only on the final page; each one drawn is also
                            // recorded in BeldeZo.conaiList, which is cleared first.
                            if (numOfPages == fattura.getPageNumber())
                            {
                                // li prendo tutti
                                BeldeZo.conaiList.clear();

                                for (InvoiceLayout inv : localInvLayout)
                                {
                                    if ("BO".equalsIgnoreCase(inv.type) && inv.text != null)
                                    {
                                        for (int x = 0; x < inv.text.length; x++)
                                        {
                                            BaseElvis.logger.finest("Body Optional: " + inv.text[x].text);

                                            if ((inv.text[x].x == 0 && inv.text[x].y == 0) || (inv.text[x].x > 0 && inv.text[x].y == 0) || (inv.text[x].x == 0 && inv.text[x].y > 0))
                                            {
                                                fattura.print(inv.text[x].text, inv.text[x].align, inv.text[x].font, inv.text[x].fontSize, true, inv.text[x].r, inv.text[x].g, inv.text[x].b);
                                            }

                                            if ((inv.text[x].x > 0 && inv.text[x].y > 0))
                                            {
                                                // D_4_SPLIT needs a split payment or
                                                // sz_vat_chargeability S; D_5_ART21_909 is left out
                                                // for customers with bl_is_pa set; D_6_NOSDI and
                                                // D_7_SDI appear only for customers without bl_is_pa
                                                // who have neither an SDI code (seven zeros count as
                                                // none) nor sz_pec.
                                                if (!(":<LAYOUT#D_4_SPLIT>".equalsIgnoreCase(inv.text[x].text) && (!(splitPayment != 0) && !"S".equalsIgnoreCase(customer.sz_vat_chargeability)))
                                                        && !(":<LAYOUT#D_5_ART21_909>".equalsIgnoreCase(inv.text[x].text) && customer.bl_is_pa)
                                                        && !((":<LAYOUT#D_6_NOSDI>".equalsIgnoreCase(inv.text[x].text) || ":<LAYOUT#D_7_SDI>".equalsIgnoreCase(inv.text[x].text)) && (!((customer.sz_sdi_code == null || "0000000".equalsIgnoreCase(customer.sz_sdi_code)) && customer.sz_pec == null) || customer.bl_is_pa)))
                                                {
                                                    fattura.setFont(5);
                                                    fattura.setDefaultFontSize(inv.text[x].fontSize);
                                                    fattura.setDefaultTextColor(inv.text[x].r, inv.text[x].g, inv.text[x].b);
                                                    fattura.txtAt(inv.text[x].x + xOffsetMargin, inv.text[x].y + yOffsetMargin, invMacrosMap.get(inv.text[x].text));
                                                    BeldeZo.conaiList.add(invMacrosMap.get(inv.text[x].text));
                                                    BaseElvis.logger.finest("current Conai size : " + BeldeZo.conaiList.size());
                                                }
                                            }
                                        }
                                    }
                                }
                                BaseElvis.logger.finest("final Conai size : " + BeldeZo.conaiList.size());
                            }

                            // Payment lines return to default size, black and font 4 after the
                            // optional texts.
                            fattura.setDefaultFontSize(defFontSize);
                            fattura.setDefaultTextColor(0, 0, 0);
                            fattura.setDefaultFont(4);

                            // STAMPA PAGAMENTI
                            if (!rdb_inv.bl_hide_amounts)
                            {
                                // The split-payment amount is added to the first payment row, and
                                // payToSub is subtracted from the first row that is not
                                // RETURN_VOUCHER, SPLIT-PAYMENT or ARROTONDAMENTO, e.g. 5000 -
                                // 1200 = 3800; both change the payment rows themselves.
                                for (int y = 0; y < payments.length; y++)
                                {
                                    if ((splitPayment != 0) && (!splitAssign))
                                    {
                                        payments[y].amount = payments[y].amount + splitPayment;
                                        splitAssign = true;
                                    }

                                    if ((payToSub != 0) && (!"RETURN_VOUCHER".equalsIgnoreCase(payments[y].tendertype)) && (!"SPLIT-PAYMENT".equalsIgnoreCase(payments[y].tendertype)) && (!"ARROTONDAMENTO".equalsIgnoreCase(payments[y].tendertype)))
                                    {
                                        payments[y].amount = payments[y].amount - payToSub;
                                        payToSub = 0;
                                    }

                                    logger.info("payments[" + y + "].tendertype: " + payments[y].tendertype);
                                    // RETURN_VOUCHER and SPLIT-PAYMENT rows get no line.
                                    if (!("RETURN_VOUCHER".equalsIgnoreCase(payments[y].tendertype)) && !("SPLIT-PAYMENT".equalsIgnoreCase(payments[y].tendertype)))
                                    {
                                        // After an extra page break the payment lines start two
                                        // lines below the first slot plus inserted lines;
                                        // otherwise two lines below the current slot.
                                        if (lastPagepayment)
                                        {
                                            fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((2 + referenceLine) * defFontSize)) + yOffsetMargin, "");
                                        }
                                        else
                                        {
                                            fattura.txtAt(xWritePoint + xOffsetMargin, (yWritePoint - ((i + 2 + referenceLine) * defFontSize)) + yOffsetMargin, "");
                                        }

                                        fattura.printLeftInArea("", bodyBoxWidths.get("article-cod"));
                                        // With deffDate set, tenders with their own
                                        // sz_ade_payment_code show description, amount and
                                        // invoiceDate after "Scadenza" (plus the IBAN for BONIFICO
                                        // when one is known), while rounding rows show only
                                        // description and amount. Tenders without a code use the
                                        // customer's sz_desc_payment_mod with deffDate, and the
                                        // IBAN when bl_print_iban is set. With neither, only the
                                        // empty code cell is drawn.
                                        if (deffDate != null)
                                        {
                                            // GESTISCO LA DATA DI SCADENZA
                                            if (payments[y].sz_ade_payment_code != null && !payments[y].sz_ade_payment_code.isEmpty())
                                            {
                                                if ("RETURN_VOUCHER".equalsIgnoreCase(payments[y].tendertype) || "SPLIT-PAYMENT".equalsIgnoreCase(payments[y].tendertype) || "ARROTONDAMENTO".equalsIgnoreCase(payments[y].tendertype))
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "      " + fmtCurrency(payments[y].amount), bodyBoxWidths.get("article-descr"));
                                                }
                                                else if ("BONIFICO".equalsIgnoreCase(payments[y].tendertype) && BeldeZo.iban != null)
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "      " + fmtCurrency(payments[y].amount) + " Scadenza    " + itSdf.format(invoiceDate) + "   IBAN: " + BeldeZo.iban, bodyBoxWidths.get("article-descr"));
                                                }
                                                else
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "  " + fmtCurrency(payments[y].amount) + "    Scadenza    " + itSdf.format(invoiceDate), bodyBoxWidths.get("article-descr"));
                                                }

                                            }
                                            else if ((payments[y].sz_ade_payment_code == null || payments[y].sz_ade_payment_code.isEmpty()) && customer.sz_desc_payment_mod != null)
                                            {
                                                if ("RETURN_VOUCHER".equalsIgnoreCase(payments[y].tendertype) || "SPLIT-PAYMENT".equalsIgnoreCase(payments[y].tendertype) || "ARROTONDAMENTO".equalsIgnoreCase(payments[y].tendertype))
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "      " + fmtCurrency(payments[y].amount), bodyBoxWidths.get("article-descr"));
                                                }
                                                else if ((customer.bl_print_iban && BeldeZo.iban != null))
                                                {
                                                    fattura.printLeftInArea(customer.sz_desc_payment_mod.toUpperCase() + "      " + fmtCurrency(payments[y].amount) + " Scadenza    " + deffDate + "   IBAN: " + BeldeZo.iban, bodyBoxWidths.get("article-descr"));
                                                }
                                                else
                                                {
                                                    fattura.printLeftInArea(customer.sz_desc_payment_mod.toUpperCase() + "      " + fmtCurrency(payments[y].amount) + " Scadenza    " + deffDate, bodyBoxWidths.get("article-descr"));
                                                }

                                            }

                                        }
                                        else
                                        {
                                            // Without deffDate, invoiceDate follows "Scadenza"; a
                                            // BONIFICO tender with a known IBAN prints
                                            // description, date and IBAN without the amount.
                                            if (payments[y].sz_ade_payment_code != null && !payments[y].sz_ade_payment_code.isEmpty())
                                            {
                                                if ("BONIFICO".equalsIgnoreCase(payments[y].tendertype) && BeldeZo.iban != null)
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + " Scadenza    " + itSdf.format(invoiceDate) + "   IBAN: " + BeldeZo.iban, bodyBoxWidths.get("article-descr"));
                                                }
                                                else
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "  " + fmtCurrency(payments[y].amount) + "    Scadenza    " + itSdf.format(invoiceDate), bodyBoxWidths.get("article-descr"));
                                                }
                                            }
                                            else if ((payments[y].sz_ade_payment_code == null || payments[y].sz_ade_payment_code.isEmpty()) && customer.sz_desc_payment_mod != null)
                                            {
                                                if ("RETURN_VOUCHER".equalsIgnoreCase(payments[y].tendertype) || "SPLIT-PAYMENT".equalsIgnoreCase(payments[y].tendertype) || "ARROTONDAMENTO".equalsIgnoreCase(payments[y].tendertype))
                                                {
                                                    fattura.printLeftInArea(payments[y].sz_description.toUpperCase() + "      " + fmtCurrency(payments[y].amount), bodyBoxWidths.get("article-descr"));
                                                }
                                                else if ((customer.bl_print_iban && BeldeZo.iban != null))
                                                {
                                                    fattura.printLeftInArea(customer.sz_desc_payment_mod.toUpperCase() + "      " + fmtCurrency(payments[y].amount) + " Scadenza    " + itSdf.format(invoiceDate) + "   IBAN: " + BeldeZo.iban, bodyBoxWidths.get("article-descr"));
                                                }
                                                else
                                                {
                                                    fattura.printLeftInArea(customer.sz_desc_payment_mod.toUpperCase() + "  " + fmtCurrency(payments[y].amount) + "    Scadenza    " + itSdf.format(invoiceDate), bodyBoxWidths.get("article-descr"));
                                                }

                                            }
                                        }

                                        fattura.printCenterInArea("", bodyBoxWidths.get("um"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("qty"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("unit_price"));

                                        fattura.printCenterInArea("", bodyBoxWidths.get("extended_price"));
                                        fattura.printCenterInArea("", bodyBoxWidths.get("vat"));
                                        // Each payment line counts as an inserted line so the next
                                        // one goes below it.
                                        referenceLine++;
                                        printedLines++;
                                    }
                                }
                            }

                            // Footer and totals are drawn after the payments; footerprinted ends
                            // the page loop.
                            this.createFooter(fattura);
                            footerprinted = true;
                        }

                    }
                }
            }

            // Pages before the estimated last one are closed and a new page starts for the next
            // pass.
            if (this.numOfPages != fattura.getPageNumber())
            {
                fattura.newPage();
            }

            // offset moves to the number of item lines printed so far, and remainingItems drops by
            // this page's count.
            offset = printedItems;
            remainingItems = remainingItems - printedItemsonPage;

            BaseElvis.logger.finest("** PAGE OFFSET printed: " + offset + " **remainingItems: " + remainingItems);

        }
        while (!footerprinted);

        // Saved with the store id; only the types tested below skip the footer data records.
        fattura.save(pdfname, this.store);//save locally

        // Types 1, 2, 17 and 18, the set isDdtDocument matches, skip insertPiedeFatturaData.
        if (!(rdb_inv.n0_document_type == 1
                || rdb_inv.n0_document_type == 2
                || rdb_inv.n0_document_type == 17
                || rdb_inv.n0_document_type == 18)) //save remote
        {
            insertPiedeFatturaData(rdb_inv, customer, document_type, vatArray, invoiceTotal, invoiceTotalPayments, paymentCode);
        }
    }

    /**
     * Asks the GUI side, through the connection's JSON factory, to open the given PDF file in its
     * viewer.
     */
    private void printInvoice(String fname)
    {
        JsonObjectNodeBuilder parm = gWs.jsonFactory.BuildParms(new ParmVal("Filename", fname));
        gWs.jsonFactory.sendJson("GUI", "PDF_VIEWER_OPEN", parm, null, null, 0, gWs);
    }

    /**
     * Puts x, y and h of the B box with boxType M into the given map and returns it; with several
     * such boxes the last wins, with none the map comes back unchanged.
     */
    private HashMap<String, Float> getMainBoxMeasure(HashMap<String, Float> mainBodyBoxM)
    {
        for (InvoiceLayout inv : localInvLayout)
        {
            if (inv.type.equalsIgnoreCase("B"))
            {
                if (inv.boxType != null)
                {
                    if (inv.boxType.equalsIgnoreCase("M"))
                    {
                        mainBodyBoxM.put("x", inv.x);
                        mainBodyBoxM.put("y", inv.y);
                        mainBodyBoxM.put("h", inv.h);
                    }
                }
            }
        }
        return mainBodyBoxM;
    }

    /**
     * Looks up n0_invoice of this transaction's invoice row by term, store, transaction number and
     * exact timestamp; returns "-1" when the result is not usable. term holds the device number
     * from getTerminalNumber.
     */
    public String getReferenceInvoiceForNc()
    {
        String szQueryInvoiced = "SELECT n0_invoice FROM rdb_log_invoice WHERE n0_terminal_no = " + this.term + " AND n0_store_id = " + this.store + " AND n0_xact_no = " + this.xact + " AND dt_time_stamp = '" + this.date + "'";
        logger.finest("QRY:" + szQueryInvoiced);
        String result = SendYB.execute(1002, szQueryInvoiced, gWs);
        logger.finest("RES:" + result);

        if (isQueryResultOk(result))
        {
            return result;
        }

        return "-1";
    }

    /**
     * Returns n0_fiscal_xact_no of this transaction from rdb_log, matched on the raw terminal id,
     * store, transaction and exact timestamp; "-1" when the result is not usable, and that text
     * then appears in the printed reference line.
     */
    public String getFiscalDocumentNumber()
    {
        String szQueryInvoiced = "SELECT n0_fiscal_xact_no FROM rdb_log WHERE n0_terminal_no = " + this.terminal_no + " AND n0_unique_str_no = " + this.store + " AND n0_xact_no = " + this.xact + " AND dt_time_stamp_st = '" + this.date + "'";
        logger.finest(" FiscalDocumentNumber QRY:" + szQueryInvoiced);
        String result = SendYB.execute(1002, szQueryInvoiced, gWs);
        logger.finest(" FiscalDocumentNumber RES:" + result);

        if (isQueryResultOk(result))
        {
            return result;
        }

        return "-1";
    }

    /**
     * Decides the exemptCode shown in place of VAT rates. If the transaction has VAT rows under
     * the customer's n0_custom_vat_id, a non-zero stored rate becomes a percentage, e.g. "2200"
     * gives "22%", and a zero rate becomes the sz_art_law and sz_comma_law text of that id. No
     * rows, an unreadable count or an unusable law lookup give "-1".
     */
    public String getExemptCode(Customer customer)
    {
        int exemptCount = 0;
        String query = "SELECT COUNT(*) from public.rdb_log_vat where n0_tax_code = " + customer.n0_custom_vat_id + " AND n0_terminal_no=" + this.rdb_inv.n0_terminal_no + " AND n0_unique_str_no = " + this.rdb_inv.n0_store_id + " AND n0_xact_no=" + this.rdb_inv.n0_xact_no + " AND n0_operator_no= " + this.rdb_inv.n0_operator_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + this.date + "'::timestamp)";
        logger.finest("QRY:" + query);
        String result1 = SendYB.execute(1002, query, gWs);
        logger.finest("RES:" + result1);

        try
        {
            exemptCount = Integer.parseInt(result1);
        }
        catch (Exception e)
        {
            logger.finest("Exception :" + e.getMessage());
        }

        if (exemptCount > 0)
        {
            String vatQuery = "SELECT n3_vat_percentage from public.rdb_log_vat where n0_tax_code = " + customer.n0_custom_vat_id + " AND n0_terminal_no=" + this.rdb_inv.n0_terminal_no + " AND n0_unique_str_no = " + this.rdb_inv.n0_store_id + " AND n0_xact_no=" + this.rdb_inv.n0_xact_no + " AND n0_operator_no= " + this.rdb_inv.n0_operator_no + " AND date_trunc('day', dt_time_stamp) = date_trunc('day', '" + this.date + "'::timestamp)";
            logger.finest("QRY:" + vatQuery);
            String result2 = SendYB.execute(1002, vatQuery, gWs);
            logger.finest("RES:" + result1);

            if (!"0".equalsIgnoreCase(result2))
            {
                return Integer.parseInt(result2) / 100 + "%";
            }
            else
            {
                String szQueryInvoiced = "SELECT CONCAT(sz_art_law,' ',sz_comma_law) FROM elvispos.vat_tax_rates WHERE n0_id = " + customer.n0_custom_vat_id;
                logger.finest("QRY:" + szQueryInvoiced);
                String result = SendYB.execute(1002, szQueryInvoiced, gWs);
                logger.finest("RES:" + result);

                if (isQueryResultOk(result))
                {
                    return result;
                }

                return "-1";
            }
        }
        else
        {
            return "-1";
        }
    }

    public String getCounterPrefix(int document_type)
    {
        String szQueryInvoiced = "SELECT sz_invoice_prefix FROM system.document_types WHERE n0_id = " + document_type;
        logger.finest("QRY:" + szQueryInvoiced);
        String result = SendYB.execute(1002, szQueryInvoiced, gWs);
        logger.finest("RES:" + result);

        if (isQueryResultOk(result))
        {
            return result;
        }

        return "";
    }

    public String getCounterSuffix(int document_type)
    {
        String szQueryInvoiced = "SELECT sz_invoice_suffix FROM system.document_types WHERE n0_id = " + document_type;
        logger.finest("QRY:" + szQueryInvoiced);
        String result = SendYB.execute(1002, szQueryInvoiced, gWs);
        logger.finest("RES:" + result);

        if (isQueryResultOk(result))
        {
            return result;
        }

        return "";
    }

    /**
     * Splits text into display lines: the first cut falls at index maxCharsInRow and later cuts
     * every maxCharAfterFirstLine characters, each moved back to the last space seen on that line
     * when there is one, with the space starting the next line. The tail is capped at
     * maxCharAfterFirstLine characters and the list is cut to linesToSplit lines; e.g. 200
     * characters without spaces with 30, 50, 3 give lines of 30, 50 and 50, and the rest is
     * dropped.
     */
    public static List<String> usingSubstringMethod(String input, int maxCharsInRow, int maxCharAfterFirstLine, int linesToSplit)
    {

        List<String> result = new ArrayList<>();

        // Null or empty input, or non-positive maxCharsInRow or linesToSplit, give an empty list.
        if (input == null || input.isEmpty() || maxCharsInRow <= 0 || linesToSplit <= 0)
        {
            return result;
        }

        BaseElvis.logger.info(" input : ("+input+")");
        int offset = 0;
        int lastBlank = 0;
        int offsetToSplit = maxCharsInRow;
        char[] bytes = input.toCharArray();
        int lastLineLength = 0;

        for (int i = 0; i < bytes.length; i++)
        {
            // Space character; a space at index 0 is never used as a cut point, because 0 also
            // means no space seen.
            if (bytes[i] == 32)
            {

                BaseElvis.logger.finest("Find Blank set lastBlank = " + i);
                lastBlank = i;
            }

            BaseElvis.logger.finest("i IS:  " + i + " offsetToSplit: " + offsetToSplit + " offset: " + offset);
            if (i == offsetToSplit)
            {

                // Cut at the last space: the next line starts at that space, scanning resumes two
                // characters after it, and the next cut point is maxCharAfterFirstLine + 1
                // characters past the space. E.g. 40 characters with a space at 20 give a first
                // line of indices 0 to 19.
                if (lastBlank > 0)
                {

                    result.add(input.substring(offset, lastBlank));
                    BaseElvis.logger.finest("SubString1: " + input.substring(offset, lastBlank));

                    offset = lastBlank;
                    BaseElvis.logger.finest("new offset: " + offset);
                    i = lastBlank + 1;

                    offsetToSplit = i + maxCharAfterFirstLine;
                    lastBlank = 0;
                }
                else
                {
                    // No space on this line: a hard cut exactly at the cut point.
                    result.add(input.substring(offset, offsetToSplit));
                    BaseElvis.logger.finest("SubString2: " + input.substring(offset, offsetToSplit));
                    offset = offsetToSplit;
                    offsetToSplit = offsetToSplit + maxCharAfterFirstLine;

                }
            }
        }

        // The remaining text, at most maxCharAfterFirstLine characters of it, becomes the last
        // line.
        if (offset < input.length())
        {
            lastLineLength = Math.min(input.length() - offset, maxCharAfterFirstLine);
            result.add(input.substring(offset, offset + lastLineLength));
            BaseElvis.logger.finest("Last String is: " + input.substring(offset, offset + lastLineLength));
        }

        // Returns a view of the list limited to linesToSplit entries.
        return result.subList(0, Math.min(linesToSplit, result.size()));
    }

    /**
     * Builds records 01, 02, 03 and 06 for this document as JSON and stores them in
     * ts.piede_fattura, updating the existing row for the same invoice number and day or inserting
     * a new one. Credit notes whose attributes set bl_export_to_ts false are skipped. Every record
     * carries the store, document type, counter prefix and suffix, the digits of the invoice
     * number and the document date.
     */
    private void insertPiedeFatturaData(Rdb_log_invoice rdb_inv, Customer customer, int document_type, InvoiceVat[] vatArray, int invoiceTotal, int invoiceTotalPayments, String paymentCode)
    {
        PFRecord1 record_01 = new PFRecord1();
        PFRecord3 record_03 = new PFRecord3();
        PFRecord6 record_06 = new PFRecord6();
        String pIvaWithoutChar = null;
        int deliveryId = 0;
        String custAddress = null;
        // Keeps only the digits of the invoice number, e.g. "A12/B3" gives "123".
        String numberOnly = rdb_inv.sz_invoice_number.replaceAll("[^0-9]", "");
        String prefix = getCounterPrefix(document_type);
        String suffix = getCounterSuffix(document_type);

        if (isCreditNoteDocument(document_type) && BeldeZo.invAttributes != null && BeldeZo.invAttributes.bl_export_to_ts == false)
        {
            BaseElvis.logger.info("SKIP Piede Fattura for credit note");
            return;
        }

        /* CUSTOMER VALUES */
        if (customer.sz_vat_number != null)
        {
            // A VAT number starting with two letters loses them, e.g. "XX123" gives "123"; shorter
            // values and values not starting with two letters are kept as they are.
            boolean isFirstTwoLettersStr = customer.sz_vat_number.length() >= 2 && customer.sz_vat_number.substring(0, 2).matches("^[a-zA-Z]*$");
            pIvaWithoutChar = isFirstTwoLettersStr ? customer.sz_vat_number.substring(2, customer.sz_vat_number.length()) : customer.sz_vat_number;
        }
        else
        {
            pIvaWithoutChar = "";
        }

        // Street and number of the delivery address; stays null when the customer has no
        // addresses.
        if (customer.addresses != null)
        {
            deliveryId = BaseElvis.getDeliveryId(customer.addresses);
            custAddress = new String(customer.addresses[deliveryId].sz_route + " " + customer.addresses[deliveryId].sz_street_number);
        }

        BaseElvis.logger.finest(" rdb_inv.dt_time_stamp : (" + rdb_inv.dt_time_stamp + ")");
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fullDateFmt = new SimpleDateFormat("dd/MM/yyyy");
        String deffDate = null;

        // Document date in dd/MM/yyyy: the credit-note or invoice date from the attributes, or the
        // transaction timestamp when there are none; a parse failure falls back to today.
        try
        {
            Date d;
            if (BeldeZo.invAttributes != null)
            {
                if (isCreditNoteDocument(document_type) && BeldeZo.invAttributes.dt_credit_note != null)
                {
                    d = dbDateFormat.parse(BeldeZo.invAttributes.dt_credit_note);
                }
                else
                {
                    d = dbDateFormat.parse(BeldeZo.invAttributes.dt_invoice_date);
                }
            }
            else
            {
                d = dbDateFormat.parse(rdb_inv.dt_time_stamp);
            }

            deffDate = fullDateFmt.format(d);
        }
        catch (ParseException e1)
        {
            logger.severe("Error parsing original date (" + rdb_inv.dt_time_stamp + "), setting to current");
            e1.printStackTrace();
            deffDate = fullDateFmt.format(new Date());
        }

        /* Record_01 */
        record_01.cod_negozio = "" + rdb_inv.n0_store_id;
        record_01.tipo_doc = "" + document_type;
        record_01.test_doc = "" + prefix;
        record_01.num_doc = "" + numberOnly;
        record_01.data_doc = "" + deffDate;
        record_01.desi_doc = "" + suffix;
        record_01.cod_cust = "" + customer.n0_id;

        //sz_td: TIPO DOCUMENTO ELETTRONICO
        if (rdb_inv.sz_td == null)
        {
            // Without sz_td on the invoice row, types 3 to 7 get TD01 and types 10 and 12 get
            // TD04; the listed types only log an error and, like unlisted types, leave cod_pag
            // unset.
            switch (rdb_inv.n0_document_type)
            {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    record_01.cod_pag = "TD01";
                    break;
                case 8:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    logger.severe("Non deve essere un documento generato da cassa: n0_document_type = " + rdb_inv.n0_document_type);
                    logger.severe("Il campo sz_td deve essere compilato dal BACK OFFICE");
                    break;
                case 10:
                case 12:
                    record_01.cod_pag = "TD04";
                    break;
                default:
                    break;
            }
        }
        else
        {
            record_01.cod_pag = rdb_inv.sz_td;
        }

        record_01.mod_pag = "00";

        record_01.piva_cust = "" + pIvaWithoutChar;
        record_01.cfisc_cust = "" + customer.sz_tax_code;

        /* Record_02 */
        String vatObjArr = "[";
        String vatObj = "";
        String vatObjcomplete = "";

        // Record 02 is one JSON object per VAT row joined by commas inside brackets; e.g. two rows
        // give [{...},{...}] and no rows give []. Missing law text defaults to empty strings.
        for (int i = 0; i < vatArray.length; i++)
        {
            PFRecord2 record_02 = new PFRecord2();
            VatTaxRates vatTaxRate = getCommaAndArt(vatArray[i].n0_tax_code);
            if (vatTaxRate != null)
            {
                BaseElvis.logger.finest("vatTaxRate object is NOT NULL");
                if (vatTaxRate.sz_art_law == null) vatTaxRate.sz_art_law = "";
                if (vatTaxRate.sz_comma_law == null) vatTaxRate.sz_comma_law = "";
            }
            else
            {
                BaseElvis.logger.finest("vatTaxRate object is NULL");
                vatTaxRate = new VatTaxRates();
                vatTaxRate.sz_art_law = "";
                vatTaxRate.sz_comma_law = "";
            }

            // Taxable is stored as an absolute value while the VAT amount keeps its sign; the rate
            // is stored divided by 100.
            String imponibIva = "" + Math.abs(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount);
            String percIva = "" + vatArray[i].n3_vat_percentage / 100;
            String impostIva = "" + vatArray[i].n2_vat_amount;
            BaseElvis.logger.finest("vatArray[i].n3_vat_percentage/100:" + vatArray[i].n3_vat_percentage / 100);
            BaseElvis.logger.finest("(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount):" + (vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount));
            BaseElvis.logger.finest("(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount):" + vatArray[i].n2_vat_amount);

            record_02.cod_negozio = "" + rdb_inv.n0_store_id;
            record_02.tipo_doc = "" + document_type;
            record_02.test_doc = "" + prefix;
            record_02.num_doc = "" + numberOnly;
            record_02.desi_doc = "" + suffix;
            record_02.data_doc = "" + deffDate;
            record_02.cod_iva = percIva;
            record_02.art_iva = vatTaxRate.sz_art_law + "";
            record_02.comm_iva = vatTaxRate.sz_comma_law + "";
            record_02.imponib_iva = imponibIva;
            record_02.imposta_iva = impostIva;

            vatObj = gson.toJson(record_02);

            //SE NON E' L'ULTIMO ELEMENTO INSERIRE ,
            if (i != (vatArray.length - 1))
            {
                vatObj += ",";
            }

            vatObjcomplete += vatObj;
        }

        vatObjArr += vatObjcomplete + "]";

        logger.finest("vatObjArr:" + vatObjArr);

        /* Record_03 */
        record_03.cod_negozio = "" + rdb_inv.n0_store_id;
        record_03.tipo_doc = "" + document_type;
        record_03.test_doc = "" + prefix;
        record_03.num_doc = "" + numberOnly;
        record_03.desi_doc = "" + suffix;
        record_03.data_doc = "" + deffDate;
        // Document total, amount due and amount paid all take the invoiceTotal computed by
        // createFooter.
        record_03.tot_doc = ""+invoiceTotal;
        record_03.tot_a_pag = ""+invoiceTotal;
        record_03.imp_pag = ""+invoiceTotal;

        /* Record_06 */
        if (customer.sz_company_name == null)
        {
            // The empty company name is written back to the customer and routes rag_soc to first
            // and last name below.
            customer.sz_company_name = "";
        }

        record_06.cod_negozio = "" + rdb_inv.n0_store_id;
        record_06.tipo_doc = "" + document_type;
        record_06.cod_cust = "" + customer.n0_id;

        if (customer.sz_company_name != null && !customer.sz_company_name.isEmpty())
        {
            record_06.rag_soc = "" + customer.sz_company_name;
        }
        else
        {
            record_06.rag_soc = customer.sz_first_name + " " + customer.sz_last_name;
        }
        record_06.ind_cust = "" + custAddress;
        record_06.cap_cust = "" + customer.addresses[deliveryId].sz_postal_code;
        record_06.loc_cust = "" + customer.addresses[deliveryId].sz_locality;
        record_06.com_cust = "" + customer.addresses[deliveryId].sz_area_level_3;
        record_06.prov_cust = "" + customer.sz_provincia;
        record_06.piva_cust = "" + pIvaWithoutChar;
        record_06.cfisc_cust = "" + customer.sz_tax_code;

        /* QUERY FULL RECORDS INSERTING/UPDATING */
        String sql;
        // An existing row for the same invoice number and day is updated, otherwise a new row is
        // inserted; text values pass through quoteLiteral first.
        int n0InvId = getInvoiceN0id(rdb_inv.sz_invoice_number, rdb_inv.dt_time_stamp);

        if (n0InvId > 0)
        {
            sql = "UPDATE ts.piede_fattura SET  dt_time_stamp = '" + quoteLiteral(rdb_inv.dt_time_stamp) + "'," + " n0_document_type = " + document_type + ",  j_record_01 = '" + quoteLiteral(gson.toJson(record_01)) + "', j_record_02 = '" + quoteLiteral(vatObjArr) + "', j_record_03 = '" + quoteLiteral(gson.toJson(record_03)) + "', j_record_06 = '" + quoteLiteral(gson.toJson(record_06)) + "', sz_cust_id  = '" + quoteLiteral(rdb_inv.sz_cust_id) + "' WHERE n0_id = " + n0InvId;
        }
        else
        {
            sql = "INSERT INTO ts.piede_fattura VALUES(DEFAULT," + rdb_inv.n0_store_id + ",'" + quoteLiteral(rdb_inv.dt_time_stamp) + "'," + document_type + ",'" + quoteLiteral(rdb_inv.sz_invoice_number) + "','" + quoteLiteral(gson.toJson(record_01)) + "','" + quoteLiteral(vatObjArr) + "','" + quoteLiteral(gson.toJson(record_03)) + "','" + quoteLiteral(gson.toJson(record_06)) + "','" + quoteLiteral(rdb_inv.sz_cust_id) + "')";
        }

        logger.finest("QRY:" + sql);
        String result = SendYB.execute(1001, sql, gWs);
        logger.finest("RES:" + result);

        // A failed write is only logged; the PDF has already been saved by then.
        if (isQueryResultOk(result))
        {
            BaseElvis.logger.finest("Record salvato dentro alla tabella system.piede_fattura");
        }
        else
        {
            BaseElvis.logger.warning("Nessun Record inserito dentro alla tabella system.piede_fattura");
        }
    }

    /**
     * Returns the highest piede_fattura id with this invoice number on the same day as invDate, or
     * -1 when the result is not usable.
     */
    private int getInvoiceN0id(String invNumber, String invDate)
    {
        String sql = "SELECT MAX(n0_id) FROM ts.piede_fattura  WHERE sz_inv_number = '" + quoteLiteral(invNumber) + "' AND date_trunc('day', dt_time_stamp::date) = date_trunc('day', '" + quoteLiteral(invDate) + "'::date)";
        logger.finest("QRY:" + sql);
        String result = SendYB.execute(1002, sql, gWs);
        logger.finest("RES:" + result);

        if (isQueryResultOk(result))
        {
            return Integer.parseInt(result);
        }

        return -1;
    }

    /**
     * Doubles single quotes for use inside an SQL string literal, e.g. L'ARTE becomes L''ARTE;
     * null stays null.
     */
    private static String quoteLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns sz_art_law and sz_comma_law of a tax code from the first result row, or null when
     * the query result is not usable.
     */
    public VatTaxRates getCommaAndArt(int taxCode)
    {
        VatTaxRates vatTaxRate = null;
        String qry = "SELECT sz_art_law, sz_comma_law from elvispos.vat_tax_rates WHERE n0_id=" + taxCode;
        logger.finest("QRY:" + qry);
        String result = SendYB.execute(1008, qry, gWs);
        logger.finest("RES:" + result);
        InvoiceStore st = null;

        if (isQueryResultOk(result))
        {
            VatTaxRates[] vatTaxRates = gson.fromJson(result, VatTaxRates[].class);
            vatTaxRate = vatTaxRates[0];
        }
        return vatTaxRate;
    }

    /**
     * Returns the device number of a device id exactly as the query returned it, with no result
     * check.
     */
    public String getTerminalNumber(int device_id)
    {
        String qry = "SELECT n0_device_number FROM system.devices where n0_device_id = " + device_id;
        logger.finest("QRY:" + qry);
        String result = SendYB.execute(1009, qry, gWs);
        logger.finest("RES:" + result);

        return result;
    }

    /**
     * Document types 8, 13, 14, 15 and 16. For these the document prints ddt references per item
     * group and leaves out the destination address, transport, goods, reason, carrier and vector
     * fields.
     */
    public boolean isDiffDocument(int doc_type)
    {
        if (doc_type == 8
                || doc_type == 13
                || doc_type == 15
                || doc_type == 14
                || doc_type == 16)
        {
            return true;
        }

        return false;
    }

    /**
     * Document types 1, 2, 17 and 18. For these the footer draws no macro labels and no footer
     * data records are written.
     */
    public boolean isDdtDocument(int doc_type)
    {
        if (doc_type == 1
                || doc_type == 2
                || doc_type == 17
                || doc_type == 18)
        {
            return true;
        }

        return false;
    }

    /**
     * Document types 10, 11 and 12; they take dt_credit_note as document date when present and
     * skip the footer data export when bl_export_to_ts is false.
     */
    private boolean isCreditNoteDocument(int doc_type)
    {
        if (doc_type == 10
                || doc_type == 11
                || doc_type == 12)
        {
            return true;
        }

        return false;
    }
}
