/*
 * Starts terminal operations: recharges and paper or electronic meal-voucher payments. Each one
 * sets gotResp false, registers itself as ws.UPBr, sends a message and waits until a handler sets
 * gotResp, then throws the reply's result on a nonzero rc. upbOpenCommunication takes a lock and
 * marks an EFT transaction before sending Init, and upbCloseCommunication undoes both. A
 * successful recharge or paper voucher sets needUPBConfirm so that UPBConfirm.confirmAll confirms
 * it later.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.UPBMealServiceData;
import peldeTra.UPBRechargeData;

public class UPBServices extends UPBRequest implements MsgConstants {
	
	private Sam_2 ws = null;
	
	public UPBServices(Sam_2 ws) {
		this.ws = ws;
	}

	public void upbPrepagataConadRecharge(String ean, String serialNum, String price) {
	}

	/**
	 * rechargeType selects the message name, e.g. 2 sends UPBOfflineRecharge; any other value
	 * throws before communication opens.
	 */
	public void upbRecharge(int rechargeType, int amt, String EAN, String serial_phone_num) throws Exception {
		
		if (ws.getNoJhim()) {
			MainElvis.logger.warning("^^^^ No JHIM defined recharge command ignored! ^^^");
			return;
		}
		
		UPBRechargeData urd = new UPBRechargeData();
		urd.xact = ws.T_Manager.getTransactionNumber();
		urd.amt = amt;
		urd.EAN = EAN;
		urd.phone_serial_num = serial_phone_num;
		String method = null;
		switch (rechargeType) {
		case 1:
			method = "UPBOnlineRecharge";
			break;
		case 2:
			method = "UPBOfflineRecharge";
			break;
		case 3:
			method = "UPBPrepagataConadRecharge";
			break;
		default:
			break;
		}
		if(method == null) {
			throw new Exception("Tipo ricarica non supportata");
		}
		gotResp = false;
		ws.UPBr = this;
		
		// Open communication to UPB
		try {
			upbOpenCommunication();
		}catch(Exception e1) {
			MainElvis.logger.warning("Not possible to communicate with WinEpts! UPB Recharge interrupted!");
			// When the lock was not obtained, close is skipped so it does not release a lock held
			// elsewhere.
			if (!"*LOCKED*".equals(e1.getMessage())) {
				upbCloseCommunication(getClass().getCanonicalName());
			}
			throw new Exception("Mancata comunicazione con il PINPAD");
		}
		
		new JsonMessage("JHIM", "", null, null, "Eft", method, 1, urd,ws);
		// Ends on a reply or when ws stops; either way communication is closed before rc is
		// checked.
		do {
			ws.waitSync.execute("JHIM", true);
		} while (!gotResp && !ws.isStopped());
		
		// Close communication with UPB
		upbCloseCommunication(getClass().getCanonicalName());
		
		if (gotResp && rc == 0) {
			ws.T_Manager.needUPBConfirm = true;
			return;
		}
		throw new Exception(result);
	}
	
	public void upbOpenCommunication() throws Exception {
        // Any result other than 1 from GetLock aborts with "*LOCKED*", which callers test before
        // closing.
        if (Lock.GetLock(ws) != 1) {
        	throw new Exception("*LOCKED*");
        }
		EftResp.setInsideEFTxact(true);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(
				new ParmVal("Address",  "192.168.0.120"), 
				new ParmVal("Port",  1000), 
				new ParmVal("Termid",  12345678), 
				new ParmVal("Regid",  1));
		ws.jsonFactory.sendJson("JHIM", " ", parm, "Eft", "Init", 0,ws);
	}
	
	
	/**
	 * Sends Close, clears the EFT flag and releases the lock, reversing upbOpenCommunication.
	 */
	public void upbCloseCommunication(String callerMethod) {
		BaseElvis.logger.info("Close communication with EFT received from " + callerMethod);
		ws.jsonFactory.sendJson("JHIM", " ", null, "Eft", "Close", 0,ws);
		EftResp.setInsideEFTxact(false);
		Lock.release(getClass().getCanonicalName(),ws);		
	}	

	/**
	 * Does not open or close communication itself; the caller must manage the link.
	 */
	public void upbPaperMealService(int xact, int amt, String EAN) throws Exception {
		
		UPBMealServiceData ums = new UPBMealServiceData();
		ums.xact = xact;
		ums.amount = amt;
		ums.szEAN = EAN;
		gotResp = false;
		ws.UPBr =  this;
		
		ws.UPBr.setUpbRequestInProgress(true);
		
		new JsonMessage("JHIM", "", null, null, "Eft", "UPBPaperMealService", 1, ums, ws);
		do {
			String rcvd = ws.waitSync.execute("JHIM", true);
			// A "-1" from waitSync is an operator abort: the dialog closes and rc -1 makes the
			// check below throw.
			if("-1".equals(rcvd)) {
				MainElvis.logger.warning("User has pressed EFT_ABORT, close dialog and exit from wait loop");
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
				result = "ANNULLATA DA OPERATORE";
				rc = -1;
				break;
			}
		} while (!gotResp && !ws.isStopped());
		
		ws.UPBr.setUpbRequestInProgress(false);
		
		if (gotResp && rc == 0) {
			ws.T_Manager.needUPBConfirm = true;
			return;
		}
		throw new Exception(result);
	}

	public void upbElectronicMealService(int xact, int amt) throws Exception {

		UPBMealServiceData ums = new UPBMealServiceData();
		ums.xact = xact;
		ums.amount = amt;
		gotResp = false;
		ws.UPBr =  this;
		new JsonMessage("JHIM", "", null, null, "Eft", "UPBElectronicMealService", 1, ums, ws);
		
		ws.UPBr.setUpbRequestInProgress(true);
		
		do {
			String rcvd = ws.waitSync.execute("JHIM", true);
			if("-1".equals(rcvd)) {
				MainElvis.logger.warning("User has pressed EFT_ABORT, close dialog and exit from wait loop");
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0,ws);
				result = "ANNULLATA DA OPERATORE";
				rc = -1;
				break;
			}
		} while (!gotResp && !ws.isStopped());
		
		ws.UPBr.setUpbRequestInProgress(false);				
		
		// Unlike the paper path, success does not set needUPBConfirm here; confirmAll finds this
		// payment through usedVoucher.
		if (!gotResp || rc != 0) {
			throw new Exception(result);
		}
	}
	
}
