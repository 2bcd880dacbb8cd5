/*
 * Builds the outputs for one point-of-sale invoice. The constructor looks up the customer, the
 * invoice attributes and the store IBAN, then renders the printed layout through buildInvoice. For
 * document types other than 1, 2, 17 and 18 it then fills a Header, a list of Detail rows and a
 * Footer from the static item, VAT and sales-bridge arrays, writes them as a CSV file, records
 * that file on the invoice row and may queue a courtesy email. The static setters must run before
 * the constructor, because it reads those static fields directly. writeXMLFile and writeToWindows
 * reuse the same header, details and footer to fill FatturaElettronica templates or to copy rows
 * to an SMB share. Each database access goes through execute with a numeric code and a SQL string,
 * and amounts travel as integer cents until toFloatDiv100 turns them into euros.
 */
package beldeZo;

import static zenvifen.BaseElvis.gson;
import static zenvifen.BaseElvis.isQueryError;
import static zenvifen.BaseElvis.isQueryResultOk;
import static zenvifen.BaseElvis.logger;
import static zenvifen.SendYB.execute;

import Obtevan.Rdb_log_invoice;

import zenvifen.BaseElvis;
import zenvifen.Contact;
import zenvifen.Customer;
import zenvifen.FattCsvPath;
import zenvifen.InvoiceLayout;
import zenvifen.IpaProperties;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import invoice.InvoiceA4;
import invoice.InvoiceFixedLayout;
import invoice.InvoiceItem;
import invoice.InvoiceItemDisc;
import invoice.InvoiceLandscape;
import invoice.InvoicePayment;
import invoice.InvoiceSalesBridgeDetails;
import invoice.InvoiceVat;

