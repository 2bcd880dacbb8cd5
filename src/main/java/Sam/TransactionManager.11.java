package Sam;
import Obtevan.Rdb_log_cust_account;
import Obtevan.Rdb_log_tender;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import json.JsonUtil;

import rtexceptions.CyviRelDBException;
import rtexceptions.CyviRelNotInitializedException;

import rtresponses.CyviRelResponseSignature;
import peldeTra.TenderRecord;
import peldeTra.VatTable;

/**
 * Holds one transaction's customers, receipt and VAT table keyed by rate. It prints fiscal footers
 * and sends tender and customer-account rows as JSON.
 */
public class TransactionManager implements Cloneable, MsgConstants {

	ArrayList<Customer> customerArray = new ArrayList<Customer>();

	private Sam_2 g_ws;
	private String szStartOfTransaction;
	private int xact_type = 0;
	public Receipt receipt = new Receipt();

	int campaignIdToLog = 0;
	int initiativeIdToLog = 0;
	public boolean bl_loyalty = false;
	public HashMap<Integer, VatTable> vatTable = new HashMap<Integer, VatTable>();

	/**
	 * Doubles embedded single quotes and wraps the value in quotes. A null value becomes the
	 * quoted text 'null', not an SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private void printScontrinoParlanteInfo() {
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();
		if (cf_iva != null) {
			receipt.setPersonalTaxCode(cf_iva, g_ws);
		}
	}

	public void printLotteryCode() {
		String lotteryCode = g_ws.nsf.getLotteryCode();
		if (lotteryCode != null) {
			receipt.setPersonalLotteryCode(lotteryCode, g_ws);
		}
	}

	private void printFiscalFooter(Receipt receipt, CyviRelResponseSignature srtResponse, Sam_2 ws) {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		receipt.printNF(" ", ws);
		/* transaction types 13 and 12 get no fiscal footer */
		if (xact_type == 13 || xact_type == 12) {
			return;
		}

