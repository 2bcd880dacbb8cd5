/*
 * Builds an Rdb_log_invoice record from the session's customer, transaction manager and invoice
 * date, and submits it as JSON through SendYB.execute(20000). docToProduce selects the document: 0
 * invoice, 1 credit note for a refunded invoice, 2 DDT, 3 export. For an invoice, PA status and
 * country pick among further variants. The invoice date is first brought to yyyy-MM-dd HH:mm:ss,
 * and API devices or a date matching neither accepted pattern end the constructor with nothing
 * submitted. Text fields are stored already wrapped in single quotes. The helpers look up EU
 * membership, find the first delivery address and compose a PDF path.
 */
package Sam;

import Obtevan.Rdb_log_invoice;

import zenvifen.Addresses;
import zenvifen.BaseElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import json.JsonMessage;
import json.JsonUtil;

public class Invoice_Creditnote implements MsgConstants {
	
	public Invoice_Creditnote(Sam_2 ws, int docToProduce) {
		
		// Device type 28 returns before any GUI message or record is produced.
		if(ws.getDeviceType() == 28) {
			BaseElvis.logger.info("Skipping Invoice_Creditnote for API device!");
			return;
		}
		
		Rdb_log_invoice newInvoice = new Rdb_log_invoice();	
		Date d = null;
		boolean dateFormatOk = false;
		int deliveryId =0;
		
		/* INVOICE Date MUST BE YYYY-MM-DD HH:MM:SS */
		
		
		/* CHIUDI MINI JSON SEGNA CANCELLA PER NOTA DI CREDITO NON PUò USARE TASTIERA */
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);		
		
		ws.jsonFactory.sendJson("GUI","SEARCH_DIALOG_CLOSE",null,null,null,0,ws);		
		
		
		/* CHECK DATE FORMAT FROM INVOICE FUNCTION EXEC */
		ws.invoice_date = ws.invoice_date.replace("T", " ");
		