import beldeZo.rdbLogs.ObteVanInvoiceWithSeq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class BeldeZo {

	/**
	 * Items of the transaction being invoiced. The field is static, so setItemArray must be called
	 * before each constructor call, and the value is shared by every instance.
	 */
	private static InvoiceItem[] itemArray;
	/**
	 * VAT summary rows, one per rate, walked by the footer loop in the constructor; set with
	 * setVatArray before construction.
	 */
	private static InvoiceVat[] vatArray;
	
	/**
	 * Reference number and date of the invoice that a credit note corrects; they reach the Header
	 * only when isCreditNote is true.
	 */
	private static String docRefNumber = "";
	private static String docRefDate = "";
	
	/**
	 * The Italian locale formats decimals with a comma, which the footer totals then swap for a
	 * dot.
	 */
	public static Locale MyLocale = Locale.ITALY;
	/**
	 * Charset used to decode export.properties in loadParms; EncodingWindows below encodes the
	 * rows sent to the SMB share.
	 */
	public static String MyEncoding = "UTF-8";
	public static String EncodingWindows = "windows-1252";
	public final static String[] valuesDefault = {"#"};

	public Header ipaHeader;
	ArrayList<Detail> ipaDetails;
	public Footer ipaFooter;
	/**
	 * Shared date patterns: itDate for DDT and deferred payment dates, dbDateTime for database
	 * timestamps, dbDate for the XML date and linked documents, and yyyymmdd for header dates, due
	 * dates and the CSV file name.
	 */
	static SimpleDateFormat itDate = new SimpleDateFormat("dd/MM/yyyy");
	static SimpleDateFormat dbDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd");
	static SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat dbSdfnew = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Service object passed to most execute calls; it is set from the constructor argument before
	 * any query runs.
	 */
	BaseElvis ws;
	
	/**
	 * Tender totals loaded by the constructor; writeXMLFile later reads them to build the payment
	 * blocks.
	 */
	InvoicePayment[] paymentArray = null;
	/**
	 * Payment mode code chosen by getTenderType. A single value is used for every payment block in
	 * the XML.
	 */
	private String paymentMode = null;
	/**
	 * Set to true when the document type is 3. Because the field is static, the value carries over
	 * to later instances; it decides which keys loadParms reads and which row format
	 * writeToWindows writes.
	 */
	public static boolean isFatturaElettronica = false;
	public Customer Cust;
	String pivainitcode = "";
	/**
	 * Filled outside this class. The constructor hands the list and the note to the Header, then
	 * empties both so the next invoice starts without them.
	 */
	public static List<String> conaiList = new ArrayList<String>();
	
	public static String note ="";
	public static InvoiceAttributes[] invAttributesforQuery;
	/**
	 * First attributes row for the current transaction, or null when the lookup fails. Its dates
	 * are normalised to the dbDateTime pattern right after loading.
	 */
	public static InvoiceAttributes invAttributes;

	private static InvoiceSalesBridgeDetails[] isbd;
	/**
	 * Store IBAN exactly as the query returns it, or null when the query fails. It is placed in
	 * the footer only when a bank transfer applies.
	 */
	public static String iban="";
	
	/**
	 * Deferred payment date in dd/MM/yyyy form. When it is null or empty, the due date falls back
	 * to the invoice date or to today.
	 */
	public static String deffDate=null;
	 
	/**
	 * All the work happens in this order: customer lookup, attribute and IBAN queries, printed
	 * layout, CSV data for most document types, then clearing the print flag. An exception thrown
	 * before the last step leaves bl_toprint unchanged.
	 */
	public BeldeZo(ObteVanInvoiceWithSeq inv, String typeDoc, String codDoc, String dateDoc, InvoiceLayout[] invlayout, IpaProperties ipaProperties, int defFontSize, String ncRefInvoiceInfo,int invoiceSeal,int invoiceSealLimit,boolean lotto, boolean nota,boolean isCreditNote, FattCsvPath fattCsvPath, String regularFontPath, String boldFontPath,BaseElvis p_ws) throws Exception {
		String fname;
		String result="";
		ws = p_ws;
		boolean bonificoFromArray = false;
		boolean bonificofromCust = false;
		// A missing customer code, or one still holding the #CUSTID# marker, is replaced by the
		// numeric customer id.
		if(inv.sz_cust_id == null || inv.sz_cust_id.contains("#CUSTID#")){
			inv.sz_cust_id = inv.n0_customer_id + "";
		}
		// Single quotes are stripped from the code before the lookup.
		Cust  = loadCustomer(inv.sz_cust_id.replaceAll("'", ""),p_ws);
		fname = inv.sz_filename;
		if(inv.n0_document_type==3) isFatturaElettronica = true;	
		// Quotes are removed from the timestamp because it is later embedded in SQL literals and
		// parsed with dbDateTime.
		inv.dt_time_stamp=inv.dt_time_stamp.replaceAll("'", "");
		logger.info("Try to Produce document: " + fname);
		// Attributes are matched on terminal, transaction, company, logo, store and operator, plus
		// the calendar day of the timestamp, taking at most one row.
		String sqlInvoiceAttributes ="SELECT * FROM public.rdb_log_invoice_attributes WHERE n0_terminal_no="+inv.n0_terminal_no+" AND n0_xact_no="+inv.n0_xact_no+" AND n0_company_id = "+inv.n0_company_id+" AND n0_logo_id = "+ inv.n0_logo_id +" AND n0_store_id = "+ inv.n0_store_id + " AND n0_operator_no = "+ inv.n0_operator_no + " AND n0_terminal_no = "+ inv.n0_terminal_no + " AND date_trunc('day', dt_time_stamp)= date_trunc('day', '"+ escapeSql(inv.dt_time_stamp) +"'::timestamp) LIMIT 1";
		logger.finest("sqlInvoiceAttributes:"+sqlInvoiceAttributes); 
		String sqlInvoiceAttributesResult=execute(1003,sqlInvoiceAttributes,p_ws);
		logger.finest("RES:"+sqlInvoiceAttributesResult);
		if(isQueryResultOk(sqlInvoiceAttributesResult)){
			invAttributesforQuery = gson.fromJson(sqlInvoiceAttributesResult, InvoiceAttributes[].class);
			
			// Only the first mapped row is used.
			invAttributes = invAttributesforQuery[0];
			// Stored timestamps may carry quotes and an ISO "T" separator. Both are removed so
			// dbDateTime can parse them later: "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd
			// HH:mm:ss".
			invAttributes.dt_invoice_date = invAttributes.dt_invoice_date.replace("'", "");
			invAttributes.dt_invoice_date = invAttributes.dt_invoice_date.replace("T", " ");
			if(invAttributes.dt_credit_note != null){
				invAttributes.dt_credit_note = invAttributes.dt_credit_note.replace("'", "");
				invAttributes.dt_credit_note = invAttributes.dt_credit_note.replace("T", " ");
			}
			}
		else{
			invAttributes = null;
		}
		String sqlInvoiceIbanResult="";
		String sqlInvoiceIban ="SELECT sz_iban FROM system.store WHERE  n0_logo_id = "+ inv.n0_logo_id + " AND n0_store_id = "+ inv.n0_store_id;
		logger.finest("sqlInvoiceIban:"+sqlInvoiceIban); 
		sqlInvoiceIbanResult=execute(1002,sqlInvoiceIban,p_ws);
		logger.finest("RES IBAN :"+sqlInvoiceIbanResult);
		// The raw result string is the IBAN itself. A failed lookup stores null, and the footer
		// then gets no IBAN.
		if(isQueryResultOk(sqlInvoiceIbanResult)){
			iban = sqlInvoiceIbanResult;
			}
		else{
			iban=null;
		}
		logger.info("regularFontPath: "+regularFontPath+" boldFontPath: "+boldFontPath);
		
		// The printed layout comes first. buildInvoice returns false when any layout step throws,
		// which becomes an exception here, so no CSV data is built after a failed layout.
		if(!buildInvoice(inv, fname, inv.dt_time_stamp, invlayout,defFontSize, ncRefInvoiceInfo, inv.n0_document_type,invoiceSeal,invoiceSealLimit,lotto, nota, regularFontPath, boldFontPath)){
			throw new Exception("PDF Creation Error");
		}
		
		// Document types 1, 2, 17 and 18 get only the printed layout and the print-flag update;
		// every other type also gets the CSV data.
		if(inv.n0_document_type != 1
		&& inv.n0_document_type != 2
		&& inv.n0_document_type != 17
		&& inv.n0_document_type != 18) {
		
		 logger.info("PRODUZIONE FILE CSV ");
		
		// The length check keeps substring from throwing on one-character values.
		if(Cust.sz_vat_number != null && Cust.sz_vat_number.length() >= 2){
			 logger.fine("Cust.sz_vat_number: "+Cust.sz_vat_number);
			// The first two characters are kept as the country prefix and the rest as the number.
			pivainitcode = Cust.sz_vat_number.substring(0, 2);
			Cust.sz_vat_number = Cust.sz_vat_number.substring(2, Cust.sz_vat_number.length());
			 logger.fine("Cust.sz_vat_number : "+Cust.sz_vat_number);
		}
		
		// Credit notes pass the reference number and date set through setDocRefNumber and
		// setDocRefDate; other documents pass nulls.
		if(isCreditNote) 
			ipaHeader = new Header(Cust, ipaProperties, docRefNumber.trim(), docRefDate, conaiList,note);
		else
			ipaHeader = new Header(Cust, ipaProperties, null, null, conaiList,note);
		// Both fields are static, so clearing them right after the Header is built keeps CONAI
		// lines and the note out of the next invoice.
		conaiList.clear();
		note = "";
		 ipaDetails = new ArrayList<Detail>();
		 ipaFooter = new Footer();
		 // Detail numbering lives in a static counter on Detail, reset here so the first row of
		 // each invoice starts at 1.
		 Detail.nLine=1;
		
		if(Cust==null) {
			logger.severe("Customer NOT found");
			throw new Exception("Customer not found");
		}
		
		// The recipient code must be exactly seven characters. Any other value, including null,
		// becomes seven zeros, and a zero code later lets the PEC address apply.
		if(Cust.sz_sdi_code==null || Cust.sz_sdi_code.length()!=7) {
			logger.warning("ATTENZIONE: Wrong SDI:" + Cust.sz_sdi_code + " forced to 7 zeros");
			Cust.sz_sdi_code = "0000000";
		}
		// getDeliveryId returns -1 when no usable address exists. In that case the customer block
		// of the header is left unset.
		int deliveryId = BaseElvis.getDeliveryId(Cust.addresses); 
		if (deliveryId!=-1) {
			 logger.fine("Cust.bl_is_pa: "+Cust.bl_is_pa+" Cust.bl_exporter: "+Cust.bl_exporter);
			String code = "";
			// Public-administration customers are addressed by their CUU code, all others by their
			// SDI code.
			if(Cust.bl_is_pa) {
				code = Cust.sz_cuu_code;
			}
			else
			{
				if(Cust.sz_sdi_code!=null)	code = Cust.sz_sdi_code;
			}
			//La stringa Cust.sz_tax_code potrebbe contenere un codice ISO ISO 3166-1 alpha-2 e può sostituirsi al campo IdPaese presente nella sezione 1.2.2 di FatturaElettronica.
			//Se l'operatore economico è un'azienda (ovvero ha un CFISC valorizzato) ed il CFISC degli operatori economici (cedenti o cessionari) è la partita IVA italiana, viene omesso sia il carattere iniziale IT della partita IVA che l'eventuale ulteriore carattere di riempimento, riportando 11 numeri. 
			if(Cust.sz_company_name!=null &&  Cust.sz_tax_code!=null && Cust.sz_tax_code.startsWith("IT")){
				logger.warning("!!!Company con CFISC = PIVA ITA omette caratteri iniziali");
				// Example: the tax code "IT01234567890" becomes "01234567890" once the two leading
				// letters are dropped.
				Cust.sz_tax_code = Cust.sz_tax_code.substring(0,2).matches("^[a-zA-Z]*$") ? Cust.sz_tax_code.substring(2, Cust.sz_tax_code.length()) : Cust.sz_tax_code; 
			 }
			
			
			// The address line is route plus street number, and the country value fills both
			// country arguments.
			ipaHeader.setCustomer(
					code,
					Cust.sz_tax_code,
					Cust.sz_vat_number,
					Cust.addresses[deliveryId].sz_route + " " + Cust.addresses[deliveryId].sz_street_number,
					Cust.addresses[deliveryId].sz_postal_code,
					Cust.addresses[deliveryId].sz_area_level_3, 
					 Cust.country, Cust.country,
					Cust.addresses[deliveryId].sz_locality, 
					Cust					
				);
		}
	    // The TD code comes from inv.sz_td when that is present. Otherwise type 1 maps to TD24,
	    // types 3, 4, 5 and 7 to TD01, and types 10 and 12 to TD04; any other type keeps the TD01
	    // default.
	    String tDType = "TD01";
		//Utilizzare di volta in volta il TD corretto 
	    if(inv.sz_td!=null){
	    	tDType = inv.sz_td;
	    }else{ 
	    switch (inv.n0_document_type) {
	    case 1:
	    	tDType = "TD24";
	    	break;
	    case 3:
	    case 4:
	    case 7:
	    case 5:
	    	tDType = "TD01";
	    	break;
	    case 10:
	    case 12:
	    	tDType = "TD04";
	    	break;
	    default:
	    	break;
	    }}
		// For types 10 to 12 the document date is the credit-note date when that exists; otherwise
		// it is the invoice date from the attributes, and without attributes it is the transaction
		// timestamp. Each string must match "yyyy-MM-dd HH:mm:ss", or parse throws and aborts the
		// constructor.
		if(invAttributes != null){
			String invoiceDate = inv.dt_time_stamp;
			if(isCreditNoteDocument(inv.n0_document_type) && invAttributes.dt_credit_note != null )
				invoiceDate = invAttributes.dt_credit_note;
			else
				invoiceDate = invAttributes.dt_invoice_date;
		ipaHeader.setDocument(tDType, String.format("%s",inv.sz_invoice_number), dbDateTime.parse(invoiceDate));
		}
		else{
		ipaHeader.setDocument(tDType, String.format("%s",inv.sz_invoice_number), dbDateTime.parse(inv.dt_time_stamp));
		}
		String fiscalxactCloseNumber = "";
		// Returns the fiscal transaction and closure numbers as four-digit zero-padded parts
		// joined by a dash, so transaction 12 in closure 3 gives "0012-0003". The string becomes
		// reference slot 0 on every detail.
		String fiscalQuery ="select TO_CHAR(n0_fiscal_xact_no, 'fm0000') || '-' || TO_CHAR(n0_fiscal_close_no, 'fm0000')FROM public.rdb_log WHERE n0_terminal_no = "+inv.n0_terminal_no+" AND n0_unique_str_no = "+inv.n0_store_id+" AND n0_xact_no="+inv.n0_xact_no+" AND date_trunc('day', dt_time_stamp_st) = date_trunc('day', '"+ escapeSql(inv.dt_time_stamp)+"'::timestamp) AND n0_operator_no= "+inv.n0_operator_no+" LIMIT 1";
		logger.finest("QRY:"+fiscalQuery);
		fiscalxactCloseNumber = execute(1002,fiscalQuery,p_ws);
		logger.finest("RES:"+fiscalxactCloseNumber);
		 
		// Each item yields one detail, or one detail per sales-bridge entry for zero-rate items
		// without a tax code. d is the last detail added, and every step below applies to that
		// one.
		for (InvoiceItem itm : itemArray) {
			InvoiceItemDisc discArray [] = null;
			float discountToLeave = 0;
			int origPrice = itm.price;
			// Discounts for this item, one row per promotion, each with its summed percent-off
			// amount and allowance.
			String discQry = "SELECT SUM(n2_perc_off_amount) AS percoff,SUM(n2_allowance) AS allowance FROM rdb_log_discount"
					+ " WHERE n0_terminal_no="+inv.n0_terminal_no+" AND n0_xact_no="+inv.n0_xact_no+" AND n0_operator_no= "+inv.n0_operator_no+" AND date_trunc('day', dt_time_stamp)= date_trunc('day', '"+escapeSql(inv.dt_time_stamp)+"'::timestamp)"
					+" AND n0_item_id_from="+itm.id
					+" AND n0_reward_type <> 311 group by n0_prom_id";
			// reward type 311 is excluded
			logger.finest("QRY:"+discQry);
			result = execute(1008,discQry,p_ws);
			logger.finest("RES:"+result);
			
			logger.finest("PRE EXT-PRICE:"+result);
			// Line total in cents before VAT is removed: netprice 610 times quantity 2 gives 1220.
			float extPrice = (float) itm.netprice * itm.quantity;
			logger.finest("AFTER EXT-PRICE:"+result);
			// When discount rows exist, the item's total discount is kept and taken out of VAT, so
			// 122 cents at rate 22 gives 100. Without rows, discountToLeave stays 0.
			if(isQueryResultOk(result)) {
				logger.finest("MAPPING DISCOUNT:"+result);
				discArray = gson.fromJson(result, InvoiceItemDisc[].class);
				discountToLeave += itm.disc_item_total;
				discountToLeave = itm.vat>0? discountToLeave*100/(100+itm.vat): discountToLeave;
			}
			Detail d = null;
			
			String code;
			// The trimmed internal code is preferred; otherwise the plain item code is used.
			if(itm.internal_code!=null)
			code = itm.internal_code.trim();
			else 
			code = itm.code;
			float qty = itm.quantity;
			
			// A zero rate together with tax code 0 marks an item split across sales-bridge
			// entries. Each entry in isbd becomes its own detail with that entry's rate.
			if(itm.vat==0&&itm.n0_tax_code==0) {
				if(isbd!=null && isbd.length>0)	{		    
				    for(int e=0;e<isbd.length;e++)
				    {			    
				    	double perc = (double)isbd[e].n0_amount/1000;
				    	logger.finest("Percentuale: " + perc);
				    	int quotaParte = (int) ((perc * itm.price)/100);		    	
				    	
				    	logger.finest("quotaParte: " + quotaParte);
				    	// The stored rate is divided by 100 where it is used, so 2200 becomes 22.
				    	// The shared isbd entry keeps its stored value for the next item in this
				    	// loop and the setVat loop further down.
				    	// Each sales-bridge entry takes a share of the item price. n0_amount /
				    	// 1000 gives a percentage, so n0_amount 50000 gives 50, and a price of
				    	// 1000 cents gives quotaParte 500. At a rate of 22 that becomes
				    	// 500*100/122 ≈ 409.8 net cents.
				    	extPrice =  (isbd[e].n0_vat_percentage / 100>0) ? quotaParte*100.0F/(100.0F+isbd[e].n0_vat_percentage / 100): quotaParte;
				    	// Unit price is the net share divided by the item quantity, then converted
				    	// from cents to euros.
				    	float prezzoUnitario = extPrice/itm.quantity;
				    	prezzoUnitario = toFloatDiv100(prezzoUnitario);
				    	// The same discountToLeave is subtracted from each share before the
				    	// cents-to-euros conversion.
				    	float importoDettaglio = toFloatDiv100(extPrice - discountToLeave);
				    						    			
				    	logger.finest("extPrice:"+extPrice+" unitPrice: "+prezzoUnitario+" discountToLeave: " + discountToLeave+ " floatNetPrice: "+importoDettaglio+" ");
				    	d = addDetail(itm.description, prezzoUnitario, importoDettaglio,  isbd[e].n0_vat_percentage / 100 ,code,qty,itm.unit.toUpperCase());				    			    
				}
			 }
			}
			else{
				// Gross to net: 1220 cents at rate 22 gives 1000. With two units the unit price is
				// 500 cents, written as 5.0, and the detail amount is (1000 - discount) / 100.
				extPrice =  (itm.vat>0) ? extPrice*100/(100+itm.vat): extPrice;
				float prezzoUnitario = extPrice/itm.quantity;
				prezzoUnitario = toFloatDiv100(prezzoUnitario);
				float importoDettaglio = toFloatDiv100(extPrice - discountToLeave);
				
				logger.finest("extPrice:"+extPrice+" unitPrice: "+prezzoUnitario+" discountToLeave: " + discountToLeave + " floatNetPrice: "+importoDettaglio+" ");
				
				// per le righe a peso la quantità si ricava da prezzo netto / prezzo unitario
				if(itm.weight>0) {
					// For weighed items the unit price comes from the original price net of VAT,
					// and the quantity is derived from it. An original price of 1220 and a net
					// price of 610 at rate 22 give 10.0 and 5.0, so qty is 0.5. The detail amount
					// computed above is kept.
					prezzoUnitario = toFloatDiv100( (itm.vat>0)  ? itm.n2_orig_price * 100.0F / (100 + itm.vat): itm.n2_orig_price);
					float netPriceNoIva = toFloatDiv100( (itm.vat>0)  ? itm.netprice * 100.0F /(100 + itm.vat): itm.netprice);
					
					logger.finest("prezzoUnitario:"+prezzoUnitario);
					logger.finest("netPriceNoIva:"+netPriceNoIva);
					
					qty = netPriceNoIva / prezzoUnitario;
					
					logger.finest("weight recalculated qty:"+qty);
					
				}
				 // Adds the row with the item's own rate. The unit is upper-cased, so a null unit
				 // throws here.
				 d = addDetail(itm.description, prezzoUnitario, importoDettaglio, itm.vat,code,qty,itm.unit.toUpperCase());
			}
			// CIG and CUP are copied to the detail unless they are missing or hold the literal
			// text "null".
			if(inv.sz_cig!=null && !inv.sz_cig.equalsIgnoreCase("null")) d.setCIG(inv.sz_cig);
			if(inv.sz_cup!=null && !inv.sz_cup.equalsIgnoreCase("null")) d.setCUP(inv.sz_cup);
			
			logger.finest("CIG:"+inv.sz_cig+" CUP: "+inv.sz_cup);
			
			logger.finest("afetrdetail:"+d.get_fe("importoDettaglio"));
			
			// Each promotion row becomes the discount in slot i. Allowance plus percent-off amount
			// is taken net of VAT and divided by the quantity, the recalculated one for weighed
			// items, to give a per-unit value: 244 cents at rate 22 over 2 units gives 100 cents,
			// written as 1.0.
			if(discArray!=null) {
				for(int i=0; i<discArray.length;i++) {
					int percDisc = discArray[i].percoff;
					float extDiscAmount = discArray[i].allowance + discArray[i].percoff;
					extDiscAmount = itm.vat>0? extDiscAmount*100/ (100+itm.vat) : extDiscAmount;
					
					if(itm.weight>0)
						extDiscAmount = extDiscAmount/qty;
					else
					extDiscAmount = extDiscAmount/itm.quantity;
					
					logger.finest("extDiscAmount:"+extDiscAmount);
					
					float extPercDiscAmount = percDisc;
					
					extPercDiscAmount = itm.vat>0? extPercDiscAmount*100/ (100+itm.vat) : extPercDiscAmount;
					
					if(itm.weight>0)
						extPercDiscAmount = extPercDiscAmount/qty;
					else
					extPercDiscAmount = extPercDiscAmount/itm.quantity;
					
					logger.finest("extPercDiscAmount:"+extPercDiscAmount);
					
					if(percDisc!=0)
					{
						d.discount(i,toFloatDiv100(extDiscAmount), false, 0f);
					}
					else
					{
						d.discount(i,toFloatDiv100(extDiscAmount), false, 0f);
					}
				}
			}
			
			// With attributes, a DDT number adds its date, parsed as dd/MM/yyyy and written as
			// yyyyMMdd. Without attributes the DDT fields are cleared.
			if(invAttributes != null){
				if(itm.ddt_number!=null) {
					logger.finest("itm.ddt_number:"+itm.ddt_number+" itm.ddt_date: "+itm.ddt_date);
					
					Date ddtDate = itDate.parse(itm.ddt_date);
					logger.finest("ddtDate: "+ddtDate);
					d.setDDT(itm.ddt_number, yyyymmdd.format(ddtDate));
				}
			}
			else{
				d.setDDT("", null);
			}
			
			
			d.setTipoCessione("");
			
			logger.finest(ipaHeader.get_fe("dataDocumento"));	
			
			String xmldate = "";
			String expDateInt = "";
			// The transaction date in yyyy-MM-dd form serves as the date of the fiscal reference
			// in slot 0.
			xmldate = dbDate.format(dbDateTime.parse(inv.dt_time_stamp));
			
			// Only the part of the intent date before the first space is kept, which drops any
			// time part.
			if(Cust.date_int != null)
			expDateInt = Cust.date_int.split(" ")[0];
			// Both strings mean no fiscal numbers were found, so slot 0 is filled with blanks.
			// Otherwise slot 0 holds the fiscal numbers, the transaction number and the date under
			// N.DOC.COMM.
			if(fiscalxactCloseNumber.equalsIgnoreCase("0000-0000") || fiscalxactCloseNumber.equalsIgnoreCase("-0001--0001")){
				d.setRiferimento (0," "," "," "," ");
			}else{
				d.setRiferimento (0,fiscalxactCloseNumber,""+inv.n0_xact_no,xmldate,"N.DOC.COMM");
		}
			// Slot 1 carries the exporter's declaration-of-intent code and date, and slot 2
			// carries the lot code when the item has one.
			if(Cust.bl_exporter){
				d.setRiferimento (1,Cust.code_int," ",expDateInt,"INTENTO");
			}else{
				d.setRiferimento (1," "," "," "," ");
			}
			
			if(itm.sz_lotto != null && !itm.sz_lotto.equalsIgnoreCase("")){
				
				d.setRiferimento (2,itm.sz_lotto," "," ","LOTTO");
			}
			
			// typeDoc selects which linked document is written. codDoc and dateDoc (yyyy-MM-dd)
			// feed the convention, order, receipt and contract cases, and an unknown value adds
			// nothing. A null typeDoc makes the switch throw.
			switch (typeDoc) {
			case "FATTURA_ELETTRONICA" : {			
				// For electronic invoices, only public-administration customers get an order
				// block, with id "0" and no date.
				if(Cust.bl_is_pa)
				d.setOrdine("0", null,"",inv.sz_cig,inv.sz_cup ); // setted sz_cup info
				
				break;
				}
			case "CONVENZIONE" : {
				d.setConvenzione(codDoc, dbDate.parse(dateDoc),inv.sz_cig,inv.sz_cup ); // setted sz_cup info
				break;
				}
			case "ORDINE" : {
				d.setOrdine(codDoc, dbDate.parse(dateDoc),"1",inv.sz_cig,inv.sz_cup ); // setted sz_cup info
				break;
				}
			case "RICEVUTA" : {
				d.setRicezioneMerce(codDoc, dbDate.parse(dateDoc),inv.sz_cig,inv.sz_cup ); // setted sz_cup info
				break;
				}
			case "CONTRATTO" : {
				d.setContratto(codDoc, dbDate.parse(dateDoc),inv.sz_cig,inv.sz_cup ); // setted sz_cup info
				break;
				}
			}
			
			// A PEC address goes on the header when the recipient code is seven zeros, including
			// codes forced to zeros above.
			if(Cust.sz_pec != null && "0000000".equalsIgnoreCase(Cust.sz_sdi_code) ){
				ipaHeader.setPec(Cust.sz_pec);
			}
			
			// VAT nature per row. Sales-bridge items take each entry's rate with a blank nature,
			// other zero-rate items read the nature of their tax code, and taxed items get a blank
			// nature with their own rate. This branch reads isbd.length, so isbd must be set
			// whenever such an item exists.
			if(itm.vat==0) {
				if(itm.n0_tax_code == 0 ){
					for(int e=0;e<isbd.length;e++)
					{
						d.setVat(" ",isbd[e].n0_vat_percentage / 100); 
					}
				}
				else{
					String szQueryNatVat= "SELECT sz_nature FROM elvispos.vat_tax_rates WHERE n0_id = "+ itm.n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
					logger.finest("QRY:"+szQueryNatVat);
					String resultVatNat = execute(1002, szQueryNatVat, p_ws);
					logger.finest("RES:"+result);
					d.setVat(resultVatNat, itm.vat); 
				}
				
			}
			else {
				d.setVat(" ", itm.vat);
			}
		}
		int total=0;
		// The first five footer VAT slots are preset with -1 values and the customer's
		// chargeability; the loop below overwrites one slot per VAT row.
		for(int j=0 ; j < 5; j++) {
			ipaFooter.setIVA(j, (float)-1, -1, -1, null,Cust.sz_vat_chargeability,null);
		}
		String zeroVatNat = null;
		int impExemptVat=0;
		int totImponibile=0;
		String impExemptVatRes = "";
		// For each VAT row: the taxable amount is sold minus VAT, seal-flagged rates add to
		// impExemptVat, zero rates fetch their nature and law reference, and total accumulates the
		// gross sold amounts.
		for(int i=0; i < vatArray.length; i++) {
			String rifVat = "";
			zeroVatNat="";
			totImponibile += vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount ;
			String sealAgreeQuery = "SELECT bl_seal FROM elvispos.vat_tax_rates WHERE n0_id = "+ vatArray[i].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
			logger.finest("QRY:"+sealAgreeQuery);
			 impExemptVatRes = execute(1002, sealAgreeQuery, p_ws);
			logger.finest("RES:"+zeroVatNat);
			// "t" is the text form of a true bl_seal value. A row sold for 6000 cents with no VAT
			// adds 6000 to impExemptVat.
			if(impExemptVatRes.equalsIgnoreCase("t")){
				impExemptVat += vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount;
			}
			if(vatArray[i].n3_vat_percentage==0 ) {
				String szQueryNatVat= "SELECT sz_nature FROM elvispos.vat_tax_rates WHERE n0_id = "+ vatArray[i].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
				logger.finest("QRY:"+szQueryNatVat);
				zeroVatNat = execute(1002, szQueryNatVat, p_ws);
				logger.finest("RES:"+zeroVatNat);
				// The law reference is the article and the paragraph joined by a dash.
				String rifVatQuery = "SELECT CONCAT(sz_art_law,'-',sz_comma_law) FROM elvispos.vat_tax_rates WHERE n0_id = "+ vatArray[i].n0_tax_code + " AND bl_active = true AND dt_deleted IS NULL";
				logger.finest("QRY:"+rifVatQuery);
				rifVat = execute(1002, rifVatQuery, p_ws);
				logger.finest("RES:"+rifVat);
				
			}
			total += vatArray[i].n2_sold_amount;
			// Empty nature strings become null, so the footer slot has no nature for taxed rates.
			if(zeroVatNat==null || zeroVatNat.length()==0 || zeroVatNat.isEmpty())
				zeroVatNat=null;
			
			ipaFooter.setIVA(
					i, 
					toFloatDiv100( vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount), 
					toFloatDiv100(vatArray[i].n2_vat_amount), 
					toFloatDiv100(vatArray[i].n3_vat_percentage), 
					zeroVatNat ,
					"S".equalsIgnoreCase(Cust.sz_vat_chargeability) ? "S" : "I",
					rifVat);
		}
		// Stamp duty is added only when the seal-flagged taxable amount exceeds invoiceSealLimit,
		// and both values are in cents. An amount of 6000 against a limit of 5000, with
		// invoiceSeal 200, puts 2.0 on the header.
		if(impExemptVat > invoiceSealLimit){
			
			float bolloValue = invoiceSeal;
			bolloValue = toFloatDiv100(bolloValue);
			ipaHeader.setBollo(bolloValue);
			}
		// The Italian locale yields a comma, which is swapped for a dot: 12345 cents becomes
		// "123,45" and then "123.45".
		Field.set(ipaFooter, "importoTotaleDocumento", String.format(MyLocale, "%.2f", toFloatDiv100(total)).replace(",","."));
		// getPayments returns null when its query fails; the null check further down turns that
		// into an exception.
		paymentArray  = getPayments(inv);
		String tnd_type = getTenderType(inv);
		// Split-payment chargeability forces MP01 whatever the tender type is.
		if("S".equalsIgnoreCase(Cust.sz_vat_chargeability)){
			tnd_type = "MP01";
		}
		paymentMode = tnd_type;
		
		
		
		// The rounding amount is stored as a tender row of type ARROTONDAMENTO. getPayments
		// excludes it, and it is written here on its own.
		String roundQuery = "SELECT n2_amount FROM rdb_log_tender WHERE n0_terminal_no="+ inv.n0_terminal_no + " AND n0_xact_no="+ inv.n0_xact_no +" AND n0_unique_str_no = "+ inv.n0_store_id +" AND sz_tender_type = '"+ "ARROTONDAMENTO" +"'" + " AND n0_operator_no= "+inv.n0_operator_no+" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+ escapeSql(inv.dt_time_stamp) +"'::timestamp)";
		logger.finest("Executing:"+ roundQuery);
		result = execute(1009,roundQuery,p_ws);
		logger.finest("Result for round is: "+ result);
		int round = 0;
		// A result that is not an integer counts as no rounding, and zero rounding leaves the
		// footer field unset.
		if(isQueryResultOk(result)) {
			try
		    {
				round= Integer.parseInt(result);
		    }
			catch(NumberFormatException e)
		    {
				round = 0;
		    }	
		}
		if(round!=0) Field.set(ipaFooter, "arrotondamentoImportoTotaleDocumento", String.format(MyLocale, "%.2f", toFloatDiv100(round)).replace(",","."));
	
		
		if(paymentArray==null) 	 throw new Exception("Invoice Payments not found");
		for(int i=0;i<paymentArray.length;i++){
		logger.finest("Cust.sz_ade_payment_code: "+ Cust.sz_ade_payment_code + " paymentArray[i].sz_ade_payment_code: "+ paymentArray[i].sz_ade_payment_code);
			// Any BONIFICO tender, or a customer set to print the IBAN together with a tender that
			// lacks an ADE code, turns on the IBAN block below.
			if(paymentArray[i].tendertype.equalsIgnoreCase("BONIFICO"))
				bonificoFromArray = true;
			if(Cust.bl_print_iban && paymentArray[i].sz_ade_payment_code == null)
				bonificofromCust = true;
			
			// The payment condition comes from the attributes when present, else TP02. The ADE
			// payment code comes from the tender when non-empty, else from the customer.
			if(invAttributes != null){
				 if ((paymentArray[i].sz_ade_payment_code != null && !paymentArray[i].sz_ade_payment_code.isEmpty())) {		
			   		if (invAttributes.sz_payment_condition != null) {
			   			ipaFooter.setPagamentoInfo(i, invAttributes.sz_payment_condition, paymentArray[i].sz_ade_payment_code);
			   		} else {
			   			ipaFooter.setPagamentoInfo(i, "TP02", paymentArray[i].sz_ade_payment_code);
			   		}
			   	} else {
			   		if (invAttributes.sz_payment_condition != null) {
			   			ipaFooter.setPagamentoInfo(i, invAttributes.sz_payment_condition, Cust.sz_ade_payment_code);
			   		} else {
			   			ipaFooter.setPagamentoInfo(i, "TP02", Cust.sz_ade_payment_code);
			   		}
			   	}
			}
			else{
				if ((paymentArray[i].sz_ade_payment_code != null && !paymentArray[i].sz_ade_payment_code.isEmpty())) {
					ipaFooter.setPagamentoInfo(i, "TP02", paymentArray[i].sz_ade_payment_code); 
			    } else {
			    	ipaFooter.setPagamentoInfo(i, "TP02", Cust.sz_ade_payment_code);        
			    	}
				}
			// The due date defaults to today and is replaced by the invoice date when attributes
			// exist. The deferred date is used only when deffDate is set and the tender has no ADE
			// code of its own.
			Date ivoiceDate = new Date();
			if(deffDate!=null && !"".equalsIgnoreCase(deffDate)){
			if ((paymentArray[i].sz_ade_payment_code != null && !paymentArray[i].sz_ade_payment_code.isEmpty())) {
				if (invAttributes != null) {
	    			ivoiceDate = (dbDateTime.parse(invAttributes.dt_invoice_date));	    			
					}
			ipaFooter.setPagamento(i,  toFloatDiv100(paymentArray[i].amount), yyyymmdd.format(ivoiceDate));
			}else{
				Date defDate = itDate.parse(deffDate);
				logger.finest("defDate: "+defDate);
				ipaFooter.setPagamento(i,  toFloatDiv100(paymentArray[i].amount), yyyymmdd.format(defDate));
			}
			}
			else{ 
				logger.finest("deffDate IS NULL SET TODAY");
				if (invAttributes != null) {
	    			ivoiceDate = (dbDateTime.parse(invAttributes.dt_invoice_date));	    			
					}
				ipaFooter.setPagamento(i,  toFloatDiv100(paymentArray[i].amount), yyyymmdd.format(ivoiceDate));
				logger.finest("TODAY SETTED");
			}
		}	
		 		
		// Without a bank transfer, the IBAN is cleared and the sole-shareholder text is blanked.
		// With one, the store IBAN is used when it was found.
		if(!bonificoFromArray && !bonificofromCust){
			ipaFooter.setIBAN(null);
			ipaHeader.setSociounico("");
		}
		else{
		if(iban != null ){
		ipaFooter.setIBAN(iban);
		}
		else{
			ipaFooter.setIBAN(null);
		}
		}
		
		 
		String docTypeSql = "";
		String docTypeRes = "";
		
		// The XML code of the document type names the CSV file; a failed lookup falls back to
		// "FAC".
		docTypeSql = "select sz_xml from system.document_types where n0_id = "+inv.n0_document_type;
		docTypeRes = execute(1002, docTypeSql,null);
		logger.fine("docTypeRes : "+ docTypeRes);
		if(!isQueryResultOk(docTypeRes)) 
			docTypeRes ="FAC";
		
		try {
			// Creating the directory is optional, and any error is logged without stopping the CSV
			// write.
			if(fattCsvPath.createPathIfNotExists && fattCsvPath.csvPath != null){
		    	File pfDir = null;
		    	if(fattCsvPath.storeCsvDivided)
		    		pfDir = new File(fattCsvPath.csvPath + "/" + inv.n0_store_id);
		    	else
		    		pfDir = new File(fattCsvPath.csvPath);
		    	if(!pfDir.exists()){									
					pfDir.mkdirs();
				}									
		    }						
		} 
		catch(Exception e){
			logger.logException(e);
		}
		
		 String csvFileName = "";
		 // The name follows the template FE_<store>_<doc code>_<today yyyyMMdd>_<invoice
		 // number>.csv, placed under the store subfolder when storeCsvDivided is set and under
		 // fattPath when no csvPath exists. Store 12, code FAC and invoice "A1" give
		 // FE_12_FAC_<today>_A1.csv.
		 if(fattCsvPath.storeCsvDivided){
			 if(fattCsvPath.csvPath != null)
				 csvFileName = fattCsvPath.csvPath +"/"+inv.n0_store_id+"/"+"FE_codicenegozio_"+docTypeRes+"_AAAAMMGG_numerofattura.csv";
			 else
				 csvFileName = fattCsvPath.fattPath +"/"+inv.n0_store_id+"/"+"FE_codicenegozio_"+docTypeRes+"_AAAAMMGG_numerofattura.csv";				 
		 }
		 else{
			 if(fattCsvPath.csvPath != null)
				 csvFileName = fattCsvPath.csvPath +"/"+"FE_codicenegozio_"+docTypeRes+"_AAAAMMGG_numerofattura.csv";
			 else
				 csvFileName = fattCsvPath.fattPath +"/"+"FE_codicenegozio_"+docTypeRes+"_AAAAMMGG_numerofattura.csv";
		 }		 
		 csvFileName = csvFileName.replace("codicenegozio", ""+inv.n0_store_id); 
		 csvFileName = csvFileName.replace("AAAAMMGG",""+yyyymmdd.format(new Date())); 
		 csvFileName = csvFileName.replace("numerofattura", inv.sz_invoice_number); 
		logger.finest("csvFileName:"+csvFileName);
		
		File csvFile = new File(csvFileName);
		// A file of the same name is deleted first, so each run writes a fresh CSV.
		if(csvFile.exists()) csvFile.delete();
		
		writeCSVFile(csvFileName);
		
		// The CSV path is appended to the stored file name after a semicolon, so sz_filename then
		// lists both files.
		String updateQuery = "UPDATE public.rdb_log_invoice i SET "+ " sz_filename = '" + escapeSql(inv.sz_filename + ";" + csvFileName) + "'"  + " WHERE master_sequence = "+ inv.master_sequence +" " + " RETURNING i.sz_invoice_number ";
		execute(1002, updateQuery,null);

		
		// A courtesy email is queued only for the first contact of type 4, and only when that
		// contact asks for courtesy copies.
		if( Cust.contacts != null){
			int emailId = getEmaild(Cust.contacts);
			if(emailId != -1 && Cust.contacts[emailId].bl_courtesy_copy)
			logAutomaticEmail(Cust.contacts[emailId].sz_contact, inv);
		}
		
	}
	
		// Runs for every document type and marks the invoice row as no longer to print. An Error
		// thrown on a failed update is not an Exception, so it passes the catch below and leaves
		// the constructor.
		try {
			String updatePrintQuery = "UPDATE public.rdb_log_invoice i SET "+ " bl_toprint = FALSE "  + " WHERE master_sequence = "+ inv.master_sequence +" ";
			String updatePrintResult = execute(1002, updatePrintQuery, null);
			if(isQueryError(updatePrintResult))
			{
				throw new Error("ObteVanInvoice not updated!");
			}
			
		}
		catch(Exception e) {
			logger.logException(e);
		}
		
	}
	
	
	/**
	 * Inserts an email record for the transaction. If a receipt was already sent for the same
	 * exact timestamp and keys, the new row carries that flag as true.
	 */
	public void logAutomaticEmail(String email, ObteVanInvoiceWithSeq inv){
		String receiptAlreadySentQry = "SELECT EXISTS(SELECT * from public.rdb_log_email where n0_company_id = "+inv.n0_company_id+" AND n0_logo_id = "+ inv.n0_logo_id +" AND n0_store_id = " + inv.n0_store_id + " AND dt_time_stamp = '"+ escapeSql(inv.dt_time_stamp) +"'" + " AND n0_operator_no = " + inv.n0_operator_no + " AND n0_terminal_no = " + inv.n0_terminal_no + " AND n0_xact_no = " + inv.n0_xact_no + " AND bl_receipt_sent = true "+")";                               
		boolean alreadySent = false;                             
		logger.info("receiptAlreadySentQry query: "+ receiptAlreadySentQry);
		String sqlResult = execute(1002,receiptAlreadySentQry,ws);
		logger.info("receiptAlreadySentQry query result: "+ sqlResult);
		
		// "t" is the text form of true from EXISTS; a failed query leaves alreadySent false.
		if(isQueryResultOk(sqlResult)) if("t".equalsIgnoreCase(sqlResult))alreadySent= true;
		// Columns are positional: default id, company, logo, store, timestamp, operator, terminal,
		// transaction, the email with its quotes doubled, false, null, master sequence and the
		// already-sent flag.
		String sql = "INSERT INTO public.rdb_log_email VALUES(" +
		"DEFAULT,"+ inv.n0_company_id +"," + inv.n0_logo_id + "," + inv.n0_store_id + ",'" + escapeSql(inv.dt_time_stamp) +"'," + inv.n0_operator_no + "," + inv.n0_terminal_no + ","+ inv.n0_xact_no + ",'"+ (email != null ? email.replace("'", "''") : null) +"',false,null,"+  inv.master_sequence + "," + alreadySent + ")";
		logger.finest("QRY:"+sql);
		String result = execute(1001,sql,ws);
		logger.finest("RES:"+result);
		if(isQueryResultOk(result)){
			logger.finest("Record salvato dentro alla tabella public.rdb_log_email");
			}
		else
			logger.warning("Nessun Record inserito dentro alla tabella public.rdb_log_email");
		
		
	}
	/**
	 * Returns the index of the first contact of type 4, or -1 when the array is null or holds
	 * none; the constructor treats that contact as the email address.
	 */
	public int getEmaild(Contact[] cont){
		if(cont ==null) return -1;
		if(cont != null){
			for(int i=0;i<cont.length;i++){
				if(cont[i].n0_contact_type == 4)
					return i;
			}
			return -1;
		}
		return -1;
	}
	/**
	 * Returns one row per tender with its summed amount in cents, leaving out rounding rows. CASH,
	 * CCARD and E_PAYMENT get payment code CON and every other tender CRED. Returns null when the
	 * query fails.
	 */
	public InvoicePayment[] getPayments(Rdb_log_invoice inv){
		InvoicePayment[] payments = null;
		String paymentQuery = "SELECT  SUM(rdblt.n2_amount) AS amount, " 
						+ " sz_tender_type  as tendertype ," 
						+ " CASE WHEN (rdblt.sz_tender_type IN ('CASH','CCARD','E_PAYMENT' ) ) THEN 'CON' ELSE 'CRED' END AS paymentcode, "                             
						+ " (SELECT sz_ade_payment_code From public.tender_type WHERE sz_type = sz_tender_type ) as sz_ade_payment_code "
						+ " FROM public.rdb_log_tender as rdblt "
						+ " WHERE  rdblt.n0_xact_no=" + inv.n0_xact_no + " AND rdblt.n0_terminal_no = " + inv.n0_terminal_no + " AND rdblt.n0_unique_str_no = " + inv.n0_store_id + " AND rdblt.sz_tender_type <> '"+ "ARROTONDAMENTO" + "'" +" AND n0_operator_no= "+inv.n0_operator_no+" AND date_trunc('day', rdblt.dt_time_stamp) = date_trunc('day', '"+ escapeSql(inv.dt_time_stamp) +"'::timestamp)"
						+ " GROUP BY sz_ade_payment_code,rdblt.sz_tender_type,rdblt.n0_tender_no,rdblt.n0_unique_str_no";
		logger.finest("QRY:"+paymentQuery);
		String result = execute(1008,paymentQuery,ws);
		logger.fine("RES:"+result);
		if(isQueryResultOk(result)){
			payments = gson.fromJson(result, InvoicePayment[].class);
			return payments;
			}
		else{
			logger.severe("pagamenti non trovati per n0_xact_no: " + inv.n0_xact_no);
			return null;
			}
	}	
	
	
	/**
	 * First checks whether customerCode is an exact loyalty code. If it is not, the customer is
	 * searched by numeric id (only when the code is all digits, optionally negative), VAT number
	 * or tax code. If it is, the second query matches that exact loyalty code and takes the first
	 * row. Returns null when nothing is found.
	 */
	private Customer loadCustomer(String customerCode,BaseElvis p_ws) {
		// The first query only tests whether the code is an exact loyalty code, and its result
		// picks between the two customer queries below.
		String szQueryCheckLoyaltyexist = "SELECT * FROM customers.main_customer as cu" 
						+ " WHERE cu.n0_id = (SELECT n0_customer_id from services.loyalty WHERE sz_code = '" +  escapeSql(customerCode) + "' ) " 
						+ " LIMIT 1";
		MainElvis.logger.finest("EXECUTING: " + szQueryCheckLoyaltyexist);
		
		String result = execute(1003, szQueryCheckLoyaltyexist, p_ws);
		
		String szQuery;
		// The numeric-id condition is added only for codes made of digits, with an optional minus
		// sign, so the text is never compared as a number.
		if(!isQueryResultOk(result))
		szQuery = "SELECT *, " 
				+ "(select array_to_json(array_agg(row_to_json(t))) FROM (   SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id  ) t) " 
				+ " as loyalty, " 
				+ " (select array_to_json(array_agg(row_to_json(t))) FROM (  SELECT * FROM customers.contacts WHERE n0_customer_id =  cu.n0_id   ) t) " 
				+ " as contacts," 
				+ "  (select array_to_json(array_agg(row_to_json(t))) FROM (    SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id  ) t) as addresses," 
				+ "  NULL " 
				+ " as counters, " 
				+ "  NULL " 
				+ " as promovars, " 
				+ "  NULL " 
				+ " as clusters ," 
				+ " (SELECT sz_nature from elvispos.vat_tax_rates WHERE n0_id = cu.n0_custom_vat_id )as sz_nature," 
				+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'CODE-INTENT') as code_int," 
				+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'DATE-INTENT') as date_int," 
				+ " (SELECT EXISTS(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'EXPORTER' AND sz_value = 'true' )) as bl_exporter," 
				+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'DEFERMENT-DAYS') as def_days," 
				+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'FORCE-MONTH-END') as force_month_end," 
				+ " (SELECT sz_ade_payment_code from customers.payment_terms WHERE n0_id =  cu.n0_payment_term_id) as sz_ade_payment_code," 
				+ " (SELECT sz_desc_payment_mod from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_desc_payment_mod," 
				+ " (SELECT bl_print_iban from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as bl_print_iban," 
				+ " (SELECT sz_variant from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_variant," 
				+ " (SELECT sz_code from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_cod_payment," 							
				+ " (SELECT sz_provincia from customers.comuni_italia WHERE   sz_nome ilike (SELECT sz_area_level_3 from customers.addresses where n0_customer_id = cu.n0_id and n0_address_type = 1)::character varying ) , "
			    + " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'PEC') as sz_pec,"
			    + " (SELECT sz_alpha_2 from geo.country WHERE   sz_istat_code ilike cu.sz_country_code ) as country"
				+ " FROM customers.main_customer as cu WHERE " + (customerCode != null && customerCode.matches("-?\\d+") ? "cu.n0_id = " + customerCode + " OR " : "") + "cu.sz_vat_number = '" + escapeSql(customerCode) + "'"+ " OR cu.sz_tax_code = '" + escapeSql(customerCode) + "'" + " LIMIT 1";
		else
			szQuery = "SELECT *, " 
					+ "(select array_to_json(array_agg(row_to_json(t))) FROM (   SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id  ) t) " 
					+ " as loyalty, " 
					+ " (select array_to_json(array_agg(row_to_json(t))) FROM (  SELECT * FROM customers.contacts WHERE n0_customer_id =  cu.n0_id   ) t) " 
					+ " as contacts," 
					+ "  (select array_to_json(array_agg(row_to_json(t))) FROM (    SELECT * FROM customers.addresses WHERE n0_customer_id =  cu.n0_id  ) t) as addresses," 
					+ "  (SELECT NULL) " 
					+ " as counters, " 
					+ "  (SELECT NULL) " 
					+ " as promovars, " 
					+ "  (SELECT NULL) " 
					+ " as clusters ," 
					+ " (SELECT sz_nature from elvispos.vat_tax_rates WHERE n0_id = cu.n0_custom_vat_id )as sz_nature," 
					+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'CODE-INTENT') as code_int," 
					+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'DATE-INTENT') as date_int," 
					+ " (SELECT EXISTS(SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'EXPORTER' AND sz_value = 'true' )) as bl_exporter," 
					+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'DEFERMENT-DAYS') as def_days," 
					+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'FORCE-MONTH-END')::boolean as force_month_end," 
					+ " (SELECT sz_ade_payment_code from customers.payment_terms WHERE n0_id =  cu.n0_payment_term_id) as sz_ade_payment_code," 
					+ " (SELECT sz_desc_payment_mod from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_desc_payment_mod," 
					+ " (SELECT bl_print_iban from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as bl_print_iban," 
					+ " (SELECT sz_variant from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_variant," 
					+ " (SELECT sz_code from customers.payment_terms WHERE  n0_id =  cu.n0_payment_term_id ) as sz_cod_payment," 							
					+ " (SELECT sz_provincia from customers.comuni_italia WHERE   sz_nome ilike (SELECT sz_area_level_3 from customers.addresses where n0_customer_id = cu.n0_id and n0_address_type = 1)::character varying ) , "
					+ " (SELECT sz_value from customers.additional_data WHERE n0_customer_id =  cu.n0_id AND sz_data_type ilike 'PEC') as sz_pec,"
				    + " (SELECT sz_alpha_2 from geo.country WHERE   sz_istat_code ilike cu.sz_country_code ) as country"
					+ " FROM customers.main_customer as cu WHERE cu.n0_id = (SELECT n0_customer_id from services.loyalty WHERE sz_code = '" +  escapeSql(customerCode) + "' ) " 
					+ " LIMIT 1";
		
		
		String q_result =null;
		
		MainElvis.logger.finest("EXECUTING: " + szQuery);
		q_result = execute(1003, szQuery, p_ws);
		
		if(!isQueryResultOk(q_result)) {
			MainElvis.logger.warning("CUSTOMER NON TROVATO");
			return null;
		}
		
		
		MainElvis.logger.finest("Result is: " + q_result);
		Customer[] custArray = gson.fromJson(q_result, Customer[].class);
		if(custArray==null){
			MainElvis.logger.warning("NESSUN CUSTOMER TROVATO");
			return null;
		}
		// Only the first customer is returned; both queries already stop at one row.
		Customer cust = custArray[0];
		return  cust;	 
	}
	
	/**
	 * The static setters hold the given references for the next constructor call, which reads them
	 * directly.
	 */
	public static void setItemArray(InvoiceItem[] itemArray) {
		BeldeZo.itemArray = itemArray;
	}


	public static void setVatArray(InvoiceVat[] vatArray) {
		BeldeZo.vatArray = vatArray;
	}


	public static void setDocRefNumber(String docRefNumber) {
		BeldeZo.docRefNumber = docRefNumber;
	}


	public static void setDocRefDate(String docRefDate) {
		BeldeZo.docRefDate = docRefDate;
	}
	
	public static void setIsbd(InvoiceSalesBridgeDetails[] isbd) {
		BeldeZo.isbd = isbd;
	}
	
