package Sam;

import Obtevan.Rdb_log;
import Obtevan.Rdb_log_email;
import Obtevan.Rdb_log_eot;
import Obtevan.Rdb_log_invoice;
import Obtevan.Rdb_log_resumed;
import Obtevan.Rdb_log_vat;
import zenvifen.BaseElvis;
import zenvifen.JhimConfig;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.XactNumber;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import jwebsocket.ParmVal;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelNotInitializedException;

import rtresponses.CyviRelResponseSignature;
import peldeTra.ComandaList;
import peldeTra.VatTable;

public class TransactionManager implements Cloneable, MsgConstants {

	Date date = new Date();
	SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TransactionList t_resumed = null;
	private Sam_2 g_ws;
	private CyviRelResponseSignature srtResponse=null;

	private String szStartOfTransaction;
	public Date dtStartOfTransaction;

	private int itemCount = 0, itemVoided = 0, originalXact = 0, originalAmount = -1,fiscalReceiptNumber=-1;
	public boolean 
			bl_pre_pay_card = false, 
			bl_voucher = false, 
			bl_loyalty=false;
	private boolean invoice = false;

	public HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();
	public ComandaList c_resumed = null;

	public String customerToInvoice = null;

	/**
	 * Quotes a value as an SQL string literal and doubles embedded quotes, so O'Hara becomes
	 * 'O''Hara'. A null value becomes the text 'null'.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	void logHeader(int xact_type, boolean suspended, String orderNumber, boolean doNotLog, Sam_2 ws) {

		Rdb_log obteVan = new Rdb_log();
		String rcptNum = null;

		String susp;
		if (suspended) {
			susp = "1";
		} else {
			susp = "0";
		}

		// new xact fiscal receipt number
		if (xact_type == 0 && ws.getDeviceType() == 17 && ws.deviceOptions.bl_xact_number_centralized) {
			XactNumber fiscRcpt = new XactNumber();
			rcptNum = fiscRcpt.getFiscalReceiptNum(ws);
			obteVan.N0_FISCAL_XACT_NO = (rcptNum == null ? "-1" : rcptNum);
			fiscRcpt.setFiscalReceiptNum(rcptNum, ws);
		}

		if (xact_type == 999) {
			obteVan.N0_TABLE = orderNumber;
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			// Type 999 stores the table and original transaction, then is logged as type 0. The
			// centralized fiscal-number check above has already run with 999, so this type never
			// draws a centralized number.
			xact_type = 0;
		} else if (xact_type == 25) {
			BaseElvis.logger.info("Logging HEADER for VOID PREV " + originalXact);
			obteVan.N0_ORIGINAL_XACT = originalXact + "";
			obteVan.BL_VOID_PREV = "1";
		} else {
			obteVan.SZ_CPN_ORD_NO = orderNumber == null ? "''" : sqlLiteral(orderNumber);
		}

		date = new Date();

		// correct timestamp if date <startOftransaction
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction)) {
			SamMain.logger.warning("HEADER END Date " + simpleDateformat.format(date)
					+ " is before START of transaction " + szStartOfTransaction + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000);
		}

		String tmp = simpleDateformat.format(date);

		if (szStartOfTransaction != null) {
			obteVan.DT_TIME_STAMP_ST = "'" + szStartOfTransaction + ".0'";
		} else {
			obteVan.DT_TIME_STAMP_ST = "'" + tmp + ".0'";
		}
		obteVan.DT_TIME_STAMP_END = "'" + tmp + ".0'";

		// API devices (type 28) get the start and end times pushed to the GUI, except for types 7
		// and 8.
		if (ws.getDeviceType() == 28 && xact_type != 7 && xact_type != 8)
			ws.jsonFactory.sendJson("GUI", "SET_RDB_LOG_DATE",
					ws.jsonFactory.BuildParms(new ParmVal("startTime", obteVan.DT_TIME_STAMP_ST),
							new ParmVal("endTime", obteVan.DT_TIME_STAMP_END)),
					null, null, 0, ws);

		obteVan.N0_OPERATOR_NO = ws.operator_id + "";
		obteVan.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		obteVan.N0_XACT_NO = getTransactionNumber() + "";

		obteVan.N0_UNIQUE_STR_NO = ws.Store_id + "";

		obteVan.N0_TRANS_TYPE = xact_type + "";

		obteVan.DT_PERIOD_NO = null;
		obteVan.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		obteVan.N0_LOGON_OPER_NO = ws.operator_id + "";

		if (xact_type == 25) {
			// A void of a previous transaction logs the original amount with its sign reversed;
			// type 13 logs the net total with its sign reversed.
			obteVan.N2_AMOUNT_PRICE = (originalAmount * -1) + "";
		} else if (xact_type == 13) {
			obteVan.N2_AMOUNT_PRICE = (getNetTotal() * -1) + "";
		} else {
			obteVan.N2_AMOUNT_PRICE = getNetTotal() + "";
		}

		if (ws.operatorLogIn.training.equalsIgnoreCase("test")) {
			obteVan.BL_TRAINING = "1";
		}

		// The rounding total is logged as part of the total discount.
		obteVan.N2_TOT_DISC_AMT = (getTotalDiscount() + getRoundTotal()) + "";
		// Voided items are subtracted, so only items still sold are counted.
		obteVan.N0_TOT_SOLD_ITEM = (itemCount - itemVoided) + "";

		obteVan.BL_SUSPENDED = susp;

		if (t_resumed != null) {
			obteVan.BL_RESUMED = "1";
		}

		// refund
		if (getNetTotal() < 0) {

			TransactionList rxct = ws.returnXact.getRetXactDetails();

			obteVan.BL_REFUND = "1";

			if (rxct != null) {
				obteVan.N0_ORIGINAL_XACT = rxct.master_sequence + "";
				obteVan.N0_ORIGINAL_TID = rxct.pos;
			} else {
				obteVan.N0_ORIGINAL_XACT = "-1";
				obteVan.N0_ORIGINAL_TID = "-1";
			}
			// reset refund parms
			g_ws.returnXact.resetRefundDetails();
		}

		if (JhimConfig.bFiscalPrinterConfigured) {

			if (ws.isFiscalPrinter()) {

				String serNum = ws.getSzFiscalSerialNumber();
				int fiscClos = ws.getFiscalClosureNumber();

				// A negative closure number, or a serial of "nn" or "-" on a type-0 transaction,
				// triggers a refresh before the values are logged. Device type 22 passes false to
				// both refreshes.
				if (fiscClos < 0) {
					if (ws.getDeviceType() == 22)
						ws.T_Manager.getFiscalClosureNumber(false, ws);
					else
						ws.T_Manager.getFiscalClosureNumber(true, ws);
				}

				if (("nn".equalsIgnoreCase(serNum) || "-".equals(serNum)) && xact_type == 0) {
					if (ws.getDeviceType() == 22)
						ws.T_Manager.getFiscalSerialNumber(false, ws);
					else
						ws.T_Manager.getFiscalSerialNumber(true, ws);
				}
				obteVan.N0_FISCAL_CLOSE_NO = ws.getFiscalClosureNumber() + "";
				obteVan.N0_FISCAL_XACT_NO = fiscalReceiptNumber + "";

				SamMain.logger.info("fiscal serial number logged is: " + ws.getSzFiscalSerialNumber());

				obteVan.SZ_FISC_SERIAL_NO = sqlLiteral(ws.getSzFiscalSerialNumber());

			} else if (srtResponse!=null) {
				
				// fiscal data from the RT server response
				
				obteVan.N0_FISCAL_CLOSE_NO=String.valueOf(srtResponse.getzNumber());
				obteVan.N0_FISCAL_XACT_NO=String.valueOf(srtResponse.getDocNumber());
				obteVan.N0_ORIGINAL_TID= String.valueOf(srtResponse.getPosId());
				obteVan.N0_SALES_CENTRE =String.valueOf(srtResponse.getStoreId()); 
				obteVan.SZ_FISC_SERIAL_NO=sqlLiteral(String.valueOf(srtResponse.getSrtSerialID()));
				try {
					// If the RT server cannot provide the daily amount, -1 is logged in its place.
					obteVan.N2_TOT_PPAID_AMT = SamMain.srt.getDailyAmount()+"";
				} catch (CyviRelNotInitializedException | CyviRelDBException e) {
					obteVan.N2_TOT_PPAID_AMT ="-1";
				}

			}
		}
		
		if(bl_pre_pay_card) {
			obteVan.BL_PREPAID_CARD="true";
		}
		
		if(bl_voucher) {
			obteVan.BL_VOUCHER="true";
		}
		
		if(bl_loyalty) {
			obteVan.BL_LOYALTY="true";
		}
		
		if(invoice) {
			obteVan.N0_INVOICE_STATUS="-1";
		}
		
		// A customer to invoice overrides the -1 set just above. The centralized receipt number is
		// used when one was obtained, otherwise the transaction number.
		if(customerToInvoice!=null) {
			obteVan.N0_INVOICE_STATUS=rcptNum==null? obteVan.N0_XACT_NO:rcptNum;
		}
		
		obteVan.N0_LOG_STORE_NUMBER="0";

		if (ws.store != null) {
			obteVan.N0_LOG_STORE_NUMBER=ws.store.n0logstorenumber + "";
		}

		// A missing or zero log store number falls back to the store id.
		if (obteVan.N0_LOG_STORE_NUMBER == null || obteVan.N0_LOG_STORE_NUMBER.equals("0")) {
			obteVan.N0_LOG_STORE_NUMBER = ws.Store_id + "";
		}

		if (xact_type == 12 || xact_type == 13) {
			obteVan.SZ_MISC_ACCOUNT = sqlLiteral(String.valueOf(ws.paidInOut.getMiscAccount()));
			obteVan.N0_LONG_REASON_COD = ws.paidInOut.getMiscId() + "";
		}

		if (ws.vex != null && ws.vex.getVatExemptRate() != -1) {

			obteVan.N0_RED_TAX_CODE = ws.vex.getVatExemptRate() + "";

		}
		
		// The supervisor-force flag is cleared once it is recorded, so it marks only this header.
		if(Glory.isForcedBySupervisor()) {
			obteVan.SZ_EMPLOYEE_NO="SCO_SUP_FORCE";
			obteVan.N0_REASON_CODE="999";
			Glory.setForcedBySupervisor(false);
		}
		

		// With doNotLog the header is kept in the receipt details instead of being sent.
		if (doNotLog)
			ws.receiptDetails.saveLogHeader(obteVan);
		else
			SendYB.execute(20000, JsonUtil.obj2json(obteVan), ws, ws.dbManager, SamMain.pgPool);
	}

	/**
	 * API devices (type 28) never log an invoice record. The timestamp is the transaction start,
	 * while the year comes from the current date.
	 */
	void logInvoice(String cf, Sam_2 ws) {

		if (ws.getDeviceType() == 28) {
			BaseElvis.logger.info("Skipping logInvoice for API device!");
			return;
		}

		Rdb_log_invoice i = new Rdb_log_invoice();

		Date d = new Date();

		i.n0_company_id = ws.Company_id;
		i.n0_logo_id = ws.Logo_id;
		i.n0_store_id = ws.Store_id;
		i.dt_time_stamp = "'" + szStartOfTransaction + ".0'";
		i.n0_operator_no = ws.operator_id;
		i.n0_terminal_no = ws.device_id.deviceid;
		i.n0_xact_no = getTransactionNumber();
		i.n0_invoice = 0;
		i.n0_year = Integer.parseInt(new SimpleDateFormat("yyyy").format(d));
		i.bl_toprint = false;
		i.sz_filename = "'fatt00-" + i.n0_year + ".pdf'";
		i.sz_cf = sqlLiteral(cf);
		i.sz_piva = null;
		i.sz_cust_id = null;
		i.bl_scontrino_parlante = true;

		SendYB.execute(20000, JsonUtil.obj2json(i), ws, ws.dbManager, SamMain.pgPool);
	}

