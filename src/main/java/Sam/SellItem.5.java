package Sam;
import argo.jdom.JsonObjectNodeBuilder;

import centralassets.Voucher;
import centralassets.VoucherData;
import centralassets.VoucherJvalues;
import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import java.text.ParseException;
import java.util.Date;

import jwebsocket.ParmVal;
import peldeTra.TenderConstraintsData;

public class SellItem implements MsgConstants{
	Date date = new Date();
	Sam_2 gws;
	
	DitechDigitalCouponCheckAnswer ditechCouponAnswer = null;
	
	public void getTenderExclusions(int index) {
		String szQuery = TenderConstraintsData.queryGetConstraint;
		szQuery = szQuery.replaceFirst(":<itemType>", "ITEM");
		szQuery = szQuery.replaceFirst(":<itemCode>", gws.T_Manager.pluArray[index].code);
		szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany()+"");
		szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo()+"");
		szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore()+"");
		MainElvis.logger.finest("QUERY 1: " + szQuery);
		String q_result = SendYB.execute(1003, szQuery, gws, gws.dbManager, SamMain.pgPool);
		MainElvis.logger.finest("RESULT FOR ITEM: <" + q_result + ">");
		if (BaseElvis.isQueryResultOk(q_result)){
			TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);
			MainElvis.logger.info("Add Tender esclusion @1 for "+tndC[0].n0_tender_no+" action"+tndC[0].sz_action+" for id "+index);
			gws.T_Manager.pluArray[index].n0TenderId = tndC[0].n0_tender_no;
			gws.T_Manager.pluArray[index].szTenderAction = tndC[0].sz_action;
		} else {
			// cerco se c'è la restrizione per il reparto
			szQuery = TenderConstraintsData.queryGetConstraint;
			szQuery = szQuery.replaceFirst(":<itemType>", "DEPT");
			szQuery = szQuery.replaceFirst(":<itemCode>", gws.T_Manager.pluArray[index].dept);
			szQuery = szQuery.replaceFirst(":<company>", gws.operatorLogIn.getCompany()+"");
			szQuery = szQuery.replaceFirst(":<logo>", gws.operatorLogIn.getLogo()+"");
			szQuery = szQuery.replaceFirst(":<store>", gws.operatorLogIn.getStore()+"");
			MainElvis.logger.finest("QUERY 1 ON DEPT: " + szQuery);
			q_result = SendYB.execute(1003, szQuery, gws, gws.dbManager, SamMain.pgPool);
			MainElvis.logger.finest("RESULT FOR DEPT: <" + q_result + ">");
			if (BaseElvis.isQueryResultOk(q_result)){
				TenderConstraintsData[] tndC = BaseElvis.gson.fromJson(q_result, TenderConstraintsData[].class);
				MainElvis.logger.info("Add Tender esclusion @2 for "+tndC[0].n0_tender_no+" action"+tndC[0].sz_action+" for id "+index);
				gws.T_Manager.pluArray[index].n0TenderId = tndC[0].n0_tender_no;
				gws.T_Manager.pluArray[index].szTenderAction = tndC[0].sz_action;
			} else {
				MainElvis.logger.finest("No Tender esclusion @3 for id "+index);
				gws.T_Manager.pluArray[index].n0TenderId = 0;
				gws.T_Manager.pluArray[index].szTenderAction = "";
			}
		}
	}
	
	public int checkVoucher(String szVoucher, Sam_2 ws) {
		
		Voucher v = new Voucher();
		int voucherValue = 0;
		
		// VOUCHER DITECH: il voucher inizia per 98
		if (szVoucher.startsWith("98")){
			voucherValue = checkDigitalCoupon(szVoucher, ws);
			
			// devo ora mandare il coupon a PIM come operazione di sconto
			ws.pim.hp.updateCouponAsDiscXactInfo(szVoucher, voucherValue);
			
			return voucherValue;
		}

		VoucherData vda = null;
		VoucherJvalues values = null;
		try {
			vda = v.readForUpdate(szVoucher);
			values = BaseElvis.gson.fromJson(vda.jvalues, VoucherJvalues.class);
		} catch (Exception e) {
			// Signal an error and return
			MainElvis.logger.warning("INVALID VOUCHER CODE PASSED [" + szVoucher + "]");
			MainElvis.logger.severe("Exception is: " + e.getMessage());
			gws.errorManager.exec("SAM", "0030", gws);
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "Voucher error is: " + e.getMessage(), szVoucher, ws.operator_id, "VOUCHER", ws);
			return -1;
		}
		if (values != null){
			Date today = new Date();
			Date redeemdate = null;
			Date redeemdateto = null;
			date = new Date();
			
			if (vda.dt_valid_from != null && vda.dt_valid_to != null){
				try {
					redeemdate = parseDate(vda.dt_valid_from);
				} catch (ParseException e) {
					SamMain.logger.warning("Invalid Voucher redeem Date from ["+ vda.dt_valid_from +"] assume today");
					redeemdate = today;
				}
				try {
					redeemdateto = parseDate(vda.dt_valid_to);
				} catch (ParseException e) {
					SamMain.logger.warning("Invalid Voucher redeem Date to ["+ vda.dt_valid_to +"] assume today");
					redeemdateto = today;
				}
				
				if (date.before(redeemdate)){
					SamMain.logger.warning("Voucher redeem Date from " + vda.dt_valid_from + " is before today");
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51685, 0)+" "+vda.dt_valid_from, null);
					ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					try {
						v.releaseVoucher(szVoucher);
					} catch (Exception e) {
						SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE " , szVoucher, ws.operator_id, "VOUCHER_RELEASE", ws);
					}
					return -1;
				} else if (date.after(redeemdateto)){
					SamMain.logger.warning("Voucher redeem Date to " + vda.dt_valid_to + " is after today");
					ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51686, 0)+" "+vda.dt_valid_to, null);
					ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					try {
						v.releaseVoucher(szVoucher);
					} catch (Exception e) {
						SamMain.logger.severe("Error releasing Voucher [" + szVoucher + "] procedure must be completed manually");
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "FAILED VOUCHER RELEASE FOR CODE " , szVoucher, ws.operator_id, "VOUCHER_RELEASE", ws);
					}
					return -1;
				}
			}
			MainElvis.logger.info("Voucher Value returned = "+ ( values.loaded - values.spent ));
			return  values.loaded - values.spent;
		} else {
			ws.dialogMsg(ws.lh.getMsg(31, 0), "Buono di reso già utilizzato", null);
			ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "ATTEMPT TO BURN VOUCHER ALREADY USED" , szVoucher, ws.operator_id, "VOUCHER", ws);
			return -1;
		}
	}
	
	public int checkDigitalCoupon(String szVoucher, Sam_2 ws){
		
		String waitFor[] = new String[2];
		int retries = 200;
		int couponValue = 0;
		
		Customer customer = null;
		
		try {
			customer = ws.T_Manager.customerArray.get(0);
		} catch (java.lang.IndexOutOfBoundsException ex){
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", "carta non presente, Coupon non accettato"),
					new ParmVal("Info2", ws.lh.getMsg(51509, 0)),
					new ParmVal("Info3", ws.lh.getMsg(51510, 0)),
					new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
					new ParmVal("CancelCallback", "CALLBACK_ABORT")
					);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.warning("Not possible to accept digital coupon as discount because fidelity card is not present");
			return -1;
		}
		
		String couponCode = szVoucher;

		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51507, 0)), new ParmVal("Info1", ws.lh.getMsg(51512, 0)), new ParmVal("Info2", "coupon "+couponCode), new ParmVal("Info3", ""), new ParmVal("Button", ""), new ParmVal("Callback", "NONE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, ws);		

		MainElvis.logger.info("Going to verify digital coupon: " + couponCode);

		String response = SamMain.fidClient.onCheckFixValueDigitalCoupons(couponCode, customer.loyalty[0].sz_code, ws.Store_id, 
				  ws.T_Manager.getTransactionNumber(), ws.operator_id, ws.device_id.deviceid);
		ditechCouponAnswer = SamMain.fidClient.processResponse(response);
		
		if (ditechCouponAnswer != null){
			
			couponValue = checkCouponValidity(ditechCouponAnswer.PromoCode, ws);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);


			if (couponValue == -1) { // il coupon non ha piu promozioni valide
				ws.dialogMsg(ws.lh.getMsg(51507, 0), "Nessuna promozione per coupon. Provarlo come pagamento", "notfound.png");
				MainElvis.logger.warning("no promotion for PromoCode: "+ ditechCouponAnswer.PromoCode);
				response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(couponCode, customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), ws.operator_id, 
						ws.device_id.deviceid, ditechCouponAnswer.PromoCode);
				ditechCouponAnswer = SamMain.fidClient.processResponse(response);
				return -2; // il coupon deve andare dritto a form di pagamento
			}
	
			if (Integer.parseInt(ditechCouponAnswer.ReturnCode) == 1){
				if (ditechCouponAnswer.PosMessage.contains("impegnato")){
					// procedura di sblocco
					response = SamMain.fidClient.onUncheckFixValueDigitalCoupons(ditechCouponAnswer.CouponCode, customer.loyalty[0].sz_code, ws.Store_id, ws.T_Manager.getTransactionNumber(), 
							  ws.operator_id, ws.device_id.deviceid, ditechCouponAnswer.PromoCode);
					ditechCouponAnswer = SamMain.fidClient.processResponse(response);
					if (Integer.parseInt(ditechCouponAnswer.ReturnCode) == 1){
						MainElvis.logger.severe("Error on uncheck a blocked Coupon " + ditechCouponAnswer.PromoCode + " " + ditechCouponAnswer.PosMessage);
						BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 1, "DIGITALCOUPON", "Errore nella procedura di UNCHECK del coupon " + ditechCouponAnswer.CouponCode, ws.operator_id, "SAM", ws);
						return -1;
					} else {
						// warning, prova di nuovo
						parm = ws.jsonFactory.BuildParms(
								new ParmVal("Title", ws.lh.getMsg(51507, 0)),
								new ParmVal("Info1", ws.lh.getMsg(51515, 0)),
								new ParmVal("Info2", ws.lh.getMsg(51516, 0)),
								new ParmVal("Info3", ws.lh.getMsg(51517, 0)),
								new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
								new ParmVal("CancelCallback", "CALLBACK_ABORT")
								);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
						ws.waitSync.execute("GENERIC_INPUT", false);
						ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
						MainElvis.logger.warning("Coupon was locked. Tried unlock procedure...");
						return -1;
					}
					
				} else {
					// mostra messaggio di errore verifica coupon
					parm = ws.jsonFactory.BuildParms(
							new ParmVal("Title", ws.lh.getMsg(51507, 0)),
							new ParmVal("Info1", ws.lh.getMsg(51518, 0)),
							new ParmVal("Info2", ws.lh.getMsg(51519, 0) + couponCode),
							new ParmVal("Info3", ditechCouponAnswer.PosMessage),
							new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
							new ParmVal("CancelCallback", "CALLBACK_ABORT")
							);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					MainElvis.logger.warning("Coupon verification error. Message is: " + ditechCouponAnswer.PosMessage);
					return -1;
				}
			} else {
				MainElvis.logger.info("Sending digital coupon "+ ditechCouponAnswer.PromoCode +" to PIM...");
				ws.pim.hp.setApplyRwdReceived(false);
				ws.pim.hp.sendVoucherToPim(ditechCouponAnswer.PromoCode, couponValue);
				do {
					try {
						 Thread.sleep(10);
						 ws.pim.processPimMsg();
					} catch (InterruptedException ex) {}
				} while ((ws.pim.hp.isApplyRwdReceived() == false) && (retries-- > 0));
				MainElvis.logger.info("======> applyRwdReceived is: " + ws.pim.hp.isApplyRwdReceived());
				return couponValue;
			}
		} else {
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			parm = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51507, 0)),
					new ParmVal("Info1", ws.lh.getMsg(51513, 0)),
					new ParmVal("Info2", " coupon "+couponCode),
					new ParmVal("Info3", ws.lh.getMsg(51514, 0)),
					new ParmVal("CancelButton", ws.lh.getMsg(50236, 0)),
					new ParmVal("CancelCallback", "CALLBACK_ABORT")
					);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm , null, null, 0, ws);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			MainElvis.logger.warning("No answer from DITECH Service, coupon cannot be accepted");
			return -3;
		}
	}
	
	public int checkCouponValidity(String couponPromCode, Sam_2 ws){
		// escape single quotes so the code cannot break out of the SQL literals
		String safeCode = couponPromCode == null ? null : couponPromCode.replace("'", "''");
		// ricerca per la promozione che ha un trigger code corrispondente
		String sql = "SELECT n0_reward_value from promodef.action where sz_host_id ilike '"+ safeCode +"%'"
				+ " AND n0_company_id =" + ws.Company_id
				+ " AND n0_logo_id = " + ws.Logo_id
				+ " AND n0_store_id = "+ ws.Store_id
				+ " AND n0_status_id = 100 AND sz_trigger_code_type = 'VOUCHER'"
				+ " AND sz_trigger_code ='"+ safeCode +"'"
				+ " AND sz_apply_on IN ('ITEM','GROUP')"
				+ " AND dt_deleted_when IS NULL "
				+ " AND now() BETWEEN dt_date_start AND dt_date_end ";  
		
		MainElvis.logger.info("Check coupon validity sql: "+ sql);
		
		String result = SendYB.execute(1002, sql, ws);
		
		MainElvis.logger.info("Check coupon validity result: " + result);
		
		int couponValue = -1;

		if (BaseElvis.isQueryResultOk(result)) {
			couponValue = Integer.parseInt(result);
			return couponValue;
		}
		
		return couponValue;
		
	}
}