/**
 * Returns the payment mode of the first tender by sequence number. Cheques map to MP02, cards to
 * MP08, bank transfers to MP05 and split payment to SPLIT; every other value, listed or not, maps
 * to MP01.
 */
String getTenderType(Rdb_log_invoice inv) {	
		String vatQuery = "SELECT sz_tender_type  FROM rdb_log_tender WHERE n0_terminal_no="+ inv.n0_terminal_no + " AND n0_xact_no="+ inv.n0_xact_no +" AND n0_operator_no= "+inv.n0_operator_no+" AND date_trunc('day', dt_time_stamp) = date_trunc('day', '"+ escapeSql(inv.dt_time_stamp) +"'::timestamp)" + " order by n0_sequence_no LIMIT 1";
		logger.fine("Executing:"+ vatQuery);
		
		String result = execute(1009,vatQuery,ws);
		logger.fine("TENDER RES:"+result);
		
		switch(result){
		
		case "CENTAX" : return "MP02";//assegno
		case "CASH" : return "MP01";//contanti
		case "CCARD" : return "MP08";//carta di pagamento
		case "CHEQUE" : return "MP02";//assegno
		case "BONIFICO" : return "MP05";//bonifico
		case "SPLIT-PAYMENT" : return "SPLIT";//split
		case "RETURN_VOUCHER" : return "MP01";//contanti
		case "NOTPAID" : return "MP01";//contanti
		case "FINANZIAMENTO" : return "MP01";//contanti
		case "INDUSTRYVOUCHER" : return "MP01";//contanti
		case "GIFTCARD" : return "MP01";//contanti
		default : return "MP01";//contanti
		
		}
}
private boolean isEmpty(String s){
	return (s == null || s.length()==0) ;
}
/**
 * Doubles single quotes so a value can sit inside a SQL string literal: l'acqua becomes l''acqua.
 * Null stays null.
 */
