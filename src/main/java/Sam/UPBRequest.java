/*
 * Holds the state of one request to the payment terminal plus the static handlers that fill it
 * from reply messages. Each handler writes into ws.UPBr, the object the sender registered, and
 * sets gotResp last, which ends the sender's wait loop. The voucher totals, the voucher count and
 * usedVoucher are static, so they accumulate across requests until resetUsedVoucher runs; the
 * other fields belong to one request.
 */
package Sam;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.util.ArrayList;
import java.util.List;

import peldeTra.Carnet;

public class UPBRequest {

	/**
	 * Senders set gotResp false before sending and handlers set it true; rc holds ReturnCode,
	 * where 0 means success.
	 */
	protected boolean gotResp;
	protected int rc;
	protected String result;
	private String operationID;
	private String voucherIssuer;
	private String voucherExpiry;
	private String szErrorMsg;
	private boolean bImmediateConfirm = false;
	
	/**
	 * Static, so it sums amounts over every voucher reply, e.g. replies of 500 and 700 give 1200.
	 */
	private static int vouchersTotAmount = 0; 
	private static int numOfVouchers = 0;
	private int voucherValue = 0;
	// variable for checking upb request in progress
	// it is static to be global to each sub-class
	private static boolean upbRequestInProgress = false;
	
	private boolean voidElectronicUPB = false;

	/**
	 * Package-visible so UPBConfirm.confirmAll can read it directly.
	 */
	static List<Carnet> usedVoucher = new ArrayList<>();

	/**
	 * Generic reply: result takes the terminal's own Result text.
	 */
	public static void Response(JsonRootNode n, Sam_2 ws) {	
		JsonNode jsonParms = n.getNode("parms");
		ws.UPBr.rc = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		ws.UPBr.result = jsonParms.getStringValue("Result");
		ws.UPBr.operationID = jsonParms.getStringValue("OperationID");
		ws.UPBr.gotResp = true;
	}
	
	/**
	 * Here result is derived from rc, "OK" or "KO". VoucherAmount is added to the static total
	 * while voucherValue keeps only this reply's amount.
	 */
	public static void ResponsePMV(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		ws.UPBr.rc = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		ws.UPBr.result = ws.UPBr.rc == 0 ? "OK" : "KO";
		ws.UPBr.operationID = jsonParms.getStringValue("OperationID");
		int voucherVal = Integer.parseInt(jsonParms.getStringValue("VoucherAmount"));
		vouchersTotAmount += voucherVal;
		ws.UPBr.voucherValue = voucherVal;
		
		ws.UPBr.voucherIssuer = jsonParms.getStringValue("VoucherIssuer");
		ws.UPBr.voucherExpiry =jsonParms.getStringValue("VoucherExpiry");
		ws.UPBr.szErrorMsg = jsonParms.getStringValue("ErrorMsg"); 		
		
		ws.UPBr.gotResp = true;
	}
	

	/**
	 * Fills the same fields as ResponsePMV from an electronic reply and also records each used
	 * carnet in usedVoucher.
	 */
	public static void ResponseEMV(JsonRootNode n, Sam_2 ws) {
		
		JsonNode jsonParms = n.getNode("parms");
		JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
		int amountPaid = 0;
		
		SamMain.logger.info("JsonNode" + "=" + JSON_FORMATTER.format(n));
		
		ws.UPBr.rc = Integer.parseInt(jsonParms.getNumberValue("ReturnCode"));
		ws.UPBr.result = (ws.UPBr.rc == 0) ? "OK" : "KO";
		ws.UPBr.operationID = jsonParms.getStringValue("OperationID");
		
		try{
			// NumberFormatException is an IllegalArgumentException, so a non-numeric AmountPaid
			// counts as 0.
			amountPaid = Integer.parseInt(jsonParms.getStringValue("AmountPaid"));
		}catch(IllegalArgumentException e) {
			amountPaid = 0;
		}
		
		vouchersTotAmount += amountPaid;
		ws.UPBr.voucherValue = amountPaid;
		ws.UPBr.voucherIssuer = jsonParms.getStringValue("VoucherIssuer");
		ws.UPBr.szErrorMsg = jsonParms.getStringValue("ErrorMsg"); 		
		
		
		try {			
			List<JsonNode> carnetParms = ws.jsonFactory.getParmArrayList("Carnet",jsonParms);

			if (carnetParms != null) {
				// Carnets processed before an exception stay in usedVoucher. Quantities are
				// summed, e.g. "2" and "3" add 5 to numOfVouchers.
				for (JsonNode jn : carnetParms) {
					Carnet c = new Carnet();
					c.amount = jn.getStringValue("amount");
					c.quantity = jn.getStringValue("quantity");
					c.expDate = jn.getStringValue("expDate");
					c.immediateConfirm = jsonParms.getBooleanValue("ImmediateConfirm");					
					usedVoucher.add(c);
					
					//SET TOTAL NUM OF VOUCHERS
					numOfVouchers += Integer.parseInt(c.quantity); 
				}
			}
		}catch(IllegalArgumentException e) {
			SamMain.logger.warning("Missing Carnet JSON field. Message: "+e.getMessage());
		}
		
		// Set last so the waiting sender sees every field already written.
		ws.UPBr.gotResp = true;
		
			
	}
	
	public int getNumOfVouchers() {
		return numOfVouchers;
	}

	public String getOperationID() {
		return operationID;
	}
	
	public int getVouchersTotAmount() {
		return vouchersTotAmount;
	}
	
	public int getVoucherValue() {
		return voucherValue;
	}
	
	public String getVoucherIssuer() {
		return voucherIssuer;
	}

	public String getVoucherExpiry() {
		return voucherExpiry;
	}
	
	public String getErrorMsg() {
		return szErrorMsg;
	}

	public boolean getImmediateConfirm() {
		return bImmediateConfirm;
	}
	
	public void setImmediateConfirm(boolean bImmediateConfirm) {
		this.bImmediateConfirm = bImmediateConfirm;
	}
	
	/**
	 * Returns the first carnet's flag, or false when the list is empty.
	 */
	public boolean getImmediateConfirmElectVoucher() {
		if (usedVoucher != null && usedVoucher.size() > 0) {
			for (Carnet c : usedVoucher) {
				return c.immediateConfirm;
			}
		}
		return false;		
	}	

	
	/**
	 * Clears only the static accumulators; the per-request fields keep their values.
	 */
	public void resetUsedVoucher() {
		usedVoucher.clear();
		vouchersTotAmount = 0;
		numOfVouchers = 0;
	}
	/**
	 * The flag is static, so setting it through any instance affects all of them.
	 */
	public void setUpbRequestInProgress(boolean upbRequestInProgress) {
		UPBRequest.upbRequestInProgress = upbRequestInProgress;
	}

	public boolean isUpbRequestInProgress() {
		return upbRequestInProgress;
	}
	
	public void setVoidElectronicUPB(boolean voidElectronicUPB) {
		this.voidElectronicUPB = voidElectronicUPB;
	}
	
	public boolean getVoidElectronicUPB() {
		return voidElectronicUPB;
	}
}