	void logEmail(String email, Sam_2 ws) {
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogemail.n0_company_id = ws.Company_id;
		rdbLogemail.n0_logo_id = ws.Logo_id;
		rdbLogemail.n0_store_id = ws.Store_id;
		rdbLogemail.dt_time_stamp = "'" + tmp + ".0'";
		rdbLogemail.n0_operator_no = ws.operator_id;
		rdbLogemail.n0_terminal_no = ws.device_id.deviceid;
		// Logs against the number just before the current transaction number; the overload below
		// takes the number explicitly.
		rdbLogemail.n0_xact_no = getTransactionNumber() - 1;
		rdbLogemail.sz_email_to_send = sqlLiteral(email);
		rdbLogemail.bl_send = false;
		rdbLogemail.dt_time_sent = "'" + tmp + ".0'";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws, ws.dbManager, SamMain.pgPool);
	}

	void logEmail(String email, int transnumber, Sam_2 ws) {
		Rdb_log_email rdbLogemail = new Rdb_log_email();
		date = new Date();
		SamMain.logger.info("Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogemail.n0_company_id = ws.Company_id;
		rdbLogemail.n0_logo_id = ws.Logo_id;
		rdbLogemail.n0_store_id = ws.Store_id;
		rdbLogemail.dt_time_stamp = "'" + tmp + ".0'";
		rdbLogemail.n0_operator_no = ws.operator_id;
		rdbLogemail.n0_terminal_no = ws.device_id.deviceid;
		rdbLogemail.n0_xact_no = transnumber;
		rdbLogemail.sz_email_to_send = sqlLiteral(email);
		rdbLogemail.bl_send = false;
		rdbLogemail.dt_time_sent = "'" + tmp + ".0'";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogemail), ws, ws.dbManager, SamMain.pgPool);
	}

	void logEot(int sequence, Sam_2 ws) {
		Rdb_log_eot rdbLogeot = new Rdb_log_eot();

		date = new Date();

		// Same clamp as in the header, so the end-of-transaction record never predates the start.
		if (dtStartOfTransaction != null && date.before(dtStartOfTransaction)) {
			SamMain.logger.warning("EOT Date " + simpleDateformat.format(date)
					+ " is before start of transaction " + szStartOfTransaction + " assume same time stamp + 1 sec");
			date = new Date(dtStartOfTransaction.getTime() + 1000);
		}

		SamMain.logger.info("EOT Date is " + simpleDateformat.format(date));
		String tmp = simpleDateformat.format(date);

		rdbLogeot.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdbLogeot.N0_OPERATOR_NO = ws.operator_id + "";
		rdbLogeot.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdbLogeot.N0_XACT_NO = getTransactionNumber() + "";
		rdbLogeot.N0_UNIQUE_STR_NO = ws.Store_id + "";
		rdbLogeot.N0_LKUP_DATA_SET = ws.operatorLogIn.getLogo() + "";
		rdbLogeot.N0_SEQUENCE_NO = sequence + "";

		SendYB.execute(20000, JsonUtil.obj2json(rdbLogeot), ws, ws.dbManager, SamMain.pgPool);
	}

	void logResumed(Sam_2 ws) {
		Rdb_log_resumed rdb_log_resumed = new Rdb_log_resumed();
		date = new Date();

		String tmp = simpleDateformat.format(date);
		rdb_log_resumed.DT_TIME_STAMP = "'" + tmp + ".0'";
		rdb_log_resumed.N0_OPERATOR_NO = ws.operator_id + "";
		rdb_log_resumed.N0_TERMINAL_NO = ws.device_id.deviceid + "";
		rdb_log_resumed.N0_XACT_NO = getTransactionNumber() + "";
		rdb_log_resumed.N0_UNIQUE_STR_NO = ws.Store_id + "";

		// A resumed transaction list takes priority over a resumed order list. If neither is set,
		// no original data is logged.
		if (t_resumed != null) {
			rdb_log_resumed.N2_AMOUNT_PRICE = t_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'" + t_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = t_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = t_resumed.deviceid;
			rdb_log_resumed.ORI_N0_XACT_NO = t_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = t_resumed.store;
		} else if (c_resumed != null) {
			rdb_log_resumed.N2_AMOUNT_PRICE = c_resumed.total;
			rdb_log_resumed.ORI_DT_TIME_STAMP = "'" + c_resumed.timestamp + ".0'";
			rdb_log_resumed.ORI_N0_OPERATOR_NO = c_resumed.operator + "";
			rdb_log_resumed.ORI_N0_TERMINAL_NO = c_resumed.pos;
			rdb_log_resumed.ORI_N0_XACT_NO = c_resumed.xactnumber;
			rdb_log_resumed.ORI_N0_UNIQUE_STR_NO = c_resumed.store;
		}

		SendYB.execute(20000, JsonUtil.obj2json(rdb_log_resumed), ws, ws.dbManager, SamMain.pgPool);
	}

	int logVat(int sequence, Sam_2 ws) {
		int mySeq = sequence;
		Rdb_log_vat obteVanVat = new Rdb_log_vat();
		Set<Integer> s = vatTable.keySet();

		int vatCode;
		VatTable v;

		SamMain.logger.info("Start logging RDB_LOG_VAT");

		for (Iterator<Integer> vIterator = s.iterator(); vIterator.hasNext();) {
			vatCode = (Integer) vIterator.next();
			v = vatTable.get(vatCode);
			SamMain.logger.info("Found VAT perc " + v.vatPercentage + " taxcode " + v.taxCode);

			// The same record object is refilled on each pass, and every field is set again before
			// it is sent.
			obteVanVat.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
			obteVanVat.N0_OPERATOR_NO = ws.operator_id + "";
			obteVanVat.N0_TERMINAL_NO = ws.device_id.deviceid + "";
			obteVanVat.N0_XACT_NO = getTransactionNumber() + "";
			// The sequence number is used up for every VAT entry, including those skipped below,
			// and the value returned is the next free number.
			obteVanVat.N0_SEQUENCE_NO = mySeq++ + "";
			obteVanVat.N0_UNIQUE_STR_NO = ws.Store_id + "";
			obteVanVat.DT_PERIOD_NO = null;
			obteVanVat.N0_COMPANY_LOGO_ID = ws.operatorLogIn.getLogo() + "";

			obteVanVat.N0_TAX_CODE = v.taxCode + "";
			obteVanVat.N2_SOLD_AMOUNT = v.amount + "";

			SamMain.logger.info("Amount sold for VAT " + v.vatPercentage + " is:" + v.amount);

			double famt = (double) v.amount;
			double fvatRate = (double) v.vatPercentage;
			
			// skip taxed rates with nothing sold
			if(fvatRate==0 || v.amount!=0) {
			// Extracts the tax from the amount and rounds it to the nearest unit. With amount
			// 12200 and vatPercentage 2200 this is 12200 * 2200 / (100 + 22) / 100 = 2200.
			long vatAmt = Math.round(famt * fvatRate / (100 + (fvatRate / 100)) / 100);
			SamMain.logger.info("Calculated vat amount for VAT " + v.vatPercentage + " is: " + vatAmt);
			obteVanVat.N2_VAT_AMOUNT = vatAmt + "";

			obteVanVat.N3_VAT_PERCENTAGE = v.vatPercentage + "";

			SendYB.execute(20000, JsonUtil.obj2json(obteVanVat), ws, ws.dbManager, SamMain.pgPool);
			}
		}
		return mySeq;
	}
}