		try {
			d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ws.invoice_date);
			dateFormatOk = true;
		} catch (ParseException e) {
			BaseElvis.logger.warning("invoice date "+ws.invoice_date+" is not 'yyyy-MM-dd HH:mm:ss' format");
		}
		
		
		// A date-only value is parsed and rewritten with 00:00:00, and ws.invoice_date is
		// overwritten so the timestamp below always has the full form; if neither pattern parses,
		// nothing is submitted.
		if (!dateFormatOk) {
			try {
				d = new SimpleDateFormat("yyyy-MM-dd").parse(ws.invoice_date);
				ws.invoice_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
			} catch (ParseException e) {
				BaseElvis.logger.warning("invoice date "+ws.invoice_date+" is neither 'yyyy-MM-dd' format. Give up!");
				return;
			}
			
		}
		
		
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy");
		
		// d is non-null here because both parse failures have returned; the year comes from the
		// parsed date, not from the string.
		int year2 = Integer.parseInt(df.format(d));
	
		newInvoice.n0_company_id = ws.Company_id;
        newInvoice.n0_logo_id= ws.Logo_id;
        newInvoice.n0_store_id= ws.Store_id;
        // The stored timestamp gets quotes and a ".0" fraction, e.g. a value ending 10:20:30
        // becomes '...10:20:30.0'.
        newInvoice.dt_time_stamp=  "'"+ws.invoice_date+".0'";
        newInvoice.n0_operator_no= ws.operator_id;
        newInvoice.n0_terminal_no = ws.device_id.deviceid;
        newInvoice.n0_xact_no = ws.invoice_xact;
        //TEMPORARY   
        newInvoice.n0_invoice = 99;
        newInvoice.n0_year = year2;
        newInvoice.bl_toprint = true;
        
        newInvoice.sz_invoice_number = "-1";

        deliveryId = getDeliveryId(ws.customer4Invoice.addresses);
        
        /* SELECT DOCUMENT TYPE AND REFUND FILE ID */
       
        if (docToProduce == 0 ) {
        	//INVOICE
        	
        	if((ws.customer4Invoice.n0_customer_type_id == 6) || ws.customer4Invoice.bl_is_pa ) {	
        		
        		// Customer type 6 or the PA flag takes precedence over country and gives document
        		// type 7.
        		newInvoice.sz_filename = "'FATT_PA_ELETT'";
        		newInvoice.n0_document_type = 7;
        		
        		
        	} else {
        		// Country code ITA gives type 3; otherwise an EU code whose country field is not
        		// ITA gives 4 and a non-EU code gives 5, each check running its own geo.country
        		// query. An EU code whose country field is ITA matches neither test, leaving
        		// filename and type unset.
        		if(ws.customer4Invoice.sz_country_code.equalsIgnoreCase("ITA")) {
    	        	  newInvoice.sz_filename = "'FATT_ELETT'";
    	        	  newInvoice.n0_document_type = 3;
    	          } else {
    	          
            	  if(isEUCustomer(ws.customer4Invoice.sz_country_code, ws) && (!ws.customer4Invoice.country.equalsIgnoreCase("ITA"))) {
                   	
                      newInvoice.sz_filename = "'FATT_ELETT_UE'";
                      newInvoice.n0_document_type = 4;
                      
                  }
                  
                  if(!(isEUCustomer(ws.customer4Invoice.sz_country_code, ws))) {
                	  newInvoice.sz_filename = "'FATT_ELETT_EXTRA_UE'";
                	  newInvoice.n0_document_type = 5;
                  } 
    	          }
        	}
            
    	} else if (docToProduce == 1) { 
    		//CREDIT NOTE
    		String refDate = ws.T_Manager.getRefundInvoiceDate();
    		// The refund invoice date is read in database form and shown as dd/MM/yyyy; if it does
    		// not parse, today's date is used.
    		String stringDate = "";
    		SimpleDateFormat itSdf = new SimpleDateFormat("dd/MM/yyyy");
    		SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   		
    		try {
    			Date xactDate = dbSdf.parse(refDate);
    			stringDate = itSdf.format(xactDate);
    		} catch (ParseException e) {
    			Date xactDate = new Date();
    			stringDate = itSdf.format(xactDate);
    			e.printStackTrace();
    		}
    		
    		if((ws.customer4Invoice.n0_customer_type_id == 6) || ws.customer4Invoice.bl_is_pa ) {
    			//E-PA credit note
    			newInvoice.sz_filename = "'NC_PA_ELETT@"+ws.lh.getMsg(51845,0)+": "+ws.T_Manager.getRefundInvoiceNum()+" "+ws.lh.getMsg(51793,0)+" "+stringDate+"'";
    			newInvoice.n0_document_type = 12;
    		} else {
    			newInvoice.sz_filename = "'NC_ELETT@"+ws.lh.getMsg(51845,0)+": "+ws.T_Manager.getRefundInvoiceNum()+" "+ws.lh.getMsg(51793,0)+" "+stringDate+"'";
    			newInvoice.n0_document_type = 10;
    		}
    		
    		
    	} else if (docToProduce == 2) {
    		//DDT
    		
    		  newInvoice.sz_filename = "'DDT'";
	          newInvoice.n0_document_type= 1;
    		
    	} else if (docToProduce == 3) {
    		//EXPORT
    		
    		 newInvoice.sz_filename = "'FATT_ELETT_EXP'";
	          newInvoice.n0_document_type= 6;
    	}
    	
    	
    	BaseElvis.logger.warning("Going to print "+newInvoice.sz_filename);
    	
    	
        //FISCAL ID
        if(ws.customer4Invoice.sz_tax_code!=null) {
        	newInvoice.sz_cf = "'"+ws.customer4Invoice.sz_tax_code+"'";
        } else {
            newInvoice.sz_cf = null;        	
 
        }
        
        // A PA customer whose CUP code is longer than 5 characters gets 'PA' plus the VAT number;
        // any other PA customer uses the tax code, and non-PA customers use the VAT number or
        // null.
        if(ws.customer4Invoice.bl_is_pa) {
        	if(ws.customer4Invoice.sz_cup_code != null && ws.customer4Invoice.sz_cup_code.length() >5) {
        		newInvoice.sz_piva = "'PA"+ws.customer4Invoice.sz_vat_number+"'";
        	} else {
        		newInvoice.sz_piva = "'"+ws.customer4Invoice.sz_tax_code+"'";
        	}
        } else {
        	if(ws.customer4Invoice.sz_vat_number != null) {
        		newInvoice.sz_piva = "'"+ws.customer4Invoice.sz_vat_number+"'";
        	} else {
        		newInvoice.sz_piva = null;
        	}
        }
        	
        BaseElvis.logger.info("BEFORE n0_customer_id  "+newInvoice.n0_customer_id);
        
        // The customer id is stored twice: as a quoted '#CUSTID#<id>' marker and as the plain
        // number.
        newInvoice.sz_cust_id = "'#CUSTID#"+ws.customer4Invoice.n0_id+"'";
        newInvoice.n0_customer_id= ws.customer4Invoice.n0_id;

        BaseElvis.logger.info("AFTER n0_customer_id  "+newInvoice.n0_customer_id);
        newInvoice.bl_scontrino_parlante= false;
        // Both Java null and the text "null" in any case leave CIG empty; the constant-first
        // equalsIgnoreCase keeps a null code from throwing. CUP below follows the same rule.
        if(("null".equalsIgnoreCase(ws.T_Manager.getCig_code())) || ws.T_Manager.getCig_code() == null) {
        	newInvoice.sz_cig = null;
        } else {
        	newInvoice.sz_cig = "'"+ws.T_Manager.getCig_code()+"'";
        }
				
		
		if(("null".equalsIgnoreCase(ws.T_Manager.getCup_code())) || ws.T_Manager.getCup_code() == null) {
			newInvoice.sz_cup = null;
		}  else {
			newInvoice.sz_cup = "'"+ws.T_Manager.getCup_code()+"'";
		}
			
		newInvoice.sz_td = null;
		
		newInvoice.n0_reason= 0;
		
		if(ws.T_Manager.isDdtWithoutAmounts()) {
			newInvoice.bl_hide_amounts = true;
		} else {			  	
			newInvoice.bl_hide_amounts= false;
		}
		
		// When invoices are not printed in the receipt, an INFO_DIALOG_CLOSE message is built
		// before submission.
		if(!Parms.invoiceInReceipt) {
			new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null,null,null,null,0,null, ws);
		}
		
		// The record is serialized with JsonUtil.obj2json, so the quoted strings go out as they
		// are.
		SendYB.execute(20000, JsonUtil.obj2json(newInvoice), ws);

	}
	
	
	/**
	 * String.format runs before the placeholders are replaced, so a % in fatt or pa is never read
	 * as a format code; e.g. fatt "FE", pa "PA", invoice 42 and store 7 give
	 * "fatturaElettronica/7/FE_PA_<today ddMMyyyy>_000042.pdf".
	 */
	public String SetInvoiceName(String fatt, String pa,int n0_invoice, int n0_store_id) {
		SimpleDateFormat ddmmyyyy = new SimpleDateFormat("ddMMyyyy");
		String invDate = ddmmyyyy.format(new Date());
		String fname = String.format("fatturaElettronica/"+n0_store_id+"/:<fatt>_:<pa>_%s_%06d.pdf", invDate,n0_invoice);
		fname = fname.replace(":<fatt>", fatt);
		fname = fname.replace(":<pa>",pa);
		return fname;
	}
	
	
	// =================================================================================================================================================
	// isEUCustomer
	//
	//ritorna vero se il paese con il codice istat indicato è nell'UE
	//
	// =================================================================================================================================================
	
	 public boolean isEUCustomer(String istat, Sam_2 ws) {
		
		// single quotes in the code are doubled so the SQL literal stays closed
		String istatLiteral = istat == null ? null : istat.replace("'", "''");
		// Returns true only when the single selected value comes back as "t" in any case; any
		// other text gives false.
		String query = "SELECT bl_is_eu FROM geo.country" +
                " WHERE sz_istat_code  = '"+istatLiteral+"'"+
                " LIMIT 1";
		
		BaseElvis.logger.info("QRY:"+query);
		
		String result = SendYB.execute(1002, query, ws);
		BaseElvis.logger.info("RES:"+result);
		if (result.equalsIgnoreCase("t")) {
			return true;
		}
		
		return false;
		
	}
	// =================================================================================================================================================
	// getDeliveryId
	//
	//ritorna l'indice del primo indirizzo di tipo 1, -1 se non presente
	//
	// =================================================================================================================================================
		
		public int getDeliveryId(Addresses[] add) {
			// Gives the index of the first address with type 1, e.g. types [2, 1, 1] give 1; a
			// null array or no match gives -1.
			if(add == null) {
				return -1;
			}
			if(add != null) {
				for(int i=0;i<add.length;i++) {
					if(add[i].n0_address_type == 1) {
						return i;
					} 
				}
				return -1;
			} else {
				return -1;
			}
			
		}  

}