private static String escapeSql(String value) {
	return value == null ? null : value.replace("'", "''");
}
/**
 * Cents to euros: 250 becomes 2.5.
 */
private float toFloatDiv100(int i) {
	return (float)i /100;
}

private float toFloatDiv100(float i) {
	return (float)i /100;
}
/**
 * Both overloads append to ipaDetails, which the constructor creates only in its CSV branch;
 * before that point the list is null.
 */
public Detail addDetail(String descr,float unitPrice,float detailPrice, float vatPerc) throws Exception {
		Detail d = new Detail(descr,unitPrice, detailPrice,vatPerc);
		ipaDetails.add(d);
		return d;
	}

public Detail addDetail(String descr,float unitPrice,float detailPrice, float vatPerc, String code, float quantity, String unit) throws Exception {
	Detail d = new Detail(descr,unitPrice, detailPrice,vatPerc,code,quantity,unit);
	ipaDetails.add(d);
	return d;
}

	

/**
 * Writes the title row built from the header, details and footer, then one row per detail, in
 * UTF-8. I/O errors are rethrown wrapped in Exception.
 */
public void writeCSVFile(String filename) throws Exception {
	
	
    try (OutputStreamWriter writer= new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)){
    		String title = GetFields.getTitles(ipaHeader, ipaDetails,ipaFooter);
    		writer.write(title);
    		for(Detail d : ipaDetails) {
    			String row = GetFields.getFields(ipaHeader, d,ipaFooter);
    			writer.write(row);
    			logger.finest("csvFile Creato");
    		}
    	} catch (IOException e) {
			throw new Exception(e);
		}
	}