		/* print VAT rates */
		vIterator = s.iterator();
		// HashMap key order is unspecified, so VAT lines may print in any order.
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next();
			v = vatTable.get(szVatRate);
			receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
		}

		printScontrinoParlanteInfo();
		printLotteryCode();

		/*
		 * If the RT Server type is "NONE", skip the RT Server signature section.
		 */
		if ("NONE".equalsIgnoreCase(ws.getCyviRelType()))
			return;

		receipt.printNF(" ", ws);
		try {
			// With an RT server configured but no response, only the blank line above is printed.
			if (srtResponse != null) {
				receipt.printNF(szStartOfTransaction + " DOC. " + srtResponse.getzNumber()
						+ ":" + srtResponse.getDocNumber(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF("                 " + srtResponse.getSrtSerialID(), ws);
				receipt.printNF("            ECR: " + SamMain.srt.getECR(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF("------------ " + ws.lh.getMsg(51796, 0) + " -------------", ws);
				receipt.printNF(srtResponse.getTokenSignature(), ws);
				receipt.printNF("--------------------------------------------", ws);
			}
		} catch (CyviRelNotInitializedException | CyviRelDBException e) {
			SamMain.logger.severe("RT Server error: " + e.getMessage());
		}

	}

	/**
	 * Prints the tax code and lottery code as framed lines of its own, instead of going through
	 * the Receipt setters.
	 */
	private void printFiscalFooterForComanda(Receipt receipt, Sam_2 ws,
			CyviRelResponseSignature srtResponse) {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		String lotteryCode = g_ws.nsf.getLotteryCode();
		String cf_iva = g_ws.nsf.getScontrinoParlanteData();

		receipt.printNF(" ", ws);

		/* print VAT rates */
		vIterator = s.iterator();
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next();
			v = vatTable.get(szVatRate);
			receipt.printNF(v.taxIdentifier + ": " + v.taxDescription, ws);
		}

		if (cf_iva != null) {
			receipt.printNF(" ------------------------------ ", ws);
			receipt.printNF(" C.F. o P.IVA: " + cf_iva, ws);
			receipt.printNF(" ------------------------------ ", ws);
		}

		if (lotteryCode != null) {
			receipt.printNF(" ------------------------------ ", ws);
			receipt.printNF("   Codice lotteria:  " + lotteryCode, ws);
			receipt.printNF(" ------------------------------ ", ws);
		}

		/*
		 * If the RT Server type is "NONE", skip the RT Server signature section.
		 */
		if ("NONE".equalsIgnoreCase(ws.getCyviRelType()))
			return;

		receipt.printNF(" ", ws);
		try {
			if (srtResponse != null) {
				receipt.printNF(szStartOfTransaction, ws);
				receipt.printNF("   DOC. " + srtResponse.getzNumber()
						+ ":" + srtResponse.getDocNumber(), ws);
				receipt.printNF("   " + srtResponse.getSrtSerialID(), ws);
				receipt.printNF("   ECR: " + SamMain.srt.getECR(), ws);
				receipt.printNF(" ", ws);
				receipt.printNF(" ------ " + ws.lh.getMsg(51796, 0) + " ------", ws);
				receipt.printNF(srtResponse.getTokenSignature(), ws);
				receipt.printNF(" -------------------------------", ws);
			}
		} catch (CyviRelNotInitializedException | CyviRelDBException e) {
			SamMain.logger.severe("RT Server error: " + e.getMessage());
		}
	}

	public long getVatTotalAmount() {
		/* Available VAT rates */
		Set<Integer> s = vatTable.keySet();
		int szVatRate;
		int vatRate;
		Iterator<Integer> vIterator;
		VatTable v;
		long vatAmt = 0;

		vIterator = s.iterator();
		while (vIterator.hasNext()) {
			szVatRate = vIterator.next().intValue();
			vatRate = szVatRate;
			v = vatTable.get(szVatRate);
			SamMain.logger.finest(
					"Amount sold for VAT " + v.vatPercentage + " is:" + v.amount);

			double famt = v.amount;
			double fvatRate = v.vatPercentage;

			// With p = vatPercentage / 100, this is amount * p / (100 + p), the VAT contained in a
			// gross amount. Example: amount 12200, vatPercentage 2200 gives 12200 * 22 / 122 =
			// 2200. Each rate is rounded on its own before summing.
			vatAmt += Math.round(famt * fvatRate / (100d + (fvatRate / 100d)) / 100d);
			SamMain.logger.finest(
					"Calculated vat amount for VAT " + v.vatPercentage + " is: "
							+ vatAmt);
		}
		return vatAmt;
	}

	void printAndLogPayBackInfo(Receipt rec, Sam_2 ws) {
		String m;
		int idx = 2020;
		int max_msg = 10;

		rec.printNF(ws.lh.getMsg(2020, 0) + ws.payback.getPayBackCode(), ws);

		// Prints at most messages 2021 to 2029 and stops at the first empty one. getMsg must not
		// return null.
		for (int i = idx + 1; i < idx + max_msg; i++) {
			m = ws.lh.getMsg(i, 0);
			if (m.length() == 0)
				break;

			rec.printNF(m, ws);
		}

		BaseElvis.logAlert.exec(getTransactionNumber(), 50,
				"PAYBACK", ws.payback.getPayBackCode(), ws.operator_id, "SAM", ws);
	}

	void logTender(TenderRecord tender, int sequence, Sam_2 ws) {
		Rdb_log_tender obteVanTender = new Rdb_log_tender();
		Customer cust = null;

		if (isCustomerDefined())
			cust = customerArray.get(0);

		// The timestamp is quoted here directly rather than through sqlLiteral. A ".0" fraction is
		// appended to match the stored format.
		obteVanTender.DT_TIME_STAMP = "'" + szStartOfTransaction + ".0'";
		obteVanTender.N0_OPERATOR_NO = "" + ws.operator_id;
		obteVanTender.N0_TERMINAL_NO = "" + ws.device_id.deviceid;
		obteVanTender.N0_XACT_NO = "" + getTransactionNumber();
		obteVanTender.N0_SEQUENCE_NO = "" + sequence;
		obteVanTender.N0_UNIQUE_STR_NO = "" + ws.Store_id;
		obteVanTender.DT_PERIOD_NO = null;
		obteVanTender.N0_LKUP_DATA_SET = "" + ws.operatorLogIn.getLogo();

		String idToLog = "";
		// A nonzero n0_tender_id_to_log replaces the tender's own id in the log.
		if (tender.n0_tender_id_to_log != 0) {
			idToLog = "" + tender.n0_tender_id_to_log;
		} else {
			idToLog = "" + tender.n0_id;
		}

		SamMain.logger.info("Logging tender id " + idToLog + " (idtolog="
				+ tender.n0_tender_id_to_log + " id=" + tender.n0_id + ")");
		obteVanTender.N0_TENDER_NO = idToLog;
		obteVanTender.SZ_DESCRIPTION = sqlLiteral(tender.sz_default_descr);
		obteVanTender.SZ_TENDER_TYPE = sqlLiteral(tender.tender_type);

		// A non-negative net total outside transaction type 13 logs the amount as stored. Any
		// other case logs it negated.
		if (getNetTotal() >= 0 && ws.accountability.getXactType() != 13) {
			if (ws.deviceOptions.bl_log_round_with_abs_value
					&& isRoundingTender(tender.tender_type)) {
				obteVanTender.N2_AMOUNT = "" + Math.abs(tender.amount);
				obteVanTender.SZ_TENDER_TYPE = "'ROUNDING_ABS'";

			} else {
				// normal tender struct sign logic
				obteVanTender.N2_AMOUNT = "" + tender.amount;
			}
		} else {
			obteVanTender.N2_AMOUNT = "" + (tender.amount * -1);
			if ("RETURN_VOUCHER".equalsIgnoreCase(tender.tender_type)) {
				SamMain.logger
						.info("Return tender logged with value: " + (tender.amount * -1));
			} else if (xact_type == 29) {
				SamMain.logger.info("logging authorization code for VOID LAST EFT "
						+ tender.szAuthCode);
				obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
			} else {
				SamMain.logger.info("PAID OUT tender logged with value: "
						+ (tender.amount * -1));
			}

		}

		if ("DIGITALCOUPON".equalsIgnoreCase(tender.tender_type)) {
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
			obteVanTender.SZ_TRACK_DATA = sqlLiteral(tender.n0_rt_payment_id + ","
					+ tender.n0_rt_notpaid_subtype_id);
		}

		if ("NOTPAID".equalsIgnoreCase(tender.tender_type)
				|| "UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
				|| "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type))
			obteVanTender.N0_TENDER_QTY = "" + tender.numOfTickets;

		if ("UPB_PAPER_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)
				|| "UPB_ELECT_MEAL_SERVICE".equalsIgnoreCase(tender.tender_type)) {
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szAuthCode);
			obteVanTender.N0_RESPONSE_CODE = "" + tender.voucherNotUsed;
		}

		obteVanTender.BL_VOIDED = tender.bVoided ? "1" : "0";
		obteVanTender.BL_IS_CHANGE = tender.bIsChange ? "1" : "0";
		obteVanTender.BL_CREDIT_CARD = tender.bCreditCard ? "1" : "0";
		// The stored flag is the inverse of bl_view_for_declaration.
		obteVanTender.BL_IN_NEG_FILE = tender.bl_view_for_declaration ? "0" : "1";

		if (tender.szCustName != null)
			obteVanTender.SZ_CUSTOMER_NAME = sqlLiteral(tender.szCustName);

		if (tender.szAccountNum != null)
			obteVanTender.SZ_ACCT_NUMBER = sqlLiteral(tender.szAccountNum);

		if (tender.dt_start_pay != null)
			obteVanTender.DT_TIME_START_PAY = sqlLiteral(tender.dt_start_pay + ".0");

		// This runs after the DIGITALCOUPON, meal-service and type-29 branches, so it would
		// override any auth number they set.
		if ("CONAD_CARD88".equalsIgnoreCase(tender.tender_type)
				|| "CONAD_CARD_STANDARD".equalsIgnoreCase(tender.tender_type)
				|| "CONAD_GIFT_CARD".equalsIgnoreCase(tender.tender_type)) {
			SamMain.logger.info("Assigning szCouponCode to sz_auth_number "
					+ tender.szCouponCode);
			obteVanTender.SZ_AUTH_NUMBER = sqlLiteral(tender.szCouponCode);
		}

		String js = JsonUtil.obj2json(obteVanTender);

		SendYB.execute(20000, js, ws, ws.dbManager, SamMain.pgPool);

		if ("CREDIT".equalsIgnoreCase(tender.tender_type)) {
			// Campaign and initiative are fields read by logCustAccount. They are cleared here so
			// a credit row carries no earlier campaign.
			campaignIdToLog = 0;
			initiativeIdToLog = 0;
			// The customer-account row takes the sequence number right after this tender row.
			sequence++;
			logCustAccount(cust, "PLUS", "COUNTERS", "credit_balance", tender.amount,
					"", sequence, ws);
			sequence++;
		}

		// FIDELITY_POINT
		if ("FIDELITY_POINT".equalsIgnoreCase(tender.tender_type)) {
			SamMain.logger
					.info("Fidelity Points: TENDER AMOUNT: " + tender.amount
							+ " BUY RATE : " + tender.currency.n0_buy_rate);
			// Integer division truncates. For example, amount 259 at buy rate 40 gives 10360 / 100
			// = 103 points, not 103.6.
			int decreasepoint = (tender.amount * tender.currency.n0_buy_rate) / 100;
			sequence++;
			logCustAccount(cust, "MINUS", "COUNTERS", "points", decreasepoint, "",
					sequence, ws);
			sequence++;
		}

		/*
		 * Increase amount of money in the drawer
		 */
		if ("CASH".equalsIgnoreCase(tender.tender_type)) {
			// The drawer grows by tender.amount as stored, not by the sign-adjusted N2_AMOUNT
			// logged above.
			int tmpcash = ws.getCashInTheDrawer();
			SamMain.logger.fine("CashInTheDrawer BEFORE: " + tmpcash
					+ " cash received: " + tender.amount);
			tmpcash += tender.amount;
			SamMain.logger.fine("CashInTheDrawer AFTER:  " + tmpcash);
			ws.setCashInTheDrawer(tmpcash);
		}
	}

	/**
	 * cust must not be null. When loyalty is present, its first entry supplies the customer
	 * number.
	 */
	public void logCustAccount(Customer cust, String action, String entity,
			String entityDescr, int entityValue, String reason, int sequence,
			Sam_2 ws) {
		Rdb_log_cust_account obteVanCustAccount= new Rdb_log_cust_account();
		obteVanCustAccount.dt_time_stamp = "'" + szStartOfTransaction + ".0'";

		obteVanCustAccount.n0_operator_no = "" + ws.operator_id;
		obteVanCustAccount.n0_terminal_no = "" + ws.device_id.deviceid;
		obteVanCustAccount.n0_xact_no = "" + getTransactionNumber();
		obteVanCustAccount.n0_sequence_no = "" + sequence;
		obteVanCustAccount.n0_unique_str_no = "" + ws.Store_id;
		obteVanCustAccount.dt_period_no = null;

		if (cust.loyalty != null)
			obteVanCustAccount.sz_customer_no = sqlLiteral(cust.loyalty[0].sz_code.trim());
		else
			obteVanCustAccount.sz_customer_no = null;

		obteVanCustAccount.sz_action = sqlLiteral(action);
		obteVanCustAccount.sz_entity = sqlLiteral(entity);
		obteVanCustAccount.sz_entity_descr = sqlLiteral(entityDescr);

		obteVanCustAccount.n0_entity_value = entityValue;

		obteVanCustAccount.sz_reason = sqlLiteral(reason);

		/* add campaign and initiative */
		SamMain.logger.info("Logging for Campaign: " + campaignIdToLog
				+ ", Initiative: " + initiativeIdToLog + ", Action: " + action
				+ ", Entity: " + entity + ", Descr: " + entityDescr + ", Value: "
				+ entityValue);
		obteVanCustAccount.n0_campaign_id = campaignIdToLog;
		obteVanCustAccount.n0_initiative_id = initiativeIdToLog;
		String devInfo = BaseElvis.gson.toJson(cust.deliveryInfo);
		if (devInfo == null)
			SamMain.logger.info("Empty delivery info field...");
		obteVanCustAccount.j_delivery_info = cust.deliveryInfo;
		// In this class, bl_loyalty is only ever set to true, never cleared.
		if(cust.loyalty != null)
			bl_loyalty = true;
		String js = JsonUtil.obj2json(obteVanCustAccount);

		SendYB.execute(20000, js, ws, ws.dbManager, SamMain.pgPool);
		BaseElvis.logger.info("> END logCustAccount()");
	}

}
