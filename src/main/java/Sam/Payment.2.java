package Sam;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;
import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import quataTo.InventoryResponseData;
import java.rmi.RemoteException;

import json.JsonMessage;

import jwebsocket.ParmVal;
import peldeTra.DenominationType;
import peldeTra.InfoDialog;
import peldeTra.TenderRecord;

public class Payment implements MsgConstants {

	private int roundValue = 0;
	
	private void checkIfWeightIsStillValid(Sam_2 ws) {
		int timeout = 5000; //if the scale is offline, the weight request is sent again after the timeout
		Long lastRun = System.currentTimeMillis();
		// The weight is valid inside the range from getExpectedWeight(false) to
		// getExpectedWeight(true).
		boolean currentWeightIsValid = Scale.currentWeight >= Scale.getExpectedWeight(false, ws) && Scale.currentWeight 
				<= Scale.getExpectedWeight(true, ws);
		BaseElvis.logger.info("[SCALE] check before to print: currentw = " + Scale.currentWeight + " experctedW = " +  Scale.expectedWeight);
		if(!currentWeightIsValid) {
			Scale.setWaitingForReceiptPrinting(true); 
			Scale.setMute(false); 
			Scale.askWeightToJhim(ws);
		
		// The weight is requested again every 5 s, but only while the scale reports offline. The
		// loop ends on an exact match, on a weight back in range, or when ws stops.
		do { //wait until the weight is valid again
			ws.messageSpooler.execute();
			if(timeout > 0) {
				if(System.currentTimeMillis() > lastRun + timeout)
					if (!Scale.online) {
						lastRun = System.currentTimeMillis();
						Scale.askWeightToJhim(ws);
					}
			}
			if(Scale.expectedWeight == Scale.currentWeight) {
				BaseElvis.logger.info("Scale state is " + Scale.state + " currentw = " + Scale.currentWeight + " experctedW = " +  Scale.expectedWeight + " proceed with receipt printing");
				break;
			}
			try { Thread.sleep(50); } catch (InterruptedException ie) {};
			currentWeightIsValid = Scale.currentWeight >= Scale.getExpectedWeight(false, ws) && Scale.currentWeight 
				<= Scale.getExpectedWeight(true, ws);
			
		} while (!currentWeightIsValid && !ws.isStopped());
		// The scale is re-muted only if it was unmuted above.
		Scale.setWaitingForReceiptPrinting(false);
		Scale.setMute(true);
		}		
	}
	
