package Sam;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BarcodeTable;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.concurrent.TimeoutException;

import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import peldeTra.TenderRecord;
import peldeTra.VoucherDefinition;

public class Payment implements MsgConstants {

	/*
	 * exitCallback= 0 OK -1 Not OK -2 Not managed; on voucher conversion the voucher value
	 */
	public int handleReturnVoucher(int id, String type, boolean isVoucherConversion, Sam_2 ws) throws RemoteException {
		int voucherValue = 0;
		int exitCallback = 0;

		String[] waitFor = new String[2];
		Scanner.enable(ws, true);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50308, 0)), new ParmVal("Image", "operator.png"),
				new ParmVal("Label", ws.lh.getMsg(50309, 0)), new ParmVal("Type", "NUMERIC"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "20"), new ParmVal("Default", ""));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);

		waitFor[0] = "GENERIC_INPUT";
		waitFor[1] = "LOOKUP";
		String voucherCode = ws.waitSyncCallBack.execute(waitFor, true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		SamMain.logger.info(new StringBuilder("Voucher Code is: ").append(voucherCode).toString());

		if (voucherCode.equalsIgnoreCase("-1")) {
			Scanner.enable(ws, false);
			exitCallback = -2;
		} else {
			if (!voucherCode.startsWith("051"))
				voucherValue = ws.sellItem.checkVoucher(voucherCode, ws);
			else{
				voucherValue=promptForAmount("Conversione Buono Reso", "Immettere Valore",ws);
				ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
				if (voucherValue == -1){
					Scanner.enable(ws, false);
					return -1;
				}
			}
			SamMain.logger.info(new StringBuilder("Voucher value is: ").append(voucherValue).toString());

			if (voucherValue == -1) {
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
				Scanner.enable(ws, false);
				return -1;
			}
			
			if (isVoucherConversion) {
				sellVoucherForConversion(voucherValue, ws);
				SamMain.logger.info(new StringBuilder("Setting Voucher code ").append(voucherCode).toString());
				ws.T_Manager.setVoucherCode(voucherCode);
				Scanner.enable(ws, false);
				exitCallback = voucherValue;
				return exitCallback;
			}
			
			if (voucherValue > ws.T_Manager.getBalanceDue()) {
				if (!isPossiblePrintDirectVoucher(ws)) {
					ws.errorManager.exec("SAM", "0037", ws);
					exitCallback = -1;
					return exitCallback;

				} else
					sellItemToForceRefundVoucer(voucherValue - ws.T_Manager.getBalanceDue(), ws);
			}

			ws.T_Manager.setVoucherCode(voucherCode);

			TenderRecord tender = new TenderRecord();
			tender.n0_id = id;
			tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);

			if (voucherValue > ws.T_Manager.getBalanceDue())
				tender.amount = ws.T_Manager.getBalanceDue();
			else
				tender.amount = voucherValue;
			tender.szCouponCode = voucherCode;
			tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
			tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
			tender.tender_type = ws.T_Manager.getSzTenderType(id);
			tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
			tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);

			ws.T_Manager.addTender(tender);

			if (ws.T_Manager.getBalanceDue() < 0 && "SELFITALIA".equalsIgnoreCase(BaseElvis.getRetailName())) {
				try {
					SamMain.logger.fine("Calling endOfTransaction on refund voucher for SELFITALIA");
					endOfTransaction(false, ws);
					exitCallback = 0;
				} catch (RemoteException re) {
					SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
					exitCallback = 0;
				}
				Scanner.enable(ws, false);
				return exitCallback;
			}

			if (ws.T_Manager.getBalanceDue() < 0) {
				tender = new TenderRecord();
				tender = ws.T_Manager.getTenderForChange();
				tender.amount = ws.T_Manager.getBalanceDue();
				tender.bIsChange = true;
				ws.T_Manager.addTender(tender);
			}

			if (ws.T_Manager.getBalanceDue() == 0) {
				try {
					SamMain.logger.fine("Calling endOfTransaction on Refund Voucher");
					endOfTransaction(false, ws);
					exitCallback = 0;
					return exitCallback;
				} catch (RemoteException re) {
					SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
					exitCallback = 0;
				}
			}
			
		}
		Scanner.enable(ws, false);
		return exitCallback;
	}
	
	private boolean isPossiblePrintDirectVoucher(Sam_2 ws) {
		String szQuery = VoucherDefinition.queryGetVoucherForRefund;
		String mode = SendYB.execute(1005, null, ws);
		szQuery = szQuery.replaceFirst(":<companyId>", new StringBuilder().append(ws.Company_id).toString());
		szQuery = szQuery.replaceFirst(":<logoId>", new StringBuilder().append(ws.Logo_id).toString());
		szQuery = szQuery.replaceFirst(":<storeId>", new StringBuilder().append(ws.Store_id).toString());
		int queryType=0;
		if (mode.equalsIgnoreCase("ONLINE")) {
			queryType = 1008;
		} else
			queryType = 1003;
		MainElvis.logger.info(new StringBuilder("Executing:").append(szQuery).toString());
		String q_result = SendYB.execute(queryType, szQuery, ws);

		MainElvis.logger.info(new StringBuilder("Result get reward").append(q_result).toString());
		return BaseElvis.isQueryResultOk(q_result);

	}

	
	void sellVoucherForConversion(int amt, Sam_2 ws) {
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		SamMain.logger.severe(new StringBuilder("Sell voucher for conversion ").append(amt).toString());
		
		ws.T_Manager.set_xact_type(13);
		Plu plu=new Plu();
		plu.code=bt.sz_default_itemref;
		plu.descr=bt.sz_default_descr;
		plu.price=amt;
		plu.qty=1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = String.valueOf(bt.n0_default_dept);
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni=true;
        plu.itemType=4;
		
		

		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
	}
	/*
	 * Sell a refund voucher item for the excess amount and mark it for direct voucher printing
	 */

	void sellItemToForceRefundVoucer(int amt, Sam_2 ws) {
		BarcodeTable bt = ws.T_Manager.getBarcodeDefRefVoucher();
		SamMain.logger.severe(new StringBuilder("Sell extra voucher ").append(amt).toString());
		Plu plu = new Plu();
		plu.code = bt.sz_default_itemref;
		plu.descr = bt.sz_default_descr;
		plu.price = amt;
		plu.origprice = "0";
		plu.qty = 1;
		plu.discount = 0;
		plu.voided = false;
		plu.refund = false;
		plu.dept = String.valueOf(bt.n0_default_dept);
		plu.vat = "0000";
		plu.vatcode = ws.T_Manager.getVatExemptID();
		plu.discountable = false;
		plu.bl_celiac = false;
		plu.exclude_bolloni = true;
		plu.itemType = 4;

		ws.sellItem.sendItemToGui(plu, 1, false, false, false, ws);
		ws.T_Manager.printDirectVoucher = amt;

	}
	/*
	 * exitCallback= 0 Ok -1 transaction Aborted ; -2 transaction Canceled
	 */
	int handleGiftCard(int id, int amt, String type, Sam_2 ws) throws RemoteException {
		GiftCard gf = new GiftCard();

		String result = null;

		ws.cashMobileNik = gf.getGiftCardNumber(ws);

		if (ws.cashMobileNik == null)
			return -2;

		SamMain.logger.info("Starting Payment with Gift card...");
		result = gf.payment(ws.cashMobileNik, amt, ws);

		if (!result.contains("Successful")) {
			SamMain.logger.warning("Error occurred while performing payment with Gift card!");
			return -1;
		}
		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		ws.T_Manager.addTender(tender);
		SamMain.logger.info(new StringBuilder("Payment with Gift executed. Amount is ").append(amt).append(" balance due is ").append(ws.T_Manager.getBalanceDue()).toString());

		if (ws.T_Manager.getBalanceDue() < 0) {
			tender = new TenderRecord();
			tender = ws.T_Manager.getTenderForChange();
			tender.amount = ws.T_Manager.getBalanceDue();
			ws.T_Manager.addTender(tender);
		}

		if (ws.T_Manager.getBalanceDue() == 0) {
			SamMain.logger.fine("Calling endOfTransaction on Gift Payment completed");
			try {
				endOfTransaction(false, ws);
				return 0;
			} catch (RemoteException re) {
				SamMain.logger.severe(new StringBuilder("Remote exception on endOfTransaction ").append(re.toString()).toString());
				return 0;

			}

		}

		return 0;
	}

	/*
	 * exitCallback= 0 Ok -1 transaction Aborted
	 */
	private int sendPrePaidRequest(int amt, Sam_2 ws) {
		JsonFormatter JSON_FORMATTER = new CompactJsonFormatter();

		String received;
		String cmd;
		int rc = -1;
		WsClient wsc = null;
		
		SamMain.logger.info(new StringBuilder("GIFT request by ").append(ws.userId).append(" Merchant is ").append(ws.getLogoDescr(ws.Logo_id).trim()).toString());
		SamMain.logger.info(new StringBuilder("GIFT request by operator_no ").append(ws.operator_id).toString());
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("user", ws.userId), new ParmVal("password", ws.operatorPw),
				new ParmVal("account_id", ""), new ParmVal("source_id", "web"), new ParmVal("company_logo_id", ws.Company_id),
				new ParmVal("operator_no", ws.operator_id), new ParmVal("terminal_no", ws.Pos_id), new ParmVal("xact_no", ws.T_Manager.getTransactionNumber()),
				new ParmVal("unique_str_no", ws.Store_id), new ParmVal("reason", "Pay from POS app"), new ParmVal("amount", new StringBuilder().append(amt).toString()),
				new ParmVal("nick", ws.cashMobileNik), new ParmVal("merchant", "market"), new ParmVal("strong_auth", "false"));

		SamMain.logger.info(new StringBuilder("Sending request to credit server for user ").append(ws.userId).toString());
		JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder().withField("Source", JsonNodeBuilders.aStringBuilder("SAM"))
				.withField("Destination", JsonNodeBuilders.aStringBuilder("PRE_PAID_CARD_SERVER")).withField("Command", JsonNodeBuilders.aStringBuilder("SAM_PREP_PAY"))
				.withField("Object", JsonNodeBuilders.aStringBuilder(" ")).withField("Method", JsonNodeBuilders.aStringBuilder(" "))
				.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(0))).withField("parms", parm);
		JsonRootNode json = builder.build();
		String jsonText = JSON_FORMATTER.format(json);

		try {

			String crediServerHost = "localhost";
			if (BaseElvis.isDocker())
				crediServerHost = "creditserver";
			SamMain.logger.info("Opening Web socket vs prepaid card server");

			wsc = new WsClient(new URI("ws://" + crediServerHost + ":2011"));
			SamMain.logger.info("Call connect");
			wsc.connect();
			int cnt = 0;
			while (!wsc.isOpen() && cnt < 40) {
				cnt++;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}

			}
			if (cnt >= 40) {
				SamMain.logger.info("Connection failed");
				wsc.close();
				return -1;
			}
			SamMain.logger.info("Connect done");

		} catch (URISyntaxException e) {
			SamMain.logger.logException(e);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		} catch (TimeoutException e) {
			SamMain.logger.logException(e);
		}

		try {
			wsc.send(jsonText);
		} catch (IOException e) {
			SamMain.logger.logException(e);
		}
		SamMain.logger.info("Waiting Card Server");
		received = null;
		cmd = null;
		int cnt = 0;
		do {
			if (wsc.receiveQ.size() > 0) {
				received = wsc.receiveQ.remove();
				if (ws.jsonFactory.isJsonString(received)) {
					cmd = ws.jsonFactory.getCommand();
					dont_know: switch (cmd) {
					case "SAM_PREP_RESPONSE_OK":
						rc = 0;
						break dont_know;
					case "SAM_PREP_RESPONSE_KO":
						SamMain.logger.info(new StringBuilder("Credit Server Answer:").append(received).toString());
						wsc.close();
						return -1;

					case "INFO_DIALOG_UPDATE":
						SamMain.logger.info(new StringBuilder("I got ").append(received).toString());
						try {
							ws.sendMessageJs(received);
							ws.waitSync.execute("GENERIC_INPUT", false);
							ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						break dont_know;
					default:
						SamMain.logger.info(new StringBuilder("I got ").append(received).toString());
						try {
							ws.sendMessageJs(received);
						} catch (IOException e) {
							SamMain.logger.logException(e);
						}
						break dont_know;
					}

				}

			} else
				try {
					Thread.sleep(1000);
					cnt++;
				} catch (InterruptedException e) {
				}
		} while (rc != 0 && cnt < 20);
		SamMain.logger.info(new StringBuilder("Credit Server Answer rc = :").append(rc).append(" Answer :").append(received).toString());
		wsc.close();
		SamMain.logger.info("Closed communication with CreditServer...");

		return rc;
	}

	String ecommerceEot(int id, int amt, Sam_2 ws) throws RemoteException {

		TenderRecord tender = new TenderRecord();
		tender.n0_id = id;
		tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
		tender.amount = amt;
		tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
		tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
		tender.tender_type = ws.T_Manager.getSzTenderType(id);
		tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
		tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
		ws.T_Manager.addTender(tender);

		SamMain.logger.fine("E-commerce Payment Start");
		ws.stopReadingAsync = false;
		try {
			SamMain.logger.fine("Calling endOfTransaction on E-commerce Payment completed");
			endOfTransaction(false, ws);

			return "OK";
		} catch (RemoteException re) {
			SamMain.logger.severe(new StringBuilder("Remote exception on endOfransaction ").append(re.toString()).toString());
			ws.T_Manager = new TransactionManager(ws);

			SamMain.logger.fine("E-commerce Payment End");
			return "OK";

		}

	}

	public TenderRecord findEftTender(String szCard, Sam_2 ws) {
		// look for acquirer on store level
		SamMain.logger.info(new StringBuilder("Looking for acquirer ").append(szCard).toString());
		int queryType = 1003;

		String qry = new StringBuilder()
				.append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ")
				.append(ws.Logo_id).append(" AND n0_store_id = ").append(ws.Store_id).toString();
		SamMain.logger.info(new StringBuilder("Executing store level query: ").append(qry).toString());
		String result = SendYB.execute(queryType, qry, ws);

		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		// Look for acquirer on logo level

		qry = new StringBuilder().append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_logo_id = ").append(ws.Logo_id)
				.toString();

		SamMain.logger.info(new StringBuilder("Executing logo level query: ").append(qry).toString());
		result = SendYB.execute(queryType, qry, ws);

		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		// Look for acquirer on company level

		qry = new StringBuilder().append("SELECT * FROM tender WHERE sz_eft_card_id IS NOT NULL AND bl_active = true AND n0_company_id = ").append(ws.Company_id)
				.toString();

		SamMain.logger.info(new StringBuilder("Executing company level query: ").append(qry).toString());

		result = SendYB.execute(queryType, qry, ws);

		if (BaseElvis.isQueryResultOk(result)) {
			TenderRecord[] cardTenders = BaseElvis.gson.fromJson(result, TenderRecord[].class);

			for (TenderRecord t : cardTenders)
				if (t.sz_eft_card_id.equals(szCard))
					return t;
		}

		return null;

	}
	
	public int promptForAmount(String title, String msg,Sam_2 ws) {
		if (title == null)
			title = ws.lh.getMsg(9, 0);

		if (msg == null)
			msg = ws.lh.getMsg(34, 0);

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Image", "price.png"),
				new ParmVal("Label", msg), new ParmVal("Type", "CURRENCY"), new ParmVal("Mask", "0"), new ParmVal("Minlen", "1"),
				new ParmVal("Maxlen", "7"), new ParmVal("Default", ""));

		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);

		String szResult = ws.waitSync.execute("GENERIC_INPUT", true);

		MainElvis.logger.info(new StringBuilder("RESULT ").append(szResult).append(">").toString());
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		int price=0;
		try {
			price = Integer.parseInt(szResult);
		} catch (Exception e) {
			return -1;
		}
		
		if (price <= 0)
			return -1;
		return price;
	}

}