/**
 * Fills the XML template from the header. It adds one DettaglioLinee per detail, one DatiRiepilogo
 * for each detail number whose footer VAT slot has a taxable amount, and one DettaglioPagamento
 * per loaded payment, then writes the result as UTF-8.
 */
public void writeXMLFile(String filename, String invoiceNumber,Customer customer) throws Exception {
	
	String xml = GetXmlStringCompiled(customer);
	xml = xml.replace("<<<ProgressivoInvio>>>", invoiceNumber);
    StringBuilder detailLines = new StringBuilder();
    StringBuilder summaryData = new StringBuilder(); 
    StringBuilder paymentDetail = new StringBuilder();       
    int lineCount = 1 ;    
    // The nature must be in the footer before the detail lines are compiled, because zero-rate
    // lines read it.
    ipaFooter.setNatura(customer.sz_nature);
    logger.fine("Customer nature: "+ customer.sz_nature );
   for(Detail d: ipaDetails) {
	   detailLines.append(GetLineDetailCompiled(d,lineCount));
	   // The VAT summary index follows the detail counter, so slot n is emitted while the n-th
	   // detail is handled, and slots beyond the number of details are not written.
	   if(ipaFooter.get_fe("castellettoIVAImponibile"+lineCount)!=null && ipaFooter.get_fe("castellettoIVAImponibile"+lineCount)!="")
	   { 
	   logger.finest("inside line"
		   		+ ",Importo pag: " + lineCount 
		   		+ "," + ipaFooter.get_fe("castellettoIVAImponibile"+lineCount) );
	   summaryData.append(GetSummaryDataCompiled(ipaFooter,lineCount)); 
	   logger.finest("summaryData detail: " + summaryData.toString());
	   
	   }
	   lineCount++;
    }
   
   if(this.paymentArray != null){
   for(InvoicePayment p: this.paymentArray) {
	   paymentDetail.append(GetPaymentDetailCompiled(p));
	   logger.finest("paymentDetail: " + paymentDetail.toString());
   }
   }
   else
	   logger.warning("paymentDetail array IS NULL");
   
   // Each block placeholder appears once in the template, so each replace inserts the whole block
   // built above.
   xml = xml.replace("<<<DettaglioLinee>>>", detailLines.toString());

   xml = xml.replace("<<<DatiRiepilogo>>>", summaryData.toString());
   
   xml = xml.replace("<<<DettaglioPagamento>>>", paymentDetail.toString());
    
    
    try (OutputStreamWriter writer= new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8)){
    		writer.write(xml);
    		logger.fine("AfterOutputStreamWriter");
    	} catch (IOException e) {
			throw new Exception(e);
		}
	}


