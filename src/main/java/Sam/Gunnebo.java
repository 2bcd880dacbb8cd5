/*
 * Static controller for a cash-handling device. It sends commands (login, deposit, get-deposit,
 * dispense, inventory, cassette and cover moves, status checks) as JSON messages through the
 * session object, and it takes the device's replies in the matching Response callbacks. All state
 * lives in static fields, chiefly operationType, operationStatus and the amount counters, so only
 * one operation is tracked at a time and the callbacks read what the starter methods wrote. A
 * payment runs startOperation, then repeated Deposit polls whose replies update the deposited
 * total, then GetDeposit once the total covers the amount due, then a Dispense of any excess, and
 * finally endOperation, which sets a final status and logs out. Inventory replies fill an
 * inventory map that drives on-screen lists and printed receipts, and StatusResponse sets the
 * online flag that checkOnlineStatus waits on.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import com.google.gson.reflect.TypeToken;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import quataTo.ChangeRequest;
import quataTo.ChangeResponseData;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.BitStatus;
import peldeTra.BoolStatus;
import peldeTra.LocationCurrency;

public class Gunnebo implements MsgConstants {

	/**
	 * Latest inventory parsed by InventoryResponse, keyed as the device sends it. Each value
	 * carries a location code and a map from denomination to count. It is null until a reply
	 * parses.
	 */
	public static Map<String,LocationCurrency> gunneboInventory;
	/**
	 * Before and after snapshots compared by printRechargeReceipt and printCollectReceipt. Both
	 * methods iterate these maps directly, so both must be non-null before either method runs.
	 */
	public static Map<String,LocationCurrency> preGunneboInventory;
	public static Map<String,LocationCurrency> afterGunneboInventory;
	/**
	 * Inventory sets this to false and InventoryResponse sets it to true once a map parses;
	 * waitForInventoryResponse polls it.
	 */
	public static boolean InventoryResp = false;
	public static boolean isChangeDenomOperation = false;
	public static List<String> statusMessages = new ArrayList<String>();
	/**
	 * StatusResponse refreshes this only when the status value is non-zero, so after a zero value
	 * it still holds the previous bits.
	 */
	public static List<Integer> statusBits;
	public static String urgentMessage = "";
	public static BitStatus status;
	public static int tmpRechargedValue = 0;
    /**
     * Holds the last non-empty hopper message from a status reply. StatusResponse never empties
     * it; showGunneboMessage shows it once and then resets it to empty.
     */
    public static String hoperMessages="";
    public static boolean printInventoryReceipt = false;
	private static boolean _isOnline = false;
	/**
	 * Loop flag for checkOnlineStatus. It is set there and cleared by StatusResponse or
	 * startOperation, and the wait loop ends when it reads false.
	 */
	private static boolean _checkingOnlineStatus = false;

	/**
	 * Amount the current operation must collect or pay out. It is -1 until startOperation or
	 * GetDeposit assigns it.
	 */
	public static int _amountToReceive = -1;
	/**
	 * Total reported by the last successful DepositResponse. It is overwritten on each reply, not
	 * summed, and startOperation resets it to 0.
	 */
	public static int _depositedAmount = 0;
	/**
	 * Running sum of every successful DepositResponse value; no method in this class resets it.
	 */
	public static int tmp_depositedAmount = 0;
	public static boolean loginError = false;
	
	
	/**
	 * operationType selects the success status in endOperation and the branch taken in the
	 * response callbacks. operationStatus is the running or finished state that the isXxx helpers
	 * test. operationError stays null unless an endOperation call passes an error.
	 */
	public static GunneboOperation operationType;
	public static GunneboStatus operationStatus;
	public static GunneboError operationError;

	
	public enum GunneboOperation {
		PAYMENT,
		RECHARGE,
		CASHOUT,
		COLLECT
	}
	
	/**
	 * Three values count as running: DEPOSIT_RUNNING, GET_DEPOSIT_RUNNING and DISPENSE_RUNNING.
	 * Every other value is an end state set through endOperation.
	 */
	public enum GunneboStatus {
		PAYMENT_SUCCESS,
		PAYMENT_FAILED,
		RECHARGE_SUCCESS,
		RECHARGE_FAILED,
		DEPOSIT_RUNNING,
		GET_DEPOSIT_RUNNING,
		DISPENSE_RUNNING,
		CASHOUT_SUCCESS,
		CASHOUT_ERROR,
		COLLECT_SUCCESS,
		COLLECT_ERROR
	}
	
	public enum GunneboError {
		GUNNEBO_OFFLINE,
		DISPENSE_NOT_AVAILABLE,
		GUNNEBO_COLLECT_FAILED
	}
	
	public static boolean isOnline() {
		return _isOnline;
	}
	
	/**
	 * Also returns false before any operation has started, because a null status matches none of
	 * the three running values.
	 */
	public static boolean isRunning() {
		if ((operationStatus == GunneboStatus.DEPOSIT_RUNNING) || (operationStatus == GunneboStatus.GET_DEPOSIT_RUNNING) || (operationStatus == GunneboStatus.DISPENSE_RUNNING))
			return true;
		return false;
	}
	
	public static boolean isDepositRunning() {
		if (operationStatus == GunneboStatus.DEPOSIT_RUNNING)
			return true;
		return false;
	}
	
	public static boolean isDispenseRunning() {
		if (operationStatus == GunneboStatus.DISPENSE_RUNNING)
			return true;
		return false;
	}
	
	public static boolean isGetDepositRunning() {
		if (operationStatus == GunneboStatus.GET_DEPOSIT_RUNNING)
			return true;
		return false;
	}
	
	/**
	 * Only StatusResponse calls this, so isOnline reflects the most recent status reply.
	 */
	private static void setOnlineStatus(boolean _online) {
		BaseElvis.logger.finest("[GUNNEBO] Executing Gunnebo.setOnlineStatus(" + _online + ")");
		_isOnline = _online;
	}
	
	/**
	 * Replaces the deposited total instead of adding to it, and returns the amount it stored.
	 */
	private static int setDepositedAmount(int amount) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.setDepositedAmount(" + amount + ")");
	    _depositedAmount = amount;
		return amount;
	}
	public static int getDepositedAmount() {
		return _depositedAmount;
	}
	
	/**
	 * Refuses to start while any running status is set. Otherwise it resets the amounts, error and
	 * online-check flag, picks the starting status from the operation type and sends a LogOut and
	 * then a LogIn.
	 */
	public static void startOperation(GunneboOperation _operation, int amount, Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.startOperation(" + amount + ")");
		if (isRunning()) {
			BaseElvis.logger.warning("[GUNNEBO] Payment is already running. Skip Gunnebo.startOperation()!");
			return;
		}

		// Clearing this flag also ends any checkOnlineStatus loop that is in progress.
		_checkingOnlineStatus = false;
		_amountToReceive = amount;
		_depositedAmount = 0;
		operationType = _operation;
		operationStatus = GunneboStatus.DEPOSIT_RUNNING;
		operationError = null;
		// CASHOUT and COLLECT start as DISPENSE_RUNNING; PAYMENT and RECHARGE keep
		// DEPOSIT_RUNNING. For example, startOperation(COLLECT, 0, s) leaves isDispenseRunning
		// true, so Deposit and FullStatus calls are skipped.
		if ((operationType == GunneboOperation.CASHOUT) || (operationType == GunneboOperation.COLLECT))
			operationStatus = GunneboStatus.DISPENSE_RUNNING;
		if (operationType == GunneboOperation.RECHARGE)
			operationStatus = GunneboStatus.DEPOSIT_RUNNING;
		    // Runs for every operation type, not only RECHARGE. The 500 ms sleep blocks the
		    // calling thread between the LogOut and the LogIn, and an interrupt during it is
		    // ignored.
		    new JsonMessage("JHIM", null, null, null, "Gunnebo", "LogOut", 0, new ChangeRequest(),  _sam);
		    try
			{
			   Thread.sleep(500);
			} catch (InterruptedException ie) {}
			
			new JsonMessage("JHIM", null, null, null, "Gunnebo", "LogIn", 0, new ChangeRequest(),  _sam);
	}
	
	/**
	 * Any end status leaves isRunning false, so a following startOperation is accepted. The LogOut
	 * reply reaches LogOutResponse, which only logs it.
	 */
	public static void endOperation(GunneboStatus _status, GunneboError _error, Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.endOperation(" + _status + ", " + _error + ")");
		operationStatus = _status;
		operationError = _error;
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "LogOut", 0, new ChangeRequest(),  _sam);
	}
	
	/**
	 * Success path: maps operationType to its success status (PAYMENT to PAYMENT_SUCCESS, COLLECT
	 * to COLLECT_SUCCESS and so on) with a null error. operationType must already be set, because
	 * a switch over a null enum throws NullPointerException.
	 */
	public static void endOperation(Sam_2 _sam) {
		GunneboStatus _status = null;
		switch (operationType) {
		case PAYMENT :
			_status = GunneboStatus.PAYMENT_SUCCESS;
			break;
		case RECHARGE :
			_status = GunneboStatus.RECHARGE_SUCCESS;
			break;
		case CASHOUT :
			_status = GunneboStatus.CASHOUT_SUCCESS;
			break;
		case COLLECT :
			_status = GunneboStatus.COLLECT_SUCCESS;
			break;
		}
		endOperation(_status, null, _sam);
	}
	
	/**
	 * Sends a status query and blocks until the reply is handled, then returns the online flag
	 * that StatusResponse set.
	 */
	public static boolean checkOnlineStatus(Sam_2 ws) {
		Long _started, _took;
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.checkOnlineStatus()");
		try {
			_checkingOnlineStatus = true;
			_started = System.currentTimeMillis();
			_took = 0L;
			new JsonMessage("JHIM", null, null, null, "Gunnebo", "CheckOnlineStatus", -1, null,  ws);
			// Pumps incoming messages on this thread until StatusResponse clears the flag or the
			// session stops. There is no time limit, so without a status reply the loop ends only
			// when the session stops.
			do {
				ws.messageSpooler.execute();
			} while (_checkingOnlineStatus && !ws.isStopped());
			_took = System.currentTimeMillis() - _started;
			BaseElvis.logger.info("[GUNNEBO] Completed Gunnebo.checkOnlineStatus() - Online: " + Gunnebo.isOnline() + " - Took: " + _took + "ms");
		} catch (Exception e) {
			SamMain.logger.warning(e.getMessage());
			return false;
		}
		
		return isOnline();
	}
	

	
	/**
	 * Asks the device to take in the amount due, and the reply goes to GetDepositResponse. A zero
	 * or negative amount sends nothing and ends the operation at once with the success status for
	 * operationType.
	 */
	public static void  GetDeposit(int amount, int xactType, Sam_2 ws) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.Change(" + amount + ")");
		if (amount <= 0) {
			endOperation(ws);
			return;
		}
		
		_amountToReceive = amount;
		operationStatus = GunneboStatus.GET_DEPOSIT_RUNNING;
		
		ChangeRequest _request = new ChangeRequest(_amountToReceive);
		_request.xactType = xactType;
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "GetDeposit", 0, _request, ws);
	}
	

	
	/**
	 * A zero or negative amount returns before the lock or the status is touched. If the lock has
	 * lapsed it is taken again with 600, and it is released right after the send, so it covers the
	 * request but not the device's reply.
	 */
	public static void Dispense(int amount, HashMap<Integer,Integer> currencyMap, int xactType, Sam_2 ws) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.Dispense(" + amount + ")");
		if (amount <= 0)
			return;

		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(ws,600);
		}


		
		operationStatus = GunneboStatus.DISPENSE_RUNNING;
		
		ChangeRequest _request = new ChangeRequest(amount);
		// A given currency map is split into a coins string and a notes string by
		// convertCurrencyMapToArray; with null, no currency split is sent.
		if (currencyMap != null ) {
         _request.currency = convertCurrencyMapToArray(currencyMap);
		}
		 
		if (xactType != 0) {
			_request.xactType = xactType;
		}else {
			_request.xactType = 0;
		}
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "Dispense", 0, _request, ws);
		Lock.release("Gunnebo.Dispense()", ws);
	}
	
	/**
	 * A deposit poll whose reply goes to DepositResponse. Only a running dispense blocks it, so
	 * polling goes on during DEPOSIT_RUNNING and GET_DEPOSIT_RUNNING.
	 */
	public static void Deposit(boolean recharge, Sam_2 ws) {
		BaseElvis.logger.finest("[GUNNEBO] Executing Gunnebo.Deposit()...");
		if (isDispenseRunning()) {
			BaseElvis.logger.warning("[GUNNEBO] Cannot ask for Deposit while Dispense or Change is running. Skip Gunnebo.Deposit()!");
			return;
		}
		
		ChangeRequest _request = new ChangeRequest();
		// A recharge poll sends 0 in the recharge field and any other poll sends -1.
		if(recharge) {
			_request.recharge = 0;
		}else {
			_request.recharge = -1;
		}
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "Deposit", 0, _request,  ws);
	}
	
	/**
	 * Refused while any operation is running. The lock is renewed if it has lapsed and released
	 * after the request is sent, and the reply goes to UndoDepositResponse.
	 */
	public static void UndoDeposit(int _amount, Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.UndoDeposit()...");
		if (isRunning()) {
			BaseElvis.logger.warning("[GUNNEBO] Cannot UNDO Deposit while payment is running. Skip!");
			return;
		}

		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(_sam,600);
		}

		ChangeRequest _request = new ChangeRequest(_amount);
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "UndoDeposit", 0, _request,  _sam);
		Lock.release("voidTenderEntry", _sam);

	}
	/**
	 * InventoryResp is cleared and the print flag stored before the running check. A skipped
	 * request therefore still leaves InventoryResp false, and waitForInventoryResponse then gives
	 * up after about 5 seconds.
	 */
	public static void Inventory(boolean printReceipt , Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.Inventory()...");
		InventoryResp=false;
		printInventoryReceipt = printReceipt;
		
		if (isRunning()) {
			BaseElvis.logger.warning("[GUNNEBO] Cannot do Inventory while payment is running. Skip!");
			return;
		}
		
		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(_sam,600);
		}
		
		ChangeRequest _request = new ChangeRequest();
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "Inventory", 0, _request,  _sam);
		Lock.release("Gunnebo.Inventory()", _sam);
	}
	
	/**
	 * Builds the message directly, with cassetteLoc fixed at 0 and dumpMode taken from mode, and
	 * sends it through sendMessageJs instead of JsonMessage. If Build returns null nothing is
	 * sent; an IOException is only logged. The lock is released in every case.
	 */
	public static void NoteTransfer(int mode, Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.NoteTransfer()...");
		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(_sam,600);
		}
		
		JsonObjectNodeBuilder parm1 = _sam.jsonFactory.BuildParms( new ParmVal("cassetteLoc", "0"), new ParmVal("dumpMode", ""+ mode));
		String s = _sam.jsonFactory.Build("SAM", "JHIM", "", "Gunnebo", "NoteTransfer", 0, parm1);
		MainElvis.logger.finest("SENDING NoteTransfer JSON" + s + "<end>");
		if (s != null) {
			try {
				_sam.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
		
		Lock.release("Gunnebo.NoteTransfer()", _sam);
	}
	
	/**
	 * When rc is 0 the operation ends through the success mapping on operationType. Any other rc
	 * ends it with COLLECT_ERROR and the collect-failed error, whatever the operation type is.
	 */
	public static void NoteTransferResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.finest("[GUNNEBO] Executing callback Gunnebo.NoteTransferResponse()! Result = " + _responseData.rc);
		if (_responseData.rc == 0) {
			BaseElvis.logger.finest("[GUNNEBO] Bill Transfer to Cassette Operation OK!");
			endOperation(tsc);
		}
		else {
			BaseElvis.logger.finest("[GUNNEBO] Bill Transfer to Cassette Operation KO!");
			endOperation(GunneboStatus.COLLECT_ERROR, GunneboError.GUNNEBO_COLLECT_FAILED, tsc);
		}
	}
	
	/**
	 * Sends a fixed cover_id of 1 using the same lock, build and send steps as NoteTransfer.
	 */
	public static void UnlockBillHeaderCover(Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.UnlockBillHeaderCover()...");
		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(_sam,600);
		}

		
		JsonObjectNodeBuilder parm1 = _sam.jsonFactory.BuildParms( new ParmVal("cover_id", "1"));
		String s = _sam.jsonFactory.Build("SAM", "JHIM", "", "Gunnebo", "UnlockBillHeaderCover", 0, parm1);
		MainElvis.logger.finest("SENDING UnlockBillHeaderCover JSON" + s + "<end>");
		if (s != null) {
			try {
				_sam.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
		Lock.release("Gunnebo.UnlockBillHeaderCover()", _sam);
	}
	
	/**
	 * Only logs the outcome; no state changes on either branch.
	 */
	public static void UnlockBillHeaderCoverResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.finest("[GUNNEBO] Executing callback Gunnebo.UnlockBillHeaderCoverResponse()! Result = " + _responseData.rc);
		if (_responseData.rc == 0) {
			BaseElvis.logger.finest("[GUNNEBO] Unlock Bill Header Cover Operation OK!");
		}
		else {
			BaseElvis.logger.finest("[GUNNEBO] Unlock Bill Header Cover Operation KO!");
		}
	}
	
	/**
	 * lock_unlock is passed as new_state in its decimal text form, without range checks. The lock
	 * handling and send steps match NoteTransfer.
	 */
	public static void UnlockBillCassette(int lock_unlock, Sam_2 _sam) {
		BaseElvis.logger.info("[GUNNEBO] Executing Gunnebo.LockUnlockBillCassette()...");
		if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(_sam,600);
		}
		
		JsonObjectNodeBuilder parm1 = _sam.jsonFactory.BuildParms( new ParmVal("new_state", "" + lock_unlock));
		String s = _sam.jsonFactory.Build("SAM", "JHIM", "", "Gunnebo", "UnlockBillCassette", 0, parm1);
		MainElvis.logger.finest("SENDING UnlockBillCassette JSON" + s + "<end>");
		if (s != null) {
			try {
				_sam.sendMessageJs(s);
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}
		Lock.release("Gunnebo.LockUnlockBillCassette()", _sam);
		}
	
	/**
	 * Only logs the outcome; no state changes on either branch.
	 */
	public static void UnlockBillCassetteResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.finest("[GUNNEBO] Executing callback Gunnebo.LockUnlockBillCassetteResponse()! Result = " + _responseData.rc);
		if (_responseData.rc == 0) {
			BaseElvis.logger.finest("[GUNNEBO] Lock/Unlock Bill Cassette Operation OK!");
		}
		else {
			BaseElvis.logger.finest("[GUNNEBO] Lock/Unlock Bill Cassette Operation KO!");
		}
	}
	

	
	/**
	 * Logs the undo result and changes no state.
	 */
	public static void UndoDepositResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.UndoDeposit()! Result = " + _responseData.rc);
	}
	


	/**
	 * Turns a status reply into the online flag, the urgent and hopper messages and the decoded
	 * status bits, and releases the checkOnlineStatus loop.
	 */
	public static void StatusResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Executing callback Gunnebo.StatusResponse()! Value = " + _responseData.value + " Result = " + _responseData.rc);
		if(_responseData.urgentMessage!=null && _responseData.urgentMessage.length() > 0) {
			BaseElvis.logger.info("[GUNNEBO] Executing callback Gunnebo.StatusResponse()! urgentMessages = " + _responseData.urgentMessage);
			urgentMessage = _responseData.urgentMessage;
		}else {
			urgentMessage = "";
		}

		if(_responseData.hopperMessage != null && _responseData.hopperMessage.length() > 0) {
	          hoperMessages = _responseData.hopperMessage;

		}
		
		
		BoolStatus s2 = new BoolStatus();
		// value must be numeric text. Otherwise parseInt throws, and the method stops before the
		// online flag and the loop flag are updated.
		int valueData = Integer.parseInt(_responseData.value);
	
		status = new BitStatus(valueData);
		
		// The online decision works as follows. A non-zero rc gives offline. Otherwise a non-empty
		// urgent message gives offline, a value of 0 gives online, and any other value gives
		// online only if BitStatus finds no error bits among its set bits.
		if (_responseData.rc == 0) {
			
			if(valueData!=0) {
				statusMessages = new ArrayList<String>();
				statusMessages = status.getStatusMessages();
				statusBits = new ArrayList<Integer>();
				statusBits =  status.getSetBits(); 
				for (int i = 0; i < statusBits.size(); i++) {
					BaseElvis.logger.info("BITS ["+ i +"] BIT: " + statusBits.get(i));
				}
			}
	                
			if(urgentMessage.length() > 0 ) {
				s2.status = false;
			}else {
				if(valueData == 0) {
					s2.status = true;
				}else {
					if(!status.isErrorBits(statusBits)) {
					    s2.status = true;
					}else {

					    s2.status = false;
					}
				}
			}
			
		}
		else
			s2.status = false;
		setOnlineStatus(s2.status);
		
		// The GUI status message is skipped while the session reports a payment running; the
		// online flag above is updated either way.
		if (!tsc.isPaymentRunning())
			new JsonMessage("GUI", "SET_GLORY_STATUS", null, null, null, null, 0, s2,  tsc);
		// This flag is cleared last, so checkOnlineStatus reads the updated online flag once its
		// loop ends.
		_checkingOnlineStatus = false;
		

	}
	
	/**
	 * loginError follows the latest reply: true for any non-zero rc, false otherwise.
	 */
	public static void LogInResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		if(_responseData.rc != 0) {
			loginError = true;
		}else {
			loginError = false;
		}
		BaseElvis.logger.info("[GUNNEBO] Executing callback Gunnebo.LogInResponse()! Result = " + _responseData.rc);
	}
	
	public static void LogOutResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Executing callback Gunnebo.LogOutResponse()! Result = " + _responseData.rc);
	}
	
	/**
	 * Handles a deposit poll. It records the reported total and, for a payment, moves to
	 * GetDeposit once the total covers the amount due.
	 */
	public static void DepositResponse(JsonRootNode n, Sam_2 tsc) {
		String _parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Executing callback Gunnebo.DepositResponse()! Result = " + _responseData.rc + " - Value = " + _responseData.value);
		// A poll answered once the deposit is taken in (GetDeposit) or the operation has ended no longer counts.
		if (!isDepositRunning())
			return;
		// Worked example: amount due 1500 and value "2000". The total becomes 2000, 2000 >= 1500,
		// so GetDeposit(1500) sets GET_DEPOSIT_RUNNING, and later polls are ignored by the check
		// above. For RECHARGE this method only records the totals.
		if (_responseData.rc == 0) {
			setDepositedAmount(Integer.parseInt(_responseData.value));
			// Added to the running sum, while _depositedAmount holds just this reply's value.
			tmp_depositedAmount += Integer.parseInt(_responseData.value);
			if (operationType == GunneboOperation.PAYMENT && _depositedAmount >= _amountToReceive) {
				GetDeposit(_amountToReceive, 0, tsc);
			}
			
		} else {
			BaseElvis.logger.info("Deposit response Error: " + _responseData.error);
		}
	}
	
	/**
	 * Completes the take-in step. A failure ends a payment or recharge with the matching failed
	 * status; a payment with an excess dispenses the difference, and a recharge ends as success.
	 */
	public static void GetDepositResponse(JsonRootNode n, Sam_2 tsc) {
		String parms = n.getStringValue("parms");
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.GetDepositResponse()! Result = " + _responseData.rc + " - Value = " + _responseData.value);
		// Failure handling applies only to PAYMENT and RECHARGE. For CASHOUT or COLLECT a non-zero
		// rc falls through to the checks below, and neither of them matches those types.
		if (_responseData.rc != 0 && (operationType == GunneboOperation.PAYMENT || operationType == GunneboOperation.RECHARGE)) {
			BaseElvis.logger.warning("[GUNNEBO] GetDeposit failed!");
			endOperation(operationType == GunneboOperation.RECHARGE ? GunneboStatus.RECHARGE_FAILED : GunneboStatus.PAYMENT_FAILED, GunneboError.GUNNEBO_COLLECT_FAILED, tsc);
			return;
		}
		// Continuing the example, 2000 - 1500 = 500 > 0, so Dispense(500) is sent and
		// DispenseResponse ends the payment. With exactly 1500 deposited the payment ends here
		// with PAYMENT_SUCCESS.
		if (operationType == GunneboOperation.PAYMENT) {
			if (_depositedAmount - _amountToReceive > 0) {
				Dispense(_depositedAmount - _amountToReceive, null, 0, tsc);
				setDepositedAmount(_depositedAmount);
			}
			else
				endOperation(tsc);
		}
		
		if (operationType == GunneboOperation.RECHARGE ) {
		   BaseElvis.logger.info("[GUNNEBO] Try Ending Operation FOR RECHARGE PHASE!");
		   endOperation(tsc);
		}
	}
	
	/**
	 * On success the mapping on operationType is used, so a payment's change dispense ends as
	 * PAYMENT_SUCCESS and a cashout as CASHOUT_SUCCESS. Any failure is recorded as PAYMENT_FAILED
	 * with DISPENSE_NOT_AVAILABLE, whatever the type.
	 */
	public static void DispenseResponse(JsonRootNode n, Sam_2 tsc) {
		String parms = n.getStringValue("parms");
		ChangeResponseData crd = BaseElvis.gson.fromJson(parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.DispenseResponse()! Result = " + crd.rc);
		if (crd.rc == 0)
			endOperation(tsc);
		else {
			BaseElvis.logger.warning("[GUNNEBO] Dispense failed!");
			endOperation(GunneboStatus.PAYMENT_FAILED,GunneboError.DISPENSE_NOT_AVAILABLE, tsc);
		}
	}
	

	
	/**
	 * Parses the inventory JSON carried in value and builds one text list of every location's
	 * lines. It sends that list to the GUI and prints it when the last Inventory call asked for a
	 * receipt.
	 */
	public static void InventoryResponse(JsonRootNode n, Sam_2 _sam) {
		String _parms = n.getStringValue("parms");
		BaseElvis.logger.info(_parms);
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.InventoryResponse()! Result = " + _responseData.rc + " - Value = " + _responseData.value);
		// Only an rc of -1 stops here, leaving InventoryResp false; any other code goes on to
		// parse value.
		if(_responseData.rc == -1) {
			BaseElvis.logger.warning("Inventory Response is -1 return");
			return;
		}

		ArrayList<String> currencyList=new ArrayList<String>();
		// Definire il tipo utilizzando TypeToken
		Type type = new TypeToken<Map<String, LocationCurrency>>() {}.getType();

		// Convertire il JSON nella mappa

		gunneboInventory = BaseElvis.gson.fromJson(_responseData.value, type);
		// A null map, which Gson returns for empty input, leaves InventoryResp false, so
		// waitForInventoryResponse keeps waiting until it times out.
		if(gunneboInventory != null) {
			InventoryResp = true;
		} else {
			BaseElvis.logger.warning("Inventory Response has no value return");
			return;
		}

		// Registrare i dati deserializzati
		for (Map.Entry<String, LocationCurrency> entry : gunneboInventory.entrySet()) {
		    // Each location adds a header line, one line per denomination found and a total line,
		    // all appended to the single shared list.
		    String key = entry.getKey();
		    LocationCurrency lc = entry.getValue();
		    // Stampa chiave e valore
		    BaseElvis.logger.info("Key: " + key + " Location: " + lc.getLocation() + " Currency: " +  lc.getCurrency());
		    BaseElvis.logger.info("Amounts:");
		    int tot = 0;
            // Only the location codes F, B, A and S get header and total lines; entries with any
            // other code add only their denomination lines.
            switch(lc.getLocation()) {
                case "F": currencyList.add("Non Dispensabili"); 			
				break;
	            case "B": currencyList.add("Cassetto Posteriore");  
	            break;
	            case "A": currencyList.add("Cassetto Frontale"); 
	            break;
				case "S": currencyList.add("Interni");
				break;
            }
	        // Denominations are looked up in this fixed order; keys outside this list are neither
	        // shown nor counted. For example, key "20" with count 3 adds 60 to tot and one line
	        // with the formatted 20 and the count 3.
	        String[] denoms = {"1", "2", "5", "10", "20", "50", "100", "200", "500", "1000", "2000", "5000", "10000", "20000", "50000"};
	        for (String amountKey : denoms) {
	            try {
	                Integer amountValue = 0;
	                amountValue = lc.getAmounts().get(amountKey);
	                BaseElvis.logger.info(amountKey + " : " + amountValue);  // Stampa il tipo di banconota e la quantità
					tot = tot + ((Integer.parseInt(amountKey)) * (amountValue));
	                currencyList.add("\u20AC " + _sam.formatCurrency.getFormatted(Integer.parseInt(amountKey)) + " : N\u00B0 " + amountValue);
	            } catch (Exception e) {
	                // Se la chiave non esiste il valore è null e il taglio viene saltato
	            }
	        }
            switch(lc.getLocation()) {
	            case "B": currencyList.add("Totale Cassetto Posteriore: " + _sam.formatCurrency.getFormatted(tot));
	            break;
	            case "A": currencyList.add("Totale Cassetto Frontale: " + _sam.formatCurrency.getFormatted(tot));
	            break;
				case "S": currencyList.add("Totale Interni: " + _sam.formatCurrency.getFormatted(tot));
			    break;
	            case "F": currencyList.add("Totale Non Dispensabili: " + _sam.formatCurrency.getFormatted(tot));
				break;
            }
		}
		
        // The GUI first receives an empty message list and then the built one.
        _sam.jsonFactory.sendJson("GUI", "XACTMESSAGES",
        _sam.jsonFactory.BuildParms(
		new ParmVal("Messages", BaseElvis.gson.toJson(""))), null, null, 0, _sam);
	    _sam.jsonFactory.sendJson("GUI", "XACTMESSAGES",
    	_sam.jsonFactory.BuildParms(
		new ParmVal("Messages", BaseElvis.gson.toJson(currencyList))), null, null, 0, _sam);
		// Follows the flag stored by the last Inventory call.
		if(printInventoryReceipt)
		     printGunneboInventory(currencyList, _sam);
		// Cleared only after printing, because the print method reads this same list.
		currencyList.clear();

	}
	
	public static void Reboot(Sam_2 ws) {

	}
	
	
	public static void Reset(Sam_2 ws) {

	}
	
	/**
	 * Changes no state. It forwards the reply's value to the GUI as transaction info under a fixed
	 * inventory type tag.
	 */
	public static void ErrorEvent(JsonRootNode n, Sam_2 _sam) {
		String _parms = n.getStringValue("parms");
		BaseElvis.logger.info(_parms);
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.ErrorEvent()! Result = " + _responseData.rc + " - Value = " + _responseData.value);
		
		JsonObjectNodeBuilder _xactInfoParms = _sam.jsonFactory.BuildParms(
				new ParmVal("Val",_responseData.value),
				new ParmVal("Type","GUNNEBO_INVENTORY"));
		_sam.jsonFactory.sendJson("GUI", "XACTINFO", _xactInfoParms, null, null, 0, _sam);
		
		
	}
	
	/**
	 * Skipped only while a dispense is running. The lock is renewed if it has lapsed and released
	 * after the send, and the reply is only logged by FullStatusResponse.
	 */
	public static void FullStatus(Sam_2 ws) {
		BaseElvis.logger.finest("[GUNNEBO] Executing Gunnebo.fullStatus()...");
		if (isDispenseRunning()) {
			BaseElvis.logger.warning("[GUNNEBO] Cannot ask for fullStatus while Dispense or Change is running. Skip Gunnebo.fullStatus()!");
			return;
			}
			
			
 	  	if (!Lock.isLocked()) {
			BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
			Lock.GetLock(ws,600);
		}
			
		ChangeRequest _request = new ChangeRequest();
		new JsonMessage("JHIM", null, null, null, "Gunnebo", "FullStatus", 0, _request,  ws);
		Lock.release("Gunnebo.FullStatus()", ws);
	}
	
	/**
	 * Logs the raw parms and the result and changes no state.
	 */
	public static void FullStatusResponse(JsonRootNode n, Sam_2 _sam) {
		String _parms = n.getStringValue("parms");
		BaseElvis.logger.info(_parms);
		ChangeResponseData _responseData = BaseElvis.gson.fromJson(_parms, ChangeResponseData.class);
		BaseElvis.logger.info("[GUNNEBO] Received Gunnebo.FullStatusResponse()! Result = " + _responseData.rc + "");
	}
	
	

	/**
	 * Example: {100:2, 500:3, 1000:1} gives "100:2" as the first element and "500:3,1000:1" as the
	 * second. The order within each string follows HashMap iteration, and an empty group gives an
	 * empty string.
	 */
	public static String[] convertCurrencyMapToArray(HashMap<Integer, Integer> currencyMap) {
		// Converti la mappa in formato String[] con i taglia sotto i 500 minori di 500 monete, e maggiori o uguali a 500 come banconote
		String coins = currencyMap.entrySet().stream()
			.filter(entry -> entry.getKey() < 500)
			.map(entry -> entry.getKey() + ":" + entry.getValue())
			.collect(Collectors.joining(","));
	
		String notes = currencyMap.entrySet().stream()
			.filter(entry -> entry.getKey() >= 500)
			.map(entry -> entry.getKey() + ":" + entry.getValue())
			.collect(Collectors.joining(","));
	
		return new String[]{coins, notes};
	}
	
	/**
	 * Prints the pieces loaded into location S, found by comparing the after snapshot with the
	 * before snapshot for each denomination.
	 */
	public static void printRechargeReceipt(Sam_2 ws) {
	
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;
		  List<String> denominationMapPre = new ArrayList<>();
		  List<String> denominationMapAfter = new ArrayList<>();
	
		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);
		receipt.printNFSpecial("Caricamento CashManagment",1,1,ws);
		receipt.printNF(" ",ws);
		receipt.printNF("Caricati:",ws);
		receipt.printNF(" ",ws);
		receipt.printNF("Pezzi   Taglio      Totale",ws);
	
		// Entries are flattened to "value;count" strings, so the denomination keys must parse as
		// integers for the split and parse below to succeed. Location matching ignores case.
		for(Map.Entry<String, LocationCurrency> afterGunnebo : Gunnebo.afterGunneboInventory.entrySet()){  
			LocationCurrency lcAfter = afterGunnebo.getValue();
			if("S".equalsIgnoreCase(lcAfter.getLocation())){
		 		 for (Map.Entry<String, Integer> amountAfter : lcAfter.getAmounts().entrySet()){
		 		   String amountKeyAfter = amountAfter.getKey();             
		 		   Integer qtyAfter = amountAfter.getValue();
		 		   denominationMapAfter.add(amountKeyAfter +";"+qtyAfter);
			 	  }
		 }      
		 }
	
		 for(Map.Entry<String, LocationCurrency> preGunnebo : Gunnebo.preGunneboInventory.entrySet()){   
			  LocationCurrency lcPre = preGunnebo.getValue();
			  if("S".equalsIgnoreCase(lcPre.getLocation())){
		    	   for (Map.Entry<String, Integer> amountPre : lcPre.getAmounts().entrySet()){
		    		  String amountKeyPre = amountPre.getKey();             
		    		  Integer qtyPre = amountPre.getValue();
		    		  denominationMapPre.add(amountKeyPre +";"+qtyPre);
		    	  }
			  }
		 }
	
		
	
		 int prePieces = 0;
		 boolean denomFound = false;
		 
			// Example: after "1000;5" and before "1000;2" prints 3 pieces and a total of 3000
			// formatted. If the before count is equal or higher, nothing is printed for that
			// denomination; if the denomination is absent before, all 5 pieces are printed.
			for (int i=0; i < denominationMapAfter.size(); i++){
				String [] tmpAfter = denominationMapAfter.get(i).split(";");
				int afterValue = Integer.parseInt(tmpAfter[0]);
				int afterPieces = Integer.parseInt(tmpAfter[1]);
				boolean printedDetails = false;
				
				
				for (int y=0; y < denominationMapPre.size(); y++) {
					String [] tmpPre = denominationMapPre.get(y).split(";");
					int preValue = Integer.parseInt(tmpPre[0]);
			    	 prePieces = Integer.parseInt(tmpPre[1]);
			    	 if(preValue == afterValue) {
					         denomFound =  true;
							 if(afterPieces - prePieces > 0) {
								receipt.printNF(String.format("%3d    %6s    %8s", afterPieces - prePieces,
										ws.formatCurrency.getFormatted(afterValue),
										ws.formatCurrency.getFormatted(afterValue * (afterPieces - prePieces))
										),ws);
							    printedDetails = true;
							    break;
							 }
					 }
				  }
			 
			    if(!printedDetails && !denomFound) {
						receipt.printNF(String.format("%3d    %6s    %8s", afterPieces,
								ws.formatCurrency.getFormatted(afterValue),
								ws.formatCurrency.getFormatted(afterValue * (afterPieces))
								),ws);
		
			    }
			    // Reset for every after entry, so each denomination is judged only against its own
			    // before entry.
			    denomFound = false;
			}
		
		
	
	
		receipt.printNF(" ",ws);
		receipt.printNF("__________________________",ws);
		receipt.printNF(" ",ws);
		ws.printStandardBottomLines(receipt,ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	
	}
	
	/**
	 * Same comparison as printRechargeReceipt, but for location A.
	 */
	public static void printCollectReceipt(Sam_2 ws) {
	
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;
			  List<String> denominationMapPre = new ArrayList<>();
		  	  List<String> denominationMapAfter = new ArrayList<>();
	
		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);
		receipt.printNFSpecial("Scarico Cassetto CashManagment",1,1,ws);
		receipt.printNF(" ",ws);
		receipt.printNF("Scaricati:",ws);
		receipt.printNF(" ",ws);
		receipt.printNF("Pezzi   Taglio      Totale",ws);
	
		for(Map.Entry<String, LocationCurrency> afterGunnebo : Gunnebo.afterGunneboInventory.entrySet()){  
			LocationCurrency lcAfter = afterGunnebo.getValue();
			if("A".equalsIgnoreCase(lcAfter.getLocation())){
		 		 for (Map.Entry<String, Integer> amountAfter : lcAfter.getAmounts().entrySet()){
		 		   String amountKeyAfter = amountAfter.getKey();             
		 		   Integer qtyAfter = amountAfter.getValue();
		 		   denominationMapAfter.add(amountKeyAfter +";"+qtyAfter);
			 	  }
		 }      
		 }
	
		 for(Map.Entry<String, LocationCurrency> preGunnebo : Gunnebo.preGunneboInventory.entrySet()){   
			  LocationCurrency lcPre = preGunnebo.getValue();
			  if("A".equalsIgnoreCase(lcPre.getLocation())){
		    	   for (Map.Entry<String, Integer> amountPre : lcPre.getAmounts().entrySet()){
		    		  String amountKeyPre = amountPre.getKey();             
		    		  Integer qtyPre = amountPre.getValue();
		    		  denominationMapPre.add(amountKeyPre +";"+qtyPre);
		    	  }
			  }
		 }
	
		
	
		 int prePieces = 0;
		 boolean denomFound = false;
		 
			for (int i=0; i < denominationMapAfter.size(); i++){
				String [] tmpAfter = denominationMapAfter.get(i).split(";");
				int afterValue = Integer.parseInt(tmpAfter[0]);
				int afterPieces = Integer.parseInt(tmpAfter[1]);
				boolean printedDetails = false;
				
				
				for (int y=0; y < denominationMapPre.size(); y++) {
					String [] tmpPre = denominationMapPre.get(y).split(";");
					int preValue = Integer.parseInt(tmpPre[0]);
			    	 prePieces = Integer.parseInt(tmpPre[1]);
			    	
			    	 if(preValue == afterValue) {
					         denomFound =  true;
							 if(afterPieces - prePieces > 0) {
								receipt.printNF(String.format("%3d    %6s    %8s", afterPieces - prePieces,
										ws.formatCurrency.getFormatted(afterValue),
										ws.formatCurrency.getFormatted(afterValue * (afterPieces - prePieces))
										),ws);
							    printedDetails = true;
							    break;
							 }
					 }
				  }
			 
			    if(!printedDetails && !denomFound) {
						receipt.printNF(String.format("%3d    %6s    %8s", afterPieces,
								ws.formatCurrency.getFormatted(afterValue),
								ws.formatCurrency.getFormatted(afterValue * (afterPieces))
								),ws);
		
			    }
			    denomFound = false;
			}
		
		
	
	
		receipt.printNF(" ",ws);
		receipt.printNF("__________________________",ws);
		receipt.printNF(" ",ws);
		ws.printStandardBottomLines(receipt,ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}

	/**
	 * Each list entry must be "value;pieces". For example, "2000;3" prints 3 pieces, the formatted
	 * 2000 and a total of 6000 formatted, in fixed-width columns.
	 */
	public static void  printCashOutReceipt(List<String> denominationMap, Sam_2 ws) {

	Receipt receipt = new Receipt();
	int value = 0;
	int pieces = 0;
	receipt.cleanReceiptDetails(ws);
	receipt.startNF(ws);
	receipt.printNFSpecial("Prelievo CashManagment",1,1,ws);
	receipt.printNF(" ",ws);
	receipt.printNF("Prelevati:",ws);
	receipt.printNF(" ",ws);
	receipt.printNF("Pezzi   Taglio      Totale",ws);
	
		for(int i=0; i < denominationMap.size(); i++){
			String [] tmp = denominationMap.get(i).split(";");
		    value = Integer.parseInt(tmp[0]);
			pieces = Integer.parseInt(tmp[1]);
		    receipt.printNF(String.format("%3d    %6s    %8s",pieces,
					ws.formatCurrency.getFormatted(value),
					ws.formatCurrency.getFormatted(value * pieces)
					),ws);
	   }

receipt.printNF(" ",ws);
receipt.printNF("__________________________",ws);
receipt.printNF(" ",ws);
ws.printStandardBottomLines(receipt,ws);
receipt.endNF(ws);
receipt.printReceipt(false, true, true, ws);

}

/**
 * Prints the lines in list order, exactly as InventoryResponse built them, between the header and
 * the standard bottom lines.
 */
public static void printGunneboInventory(ArrayList<String> definiteList, Sam_2 ws) {
    Receipt receipt = new Receipt();
    
    receipt.cleanReceiptDetails(ws);
    receipt.startNF(ws);
    receipt.printNFSpecial("Inventario CashManagment", 1, 1, ws);
    receipt.printNF(" ", ws);
    
    for (int i = 0; i < definiteList.size(); i++) {
        String line = "";
        line = definiteList.get(i);
        receipt.printNF(line, ws);
    }
    
    ws.printStandardBottomLines(receipt,ws);
    receipt.endNF(ws);
    receipt.printReceipt(false, true, true, ws);
}

/**
 * Does nothing while no hopper message is stored. Otherwise it shows the message in a dialog,
 * waits for GENERIC_INPUT, closes the dialog and empties the stored message so it is shown only
 * once.
 */
public static void showGunneboMessage(Sam_2 ws) {
	if(Gunnebo.hoperMessages.length() == 0) {
		return;
	}
	
    ws.dialogMsg(ws.lh.getMsg(31,0), Gunnebo.hoperMessages, null);
	ws.waitSync.execute("GENERIC_INPUT", false);
	ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);		
	Gunnebo.hoperMessages = "";

}

