package Sam;

import Obtevan.Rdb_log_gift_item;
import Obtevan.Rdb_log_info;
import Obtevan.Rdb_log_item;
import Obtevan.Rdb_log_receipt;
import Obtevan.Rdb_log_ref_item;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.NewReceiptLines;
import zenvifen.SendYB;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import peldeTra.ReturnPoints;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {

	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	ArrayList<Customer> customerArray = new ArrayList<Customer>();
	public HashSetValuedHashMap <Integer, ReturnPoints>elvisReturnPoints=new HashSetValuedHashMap<Integer, ReturnPoints>();

	public Plu pluArray[] = new Plu[Parms.maxItem];
	public TenderRecord tenderArray[] = new TenderRecord[50];
	private Sam_2 g_ws;
	private String szStartOfTransaction;
	public int tenderCount = 0;
	public ArrayList<NewReceiptLines> logreceipt = new ArrayList<NewReceiptLines>();
	private int returnedPoints = 0;
	private int itemLines = 0;
	public HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();

	public int logItem(Plu iplu, int codeId, int sequence, Sam_2 ws) {
		// create object structure for data
		Rdb_log_item itm = new Rdb_log_item();

		// local vars
		String isRefund = "0";
		int extendedPrice=0;
		int mySequence=sequence;

		// convert object properties to types for data relevant to this function
		extendedPrice = iplu.qty * iplu.price;

		if (iplu.refund)
			isRefund = "1";

		// Start processing function
		// Insert to rdb_log_item
		itm.DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";

		itm.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		itm.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		itm.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		itm.N0_SEQUENCE_NO = String.valueOf(++mySequence);
		itm.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		itm.DT_PERIOD_NO = null;
		itm.N0_LKUP_DATA_SET = String.valueOf(ws.operatorLogIn.getLogo());
		itm.N0_ITEM_ID = String.valueOf(codeId);
		itm.SZ_ITEM_REF_NO = quoteLiteral(iplu.codeToLog != null ? iplu.codeToLog : iplu.code);
		itm.SZ_DESCRIPTION = quoteLiteral(iplu.descr);
		itm.N2_AMOUNT_PRICE = String.valueOf(iplu.price); // unit price, not extended price
		itm.N0_QUANTITY = String.valueOf(iplu.qty);
		itm.N2_ORIG_PRICE = String.valueOf(iplu.origprice);

		itm.N2_DISC_PRICE = String.valueOf(iplu.price);
		itm.N2_EXT_PRICE = String.valueOf(extendedPrice);
		itm.BL_RETURN = isRefund;
		itm.BL_ALLOW_TOT_PROM = iplu.discountable?"1":"0";
		itm.N0_DEPARTMENT_NO = iplu.dept;
		itm.BL_VOIDED = iplu.voided?"1":"0";
		itm.BL_VOIDABLE = iplu.voided?"0":"1";
		itm.BL_SCANNED_ITEM = iplu.isScannedItem()?"1":"0";

		if(iplu.itemType == 7) {
			itm.BL_DEPARTMENT = "1";
		}

		itm.SZ_ITEM_LABEL = quoteLiteral(iplu.code);

		if(iplu.sz_menu_code != null) {
			String alternativeCodeQuery = "SELECT n0_alternative_code FROM restaurant.menu_category "
					+ "WHERE n0_category_id = " + iplu.n0_category_id
					+ " AND n0_alternative_code IS NOT NULL";
			SamMain.logger.info("EXECUTING : " + alternativeCodeQuery);

			String alternativeCode = SendYB.execute(1002, alternativeCodeQuery, ws);

			if (BaseElvis.isQueryResultOk(alternativeCode)) {
				itm.SZ_ITEM_LABEL = quoteLiteral(alternativeCode);
			}
		}


		itm.N0_UOM_CODE = String.valueOf(iplu.n0_unit_type);
		itm.N0_REASON_CODE = String.valueOf(iplu.n0reasonCode);
		itm.N0_TAX_RATE = iplu.vat;
		itm.N0_TAX_CODE = String.valueOf(iplu.vatcode);
		if (! iplu.weightflg && ! iplu.bl_scanner_scale_chk){
			if (iplu.weight > 0)
				itm.N0_WEIGHT = String.valueOf(iplu.weight);
		} else {
			itm.N0_WEIGHT = String.valueOf(iplu.weight);
			itm.N3_ORIG_WEIGHT = String.valueOf(iplu.n3_orig_weight);
			itm.N3_TARE = String.valueOf(iplu.n0_tare);
		}

		itm.BL_NO_TICKET_PAY = "0";
		itm.BL_EF_SUP_CPN_DISC = "0";
		if(!iplu.ticket_payable) {
			itm.BL_NO_TICKET_PAY = "1";
		}
		itm.BL_EN_AUTO_PROM = iplu.discountable?"1":"0";
		if(iplu.exclude_bolloni) {
			itm.BL_EF_SUP_CPN_DISC = "1";
		}
		itm.N0_LABEL_TYPE = String.valueOf(iplu.itemType);

		if(iplu.itemType == 14) {
			itm.SZ_MULTIPACK_BARCODE = iplu.sz_multipack_barcode;
		}
		if (iplu.itemType == 13) {
			itm.N2_ORIG_PRICE = String.valueOf(iplu.comboItemPrice);
		}
		itm.BL_LABEL_NOT_FOUND = String.valueOf(iplu.notFound);


		if (!iplu.giftItemAction.equalsIgnoreCase("DIRECT_DELIVERY")) {
			itm.N0_BOOKED_POINTS = "" + iplu.points + "";
		} else {
			itm.N0_BOOKED_POINTS = "0";
		}
		itm.BL_NOT_REFUNDABLE = iplu.notrefundable?"1":"0";

		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		// Insert to rdb_log_discounts for total discounts
		if (iplu.refund)
			mySequence = ws.pim.hp.logRefundDiscounts(codeId, iplu.itemidforreturn, mySequence, iplu.qty, ws);
		else
			mySequence=ws.pim.hp.logDiscounts(codeId, mySequence, iplu.qty, ws);
		return mySequence;
	}

	public void logReceipt(boolean realStartofTransaction, Sam_2 ws) {
		Rdb_log_receipt ii = new Rdb_log_receipt();
		String entireReceiptLines="";
		if(logreceipt.size()==0)
		{
			SamMain.logger.warning("No lines printed! rdb_log_receipt record is not logged to avoid stager exception.");
			return;
		}
		if (realStartofTransaction)
		{
			ii.DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";
		}
		else
		{
			date = new Date();

			ii.DT_TIME_STAMP = "'" + simpleDateformat.format(date) + "'";
		}

		ii.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		ii.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		ii.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		ii.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		ii.DT_PERIOD_NO = null;
		ii.j_receipt_lines="";
		for (int i = 0; i < logreceipt.size(); i++) {
			if (i == 0)
				entireReceiptLines+="[";
			if (i == logreceipt.size()-1)
				entireReceiptLines += "{\"id\":"+i+",\"val\":\"" + logreceipt.get(i).val + "\",\"type\":\""+logreceipt.get(i).type+"\"}]";
			else
				entireReceiptLines += "{\"id\":"+i+",\"val\":\"" + logreceipt.get(i).val + "\",\"type\":\""+logreceipt.get(i).type+"\"},";

		}
		entireReceiptLines=entireReceiptLines.replace("'", "''");
		ii.j_receipt_lines = "'" +entireReceiptLines+ "'";
		SamMain.logger.info("obteVanReceipt.DT_TIME_STAMP : " + ii.DT_TIME_STAMP);
		SamMain.logger.info("obteVanReceipt.N0_OPERATOR_NO : " + ii.N0_OPERATOR_NO);
		SamMain.logger.info("obteVanReceipt.N0_TERMINAL_NO : " + ii.N0_TERMINAL_NO);
		SamMain.logger.info("obteVanReceipt.N0_XACT_NO : " + ii.N0_XACT_NO);
		SamMain.logger.info("obteVanReceipt.N0_UNIQUE_STR_NO : " + ii.N0_UNIQUE_STR_NO);
		SamMain.logger.finest("obteVanReceipt.j_receipt_lines : " + ii.j_receipt_lines);

		SendYB.execute(20000, JsonUtil.obj2json(ii), ws, ws.dbManager, SamMain.pgPool);
	}

	public int logGiftItem(Plu iplu, Customer customer, int sequence, Sam_2 ws) {
		// create object structure for data
		Rdb_log_gift_item itm = new Rdb_log_gift_item();

		// local vars
		int extendedPrice=0;
		int mySequence=sequence;
		String isRefund="0";

		// convert object properties to types for data relevant to this function
		extendedPrice = iplu.qty * iplu.price;

		// Start processing function
		// Insert to rdb_log_gift_item
		itm.dt_time_stamp="'" + this.szStartOfTransaction + ".0'";

		itm.n0_operator_no = String.valueOf(ws.operator_id);
		itm.n0_terminal_no = String.valueOf(ws.device_id.deviceid);
		itm.n0_xact_no = String.valueOf(this.getTransactionNumber());
		itm.n0_sequence_no = String.valueOf(++mySequence);
		itm.n0_unique_str_no = String.valueOf(ws.Store_id);
		itm.dt_period_no = null;

		itm.n0_points = "" + iplu.points + "";
		itm.n0_contribution = "" + iplu.qty * iplu.contribution + "";

		itm.sz_customer_no = quoteLiteral(customer.loyalty[0].sz_code.trim());

		itm.sz_gift_item_code = quoteLiteral(iplu.code.trim());
		itm.sz_gift_item_descr = quoteLiteral(iplu.descr.trim());

		itm.sz_action = quoteLiteral(iplu.giftItemAction);

		itm.n0_dept_id = quoteLiteral(iplu.dept);
		itm.n0_vat_id = "'" + iplu.vatcode +"'";

		itm.n0_campaign_id = "'" + iplu.campaign + "'";
		itm.sz_host_campaign_id = "'" + iplu.campaign + "'";
		itm.n0_initiative_id = "'" + iplu.initiative + "'";
		
		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		return mySequence;

	}

	int logItemInfo(int sequence, int codeId, int dataType, String infoData, Sam_2 ws) {

		Rdb_log_info log = new Rdb_log_info();

		log.DT_TIME_STAMP ="'" + this.szStartOfTransaction + ".0'";
		log.N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		log.N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		if( g_ws.getDeviceType() == 17 )
		{
			log.N0_XACT_NO = String.valueOf(this.getComandaOrigXact());
		}
		else
		{
			log.N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		}
		log.N0_SEQUENCE_NO = String.valueOf(sequence);
		log.N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);
		log.DT_PERIOD_NO = null;
		log.N0_ITEM_ID = String.valueOf(codeId);
		log.N0_INFO_DATA_TYPE = String.valueOf(dataType);
		log.SZ_INFO_DATA =  quoteLiteral(infoData);

		SendYB.execute(20000, JsonUtil.obj2json(log), ws, ws.dbManager, SamMain.pgPool);

		return sequence++;

	}

	int logRefundItem(Plu iplu, int sequence, Sam_2 ws) {
		int localSeq=sequence;
		// create object structure for data
		Rdb_log_ref_item itm = new Rdb_log_ref_item();

		// local vars
		String price="";

		// convert object properties to types for data relevant to this function
		price = new StringBuilder().append(iplu.price < 0 ? iplu.price * -1
				: iplu.price).toString();

		// Start processing function
		// Insert to rdb_log_ref_item
		itm.DT_TIME_STAMP = "'" + ws.returnXact.date + ".0'";
		itm.N0_TERMINAL_NO = String.valueOf(ws.returnXact.pos);
		itm.N0_XACT_NO = String.valueOf(ws.returnXact.xact);
		itm.N0_UNIQUE_STR_NO = String.valueOf(ws.returnXact.store);
		itm.SZ_ITEM_REF_NO = "'" + String.valueOf(iplu.itemidforreturn) + "'"; // Sending item ref id in return time
		itm.SZ_DESCRIPTION = quoteLiteral(iplu.descr);
		itm.N2_AMOUNT_PRICE = String.valueOf(price);
		itm.N0_QUANTITY = String.valueOf(iplu.qty);
		itm.N0_REASON_CODE = String.valueOf(iplu.n0reasonCode);
		itm.REFBY_DT_TIME_STAMP = "'" + this.szStartOfTransaction + ".0'";
		itm.REFBY_N0_OPERATOR_NO = String.valueOf(ws.operator_id);
		itm.REFBY_N0_TERMINAL_NO = String.valueOf(ws.device_id.deviceid);
		itm.REFBY_N0_XACT_NO = String.valueOf(this.getTransactionNumber());
		itm.REFBY_N0_SEQUENCE_NO = String.valueOf(++localSeq);
		itm.REFBY_N0_UNIQUE_STR_NO = String.valueOf(ws.Store_id);

		SendYB.execute(20000, JsonUtil.obj2json(itm), ws, ws.dbManager, SamMain.pgPool);

		SamMain.logger.info("returnedPoints: " + returnedPoints +  " customerArray.size: " + customerArray.size());
		if ((returnedPoints != 0) && customerArray.size() > 0){
			int returnOfPoints=returnedPoints;
			if (elvisReturnPoints.size()!=0){
			ReturnPoints retp;
			Collection <ReturnPoints> p=elvisReturnPoints.get(iplu.itemidforreturn);
			Iterator <ReturnPoints> iterator =p.iterator();
			while (iterator.hasNext()){
				retp=iterator.next();

				this.setCampaignIdToLog(retp.campaign);
				this.setInitiativeIdToLog(retp.initiative);

			if ((retp.points>returnOfPoints)  ){
				retp.points=returnOfPoints;
				returnOfPoints=0;
			}
			else{

				returnOfPoints-=retp.points;

			}
			ws.T_Manager.logCustAccount(customerArray.get(0), "MINUS", "COUNTERS", "points",retp.points, "", ++localSeq, ws);
			if (returnOfPoints==0)
			break;}//while
			}

		}//if (returnedPoints != 0)

		return localSeq;
	}

	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private String getDeptDescr(String deptNo, Sam_2 ws) {
		String query = "select sz_default_descr from elvispos.departments where n0_dept_id = " + deptNo;
		String q_result = SendYB.execute(1002, query, ws, ws.dbManager, SamMain.pgPool);

		if (BaseElvis.isQueryResultOk(q_result)) {
			return q_result;
		}
		return "SCONOSCIUTO (" + deptNo + ")";
	}

	private void writeHardTotals(Sam_2 ws) {
		new HardTotals("_HTINFO", ws.lh.getMsg(50249, 0) + ws.Pos_id + ws.lh.getMsg(50227, 0) + ws.getStoreDescr(ws.Store_id) + " (" + ws.Store_id + ")", 0, ws);
		new HardTotals(ws.lh.getMsg(50118, 0), ws.operatorLogIn.getOperator() + "", this.getRunningTotal() - this.getTotalDiscount() - this.getDiscItemSum(), ws);
		HashMap<String, Integer> hm = new HashMap<String, Integer>();
		for (int i = 0; i < itemLines; i++) {
			Plu p = pluArray[i];
			int price = p.price;
			String dept = "(" + p.dept + ") " + getDeptDescr(p.dept, ws);
			if (!p.voided && p.itemType != 3 && price != 0) {
				try {
					Integer total = hm.get(dept);
					if (total == null)
						total = 0;
					int intValue = total;

					total = intValue + (price * p.qty - ws.pim.hp.getDiscountsForThisEntry(i + 1, 8, 0, false));

					hm.put(dept, total);
				} catch (Exception e) {
					// an entry whose total cannot be computed is left out
				}
			}
		}
		for (String s : hm.keySet()) {
			new HardTotals(ws.lh.getMsg(51803, 0), s, hm.get(s), ws);
		}

		Set<Integer> s = vatTable.keySet();
		Iterator<Integer> vIterator = s.iterator();
		while (vIterator.hasNext()) {
			int szVatRate = vIterator.next();
			VatTable v = vatTable.get(szVatRate);
			SamMain.logger.info("Found VAT " + szVatRate);
			new HardTotals(ws.lh.getMsg(51791, 0), v.taxDescription, v.amount, ws);
		}

		int tenderAmount = 0;
		for (int i = 0; i < tenderCount; i++) {
			if (tenderArray[i].tender_type.equalsIgnoreCase("ROUNDING_ABS")) {
				tenderAmount = Math.abs(tenderArray[i].amount);
			} else {
				tenderAmount = tenderArray[i].amount;
			}
			new HardTotals(ws.lh.getMsg(50083, 0), tenderArray[i].sz_default_descr, tenderAmount, ws);
		}
	}
}