/**
 * SMB target parts, filled by loadParms before each copy.
 */
String sapServer;
String sapShare;
String sapFpath;
/**
 * Reads elvispos/export.properties relative to the working directory, decoded with MyEncoding.
 * Electronic invoices use the *_fatt_elett keys; otherwise the *_fatt_pa keys are read last, so
 * they decide the values.
 */
private void loadParms() throws Exception {
	Properties p = new Properties();
	try (InputStream in = new FileInputStream("elvispos/export.properties")){
		Reader reader = new InputStreamReader(in, MyEncoding) ;
		p.load(reader);
			
		if(isFatturaElettronica)
		{
			sapServer = p.getProperty("server_fatt_elett");
			sapShare = p.getProperty("share_fatt_elett");
			sapFpath = p.getProperty("fpath_fatt_elett");
		}
		else
		{
			sapServer = p.getProperty("server");
			sapShare = p.getProperty("share");
			sapFpath = p.getProperty("fpath");
			sapServer = p.getProperty("server_fatt_pa");
			sapShare = p.getProperty("share_fatt_pa");
			sapFpath = p.getProperty("fpath_fatt_pa");
		}
		
	} catch (Exception e) {
		throw new Exception(e);
	}
}


public void writeToWindows (String filename) throws Exception {
	
	loadParms();
	// A server value of "0" turns the copy off.
	if("0".equals(sapServer)) return;
	// sapFpath is appended right after the share name and the file name right after sapFpath, so
	// both separators must come from sapFpath.
	String path = "smb://"+sapServer+"/"+sapShare+sapFpath+filename;
	logger.fine("Path is:"+path);
	try (SmbFileOutputStream sfos=new SmbFileOutputStream(new SmbFile(path), false)) 	// overwrite, no append
	{
		String title;
		if(isFatturaElettronica)
		{
			title = GetFields.getTitles(ipaHeader, ipaDetails,ipaFooter);
		}
		else
		{
			// Non-electronic rows join the header, first-detail and footer titles, so at least one
			// detail must exist.
			title = ipaHeader.getTitles() +
							ipaDetails.get(0).getTitles() +
							ipaFooter.getTitles();
		}
		
		// Rows are encoded as windows-1252, unlike the UTF-8 local files.
		sfos.write((title).getBytes(EncodingWindows));
		for(Detail d : ipaDetails) {
			String row;
			
			if(isFatturaElettronica)
			{
				row = GetFields.getFields(ipaHeader, d,ipaFooter);
			}
			else
			{
				row = ipaHeader.get() +
								d.get() +
								ipaFooter.get();
			}
			
			sfos.write((row).getBytes(EncodingWindows));
			
		}
		
	}catch (Exception e) {
		throw new Exception(e);
	}
}


/**
 * Extra-data block for private customers; GetXmlStringCompiled fills its document id with a fixed
 * text.
 */
public String datiAggPrivati = " <DatiOrdineAcquisto>\n"
		+ "<IdDocumento><<<ACQ_IdDocumento>>></IdDocumento>\n"
		+ "</DatiOrdineAcquisto>\n";

/**
 * Extra-data block for public-administration customers, with order, contract, convention, receipt
 * and transport sections keyed by prefixed placeholders.
 */
public String datiAggPA = "<DatiOrdineAcquisto>\n"
		+ "<RiferimentoNumeroLinea><<<ACQ_RifNumLinea>>></RiferimentoNumeroLinea>\n"
		+ "<IdDocumento><<<ACQ_IdDocumento>>></IdDocumento>\n"
		+ "<NumItem><<<ACQ_NumItem>>></NumItem>\n"
		+ "<CodiceCUP><<<ACQ_CodCUP>>></CodiceCUP>\n"
		+ "<CodiceCIG><<<ACQ_CodCIG>>></CodiceCIG>\n"
		+ "</DatiOrdineAcquisto>\n"
		+ "<DatiContratto>\n"
		+ "<RiferimentoNumeroLinea><<<CONT_RifNumLinea>>></RiferimentoNumeroLinea>\n"
		+ "<IdDocumento><<<CONT_IdDocumento>>></IdDocumento>\n"
		+ "<Data><<<CONT_Data>>></Data>\n"
		+ "<NumItem><<<CONT_NumItem>>></NumItem>\n"
		+ "<CodiceCUP><<<CONT_CodCUP>>></CodiceCUP>\n"
		+ "<CodiceCIG><<<CONT_CodCIG>>></CodiceCIG>\n"
		+ "</DatiContratto>\n"
		+ "<DatiConvenzione>\n"
		+ "<RiferimentoNumeroLinea><<<CONV_RifNumLinea>>></RiferimentoNumeroLinea>\n"
		+ "<IdDocumento><<<CONV_IdDocumento>>></IdDocumento>\n"
		+ "<NumItem><<<CONV_NumItem>>></NumItem>\n"
		+ "<CodiceCUP><<<CONV_CodCUP>>></CodiceCUP>\n"
		+ "<CodiceCIG><<<CONV_CodCIG>>></CodiceCIG>\n"
		+ "</DatiConvenzione>\n"
		+ "<DatiRicezione>\n"
		+ "<RiferimentoNumeroLinea><<<RIC_RifNumLinea>>></RiferimentoNumeroLinea>\n"
		+ "<IdDocumento><<<RIC_IdDocumento>>></IdDocumento>\n"
		+ "<NumItem><<<RIC_NumItem>>></NumItem>\n"
		+ "<CodiceCUP><<<RIC_CodCUP>>></CodiceCUP>\n"
		+ "<CodiceCIG><<<RIC_CodCIG>>></CodiceCIG>\n"
		+ "</DatiRicezione>\n"
		+ "<DatiTrasporto>\n"
		+ "<DatiAnagraficiVettore>\n"
		+ "<IdFiscaleIVA>\n"
		+ "<IdPaese><<<VET_IdPaese>>></IdPaese>\n"
		+ "<IdCodice><<<VET_IdCodice>>></IdCodice>\n"
		+ "</IdFiscaleIVA>\n"
		+ "<Anagrafica>\n"
		+ "<Denominazione><<<VET_Denom>>></Denominazione>\n"
		+ "</Anagrafica>\n"
		+ "</DatiAnagraficiVettore>\n"
		+ "<DataOraConsegna><<<VET_DataOraConsegna>>></DataOraConsegna>\n"
		+ "</DatiTrasporto>\n";

/**
 * Chooses the extra-data block and the version FPA12 or FPR12 from bl_is_pa, then fills the header
 * placeholders from ipaHeader and ipaFooter fields.
 */
private String GetXmlStringCompiled(Customer customer) throws Exception {
	String xml = GetXmlString();
	try {
		xml = customer.bl_is_pa ? xml.replace("<<<DatiAggiuntiviPrivatioPA>>>", datiAggPA) : xml.replace("<<<DatiAggiuntiviPrivatioPA>>>", datiAggPrivati);
		if(!customer.bl_is_pa) xml = xml.replace("<<<ACQ_IdDocumento>>>", "VENDITE DA CASSE");
		xml = xml.replace("<<<FatturaElettronica versione>>>", customer.bl_is_pa ? "FPA12" : "FPR12");
		// String.replace changes every occurrence, so a placeholder used in both the transmission
		// block and the supplier block is filled at once.
		xml = xml.replace("<<<IdPaeseForn>>>", ipaHeader.get_fe("idPaeseForn"));
		xml = xml.replace("<<<IdCodiceForn>>>", ipaHeader.get_fe("idCodiceIVAForn"));
		xml = xml.replace("<<<FormatoTrasmissione>>>", customer.bl_is_pa ? "FPA12" : "FPR12");
		xml = xml.replace("<<<CodiceDestinatario>>>", ipaHeader.get_fe("codiceDestinatario"));
		xml = xml.replace("<<<TelefonoForn>>>", ipaHeader.get_fe("TelefonoForn"));
		xml = xml.replace("<<<EmailForn>>>", ipaHeader.get_fe("EmailForn"));
		xml = xml.replace("<<<CodiceFiscaleForn>>>", ipaHeader.get_fe("idCodiceIVAForn"));
		xml = xml.replace("<<<DenominazioneForn>>>", ipaHeader.get_fe("denominazioneForn"));
		xml = xml.replace("<<<RegimeFiscaleForn>>>", ipaHeader.get_fe("regimeFiscaleForn"));
		xml = xml.replace("<<<IndirizzoForn>>>", ipaHeader.get_fe("indirizzoForn"));
		xml = xml.replace("<<<CAPForn>>>", ipaHeader.get_fe("CAPForn"));
		xml = xml.replace("<<<ComuneForn>>>", ipaHeader.get_fe("comuneForn"));
		xml = xml.replace("<<<ProvinciaForn>>>", ipaHeader.get_fe("provinciaForn"));
		xml = xml.replace("<<<NazioneForn>>>", ipaHeader.get_fe("nazioneForn"));
		xml = xml.replace("<<<Ufficio>>>", ipaHeader.get_fe("ufficioREAForn"));
		xml = xml.replace("<<<NumeroREA>>>", ipaHeader.get_fe("numeroREAForn"));
		xml = xml.replace("<<<CapitaleSociale>>>",  ipaHeader.get_fe("capitaleSocForn"));
		xml = xml.replace("<<<StatoLiquidazione>>>",  "LN");
		xml = xml.replace("<<<Denominazione>>>", ipaHeader.get_fe("denominazioneCliente"));
		xml = xml.replace("<<<IdPaese>>>", ipaHeader.get_fe("idPaeseCliente"));
		xml = xml.replace("<<<IdCodice>>>", ipaHeader.get_fe("idCodiceIVACliente"));
		xml = xml.replace("<<<Indirizzo>>>", ipaHeader.get_fe("indirizzoCliente"));
		xml = xml.replace("<<<CAP>>>", ipaHeader.get_fe("CAPCliente"));
		xml = xml.replace("<<<Comune>>>", ipaHeader.get_fe("comuneCliente"));
		xml = xml.replace("<<<Provincia>>>", ipaHeader.get_fe("provinciaCliente"));
		xml = xml.replace("<<<Nazione>>>", ipaHeader.get_fe("nazioneCliente"));
		xml = xml.replace("<<<TipoDocumento>>>", ipaHeader.get_fe("tipoDocumento"));
		xml = xml.replace("<<<Divisa>>>", ipaHeader.get_fe("divisa"));
		// The header keeps dataDocumento as yyyyMMdd, while the XML needs yyyy-MM-dd.
		xml = xml.replace("<<<Data>>>", dbDate.format(yyyymmdd.parse(ipaHeader.get_fe("dataDocumento" ) )));
		xml = xml.replace("<<<Numero>>>", ipaHeader.get_fe( "numeroDocumento"));
		xml = xml.replace("<<<ImportoTotaleDocumento>>>", ipaFooter.get_fe("importoTotaleDocumento") );
		xml = xml.replace("<<<Causale>>>", ipaHeader.get_fe( "causale"));
	
	xml = xml.replace("<<<CondizioniPagamento>>>", ipaHeader.get_fe("condizioniPagamento"));
	} catch (Exception e) {
		throw new Exception(e);
	}
	return xml;
}

