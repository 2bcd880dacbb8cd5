package Sam;

import Obtevan.Rdb_log;
import Obtevan.Rdb_log_authorization;
import Obtevan.Rdb_log_tender;
import Obtevan.Rdb_log_voucher;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import json.JsonUtil;

import jwebsocket.ParmVal;
import cyvirel.RTFiscalDocument;
import peldeTra.TenderRecord;

public class TransactionManager implements Cloneable, MsgConstants {
	SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	ArrayList<Customer> customerArray = new ArrayList<Customer>();
	// Keep a local array to control original item levels when "Ritorno Capo in cassa" is selected
	// I save the object state when "Ritorno Capo in cassa" is clicked: if "annullamento" is clicked, I clear the previous array copy
	// otherwise I delete the current pluArray and copy the original one
	ArrayList<Plu> originalPluA = new ArrayList<Plu>(); 
	public Plu[] pluArray = new Plu[Parms.maxItem];
	public TenderRecord[] tenderArray = new TenderRecord[50];
	private Sam_2 g_ws;
	public int tenderCount = 0;
	private int roundTotal = 0;
	private int itemLines = 0;
	public boolean bl_voucher = false;

	public int logVouchers(int sequence, String status, String sz_voucher_id, int voucherValue, String dt_start, String dt_end, int vLayout, Sam_2 ws) {

		// if training modality is on then do not log voucher.
		int mySequence = sequence;
		// In training mode nothing is sent, bl_voucher is left unchanged, and the sequence is
		// returned as given.
		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			SamMain.logger.warning("Voucher not logged in training mode");
			return mySequence;
		}

		SamMain.logger.info("LOG voucher(s):" + status);
		Rdb_log_voucher v = new Rdb_log_voucher();
		v.dt_time_stamp = "'" + ws.T_Manager.getStartOfTransaction() + ".0'";
		v.n0_operator_no = "" + ws.operator_id;
		v.n0_terminal_no = "" + ws.device_id.deviceid;
		v.n0_xact_no = "" + ws.T_Manager.getTransactionNumber();
		// Pre-increment: the voucher row uses sequence + 1, and that number is returned as the
		// last one used.
		v.n0_sequence_no = "" + ++mySequence;

		v.n0_unique_str_no = "" + ws.Store_id;
		v.dt_period_no =  null;
		v.n0_lkup_data_set =  "" + ws.operatorLogIn.getLogo();
		v.sz_voucher_id = quote(sz_voucher_id);
		if (dt_start != null) {
			v.dt_valid_from = quote(dt_start);
		} else {
			v.dt_valid_from = null;
		}
		if (dt_end != null) {
			v.dt_valid_to = quote(dt_end);
		} else {
			v.dt_valid_to = null;
		}

		// Register the customer contacts with the voucher
		if ( customerArray.size() > 0 ) {
			Customer c = customerArray.get(0);
			v.sz_customer_no = quote(c.loyalty[0].sz_code);
			int contactId = BaseElvis.getEmailId(c.contacts);
			if(contactId != -1) { 
				// Empty contact: fall back to the default address
				if ( c.contacts[contactId].sz_contact.length() == 0 ) {
					v.sz_email = new String("voucher@shop.example");
				} else {
					v.sz_email = quote(c.contacts[contactId].sz_contact);
				}
			}
		} else {
			v.sz_customer_no = null;
		}

		v.sz_status = quote(status);
		v.n2_voucher_amount = "" + voucherValue;
		v.n0_voucher_layout_id = "" + vLayout;
		SendYB.execute(20000, JsonUtil.obj2json(v), ws, ws.dbManager, SamMain.pgPool);