/**
 * Checks the flag, sleeps 100 ms and pumps one round of messages, repeating until about 5000 ms
 * have passed. A reply handled during the last pump is missed, because the time check ends the
 * loop before the flag is read again.
 */
public static boolean waitForInventoryResponse(Sam_2 ws) {
	long startInventoryLoop = System.currentTimeMillis();
	do
			{
			if(InventoryResp) {
				return true;
			}
			
			try
				{
				Thread.sleep(100);
				} catch (InterruptedException ie) {}
			ws.messageSpooler.execute();
			} 
			while (((System.currentTimeMillis() - startInventoryLoop) <= 5000));
			return false;
	}


	// Stampa la ricevuta di resto non erogato
	public static void printMissingChangeReceipt(int amountToDeposit, int depositedAmt, int xactNumber, Sam_2 ws) {
		
		// Prints the previous transaction number (the current one minus one), the POS id, the
		// user, the amount due, the amount deposited and their difference. For example, 1500 due
		// and 2000 deposited prints 500. The labels come from numeric message ids.
		Receipt receipt = new Receipt();
		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);
		
		receipt.printNF(" ",ws);
		receipt.printNF(ws.lh.getMsg(50115,0),ws);
		receipt.printNF(ws.lh.getMsg(50116,0) + " " + (ws.T_Manager.getTransactionNumber()-1),ws);
		receipt.printNF(ws.lh.getMsg(50117,0) + " " + ws.Pos_id,ws);
		receipt.printNF(ws.lh.getMsg(50118,0) + " " + ws.userId,ws);
		receipt.printNF(ws.lh.getMsg(50119,0) + " " + ws.lh.getMsg(50124,0) + " " + ws.formatCurrency.getFormatted(amountToDeposit),ws);
		receipt.printNF(ws.lh.getMsg(50120,0) + " " + ws.lh.getMsg(50124,0) + " " + ws.formatCurrency.getFormatted(depositedAmt),ws);
		receipt.printNFSpecial(ws.lh.getMsg(50121,0),1,1,ws);
		receipt.printNFSpecial(ws.lh.getMsg(50123,0) + " " + ws.lh.getMsg(50124,0) + " " + ws.formatCurrency.getFormatted(depositedAmt - amountToDeposit),1,1,ws);
		receipt.printNF(" ",ws);
		receipt.printNF("__________________________",ws);
		receipt.printNF(" ",ws);
		ws.printStandardBottomLines(receipt,ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}




}
