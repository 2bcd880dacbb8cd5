/*
 * Builds the fixed-width footer records of one invoice and appends them to a local text file named
 * after the invoice number. All work starts in the constructor, which calls
 * writeToSambaAndLocalFile. That method writes a header record (type 01), one VAT record (02) per
 * InvoiceVat entry, a totals record (03) and a customer record (06), each ending in CRLF and
 * starting with the zero-padded store id, the record type and the document code. Each VAT record
 * gets its law references from getCommaAndArt, one query per entry. The open stream lives in the
 * PF_fos and PF_file fields, which are reset to null after each write so the next call reopens the
 * file.
 */
package invoice;

import Obtevan.Rdb_log_invoice;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.SendYB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PiedeFattura {
	
	/**
	 * Shared by the write loop: null in either field means the file must be opened again before
	 * writing.
	 */
	public FileOutputStream PF_fos=null;
	public File PF_file=null;
	
	/**
	 * Overwritten for every VAT entry, so after a write it holds the lookup result of the last
	 * entry, or null.
	 */
	public VatTaxRates vatTaxRate; 
		
	/**
	 * The file name or null that the write returns is dropped here, so a failed write shows only
	 * in the log.
	 */
	public PiedeFattura(Rdb_log_invoice inv, Customer cust, int document_type, InvoiceVat[] vatArray, int invoiceTotal, int invoiceDiscount, int invoiceTotalPayments){
		// write fattura to file
		writeToSambaAndLocalFile(inv, document_type, cust, invoiceTotal, invoiceDiscount, invoiceTotalPayments, vatArray);
	}

	// writes invoice footer records to the local data-collect/pf folder
	private String writeToSambaAndLocalFile(Rdb_log_invoice inv, int document_type, Customer cust,int invoiceTotal,int invoiceDiscount,int invoiceTotalPayments, InvoiceVat[] vatArray){
		
		// Allows two retries, three attempts in all: retry-- > 0 holds for 2 and 1, then fails at
		// 0 and the method returns null.
		int retry=2;
		
		String fname=null, fnameWin=null;
		String data="", data1 = "", data2 ="";
		
		// local vars
		String rag1, rag2, custAddress,pIvaWithoutChar;
		int codAlgoritmo=0; // non viene salvato
		boolean errorOccurred = false;
		boolean sambaCallOk = false;
		// Relative path, resolved against the process working directory.
		File pfDir = new File("data-collect/pf");
		String docType = "";
		// Index into cust.addresses used for every address field below.
		int deliveryId = BaseElvis.getDeliveryId(cust.addresses); 
		rag1 = "";
		rag2 = "";
		// Written into each VAT record; the credit-note types 10 and 12 switch it to a minus sign.
		String vatSign = " ";
		pIvaWithoutChar = "";
		String store = inv.n0_store_id+"";
		// String concatenation turns any null part into the text null.
		custAddress = new String((cust.addresses[deliveryId].sz_route + " " + cust.addresses[deliveryId].sz_street_number + " " + cust.addresses[deliveryId].sz_postal_code + " " + cust.addresses[deliveryId].sz_locality));
		
		// mkdir creates only the pf level, so data-collect must already exist for it to succeed.
		if(!pfDir.exists()){
			pfDir.mkdir();
		}
		
		fname = String.format("data-collect/pf/PF_%s.txt",inv.sz_invoice_number);
		fnameWin = String.format("PF_%s.txt",inv.sz_invoice_number);
		
		// Any other document_type leaves docType empty, which the %3s fields write as three
		// spaces.
		if (document_type == 3) docType = "FAT";
		if (document_type == 10) {docType = "NAC"; vatSign = "-"; }
		if (document_type == 7) docType = "FAP";
		if (document_type ==12) {docType = "NAP"; vatSign = "-"; }
		if (document_type == 1) docType = "DDT";
		
		SimpleDateFormat fullDateFmt = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();
		String deffDate;
		
		Calendar cal = Calendar.getInstance(); // create calendar
		
		Date originalDate;
		try {
			// parse reads a leading dd/MM/yyyy and ignores trailing text such as a time; an
			// unparseable stamp is logged and replaced by the current date.
			originalDate = (Date)fullDateFmt.parse(inv.dt_time_stamp);
		} catch (ParseException e) {
			BaseElvis.logger.severe("Error parsing original date ("+inv.dt_time_stamp+"), setting to current");
			originalDate = new Date();
		}
		cal.setTime(originalDate); // set calendar to original date
		cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE)));
		Date myDate = cal.getTime(); // get back a Date object
		
		// Only day, month and year survive, in exactly ten characters.
		deffDate = fullDateFmt.format(myDate);
		
		if(cust.sz_company_name!=null){
			// The trimmed name is stored back into the caller's Customer.
			cust.sz_company_name = cust.sz_company_name.trim();
			// Names up to 30 chars go whole into rag1; longer ones split at index 29, e.g. 45
			// chars give 29 in rag1 and 16 in rag2, and rag2 is not cut to 30.
			if(cust.sz_company_name.length()<=30){
				rag1 = cust.sz_company_name;
				rag2 = "";
			}else{
				rag1 = cust.sz_company_name.substring(0, 29);
				rag2 = cust.sz_company_name.substring(29, cust.sz_company_name.length());
			}
		}
		else{
			rag1 = "";
			rag2 = "";
		}
		
		// fill the vat field
		if(cust.sz_vat_number!=null){
			// A leading two-letter country prefix is dropped, so "IT01234567890" becomes
			// "01234567890". A value shorter than two chars is kept as it is.
			pIvaWithoutChar = (cust.sz_vat_number.length() >= 2 && cust.sz_vat_number.substring(0, 2).matches("^[a-zA-Z]*$") ? cust.sz_vat_number.substring(2, cust.sz_vat_number.length()) : cust.sz_vat_number);
		}	
		
		// Keeps only digits, so FA-00123/B gives 00123, padded below to 000123; more than six
		// digits are written whole and widen the record.
		String numberOnly = inv.sz_invoice_number.replaceAll("[^0-9]", "");
		
		//first line:
		data1 = String.format("%6s",store);
		// Zero-pads the store id to six places, e.g. 42 becomes 000042.
		data1 = data1.replace(" ", "0");
		BaseElvis.logger.finest("data ("+data1+")");
		// Record type 01: the header.
		data1 += "01";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%3s",docType);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "00";
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%6s",numberOnly);
		data2 = data2.replace(" ", "0");
		data1 += data2;
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "00";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%10s",deffDate);
		BaseElvis.logger.finest("data ("+data1+")");
		// Space-padded here, while the customer record zero-pads the same id; a null id is written
		// as the text null.
		data1 += String.format("%8s",inv.sz_cust_id);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%3s",cust.sz_ade_payment_code);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "00";
		BaseElvis.logger.finest("data ("+data1+")");
		// The invoice date fills this second date field too.
		data1 += String.format("%10s",deffDate);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "N";
		BaseElvis.logger.finest("data ("+data1+")");
		// Blank when the customer has no VAT number, since pIvaWithoutChar starts empty; longer
		// values are not cut to 11.
		data1 += String.format("%11s",pIvaWithoutChar);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%16s",cust.sz_tax_code);
		BaseElvis.logger.finest("data ("+data1+")");
		// Every record ends in CRLF whatever the platform.
		data1 += "\r\n";
		data = data1;

		
		// An empty vatArray yields no type 02 records.
		for(int i=0; i<vatArray.length; i++){	
		
			

			// Queries the database once per entry, even when entries share a tax code.
			vatTaxRate = getCommaAndArt(vatArray[i].n0_tax_code);
			
			// A failed lookup or a null column leaves the field blank.
			String artLaw = (vatTaxRate == null || vatTaxRate.sz_art_law == null) ? "" : vatTaxRate.sz_art_law;
			String commaLaw = (vatTaxRate == null || vatTaxRate.sz_comma_law == null) ? "" : vatTaxRate.sz_comma_law;
			
			//vat lines (for each vat tax-code)
			data1 = String.format("%6s",store);
			data1 = data1.replace(" ", "0");
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += "02";
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += String.format("%3s",docType);
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += "00";
			BaseElvis.logger.finest("data ("+data1+")");
			data2 = String.format("%6s",numberOnly);
			data2 = data2.replace(" ", "0");
			data1 += data2;
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += "00";
			BaseElvis.logger.finest("data ("+data1+")");
			// Integer division drops the remainder, so 2250 is written as 22, right-aligned in
			// four columns.
			data1 += String.format("%4s", (vatArray[i].n3_vat_percentage / 100)+"");
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += String.format("%3s",artLaw);
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += String.format("%2s",commaLaw);
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += String.format("%1s",vatSign);
			BaseElvis.logger.finest("data ("+data1+")");
			// Taxable amount is sold minus VAT, e.g. 12200 - 2200 = 10000, written as 0000010000;
			// a negative value keeps its sign after the zeros, so -500 gives 000000-500.
			data2 = String.format("%10s",(vatArray[i].n2_sold_amount - vatArray[i].n2_vat_amount)+"");
			data2 = data2.replace(" ", "0");
			data1 += data2;
			BaseElvis.logger.finest("data ("+data1+")");
			data2 = String.format("%10s",vatArray[i].n2_vat_amount+"");
			data2 = data2.replace(" ", "0");
			data1 += data2;
			BaseElvis.logger.finest("data ("+data1+")");
			data1 += "\r\n";
			data += data1;
		}
		
		//penultimate line (payments)
		data1 = String.format("%6s",store);
		data1 = data1.replace(" ", "0");
		BaseElvis.logger.finest("data ("+data1+")");
		// Record type 03: totals and payments.
		data1 += "03";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%3s",docType);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "00";
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%6s",numberOnly);
		data2 = data2.replace(" ", "0");
		data1 += data2;
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "00";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%10s",deffDate);
		BaseElvis.logger.finest("data ("+data1+")");
		// invoiceTotal fills both the provisional and the final total fields; the discount written
		// between them changes neither.
		data2 = String.format("%10s",invoiceTotal+"");
		data2 = data2.replace(" ", "0");
		data1 += data2; //prov tot
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%10s",invoiceDiscount+"");
		data2 = data2.replace(" ", "0");
		data1 += data2; //abb
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%10s",invoiceTotal+"");
		data2 = data2.replace(" ", "0");
		data1 += data2; //tot
		BaseElvis.logger.finest("data ("+data1+")");
		// Always a blank sign, even for credit notes, unlike the VAT records.
		data1 += " "; //segno
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%10s",invoiceTotalPayments+"");
		data2 = data2.replace(" ", "0");
		data1 += data2; //tot pag
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "\r\n";
		data += data1;
		
		//last line (costumer info)
		data1 = String.format("%6s",store);
		data1 = data1.replace(" ", "0");
		BaseElvis.logger.finest("data ("+data1+")");
		// Record type 06 carries no invoice number; it is keyed by the customer id instead.
		data1 += "06";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%3s",docType);
		BaseElvis.logger.finest("data ("+data1+")");
		data2 = String.format("%8s",inv.sz_cust_id);
		// Zero-padded to eight places, e.g. 517 becomes 00000517.
		data2 = data2.replace(" ", "0");
		data1 += data2;
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%30s", rag1); // rag.soc.1
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%30s", rag2); // rag.soc.2
		BaseElvis.logger.finest("data ("+data1+")");
		// Postal code and locality appear here and again in their own fields; %40s pads but does
		// not cut, so a longer address shifts every later column.
		data1 += String.format("%40s", custAddress);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%5s",cust.addresses[deliveryId].sz_postal_code);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%20s",cust.addresses[deliveryId].sz_locality);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%30s",cust.addresses[deliveryId].sz_area_level_3);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%2s",cust.sz_provincia);
		data1 += String.format("%11s",pIvaWithoutChar);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += String.format("%16s",cust.sz_tax_code);
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "N";
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "0000"; //tipo codice PA
		BaseElvis.logger.finest("data ("+data1+")");
		data1 += "\r\n";
		data += data1;
		
		
		// save to local file
		
		
		while (true) {
			try{
				// ensure that the file is there before opening it or create a new one if it doesn not exist 
				if(PF_file == null || PF_fos == null){
					PF_file = new File(fname);
					PF_file.setWritable(true, false);
					// Opened in append mode, so writing the same invoice number twice puts two
					// sets of records in one file; the stream creates the file when it is missing.
					PF_fos = new FileOutputStream(PF_file,true);
					if(!PF_file.exists()){
						PF_file.createNewFile();
					}
				}
				// print data to file
				byte[] bytesArray = data.getBytes();
				BaseElvis.logger.info("\n"+data);
				PF_fos.write(bytesArray);
				PF_fos.flush();
				
				// close file
				PF_fos.close();
				PF_file = null;
				PF_fos = null;
				errorOccurred=false;
			}
			catch (IOException ioe) {
				
				BaseElvis.logger.logException(ioe);
				
				// Closes a half-opened stream before dropping it; a failure while closing is only
				// logged.
				if (PF_fos != null) {
					try { PF_fos.close(); } catch (IOException closeEx) { BaseElvis.logger.logException(closeEx); }
				}
				PF_file=null;
				PF_fos=null;
				
				errorOccurred = true;
				// Restarts the loop while attempts remain; otherwise falls through to return null.
				if(retry-- > 0){
					continue;
				}
			}
			// Every pass that is not retried ends here, so the loop never runs again after a
			// success.
			if (errorOccurred) {
				return null;
			}
			else return fname;
		}
	}
	
	/**
	 * Returns the sz_art_law and sz_comma_law of the vat_tax_rates row whose id is n0TaxCode, or
	 * null when the query result is not ok; the result is parsed with Gson as a JSON array and
	 * only its first row is used.
	 */
	public VatTaxRates getCommaAndArt(int n0TaxCode){	
		String qry;
		String result;
		VatTaxRates vatTaxRate = null;
		
		// The id is an int, so the concatenated SQL can hold only its digits and sign.
		qry = "SELECT sz_art_law, sz_comma_law from elvispos.vat_tax_rates WHERE n0_id="+n0TaxCode;
		BaseElvis.logger.finest("QRY:"+qry);
		result = SendYB.execute(1008, qry, null);
		BaseElvis.logger.finest("RES:"+result);
		
		InvoiceStore st=null;
		if(BaseElvis.isQueryResultOk(result)){
			VatTaxRates[] vatTaxRates = BaseElvis.gson.fromJson(result,VatTaxRates[].class);
			vatTaxRate = vatTaxRates[0];
		}
		return vatTaxRate;
	}
	
}