		bl_voucher = true;
		return mySequence;
	}

	/**
	 * Returns the value as a quoted SQL string literal
	 */
	private static String quote(String value) {
		// Single quotes are doubled, so O'Neil becomes 'O''Neil'. A null value is turned into the
		// text 'null' by String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	public int log(JsonNode logInfo, Sam_2 ws)
	{
		Date date=new Date();
		String tmp = simpleDateformat.format(date);
		HashMap<String, Integer> tenderList = new HashMap<String, Integer>();

		int sequence = 1; 
		int amount = 0;		
		int countedCash = 0;
		int totalAmount = 0;
		
		TenderRecord tenderRec;
		String value;
		String fieldId;
		Integer fieldAmt = null;

		String[] tmp1;
		String trnscation="";
		String pickupDetails="";
		List <JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
		
		for (JsonNode n:jsonParms) {
			value = n.getStringValue("value");
			fieldId = n.getStringValue("dbField");
			fieldAmt = null;
			if ( value.equals("null")) continue;
			if (! n.getStringValue("hiddenVal").equalsIgnoreCase("null")) {
				// hiddenVal holds a denomination, so value is a count: hiddenVal 50 and value 3
				// give 150. Rows whose value is "null" are skipped, and rows sharing a dbField are
				// summed into one tender.
				int denom = Integer.parseInt( n.getStringValue("hiddenVal") ); 
				amount = denom * Integer.parseInt(value);
			} else {
				amount = Integer.parseInt( value );
			}
			fieldAmt = tenderList.get(fieldId);
			if ( fieldAmt == null ) {
				tenderList.put(fieldId, amount );
			} else {
				tenderList.put(fieldId, amount + fieldAmt.intValue() );
			}
		}	
		
		for (Map.Entry<String, Integer> entry : tenderList.entrySet()) {
			String tmp_tender_id = entry.getKey();
			// Only the text after the last underscore is the tender id, so "tnd_cash_5" is looked
			// up as "5".
			tmp1 = tmp_tender_id.split("_");
			String tender_id = tmp1[tmp1.length - 1];
			tenderRec = ws.accountability.getTender(ws, tender_id);
			if ( tenderRec == null ) {
				MainElvis.logger.severe("ATTENTION! Tender " + tender_id + " not found inside tenders table!");
			}
			amount = entry.getValue();
			// Type 4 drops tenders whose summed amount is 0, so they get no row and use no
			// sequence number.
			if ( ws.accountability.getXactType() == 4 && amount == 0  ) {
				MainElvis.logger.fine("Skipped logging of Tender " + tender_id + 
						" with amount 0");
				continue;
			}
			if (ws.accountability.getXactType() == 2 ||
				ws.accountability.getXactType() == 4 || 
				ws.accountability.getXactType() == 14) {
				// Types 2, 4 and 14 log amounts negated, so 150 becomes -150; totalAmount and the
				// cash drawer update use the signed value.
				amount = amount*-1;
			} 
			totalAmount += amount;
			Rdb_log_tender obteVanTender = new Rdb_log_tender();
			obteVanTender.DT_TIME_STAMP = "'" + tmp  + "'";
			obteVanTender.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanTender.N0_TERMINAL_NO = ws.device_id.deviceid+"";
			obteVanTender.N0_XACT_NO = ws.T_Manager.getTransactionNumber() + "";
			obteVanTender.N0_SEQUENCE_NO = sequence + "";
			obteVanTender.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanTender.DT_PERIOD_NO = "null";
			obteVanTender.N0_LKUP_DATA_SET =ws.operatorLogIn.getLogo()+"";
			// Logs 0 when the tender is unknown; otherwise n0_tender_id_to_log overrides n0_id
			// whenever it is non-zero.
			String idToLog =  tenderRec == null ? "0" : tenderRec.n0_tender_id_to_log != 0 ? ""+tenderRec.n0_tender_id_to_log : ""+ tenderRec.n0_id;
			obteVanTender.N0_TENDER_NO = idToLog + "";
			obteVanTender.N2_AMOUNT = amount + "";
			obteVanTender.SZ_DESCRIPTION = tenderRec == null ? "''" : quote(tenderRec.sz_default_descr);
			obteVanTender.SZ_TENDER_TYPE = tenderRec == null ? "''" : quote(tenderRec.tender_type);
			if (tenderRec != null && tenderRec.tender_type.equalsIgnoreCase("CASH")) {
				countedCash += amount;
			}
			SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws, ws.dbManager, SamMain.pgPool);
			sequence += 1;
		}

		// Only CASH tenders change the drawer total, and negated types lower it.
		int tmpcash = ws.getCashInTheDrawer();
		SamMain.logger.info("CASH IN THE DRAWER: " + tmpcash + " Counted Cash: " + countedCash + " Actually: " + (tmpcash + countedCash));
		tmpcash += countedCash;
		ws.setCashInTheDrawer(tmpcash);

		//End of series of inserts
		//print accountability here
		if(ws.deviceOptions.bl_print_accountability_rcpt && (ws.accountability.getXactType() == 4 || 
				ws.accountability.getXactType() == 2  || 
				ws.accountability.getXactType() == 1 || 
				ws.accountability.getXactType() == 3 || 
				ws.accountability.getXactType() == 14 ||
				ws.accountability.getXactType() == 10)) 
		{
			SamMain.logger.info("Printing accountability receipt...");
			new PrintDeclaration(ws, tenderList, ws.operator_id+ " " + 
					ws.operatorLogIn.theUser.fname + " " + ws.operatorLogIn.theUser.name ,localizeDate(tmp, true,ws),
					ws.store.n0logstorenumber+ " " +ws.store.szdescription, ws.accountability.getXactType());
			ws.T_Manager.logReceipt(false,ws);
			
			// collect the printed lines to return them to the caller
			trnscation+="<br>";
			// The printed receipt lines are joined with <br> so the completion dialog can show
			// them.
			for (int i=0;i<ws.T_Manager.logreceipt.size();i++) {
				trnscation+=ws.T_Manager.logreceipt.get(i)+"<br>";
			}
			MainElvis.logger.info("piuckUpDetails "+trnscation);
			pickupDetails=trnscation;

		}

		// Log the theoretical amounts of the non-cash tenders
		if ( ws.deviceOptions.bl_log_theoretic_amounts &&	// Managed by preference
				ws.accountability.getXactType() == 2 ) {
			String period = Accountability.getStoreOpenPeriodNumber(ws.Store_id, ws); 
			TheoreticAmounts[] ta = ws.accountability.getTheoretical(period, ws);
			if ( ta != null ) {
				for ( int i=0; i < ta.length ; i++ ) {
					// Do not insert theoretic amounts of cash type
					if(! "CASH".equalsIgnoreCase(ta[i].sz_tender_type)) {
						Rdb_log_tender obteVanTender = new Rdb_log_tender();
						obteVanTender.DT_TIME_STAMP = "'" + tmp  + "'";
						obteVanTender.N0_OPERATOR_NO = ws.operator_id + "";
						obteVanTender.N0_TERMINAL_NO = ws.device_id.deviceid+"";
						obteVanTender.N0_XACT_NO = ws.T_Manager.getTransactionNumber() + "";
						obteVanTender.N0_SEQUENCE_NO = sequence + "";
						obteVanTender.N0_UNIQUE_STR_NO = ws.Store_id + "";
						obteVanTender.DT_PERIOD_NO = "null";
						obteVanTender.N0_LKUP_DATA_SET =ws.operatorLogIn.getLogo()+"";

						obteVanTender.N0_TENDER_NO = ta[i].n0_tender_no + "";
						// Theoretic amounts are always logged negated, and their rows keep
						// counting from the last tender sequence.
						obteVanTender.N2_AMOUNT = ta[i].n0_teorico * -1 + "";
						obteVanTender.SZ_DESCRIPTION =  quote(ta[i].sz_description);
						obteVanTender.SZ_TENDER_TYPE =  quote(ta[i].sz_tender_type);
						SendYB.execute(20000, JsonUtil.obj2json(obteVanTender), ws, ws.dbManager, SamMain.pgPool);
						sequence += 1;
					}
				}
			}
		}
		// The end-of-transaction row takes the next free sequence, after all tender and theoretic
		// rows.
		logEot(sequence,ws);
		Rdb_log obteVan = new Rdb_log();
		obteVan.DT_TIME_STAMP_ST = "'" + tmp + "'";
		obteVan.DT_TIME_STAMP_END = "'" + tmp + "'";
		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid+"";
		obteVan.N0_XACT_NO = ws.T_Manager.getTransactionNumber()+"";
		obteVan.N0_UNIQUE_STR_NO = ws.Store_id +"";
		obteVan.N0_TRANS_TYPE = ws.accountability.getXactType()+"";

		// training modality
		if(ws.operatorLogIn.training.equalsIgnoreCase("test"))
			obteVan.BL_TRAINING = "1";
		
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() +"";		
		obteVan.N0_LOGON_OPER_NO =  ws.operator_id + "";
		obteVan.N2_AMOUNT_PRICE = totalAmount+"";
		obteVan.N0_TOT_SOLD_ITEM = "0";
		obteVan.BL_SUSPENDED = "0";
		MainElvis.logger.finest(">>>>>>>>>>> Log Header for accountability");
		SendYB.execute(20000 , JsonUtil.obj2json(obteVan), ws, ws.dbManager, SamMain.pgPool);
		ws.dialogMsg(ws.accountability.getFunctionDescription(),
				ws.lh.getMsg(3064,0) +": "+pickupDetails,"congrats.png");
		// Cleared after the dialog so the next log call does not repeat these lines.
		ws.T_Manager.logreceipt.clear();
		// Type 2 returns -1 and every other type returns 0.
		if(ws.accountability.getXactType() == 2)
		{
			return -1;
		}
		return 0;
	}

	/**
	 * Logs the authorization rows with consecutive sequence numbers
	 * @return the next free sequence number
	 */
	private int logAuthorizations(List<Rdb_log_authorization> array, int sequence, Sam_2 ws) {
		for (Rdb_log_authorization row: array) {
			row.N0_OPERATOR_NO = ws.operator_id + "";
			row.N0_TERMINAL_NO = ws.device_id.deviceid+"";
			row.N0_XACT_NO = getTransactionNumber() + "";
			row.N0_UNIQUE_STR_NO = ws.Store_id +"";
			row.DT_PERIOD_NO = null;
			row.N0_SEQUENCE_NO = sequence + "";
			SendYB.execute(20000 , JsonUtil.obj2json(row), ws, ws.dbManager, SamMain.pgPool);
			sequence +=1;
		}
		return sequence;
	}

	public void logSignOn(Sam_2 ws)
	{
		logEot(1, ws); //nothing to send to central just finish this transaction
		logHeader(7,false,null,false, ws);
	}

	public void logSignOff(Sam_2 ws)
	{
		logEot(1, ws);	//nothing to send to central just finish this transaction
		logHeader(8,false,null,false, ws);
	}

	/**
	 * Re-sells the items saved in originalPluA and re-applies their variants
	 * @throws RemoteException 
	 */
	public void reSendTransactionWithItemPaid(Sam_2 ws) throws RemoteException
	{
		int itemInd = 0;
		// Re-dispatch all items
		for ( Plu p:originalPluA) {
			if ( p.voided ) continue;
			
			// Lines with the 0x80 bit in itemType are not re-sold, but their blChecked is still
			// reset.
			if (( p.itemType & 0x80 ) != 0x80  ) {
				itemInd = ws.sellItem.execute(p.code, 1, false, false, false, false, ws);

				// Bypass preparation printers if ITEM is a DEPOSIT article
				if ( p.n0Kitchen == 100 ) {
					// Relies on sellItem appending the new line at getItemLines()-1.
					ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].itemType = 6;
				}

				ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].n0Kitchen = p.n0Kitchen;
				ws.T_Manager.pluArray[ws.T_Manager.getItemLines()-1].szVariantText = p.szVariantText;
				// The item is sold with quantity 1, and the saved quantity is applied afterwards
				// only when it differs.
				if(p.qty != 1)
					updateItemQty(itemInd, p.qty, ws);	
			}
			p.blChecked = false;
			// We apply the variant if needed
			if (itemInd > 0 ) {
				String szVariant = ws.rgh.checkIfVariantExists(itemInd);
				if(!szVariant.equalsIgnoreCase(" ")) {
					// variant for this plu exists
					JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
							new ParmVal("Id",itemInd), 
							new ParmVal("Applied",true));
					ws.jsonFactory.sendJson ("GUI","CMD_VARIANT_APPLIED",parm, null, null,0, ws);
				}
			}

		}
		// Emptied after re-sending, so the next "Ritorno Capo in cassa" starts from a fresh copy.
		originalPluA.clear();
	}
	
	void printTenderWithRtFormat(Receipt receipt, RTFiscalDocument srtFiscalDocument, long vatAmt, Sam_2 ws) {
		// With a positive net total every payment line is printed; otherwise only change and
		// amount paid are printed.
		if (ws.T_Manager.getNetTotal() > 0) {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalCashAmount(), "Pagamento contante ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalEPayAmount(), "Pagamento Elettronico ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalNoPayAmount(), "Non riscosso ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);
		} else {
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getChangeAmount(), "Resto ", vatAmt, ws);
			receipt.Total(getNetTotal(), srtFiscalDocument.getHeader().getTotalPaidAmount(), "Importo Pagato ", vatAmt, ws);
		}
	}
	
	public void debuggerTenderArray() {
		
		// Nothing is logged when the array is null or no tenders are recorded.
		if ( tenderArray == null || tenderCount == 0  ) return;
		for ( int i = 0 ; i < tenderCount ; i++ ) {
			MainElvis.logger.info("Tender ind[" + i + "] ID[" + tenderArray[i].n0_id + "] Descr[" + tenderArray[i].sz_default_descr + "] Amount[" + tenderArray[i].amount + "]");
		}
		
	}
	
	/**
     * Adds the rounding tender with the rounded amount
     */
    private void insertRoundPayment() {
    	String q_result;
    	TenderRecord[] tndRec;
    	String sql = TenderRecord.queryTenderRounding;

      	// replaceFirst fills only the first occurrence of each placeholder. Its replacement text
      	// is read as a regex replacement, where $ and \ have special meaning.
      	sql = sql.replaceFirst(":<logo>", ""+g_ws.operatorLogIn.getLogo());
    	sql = sql.replaceFirst(":<company>", ""+g_ws.operatorLogIn.getCompany() );
    	sql = sql.replaceFirst(":<store>", ""+g_ws.operatorLogIn.getStore());
    	
        q_result = SendYB.execute(1003, sql, g_ws);
  		// Results shorter than 10 characters are treated as having no rounding tender.
  		if ( BaseElvis.isQueryResultOk(q_result) && q_result.length() >= 10 ) {
 			MainElvis.logger.info("RESULT : " + q_result);
           	tndRec = (TenderRecord[]) BaseElvis.gson.fromJson(q_result, TenderRecord[].class);
           	if ( tndRec == null ) {
           		g_ws.errorManager.exec("SAM", "0009", g_ws);
           		return;
           	}
           	// Only the first returned tender is used, and it carries the whole roundTotal.
           	tndRec[0].amount = roundTotal;
           	addTender(tndRec[0]);
	    } else {
            g_ws.errorManager.exec("SAM", "0014", g_ws);
        }
    }
 
    /**
     * Verify if a trigger voucher is present
     * @return true if yes
     */
    public boolean triggerVoucherPresent() {
    	int e;
    	// Only the first itemLines entries are scanned, and voided lines are ignored; itemType 12
    	// marks a trigger voucher.
    	for (e=0; e < itemLines; ++e) {
			if (pluArray[e].voided) continue;
			if (pluArray[e].itemType == 12) {
				BaseElvis.logger.fine("TRIGGER Voucher present!!!");
				return true;
			}
		}
		BaseElvis.logger.fine("NO TRIGGER Voucher present");
		return false;
    }

    /**
     * Verify if a refund voucher is present
     * @return true if yes
     */
    public boolean refundVoucherPresent() {
    	int e;
    	// Same scan as triggerVoucherPresent, with itemType 4 marking a refund voucher.
    	for (e=0; e < itemLines; ++e) {
			if (pluArray[e].voided) continue;
			if (pluArray[e].itemType == 4) {
				BaseElvis.logger.fine("REFUND Voucher present!!!");
				return true;
			}
		}
		BaseElvis.logger.fine("NO REFUND Voucher present");
		return false;
    }
    
}