/**
 * Complete document skeleton; GetXmlStringCompiled and writeXMLFile replace its <<<...>>> markers.
 */
private String GetXmlString() {
	return 
	"<?xml version='1.0' encoding='utf-8'?> \n"
	+ "<p:FatturaElettronica versione=\"<<<FatturaElettronica versione>>>\"" 
	+ " xmlns:ds='http://www.w3.org/2000/09/xmldsig#'" 
	+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" 
	+ " xsi:schemaLocation='http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2 http://www.fatturapa.gov.it/export/fatturazione/sdi/fatturapa/v1.2/Schema_del_file_xml_FatturaPA_versione_1.2.xsd'" 
	+ " xmlns:p='http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2'> \n"                        
	+ "<FatturaElettronicaHeader>\n"
	+ "<DatiTrasmissione>\n"
	+ "<IdTrasmittente>\n"
	+ "<IdPaese><<<IdPaeseForn>>></IdPaese>\n"
	+ "<IdCodice><<<IdCodiceForn>>></IdCodice>\n"
	+ "</IdTrasmittente>\n"
	+ "<ProgressivoInvio><<<ProgressivoInvio>>></ProgressivoInvio>\n"
	+ "<FormatoTrasmissione><<<FormatoTrasmissione>>></FormatoTrasmissione>\n"
	+ "<CodiceDestinatario><<<CodiceDestinatario>>></CodiceDestinatario>\n"
	+ "<ContattiTrasmittente>\n"
	+ "<Telefono><<<TelefonoForn>>></Telefono>\n"
	+ "<Email><<<EmailForn>>></Email>\n"
	+ "</ContattiTrasmittente>\n"
	+ "</DatiTrasmissione>\n"
	+ "<CedentePrestatore>\n"
	+ "<DatiAnagrafici>\n"
	+ "<IdFiscaleIVA>\n"
	+ "<IdPaese><<<IdPaeseForn>>></IdPaese>\n"
	+ "<IdCodice><<<IdCodiceForn>>></IdCodice>\n"
	+ "</IdFiscaleIVA>\n"
	+ "<CodiceFiscale><<<CodiceFiscaleForn>>></CodiceFiscale>\n"
	+ "<Anagrafica>\n"
	+ "<Denominazione><<<DenominazioneForn>>></Denominazione>\n"
	+ "</Anagrafica>\n"
	+ "<RegimeFiscale><<<RegimeFiscaleForn>>></RegimeFiscale>\n"
	+ "</DatiAnagrafici>\n"
	+ "<Sede>\n"
	+ "<Indirizzo><<<IndirizzoForn>>></Indirizzo>\n"
	+ "<CAP><<<CAPForn>>></CAP>\n"
	+ "<Comune><<<ComuneForn>>></Comune>\n"
	+ "<Provincia><<<ProvinciaForn>>></Provincia>\n"
	+ "<Nazione><<<NazioneForn>>></Nazione>\n"
	+ "</Sede>\n"
	+ "<IscrizioneREA>\n"
	+ "<Ufficio><<<Ufficio>>></Ufficio>\n"
	+ "<NumeroREA><<<NumeroREA>>></NumeroREA>\n"
	+ "<CapitaleSociale><<<CapitaleSociale>>></CapitaleSociale>\n"
	+ "<StatoLiquidazione><<<StatoLiquidazione>>></StatoLiquidazione>\n"
	+ "</IscrizioneREA>\n"
	+ "<Contatti>\n"
	+ "<Telefono><<<TelefonoForn>>></Telefono>\n"
	+ "<Email><<<EmailForn>>></Email>\n"
	+ "</Contatti>\n"
	+ "</CedentePrestatore>\n"
	+ "<CessionarioCommittente>\n"
	+ "<DatiAnagrafici>\n"
	+ "<IdFiscaleIVA>\n"
	+ "<IdPaese><<<IdPaese>>></IdPaese>\n"
	+ "<IdCodice><<<IdCodice>>></IdCodice>\n"
	+ "</IdFiscaleIVA>\n"
	+ "<CodiceFiscale><<<IdCodice>>></CodiceFiscale>\n"
	+ "<Anagrafica>\n"
	+ "<Denominazione><<<Denominazione>>></Denominazione>\n"
	+ "</Anagrafica>\n"
	+ "</DatiAnagrafici>\n"
	+ "<Sede>\n"
	+ "<Indirizzo><<<Indirizzo>>></Indirizzo>\n"
	+ "<CAP><<<CAP>>></CAP>\n"
	+ "<Comune><<<Comune>>></Comune>\n"
	+ "<Provincia><<<Provincia>>></Provincia>\n"
	+ "<Nazione><<<Nazione>>></Nazione>\n"
	+ "</Sede>\n"
	+ "</CessionarioCommittente>\n"
	+ "</FatturaElettronicaHeader>\n"
	+ "<FatturaElettronicaBody>\n"
	+ "<DatiGenerali>\n"
	+ "<DatiGeneraliDocumento>\n"
	+ "<TipoDocumento><<<TipoDocumento>>></TipoDocumento>\n"
	+ "<Divisa><<<Divisa>>></Divisa>\n"
	+ "<Data><<<Data>>></Data>\n"
	+ "<Numero><<<Numero>>></Numero>\n"
	+ "<ImportoTotaleDocumento><<<ImportoTotaleDocumento>>></ImportoTotaleDocumento>\n"
	+ "<Causale><<<Causale>>></Causale>\n"
	+ "</DatiGeneraliDocumento>\n"
	+ "<<<DatiAggiuntiviPrivatioPA>>>"
	+ "</DatiGenerali>\n"
	+ "<DatiBeniServizi>\n"
	+ "<<<DettaglioLinee>>>"
	+ "<<<DatiRiepilogo>>>"
	+ "</DatiBeniServizi>\n"	
	+ "<DatiPagamento>\n"
	+ "<CondizioniPagamento><<<CondizioniPagamento>>></CondizioniPagamento>\n"
	+ "<<<DettaglioPagamento>>>"
	+ "</DatiPagamento>\n"
	+ "</FatturaElettronicaBody>\n"
	+ "</p:FatturaElettronica>\n";

}

/**
 * Fills one detail line. A zero rate, formatted "0,00", also gets a Natura element right after
 * AliquotaIVA, taken from the footer.
 */
private String GetLineDetailCompiled(Detail d, int lineNum) throws Exception {
	String xml = GetLineDetail();
	try {
		xml = xml.replace("<<<NumeroLinea>>>", d.get_fe("numeroLineaDettaglio"));
		xml = xml.replace("<<<CodiceTipo>>>", d.get_fe("codiceTipoArticolo"));
		xml = xml.replace("<<<CodiceValore>>>", d.get_fe("codiceValoreArticolo"));
		xml = xml.replace("<<<Descrizione>>>", d.get_fe("descrizioneBeneServizio"));
		xml = xml.replace("<<<Quantita>>>", d.get_fe("quantitaDettaglio"));
		xml = xml.replace("<<<UnitaMisura>>>", d.get_fe("unitaMisura"));
		
		if(d.get_fe("aliquotaIVA").equalsIgnoreCase("0,00") )
		{
			logger.finest("aliquotaIVA a zero");
			String nature = CreateTag("Natura",ipaFooter.get_fe("natura")); 
			xml = xml.replace("<<<AliquotaIVA>>>", d.get_fe("aliquotaIVA"));
			xml = InsertTagAfterOrBeforeTag(xml,"</AliquotaIVA>", nature, true);		
					
		}else{
			xml = xml.replace("<<<AliquotaIVA>>>", d.get_fe("aliquotaIVA"));
		}
		
		
		xml = xml.replace("<<<PrezzoUnitario>>>", d.get_fe("prezzoUnitario"));
		xml = xml.replace("<<<PrezzoTotale>>>", d.get_fe("importoDettaglio"));
		xml = xml.replace("<<<TipoDato>>>", d.get_fe("codiceTipoArticolo"));
		xml = xml.replace("<<<RiferimentoTesto>>>", d.get_fe("altriRiferimentoTesto1"));
		xml = xml.replace("<<<RiferimentoNumero>>>", d.get_fe("altriRiferimentoNumero1"));
		xml = xml.replace("<<<RiferimentoData>>>", d.get_fe("altriRiferimentoData1"));
	} catch (Exception e) {
		throw new Exception(e);
	}
	xml = xml.replace("<<<RiferimentoData>>>", ""+lineNum);
	return xml;
}
private String GetLineDetail() {
	return  
	"<DettaglioLinee>\n"
	+ "<NumeroLinea><<<NumeroLinea>>></NumeroLinea>\n"
	+ "<CodiceArticolo>\n"
	+ "<CodiceTipo><<<CodiceTipo>>></CodiceTipo>\n"
	+ "<CodiceValore><<<CodiceValore>>></CodiceValore>\n"
	+ "</CodiceArticolo>\n"
	+ "<Descrizione><<<Descrizione>>></Descrizione>\n"
	+ "<Quantita><<<Quantita>>></Quantita>\n"
	+ "<UnitaMisura><<<UnitaMisura>>></UnitaMisura>\n"
	+ "<PrezzoUnitario><<<PrezzoUnitario>>></PrezzoUnitario>\n"
	+ "<PrezzoTotale><<<PrezzoTotale>>></PrezzoTotale>\n"
	+ "<AliquotaIVA><<<AliquotaIVA>>></AliquotaIVA>\n"
	+ "<AltriDatiGestionali>\n"
	+ "<TipoDato><<<TipoDato>>></TipoDato>\n"
	+ "<RiferimentoTesto><<<RiferimentoTesto>>></RiferimentoTesto>\n"
	+ "<RiferimentoNumero><<<RiferimentoNumero>>></RiferimentoNumero>\n"
	+ "<RiferimentoData><<<RiferimentoData>>></RiferimentoData>\n"
	+ "</AltriDatiGestionali>\n"
	+ "</DettaglioLinee>\n";
}

/**
 * Fills one VAT summary block from footer slot lineNum. Zero rates get a Natura element, and
 * chargeability I, D or S picks esigibilitaIVA1, 2 or 3 as an EsigibilitaIVA element after
 * Imposta.
 */
private String GetSummaryDataCompiled(Footer f, int lineNum) throws Exception {
	String xml = GetSummaryData();
	try {
		if(f.get_fe("castellettoIVAAliquota"+lineNum).equalsIgnoreCase("0,00"))
		{
			String nature = CreateTag("Natura",f.get_fe("natura")); 
			xml = xml.replace("<<<AliquotaIVA>>>", f.get_fe("castellettoIVAAliquota"+ lineNum));

			xml = InsertTagAfterOrBeforeTag(xml,"</AliquotaIVA>", nature, true);
		
		}else{
		xml = xml.replace("<<<AliquotaIVA>>>", f.get_fe("castellettoIVAAliquota"+lineNum));
		}
		
		
		String esigibilita = null;
		
		// All the replacements below happen only when the customer has a chargeability value, and
		// Arrotondamento is always "0".
		if(Cust.sz_vat_chargeability!=null)
		{
		if("I".equals(Cust.sz_vat_chargeability))
				esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA1")); 
		else if("D".equals(Cust.sz_vat_chargeability))
			esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA2"));
		else if("S".equals(Cust.sz_vat_chargeability))
			esigibilita = CreateTag("EsigibilitaIVA",f.get_fe("esigibilitaIVA3"));
		
		xml = xml.replace("<<<Arrotondamento>>>","0");
		xml = xml.replace("<<<ImponibileImporto>>>", f.get_fe("castellettoIVAImponibile"+lineNum));
		xml = xml.replace("<<<Imposta>>>", f.get_fe("castellettoIVAImposta"+lineNum));
			
		if(Cust.sz_vat_chargeability.length() != 0 && esigibilita != null)
		   xml = InsertTagAfterOrBeforeTag(xml,"</Imposta>",esigibilita==null?"":esigibilita,true);
		}
	} catch (Exception e) {
		throw new Exception(e);
	}
	return xml;
}