	void waitLog(Sam_2 ws) {
		// This blocks for 5 s after opening the wait dialog, and only when the invoice is not in
		// the receipt.
		if (!Parms.invoiceInReceipt) {
			new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
					new InfoDialog(ws.lh.getMsg(50297, 0), "wait.png", ws.lh.getMsg(50298, 0), "", "", "", "NONE"), ws);

			// Wait 5 seconds
			try {
				Thread.sleep(5000);
			} catch(InterruptedException e) {
			}
		}
	}
	
	/* Deletes the suspended log headers of the transactions that were resumed.
	 */
	private void checkForResumedXactToDelete(Sam_2 ws) {
		TransactionList[] transArray = ws.T_Manager.getTransArray();
		String query = null;
		String q_result = null;
		if(transArray == null) return;
		
		SamMain.logger.info("Deleting all headers of resumed transactions...");
		for(int i = 0; i < transArray.length; i++) {
			query = "DELETE FROM rdb_log log WHERE " +
					
					"log.n0_operator_no = " + transArray[i].operator +				/* operator must match */
					" AND log.n0_terminal_no = " + transArray[i].pos +				/* pos must match */
					" AND log.n0_xact_no = " + transArray[i].xactnumber + 			/* xactnumber must match */
					" AND log.n0_unique_str_no = " + transArray[i].store +  		/* and store as well */
					" AND log.sz_cpn_ord_no = '" + String.valueOf(transArray[i].sz_cpn_ord_no).replace("'", "''") + "'" + 	/* sz_cpn_ord_no too */
					" AND log.bl_suspended = 1";	/* and suspended = 1 of course, we should delete only those! */		
			SamMain.logger.info("Executing: " + query);
			q_result = SendYB.execute(1009, query, ws);
			SamMain.logger.info("RESULT: " + q_result);
		}  

	}
	
	/**
	 * Runs the whole payment on the Gunnebo device. It blocks, pumping messages, until the
	 * operation ends or ws stops.
	 */
	public int handleGunneboCM(int id, int amt, Sam_2 ws) {        //id is the tenderId, amt is the amount to pay
		BaseElvis.logger.info("Starting PAYMENT with GUNNEBO SafePay...");
		boolean _gunneboAvailable = Gunnebo.checkOnlineStatus(ws);
		
		int roundMode = 1;
		int netTotal = ws.T_Manager.getNetTotal();
		int round = 0;
		int modulo = Math.abs(netTotal % Parms.paymentRoundVal);
		
		// Rounding is computed only once per transaction: only when the net total is off the
		// rounding step, no round total is stored yet, and the payment is not mixed.
		// Parms.paymentRoundVal must be non-zero, since % by zero throws ArithmeticException.
		if(netTotal % Parms.paymentRoundVal != 0 && ws.T_Manager.getRoundTotal() == 0 && !ws.T_Manager.mixedPayment()) {    //check for rounding

			// modulo is taken against 5 here whatever paymentRoundVal is, and netTotal loses its
			// sign; the sign of the adjustment comes only from roundMode.
			modulo = Math.abs(netTotal % 5);
			netTotal = Math.abs(netTotal);
			
			SamMain.logger.info("(ABS) netTotal: " + netTotal + " modulo: " + modulo + " paymentRoundMode: " + Parms.paymentRoundMode);
			
			if(Parms.paymentRoundMode.equalsIgnoreCase("math")) {
				
				if(Parms.paymentRoundVal == 5) {
					// With a step of 5, remainders 3 and 4 round up and 0 to 2 round down. For
					// example, 1233 gives round 2 and roundValue +2 (1235), while 1231 gives round
					// 1 and roundValue -1 (1230).
					if(modulo > 2) {
						round = (Parms.paymentRoundVal - (modulo));
						roundMode = 1;
					}
					else {
						round = (netTotal % Parms.paymentRoundVal); //mod is minor, round down
						roundMode = -1;
					}
				}
				else {
					if(modulo > 5) {
						round = (Parms.paymentRoundVal - (modulo));
						roundMode = 1;
					}
					else {
						round = (netTotal % Parms.paymentRoundVal); //mod is minor, round down
						roundMode = -1;
					}	
				}
				
			} else if(Parms.paymentRoundMode.equalsIgnoreCase("up")) {
				// In "up" mode, 1233 with a step of 5 gives round 2, so the total reaches 1235.
				round = (Parms.paymentRoundVal - (modulo));
				roundMode = 1;
				
			} else if(Parms.paymentRoundMode.equalsIgnoreCase("down")) {
				round = (netTotal % Parms.paymentRoundVal);
				roundMode = -1;
			}
			
			roundValue = round * roundMode;
			
			SamMain.logger.info("Logging rounding record to adjust balanceDue " + ws.T_Manager.getBalanceDue() + "(round : " + round + " * " + " roundMode " + roundMode + " = roundValue" + roundValue);
			ws.T_Manager.setRoundTotal(roundValue);
		}
		
		// amt always includes the stored round total, including one stored by an earlier pass,
		// because line 105 skips recomputing it.
		amt += ws.T_Manager.getRoundTotal();    //adds the round tot
		
		if(!_gunneboAvailable) {
			String message = "";
			if(Gunnebo.statusMessages.size() > 0) {
				// A single status message is shown as is; several are each followed by a <br>.
				if(Gunnebo.statusMessages.size() == 1)
					message = Gunnebo.statusMessages.get(0);
				if(Gunnebo.statusMessages.size() > 1) {
					for(int i = 0; i < Gunnebo.statusMessages.size(); i++) 
						message += Gunnebo.statusMessages.get(i) + "<br>";
				}
			}
			ws.dialogMsg(ws.lh.getMsg(31, 0), message, null);
			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			return -1;
		}
		
		//Show dialog
		JsonObjectNodeBuilder _dialogParms;
		// Device type 20 uses the overlay dialog and the others use the info dialog; the close
		// step below mirrors this choice.
		if(ws.getDeviceType() == 20)
		{
			_dialogParms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Image", "wallet"),
					new ParmVal("BalanceDue", ws.formatCurrency.getFormatted(amt)),
					new ParmVal("Speech", ws.lh.getMsg(51457, 0)),
					new ParmVal("Callback", "ABORT_OR_CLOSE_CM"),
					new ParmVal("CallbackText", ws.lh.getMsg(30, 0)),
					new ParmVal("CallbackIcon", "close")
					);
			
			ws.guiHandler.overlayDialog.update(_dialogParms, false, "GUNNEBO");			
		} 
		else 
		{
			_dialogParms = ws.jsonFactory.BuildParms(
					new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Info1", "Da Pagare: " + ws.formatCurrency.getFormatted(amt) + " &euro;"),
					new ParmVal("Info2", " "),
					new ParmVal("Info3", " "),
					new ParmVal("Button", "CONTINUA"),
					new ParmVal("Callback", "ABORT_OR_CLOSE_CM")
					);
			
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, "Dialog", "InfoDialogOpen", 0, ws);
		}

		//Start Gunnebo operation
		BaseElvis.logger.warning("Starting GUNNEBO deposit wait...");
		Long _now = System.currentTimeMillis();
		Long _lastDepositCheck = _now;

		// Cleared before the operation starts, so a login error left over from a previous run
		// cannot end this payment.
		Gunnebo.loginError = false;
		BaseElvis.logger.warning("loginError1: " + Gunnebo.loginError);
		Gunnebo.startOperation(Gunnebo.GunneboOperation.PAYMENT, amt, ws);
		BaseElvis.logger.warning("loginError2: " + Gunnebo.loginError);
		int _depositedAmount = 0;
		do 
		{
			ws.messageSpooler.execute();

			//Check if lock is expired and lock it again
			if (!Lock.isLocked()) {
				BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
				Lock.GetLock(ws, 600);
			}

			// This executes once per outer pass: a set loginError returns before the condition is
			// tested again.
			do {
				ws.messageSpooler.execute();
				BaseElvis.logger.warning("loginError3: " + Gunnebo.loginError);
				if(Gunnebo.loginError) {
					ws.dialogMsg(ws.lh.getMsg(31, 0), "GUNNEBO Occupata o non Raggiungibile", null);
					ws.waitSync.execute("GENERIC_INPUT", false);
					ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
					Gunnebo.loginError = false;
					Gunnebo.operationStatus = Gunnebo.GunneboStatus.PAYMENT_FAILED;
					return -1;
				}
				try { Thread.sleep(50); } catch (InterruptedException e) {};
			} while (Gunnebo.loginError && !ws.isStopped());
			
			_now = System.currentTimeMillis();
			// The deposited amount is polled and the dialog refreshed at most about once a second;
			// the 50 ms sleep only paces the message pump.
			if((_now - _lastDepositCheck) > 1000) {
				Gunnebo.Deposit(false, ws);
				_lastDepositCheck = _now;
				_depositedAmount = Gunnebo.getDepositedAmount();

				/* Display the remaining amount to deposit */
				int _due = ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() - _depositedAmount;
				_dialogParms = ws.jsonFactory.BuildParms(
						new ParmVal("Title", ws.lh.getMsg(51456, 0) + ws.formatCurrency.getFormatted(amt) + " &euro;"),
						new ParmVal("Info1", "Da Pagare: " + ws.formatCurrency.getFormatted(_due) + " &euro;"),
						new ParmVal("Info2", " "),
						new ParmVal("Info3", " "),
						new ParmVal("Button", "CONTINUA"),
						new ParmVal("Callback", "ABORT_OR_CLOSE_CM")
						);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_UPDATE", _dialogParms, "Dialog", "InfoDialogUpdate", 0, ws);
			}

			try { Thread.sleep(50); } catch (InterruptedException e) {};			
		} while (Gunnebo.isRunning() && !ws.isStopped());
		BaseElvis.logger.warning("End GUNNEBO deposit wait!");		

		//Close dialog
		if(ws.getDeviceType() == 20)		
			ws.guiHandler.overlayDialog.close(false);
		else
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);


		if(Gunnebo.operationStatus != Gunnebo.GunneboStatus.PAYMENT_SUCCESS) {
			BaseElvis.logger.warning("GUNNEBO payment failed with error: " + Gunnebo.operationError);

			String _errorMessage = "Errore sconosciuto!";
			if(Gunnebo.operationError != null)
				switch(Gunnebo.operationError) {
				case PAY_OUT_OF_SERVICE:
					_errorMessage = "Resto non disponibile!";
					Gunnebo.printMissingChangeReceipt(amt, Gunnebo.tmp_depositedAmount, ws.T_Manager.getTransactionNumber(), ws);
					break;
				default:
					break;
				}

			if(_errorMessage != null) {
				_dialogParms = ws.jsonFactory.BuildParms(
						new ParmVal("Title", "Errore!"),
						new ParmVal("Info1", _errorMessage),
						new ParmVal("Info2", " "),
						new ParmVal("Info3", " "),
						new ParmVal("Button", ws.lh.getMsg(30, 0)),
						new ParmVal("Callback", "INFO_DIALOG_CLOSE")
						);
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", _dialogParms, "Dialog", "InfoDialogUpdate", 0, ws);
			}
		}

		//Perform logs!
		int _finalDepositedAmount = Gunnebo.getDepositedAmount();
		BaseElvis.logger.info("GUNNEBO payment completed successfully! Deposited amount: " + _finalDepositedAmount);
		if(_finalDepositedAmount > 0) {
			SamMain.logger.info("_finalDepositedAmount PRE LOG: " + _finalDepositedAmount);
			SamMain.logger.info(" getBalanceDue PRE LOG: " + ws.T_Manager.getBalanceDue());
			SamMain.logger.info("getRoundTotal PRE LOG: " + ws.T_Manager.getRoundTotal());

			TenderRecord tender = new TenderRecord();
			tender.n0_id = id;
			tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(id);
			tender.amount = _finalDepositedAmount;
			tender.n0_tender_type = ws.T_Manager.getN0TenderType(id);
			tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(id);
			tender.tender_type = "GUNNEBO_SAFEPAY";
			tender.n0_rt_payment_id = ws.T_Manager.getRTPaymentId(id);
			tender.n0_rt_notpaid_subtype_id = ws.T_Manager.getRTNotPaidSubtypeId(id);
			tender.bIsChange = false;
			ws.T_Manager.addTender(tender);
		}
		
		
		SamMain.logger.info("_finalDepositedAmount AFTER LOG: " + _finalDepositedAmount);
		SamMain.logger.info(" getBalanceDue AFTER LOG: " + ws.T_Manager.getBalanceDue());
		SamMain.logger.info("getRoundTotal AFTER LOG: " + ws.T_Manager.getRoundTotal());

		// Change, rounding and end of transaction are handled only once balance plus round total
		// is zero or below.
		if(ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal() <= 0) {
			// log changes
			SamMain.logger.info("logging change: " + (ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()));
			int tenderId = getTenderForChange(ws);
			TenderRecord chgTender = new TenderRecord();

			// When no change tender is configured, change is logged as cash with id 1.
			if(tenderId == -1) {
				SamMain.logger.warning("Tender for Change is not defined!!!");
				chgTender.n0_id = 1;
				chgTender.sz_default_descr = "Contanti";
				chgTender.n0_tender_type = 1;
				chgTender.n0_tender_id_to_log = 1;
				chgTender.tender_type = "CASH";
			}
			else {
				chgTender.n0_id = tenderId;
				chgTender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(chgTender.n0_id);
				chgTender.n0_tender_type = ws.T_Manager.getN0TenderType(chgTender.n0_id);
				chgTender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(chgTender.n0_id);
				chgTender.tender_type = ws.T_Manager.getSzTenderType(chgTender.n0_id);
			}

			chgTender.bIsChange = true;
			chgTender.bl_view_for_declaration = true;
			TenderRecord roundTender; 
			if(ws.T_Manager.getRoundTotal() != 0 && ((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0)) {
				roundTender = new TenderRecord();
				roundTender = ws.T_Manager.getTenderForRounding();
				if(roundTender == null) {
					roundTender = new TenderRecord();
					roundTender.n0_id = 99;
					roundTender.sz_default_descr = "Arrotondamento";
					roundTender.n0_tender_type = 999;
					roundTender.n0_tender_id_to_log = 99;
					roundTender.tender_type = "ARROTONDAMENTO";
				}
				roundTender.amount = ws.T_Manager.getRoundTotal();
				ws.T_Manager.addTender(roundTender);
			}
			// The amount is read after the rounding tender has been added.
			chgTender.amount = ws.T_Manager.getBalanceDue();

			SamMain.logger.info("Logging chgTender.amount "+chgTender.amount+" - ws.T_Manager.getRoundTotal() "+ws.T_Manager.getRoundTotal()+"  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())));
			// Change is logged only when it is below the round total; otherwise no change tender
			// is written.
			if(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())) {
				SamMain.logger.info("Logging chgTender.amount < 0 + ws.T_Manager.getRoundTotal() "+chgTender.amount+"  0 + ws.T_Manager.getRoundTotal() "+0+ws.T_Manager.getRoundTotal()+"  "+(chgTender.amount < (0 + ws.T_Manager.getRoundTotal())));
				ws.T_Manager.addTender(chgTender);
			}
			else {
				SamMain.logger.warning("Tender with change = 0 NOT LOGGED!");
			}
		}

		netTotal = ws.T_Manager.getNetTotal();
		if((ws.T_Manager.getBalanceDue() + ws.T_Manager.getRoundTotal()) <= 0) {
			try {
				SamMain.logger.fine("Calling endOfTransaction at the end of GUNNEBO payment process");
				// A RemoteException is only logged, so the method still returns 0.
				endOfTransaction(false, ws);
			} catch (RemoteException e) {
				SamMain.logger.logException(e);
			}
		}

		// The temporary deposit counter is reset only on this path; the early returns leave it as
		// it is.
		Gunnebo.tmp_depositedAmount = 0;
		BaseElvis.logger.info("GUNNEBO transaction completed successfully");
		// 0 is returned whenever the device was reached and login succeeded, even if the status is
		// not PAYMENT_SUCCESS. -1 means nothing was started.
		return 0;
	}
	
	public int handleCashOut(int tenderInd, int balanceDue, Sam_2 ws) {
		switch (Parms.changerType) {
		case "GLORY":
			// The scale stays muted for the Glory run and is unmuted afterwards, whatever rc is.
			Scale.setMute(true);
			int rc = handleGloryCashOut(tenderInd,balanceDue, ws);
			Scale.setMute(false);
			BaseElvis.logger.fine("Glory transaction completed with rc = " + rc);
			return rc ;
		}
		
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(46, 0)),
				new ParmVal("Image", "glory.jpg"),
				new ParmVal("Info1", ws.lh.getMsg(50072, 0)),
				new ParmVal("Info2", ws.lh.getMsg(50073, 0)),
				new ParmVal("Info3", ws.lh.getMsg(50074, 0)),
				new ParmVal("Button", ws.lh.getMsg(30, 0)),
				new ParmVal("Callback", "INFO_DIALOG_CLOSE"));
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, "Dialog", "InfoDialogOpen", 0, ws);
		return -1;
	}
	
	public int handleGloryCashOut(int idSelected, int balance, Sam_2 ws) {
		DenominationType denomtype[];
		if(Glory.isOnlineStatus()) {
			Glory.setTenderId(idSelected);
			Glory.Inventory(false, false, ws);
			
			if(Glory.waitForInventoryResponse(ws)) {
				InventoryResponseData ird = Glory.getIrd();
				// Only cash[1] is used. Its denominations are sorted descending before the
				// cash-out split is built.
				if(ird != null && ird.cash != null && ird.cash[1].denomination != null) {
					Glory.bubbleSortDescending(ird.cash[1].denomination);
					denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, balance); //get an ordered list of how much money we need
				}
				else { //inventory is not correct
					Glory.handleErrorAndPrintReceipt("", false, ws); //let's print a receipt with an empty description 
					BaseElvis.logger.warning("WARNING inventory not received correctly");
					return -1;			
				}
			}
			else { //no inventory at all!
				BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				return -1;
			}
			
			// A null denomtype means the inventory cannot cover the balance.
			if(denomtype == null) {
				Glory.handleErrorAndPrintReceipt("", false, ws);
				BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
				return -1;
			}
			
			JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
			JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("denom", pArray));
			Glory.CashOut(parm, ws);
			
			//wait until the cash out completes or an error event arrives
			do {
				ws.messageSpooler.execute();
				//Check if lock is expired and lock it again
				if (!Lock.isLocked()) {
					BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
					Lock.GetLock(ws, 600);
				}				
			} while(!ws.isStopped() && !Glory.thereIsAnErrorEvent() && !Glory.isTransactionCompleted());
			
			if(Glory.thereIsAnErrorEvent()) {
				Glory.handleErrorAndPrintReceipt("", false, ws);
				BaseElvis.logger.warning("WARNING Error event received from GLORY");
				return -1;
			}
			else {
					try {
						SamMain.logger.fine("Calling endOfTransaction after CASH OUT");
						endOfTransaction(false, ws);
					} catch (RemoteException e) {
						e.printStackTrace();
					}				
				return 0; 
			}
			
		}
		else {
			ws.dialogMsg("ATTENZIONE!", "Glory Offline scegli un altro metodo di pagamento", "notfound.png");
			return -1;
		}
	}

}