private String GetSummaryData() {
	return 
			"<DatiRiepilogo>\n"
			+ "<AliquotaIVA><<<AliquotaIVA>>></AliquotaIVA>\n"
			+ "<Arrotondamento><<<Arrotondamento>>></Arrotondamento>\n"
			+ "<ImponibileImporto><<<ImponibileImporto>>></ImponibileImporto>\n"
			+ "<Imposta><<<Imposta>>></Imposta>\n"
			+ "</DatiRiepilogo>\n";
}

/**
 * Builds one payment block. The mode is the shared paymentMode, or the text NULL when unset, and
 * the amount is formatted by fmtCurrency.
 */
private String GetPaymentDetailCompiled(InvoicePayment payment) throws Exception {
	String xml = GetPaymentDetail();
	try {
		if(payment !=null){
			xml = xml.replace("<<<ModalitaPagamento>>>", paymentMode!=null ? paymentMode : "NULL");
			xml = xml.replace("<<<ImportoPagamento>>>", fmtCurrency(payment.amount));
			xml = xml.replace("<<<CodicePagamento>>>", payment.paymentcode);
			// Bank transfers get an institution, IBAN and BIC block after the amount, built from
			// fixed literals.
			if("bonifico".equalsIgnoreCase(payment.tendertype)){
			String bankInfo = CreateTag("IstitutoFinanziario","INTESA SANPAOLO S.P.A AOSTA"); 
			bankInfo = InsertTagAfterOrBeforeTag(bankInfo,"</IstitutoFinanziario>",
			CreateTag("IBAN","IT00X0000000000000000000000"),true);
			bankInfo = InsertTagAfterOrBeforeTag(bankInfo,"</IBAN>",CreateTag("BIC",
			"BCITITMM"),true);
			xml = InsertTagAfterOrBeforeTag(xml,"</ImportoPagamento>",bankInfo,true);

			}
		}
		else
		 logger.warning(" payment element IS NULL");
	} catch (Exception e) {
		throw new Exception(e);
	}
	return xml;
}

private String GetPaymentDetail() {
	return 
			"<DettaglioPagamento>\n"
			+ "<ModalitaPagamento><<<ModalitaPagamento>>></ModalitaPagamento>\n"
			+ "<ImportoPagamento><<<ImportoPagamento>>></ImportoPagamento>\n"
			+ "<CodicePagamento><<<CodicePagamento>>></CodicePagamento>\n"
			+ "</DettaglioPagamento>\n";
}


/**
 * Inserts tag after or before every occurrence of the anchor, but only when the anchor exists and
 * tag looks like an element. With anchor "</A>" and tag "<B>x</B>", inserting after gives
 * "</A>\n<B>x</B>". A warning is logged when nothing changed.
 */
private String InsertTagAfterOrBeforeTag(String xml, String afttag,String tag,boolean after){
	String orgXml = xml;
	//dopo
	if (xml.contains(afttag) && after && tag.startsWith("<") && tag.contains("</")){
		tag = afttag + "\n" + tag;
		xml = xml.replace(afttag,tag);
	}
	if (xml.contains(afttag) && !after && tag.startsWith("<") && tag.contains("</")){
		tag = tag + "\n" + afttag ;
		xml = xml.replace(afttag,tag);
	}
	
	if(orgXml.equalsIgnoreCase(xml))
		logger.warning("Not Inserting "+ tag + (after?" after. " : " before. ") +afttag + " Check if is a closure or open tag and if it's present in XML");
	return xml; 
}

/**
 * Builds "<name>value</name>". It returns an empty string when the name or the value holds an
 * angle bracket, and InsertTagAfterOrBeforeTag then refuses to insert it.
 */
private String CreateTag(String tagName,String value){
	
	if(tagName.contains("<")|| tagName.contains(">")||value.contains("<")||value.contains(">") ){
		logger.warning("Error in xml tag Creation tagName or Value contains '<' or '>'");
		return "";
	}
	
	return "<" + tagName + ">" + value + "</"+ tagName +">";
}

/**
 * Returns the store's invoice heading and VAT number as one string, in the form "heading - P.Iva:
 * number".
 */
public String getInvHeaders(int store) {
	String qryInvoiceHead2 = "SELECT i.sz_heading || ' - P.Iva: ' || i.sz_vat FROM invoice_info i INNER JOIN system.store s ON s.n0_invoice_info=i.n0_id WHERE s.n0_store_id="+store;
	logger.info("Query:"+qryInvoiceHead2);
	String heading2 = execute(1009,qryInvoiceHead2,ws); 
	logger.info("Result:"+heading2);
	return heading2;
}
/**
 * Builds six print lines: name, route, "CAP city (province)", tax identifiers, loyalty code or id,
 * and an empty line. Slots 0 to 2 stay null when there is no delivery address.
 */
private String[] getCustInfo(Customer cust)
{
	String[] invoice_cust = new String[6];
	
	int deliveryId = BaseElvis.getDeliveryId(Cust.addresses);
	if (deliveryId!=-1) {
		
		String cap = cust.addresses[deliveryId].sz_postal_code==null? "" : cust.addresses[deliveryId].sz_postal_code + " ";
		String citta = cust.addresses[deliveryId].sz_area_level_2;
		String provincia = cust.addresses[deliveryId].sz_area_level_3==null? "" : " (" + cust.addresses[deliveryId].sz_area_level_3 +")";
		// Customer types 2 and 6 print the company name; all others print last name then first
		// name.
		if(cust.n0_customer_type_id == 2 || cust.n0_customer_type_id == 6 )
		invoice_cust[0] = new String(cust.sz_company_name);
		else
		invoice_cust[0] = new String(cust.sz_last_name + (cust.sz_last_name.length()>0?" ":"") +cust.sz_first_name );
		invoice_cust[1] = new String(cust.addresses[deliveryId].sz_route);
		invoice_cust[2] = new String(cap + citta + provincia);	
		}	
	else{
		logger.warning("ERRORE RECUPERANDO INFORMAZIONI PER IL DELIVERY ");
	}	
	
	String s = null;
	// Shows whichever of VAT number and tax code exists, both when both exist, or a fixed notice
	// when neither does.
	if(cust.sz_tax_code == null && cust.sz_vat_number == null ){
		MainElvis.logger.warning(" P.IVA E COD.FISCALE NON DEFINITI PER IL CUSTOMER : " + cust.sz_first_name + " " + cust.sz_last_name + " " + cust.sz_company_name) ;
		s = "P.IVA O C.F NON PRESENTI";
	}
	else if(cust.sz_tax_code == null && cust.sz_vat_number != null ){
			s = "P. IVA: " + cust.sz_vat_number;
		}
	else if(cust.sz_tax_code != null && cust.sz_vat_number == null ){
		s = "C.F.: " + cust.sz_tax_code;
	}
	else{
		s = "P. IVA: " + cust.sz_vat_number + " - C.F.: " + cust.sz_tax_code;
	}
	invoice_cust[3] = new String(s);
	
	// The first loyalty code wins; otherwise a non-zero id is shown, and with neither, slot 4
	// stays null.
	if(cust.loyalty != null)
		invoice_cust[4] = new String(cust.loyalty[0].sz_code);
	else if(cust.n0_id != 0){
			String id = Integer.toString(cust.n0_id);
			invoice_cust[4] = new String(id);
	}
	invoice_cust[5] = new String("");
	return invoice_cust;
}
/**
 * Builds the printed invoice by constructing the chosen layout object. It returns false on any
 * exception, including a null retail name reaching the switch.
 */
public boolean buildInvoice (ObteVanInvoiceWithSeq inv, String fname, String date, InvoiceLayout[] invlayout, int defFontSize,String ncRefInvoiceInfo, int document_type,int invoiceSeal, int invoiceSealLimit, boolean lotto, boolean nota, String regularFontPath, String boldFontPath ) {
	String invoicelogosql = "SELECT sz_logo_to_print FROM system.invoice_layout WHERE n0_company_id = "+ inv.n0_company_id +" AND n0_logo_id = "+ inv.n0_logo_id +" ";
	String invoiceretailsql = "SELECT sz_retail_name FROM system.invoice_layout WHERE n0_company_id = "+ inv.n0_company_id +" AND n0_logo_id = "+ inv.n0_logo_id +" ";
	logger.finest("QRY:"+invoicelogosql);
	
	String logoname = execute(1002, invoicelogosql,ws);
	logger.finest("RES:"+logoname);
	logger.finest("QRY:"+invoiceretailsql);
	
	String retailname = execute(1002, invoiceretailsql,ws);
	logger.finest("RES:"+retailname);
	
	try {
		// Known retail names use fixed layouts: three use InvoiceA4 with the configured logo, and
		// one uses InvoiceLandscape. Any other name falls through to the configured layout or to
		// the default A4.
		switch(retailname) {
		case "Rinascente":
			new InvoiceA4 (
					fname, 
					inv.n0_invoice,
					getInvHeaders(inv.n0_store_id),
					getCustInfo(Cust),
					inv.n0_terminal_no,
					inv.n0_store_id,
					inv.n0_xact_no,
					date,
					Cust,logoname,null
					);		
			return true;
		// aggiungere nuovi layout
		case "TheBoss":
			new InvoiceA4 (
					fname, 
					inv.n0_invoice,
					getInvHeaders(inv.n0_store_id),
					getCustInfo(Cust),
					inv.n0_terminal_no,
					inv.n0_store_id,
					inv.n0_xact_no,
					date,
					Cust,logoname,null
					);		
			return true;
			
		case "Cidac":
			new InvoiceLandscape (
					fname, 
					inv.n0_invoice,
					getInvHeaders(inv.n0_store_id),
					getCustInfo(Cust),
					inv.n0_terminal_no,
					inv.n0_store_id,
					inv.n0_xact_no,
					date,
					Cust,null
					);		
			return true;	
		
		case "Sogegross":
			new InvoiceA4 (
					fname, 
					inv.n0_invoice,
					getInvHeaders(inv.n0_store_id),
					getCustInfo(Cust),
					inv.n0_terminal_no,
					inv.n0_store_id,
					inv.n0_xact_no,
					date,
					Cust,logoname,null
					);		
			return true;	
		default:
			break;
		}
		// When layout rows are given, InvoiceFixedLayout is used; otherwise InvoiceA4 with the
		// default logo file.
		if(invlayout != null) {
			new InvoiceFixedLayout(fname, inv, Cust,date, invlayout  , defFontSize,ncRefInvoiceInfo,document_type,invoiceSeal,invoiceSealLimit, lotto, nota,  regularFontPath, boldFontPath,ws);
		}
		else {
			
			new InvoiceA4 (
					fname, 
					inv.n0_invoice,
					getInvHeaders(inv.n0_store_id),
					getCustInfo(Cust),
					inv.n0_terminal_no,
					inv.n0_store_id,
					inv.n0_xact_no,
					date,
					Cust,"elvislogo.png",null
					);
		}
	return true;
	}catch(Exception e) {
		logger.logException(e);
		return false;
	}
}
/**
 * Converts cents to "euros,cents" and writes the sign once: -1205 gives "-12,05" and 7 gives
 * "0,07".
 */
private String fmtCurrency(int n) {
	int euro = n / 100;
	int cents = n % 100;
	return String.format("%s%d,%02d", n < 0 ? "-" : "", Math.abs(euro), Math.abs(cents));
}

/**
 * Types 10, 11 and 12 count as credit notes when the document date is chosen.
 */
private boolean isCreditNoteDocument(int doc_type){
	if(doc_type == 10 
	|| doc_type == 11
	|| doc_type == 12)
		return true;
	else
		return false;
}
}
