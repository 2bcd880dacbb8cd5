/*
 * Dispatches the answers a GUI input dialog sends back, keyed by their Callback string, to the
 * item, device, operator, discount, scale, supervisor and cash-management handlers reached through
 * the shared Sam_2 session object. execute reads the callback, closes the input popup, runs the
 * matching case and usually records the callback in lastCallback, which later cases compare
 * against to spot a repeated answer. Cash-changer cases branch on Parms.changerType and drive
 * GLORY or GUNNEBO devices through lock, deposit, inventory and dispense steps. While a device
 * works, they pump s.messageSpooler in loops until it reports it is finished. Helper methods
 * prompt for reason codes, reset the GUI view, check the cash drawer, look up the cash tender for
 * logging, and run cash-out and manual collection.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;

import argo.format.JsonFormatter;
import argo.format.PrettyJsonFormatter;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import quataTo.InventoryResponseData;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.DenominationType;
import peldeTra.TenderRecord;

/**
 * One instance keeps state between callbacks: the last handled callback, the kind and reason type
 * of the latest manual discount, and the parameter builder shared by promptForReasonCodes and
 * checkIfCloseDrawerRequired.
 */
public class GenericInputHandling implements MsgConstants 
{
    int ret_store, ret_pos, ret_xact;
    /**
     * Chooses whether "309" (true) or "310" (false) is passed to updateTotalManualDiscount. It
     * keeps its value between calls, so each total-discount path assigns it before the reason
     * prompt runs.
     */
    boolean isPercDiscount = false;
    /**
     * Callback handled by the previous execute call. It is null after an abort, a logoff, a forced
     * logoff, SET_TABLES or an unknown callback. The supervisor-cancel and tutorial cases compare
     * it with the current callback, and an equal value makes them close the overlay dialog once
     * more. Some cases leave it unchanged, for example RESET_CM and both cash-out cases.
     */
    String lastCallback = null;
    /**
     * Source of the reason-code array that promptForReasonCodes stores in T_Manager.rCodes.
     */
    ReasonCodeHandling reasonHandling = new ReasonCodeHandling();
    JsonArrayNodeBuilder rwdTypes;
    /**
     * Reason type read from the session just before a manual discount prompts for reason codes.
     */
    String reasonType;

    /**
     * Shared builder for GUI parameters. promptForReasonCodes overwrites it with each search row,
     * and checkIfCloseDrawerRequired sends its current content with INFO_DIALOG_CLOSE before
     * building the drawer warning into it.
     */
    JsonObjectNodeBuilder parm;
 
    GenericInputHandling()
    {
    }

    /**
     * Tells the operator that the typed input could not be used. It shows a message dialog, blocks
     * in waitSync until the GUI answers GENERIC_INPUT, then closes the info dialog. Callers return
     * 0 right after it, so lastCallback keeps its previous value.
     */
    private void invalidInput(Sam_2 s)
    {
        s.dialogMsg(s.lh.getMsg(50050, 0), s.lh.getMsg(50341, 0), null);
        s.waitSync.execute("GENERIC_INPUT", false);
        s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
    }
    
    // Handles the callback returned by a GUI input dialog.
    public int execute(Sam_2 s)
    {
        // The callback name comes from this root node, while the parms object of each case is read
        // separately from getJnode().
        JsonRootNode jrn = s.jsonFactory.getgJson();

        JsonNode jsonParmsArray = null;      
        String szCallback = null;
        
        // Argo throws IllegalArgumentException when the Callback field is absent; the catch leaves
        // szCallback null so the check below handles it.
        try
        {
            szCallback = jrn.getStringValue(new Object[] { "Callback" });
        }
        catch (IllegalArgumentException e)
        {
            SamMain.logger.warning("Missing Callback field inside answer from GUI!");                        
        }

        // A reply without a callback is logged and raised as an alert carrying the whole
        // pretty-printed JSON. execute then returns 0 before the input popup is closed or any
        // state changes.
        if (szCallback == null)
        {
            JsonFormatter JSON_FORMATTER = new PrettyJsonFormatter();
            SamMain.logger.warning("## Malformed JsonNode without CALLBACK = " + JSON_FORMATTER.format(jrn)); 
            BaseElvis.logAlert.exec(s.T_Manager.getTransactionNumber(), 1, "## Malformed JsonNode without CALLBACK = " + JSON_FORMATTER.format(jrn), 
                          "GENERIC_INPUT_HANDLING", s.operator_id, "SAM", s);             
            return 0;
        }
        SamMain.logger.info("Processing GENERIC_INPUT callback " + szCallback);
        
        // close the popup window
        s.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, s);

        // Every case ends in break or return, except SET_MANUAL_TOT_DISC, which falls through into
        // SET_MANUAL_TOT_DISC_PERC. execute returns 0 on normal paths and on some error paths, and
        // -1 on some changer failures.
        switch (szCallback)
        {
            case "CMD_ITEM_MAINT_OK":
              // The parms from the item maintenance form go to addRecord; the other maintenance OK
              // cases below follow the same read-then-addRecord pattern.
              jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });          
              s.itemMnt.addRecord(jsonParmsArray, s);
              lastCallback = szCallback; //Remember for next scan
              break;
                      
            case "CMD_SELL_SEATS":
              s.rgh.sellSeats(s.jsonFactory.getJnode().getNode(new Object[] { "parms" }));  
              lastCallback = szCallback;              
              break;  
              
            case "CMD_ASK_SEATS":
              s.rgh.askSeats(s.jsonFactory.getJnode().getNode(new Object[] { "parms" }));
              lastCallback = szCallback;
              break;
              
            case "CMD_ASK_TABLE":
              s.rgh.askTable("");
              lastCallback = szCallback;
              break;
              
            // jsonParmsArray is still null here because gloryManualCollect re-reads the parms node
            // itself. For other changer types this case only breaks, and lastCallback is not
            // touched.
            case "CMD_CM_MANUAL_COLLECT_OK": // MANUAL COLLECT ITEM FOR cash management
                if ("GLORY".equalsIgnoreCase(Parms.changerType))
                {
                	gloryManualCollect(jsonParmsArray, s);
                	// These two flags are cleared after the collect even when no denominations
                	// were selected, because gloryManualCollect then returns early to this point.
                	Glory.setGloryChangeDenom(false);
                	Glory.setListeningAsyncStatus(false);
                }
            	break;

            case "CMD_CM_MANUAL_COLLECT_VOIDED":
                s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
                backToOriginalView(s);
                break;

            case "CMD_CM_OPEN_BILL_COVER_FROM_PAY":
                // Only a GUNNEBO changer is sent the unlock; other changer types ignore this
                // callback.
                if ("GUNNEBO".equalsIgnoreCase(Parms.changerType))
                {
                    Gunnebo.UnlockBillHeaderCover(s);
                }
                break;

            case "UNLOCK_UNIT_BILL":
                // casetteUnlock is set before UnlockUnit is called, whatever the configured
                // changer type.
                Glory.casetteUnlock = true;
                Glory.UnlockUnit(false, s);
                break;

            case "START_SCO_ACTIVITIES":
                // prepareForSale runs only while Scale.initialized is false; otherwise the case
                // just records the callback.
                if (!Scale.initialized)
                {
                    Scale.prepareForSale(s);
                }
                lastCallback = szCallback; //Remember for next scan
                break;
              
            case "ABORT_CM":
            // Both abort callbacks share this case. For GUNNEBO, a confirmed question takes the
            // lock and calls GetDeposit with the amount deposited so far and mode 0; declining
            // skips those steps.
            case "ABORT_OR_CLOSE_CM": // ABORT CHANGER OPERATION
                if ("GUNNEBO".equalsIgnoreCase(Parms.changerType))
                {
                	if (s.AreYouSure("PAGAMENTO CASHMANAGMENT", "Vuoi continuare con altra forma di pagamento?")) {
                		SamMain.logger.warning("[GUNNEBO] Transaction end requested by user...");
                        Lock.GetLock(false, s); 
                        int _depositedAmount = Gunnebo.getDepositedAmount();
                        BaseElvis.logger.info("[GUNNEBO] Current Deposited Amount is: " + _depositedAmount);
                        Gunnebo.GetDeposit(_depositedAmount, 0, s);
                	}
                }
                // For GLORY the question is asked for both callbacks, because AreYouSure is
                // evaluated before the callback name is tested.
                if ("GLORY".equalsIgnoreCase(Parms.changerType)) 
                {
                	//User pressed the confirm dialog's exit button
                	 if (s.AreYouSure("PAGAMENTO CASHMANAGMENT", "Vuoi continuare con altra forma di pagamento?") 
                			 && "ABORT_OR_CLOSE_CM".equalsIgnoreCase(szCallback)) 
                	 {
                		 SamMain.logger.warning("Cancel Glory Transaction requested by user");
                	     	if (s.getDeviceType() == 20)
	                        {
	                            s.guiHandler.overlayDialog.close(false);
	                        }
	                        Lock.GetLock(false, s);
	                        SamMain.logger.info("ws.getAmtToDeposit(): " + s.getAmtToDeposit() + " Glory.getDepositedSoFar(): " + Glory.getDepositedSoFar());
	                        // Partial path, taken for ABORT_OR_CLOSE_CM after confirmation: money
	                        // already taken is recorded as partial, and the balance still owed is
	                        // passed on instead of cancelling. Example: with 2000 to deposit and
	                        // 500 deposited, UpdateBalance receives 1500. With nothing deposited,
	                        // the code falls through to the cancel below.
	                        Glory.setPartialDeposited(Glory.getDepositedSoFar());
	                        if (Glory.getDepositedSoFar() != 0) {
	                        	Glory.UpdateBalance(s.getAmtToDeposit() - Glory.getPartialDeposited(), s);
	                        	lastCallback = szCallback;
	                        	break;
	                        } 
                	 }
                	 // Reached when the question is declined, for ABORT_CM, or when nothing was
                	 // deposited. The changer operation is cancelled with ChangeCancel after the
                	 // lock is taken.
                	 SamMain.logger.warning("Cancel Glory Transaction requested by user");
                     if (s.getDeviceType() == 20)
                     {
                     	s.guiHandler.overlayDialog.close(false);
                     }
                	 Lock.GetLock(false, s);
                	 Glory.ChangeCancel(s);
                }
                lastCallback = szCallback; //Remember for next scan
              	break;

            case "CALL_OPERATOR_ABORT": //CallHelpHandling
                // Closes any dialog, logs the operator off and stops the session. lastCallback is
                // cleared, so nothing is remembered past the logoff.
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                s.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, s);
                lastCallback = null;
                s._stop();
                break;
              
            case "CANCEL_INPUT":
            case "CMD_INPUT_ABORT":
                // Aborted input forgets the pending scanned code and the last callback.
                s.lastCode = null;
                lastCallback = null;
                break;

            case "CMD_SELL_BY_WEIGHT_UNDO":
                // Undo of a sale by weight zeroes the current weight and replays a scale update
                // with no data, flagged as an undo.
                SamMain.logger.warning("CMD_SELL_BY_WEIGHT_UNDO RESET!!");
                Scale.currentWeight = 0;
                Scale.checkWeightLabelUndo = true;
                Scale.onScaleWeightUpdate(null, s);
                break;
              
            case "CMD_CHECK_WEIGHT_LABEL_OVERRIDE":
                // Accepts the weight label despite the check and replays the scanner weight update
                // with no data.
                Scale.checkWeightLabelOverride=true;
                Scale.onScannerWeightUpdate(null, s);
                break;
              
            case "CMD_CHECK_WEIGHT_LABEL_SALE_UNDO":
                // The sale undo sets both the override and undo flags and zeroes the weight before
                // replaying the scanner weight update.
                Scale.checkWeightLabelOverride=true;
                Scale.checkWeightLabelUndo = true;
                Scale.currentWeight = 0;
                Scale.onScannerWeightUpdate(null, s);
                break;

            case "FLINTEC_WEIGHT_TEST_CLOSE":
                s.sc.closeTest();
                break;

            case "FLINTEC_CALIBRATION_SCALE":
                // Calibration settings are sent before the calibration screen closes, then a
                // success message with an image is shown; zeroing below follows the same order.
                Scale.sendCalibrationAndSettings(s);
                s.sc.closeCalibrationAndSettings();
                s.dialogMsg(s.lh.getMsg(51601, 0), s.lh.getMsg(51600, 0), "congrats.png");
                break;

            case "FLINTEC_ZERO_SCALE":
                Scale.sendZeroScale(s);
                s.sc.closeZeroWeight();
                s.dialogMsg(s.lh.getMsg(51601, 0), s.lh.getMsg(51599, 0), "congrats.png");
                break;

            case "CMD_INIT_DECL_VOIDED":
              SamMain.logger.info("Printing init DECL VOIDED!");
              Date date = new Date();
              SimpleDateFormat df2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");                                   

              s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
              // The declaration receives the operator id with first name and name, the current
              // time in dd-MM-yyyy HH:mm:ss form, the store number with its description and the
              // current accountability transaction type.
              new PrintDeclaration(s, null,
                                   s.operator_id+" "+s.operatorLogIn.theUser.fname+" "+s.operatorLogIn.theUser.name, 
                                   df2.format(date), s.store.n0logstorenumber+" "+s.store.szdescription, s.accountability.getXactType());
              lastCallback = szCallback; //Remember for next scan
              break;
              
            case "CMD_FORCEOFF":
              s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
              // A forced logoff completes the login operation with true and -1, and clears
              // lastCallback.
              s.completeLoginOperation(true, -1, s);
              lastCallback = null;
              break;

            case "CMD_DEVICE_MAINT_OK":
              jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
              SamMain.logger.info("INVOKE ADD RECORD");
              s.devicesMnt.addRecord(jsonParmsArray, s);
              lastCallback = szCallback; //Remember for next scan
              break;

            case "MANUAL_RECHARGE_END":
            	// When a manual recharge ends, GUNNEBO collects the deposit, refreshes the
            	// inventory when online and prints a receipt. GLORY leaves recharge mode and, if
            	// money was deposited, logs and prints the recharge. Other changer types only
            	// record the callback.
            	if ("GUNNEBO".equalsIgnoreCase(Parms.changerType)) 
            	{
            		Lock.GetLock(false, s);
            		int _depositedAmount = Gunnebo.getDepositedAmount();
            		BaseElvis.logger.info("[GUNNEBO] Current Deposited Amount is: " + _depositedAmount);
            		
            		// GetDeposit is called with mode 2. The loop then pumps incoming messages
            		// every 50 ms until the changer stops running or the session stops; an
            		// interrupt is ignored.
            		Gunnebo.GetDeposit(_depositedAmount, 2, s);
            		do 
            		{
            			s.messageSpooler.execute();
            			try {
            				Thread.sleep(50L);
            			} catch (InterruptedException e) {
            			}
            		} while((Gunnebo.isRunning() && !s.isStopped()));
            		
            		if (Gunnebo.checkOnlineStatus(s)) 
            		{
            			// The lock can expire during the long deposit, so it is taken again before
            			// the inventory request.
            			if (!Lock.isLocked()) { //CHECK if lock is still valid or it has expired during the operation
            				BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
            				Lock.GetLock(s, 600);
            			}
            			Gunnebo.Inventory(false, s);
            			// A missing inventory answer returns -1, which skips the receipt, the
            			// clears below and the lastCallback update.
            			if (!Gunnebo.waitForInventoryResponse(s)) {
            				BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
            				return -1;
            			}
            			// This is a plain reference assignment, so afterGunneboInventory and
            			// gunneboInventory then name the same collection. The receipt must
            			// therefore be printed before the clears below empty it.
            			Gunnebo.afterGunneboInventory = Gunnebo.gunneboInventory;
            			
            		}
            		Gunnebo.printRechargeReceipt(s);
            		Gunnebo.preGunneboInventory.clear();
            		Gunnebo.afterGunneboInventory.clear();
            		Gunnebo.gunneboInventory.clear();
            	}
            	
            	if ("GLORY".equalsIgnoreCase(Parms.changerType)) // END MANUAL RECHARGE FOR cash management
            	{
            	    // sentManualRechargeEnd is set while the end of recharge is processed and
            	    // reset at the end of this branch.
            	    Glory.setRechargeMode(false);
                    Glory.sentManualRechargeEnd = true;
                    Glory.sendEndManualRecharge(s);
            		
                    SamMain.logger.info("Glory.getDepositedSoFar() is: " + Glory.getDepositedSoFar() + " Glory.isGloryChangeDenom(): " + Glory.isGloryChangeDenom() + " Glory.isRechargeMode(): " +Glory.isRechargeMode());
            		// Nothing is logged or printed when no money was deposited.
            		if (Glory.getDepositedSoFar() > 0) {
            			Glory.setListeningAsyncStatus(false);
            
            	        // Pumps messages without sleeping until the changer reports idle or the
            	        // session stops, so the inventory requested next is taken after the
            	        // recharge settles.
            	        do 
            	        {
            	            s.messageSpooler.execute();
            	        } while (!(Glory.isIdle() || s.isStopped()));
            	        Glory.Inventory(false,false,s);
            	        if (!Glory.waitForInventoryResponse(s))  {
            	            BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
            	            return 0;
            	        }
            	        BaseElvis.logger.info("request inventory After Manual Recharge");
            	        // The post-recharge inventory is printed on the receipt together with
            	        // irdPreCashMove.
            	        Glory.irdAfterCashMove = Glory.getIrd();
            	        Date date3 = new Date();
            	        // The start-of-transaction timestamp is set just for the header and tender
            	        // logging, and reset to null once they are done.
            	        String tmp3b = s.T_Manager.simpleDateformat.format(date3);
            	        s.T_Manager.setSzStartOfTransaction(tmp3b);
            	        s.T_Manager.logHeader(31, false, null, s.T_Manager.getTransactionNumber(), s); //log Payment recharge
            	        // When no cash tender is found, no tender line is logged, but the receipt
            	        // is still printed, with a null tender.
            	        TenderRecord tender = getCashTenderFromDbForGlory(s);
            	        if (tender != null) {
            	        	tender.amount = Glory.getDepositedSoFar();
            	        	s.T_Manager.logTender(tender, 1, s); //log Cash tender
            	        }
            	        s.T_Manager.setSzStartOfTransaction(null);
            			Glory.printGloryRecharge(tender, s.T_Manager.getTransactionNumber(),Glory.irdPreCashMove, Glory.irdAfterCashMove, "Ricarica Manuale CashManagment", s);
            			// Answering yes prints the same receipt a second time.
            			if (s.AreYouSure("RICARICA MANUALE", "Vuoi ristampare lo scontrino")) {
            				Glory.printGloryRecharge(tender, s.T_Manager.getTransactionNumber(),Glory.irdPreCashMove, Glory.irdAfterCashMove, "Ricarica Manuale CashManagment", s);
            			} 
            		}
            		Glory.sentManualRechargeEnd = false;
            	}
            	
            	lastCallback = szCallback; //Remember for next scan
                break;
            	
            case "AUTOMATIC_RECHARGE_END":
            	// Applies only to GLORY. The END command is sent and recharge mode is cleared
            	// before a fixed pause. When money was deposited, the same inventory, logging and
            	// printing as for a manual recharge follow.
            	if ("GLORY".equalsIgnoreCase(Parms.changerType))
                {
                    SamMain.logger.warning("Terminate Automatic Recharge");
                    if (s.getDeviceType() == 20)
                    {
                        s.guiHandler.overlayDialog.close(false);
                    }
                    Lock.GetLock(false, s);
                    s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s); 
                    Glory.setListeningAsyncStatus(false);
                 
                    Glory.AutomaticRechargeEnd(s); //Send END to Glory
                    Glory.setRechargeMode(false); 
                    try {
						// Fixed 3-second pause before the deposited total is read; an interrupt
						// only prints the stack trace and the code continues.
						Thread.sleep(3000L);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
                    // Unlike the manual recharge, no idle wait comes before the inventory request.
                    if (Glory.getDepositedSoFar() > 0) {
                        Glory.Inventory(false,false,s);
                        if (!Glory.waitForInventoryResponse(s)) {
                            BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
                            return 0;
                        }
                        BaseElvis.logger.info("request inventory Pre Manual Recharge");
                        Glory.irdAfterCashMove = Glory.getIrd();
                        Date date3 = new Date();
                        String tmp3b = s.T_Manager.simpleDateformat.format(date3);
                        s.T_Manager.setSzStartOfTransaction(tmp3b);
                        s.T_Manager.logHeader(31, false, null, s.T_Manager.getTransactionNumber(), s); //log Payment recharge
                        TenderRecord tender = getCashTenderFromDbForGlory(s);
                        if (tender != null) {
                            tender.amount = Glory.getDepositedSoFar();
                            s.T_Manager.logTender(tender, 1, s); //log Cash tender
                        }
                        s.T_Manager.setSzStartOfTransaction(null);
                        Glory.printGloryRecharge(tender, s.T_Manager.getTransactionNumber(),Glory.irdPreCashMove, Glory.irdAfterCashMove, "Ricarica Automatica CashManagment", s);
                        if (s.AreYouSure("RICARICA AUTOMATICA", "Vuoi ristampare lo scontrino")) {
                            Glory.printGloryRecharge(tender, s.T_Manager.getTransactionNumber(),Glory.irdPreCashMove, Glory.irdAfterCashMove, "Ricarica Automatica CashManagment", s);
                        }
                    }  
                }
            	lastCallback = szCallback; //Remember for next scan
                break;

            case "RECHARGE_FOR_CHANGE_END":
                // Money was deposited to obtain change. GUNNEBO hands the cash-out to the
                // accountability screen. GLORY dispenses the change itself or through
                // gloryChangeDenom.
                if ("GUNNEBO".equalsIgnoreCase(Parms.changerType))
                {
                    BaseElvis.logger.info("[GUNNEBO] NOW YOU HAVE TO HANDLE CASHOUT");
                    Lock.GetLock(false, s);
                    int _depositedAmount = Gunnebo.getDepositedAmount();
                    // tmpRechargedValue keeps the deposit, so CMD_CM_CASH_OUT_VOIDED can dispense
                    // it back if the following cash-out is voided.
                    Gunnebo.tmpRechargedValue = _depositedAmount;
                    BaseElvis.logger.info("[GUNNEBO] Current Deposited Amount is: " + _depositedAmount);
                    Gunnebo.GetDeposit(_depositedAmount, 4, s);
                    do
                    {
                        s.messageSpooler.execute();
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    } while((Gunnebo.isRunning() && !s.isStopped()));
                    // A failed recharge returns -1 before any inventory request.
                    if (Gunnebo.operationStatus == Gunnebo.GunneboStatus.RECHARGE_FAILED) return -1;
                    BaseElvis.logger.info("[GUNNEBO] ASK INVENTORY");
                    Gunnebo.Inventory(false, s);
                    if (!Gunnebo.waitForInventoryResponse(s)) {
                        BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
                        return -1;
                    }
                    // The fresh inventory is handed to accountability, which is then run with the
                    // $CMD_CM_CASH_OUT$ command.
                    s.accountability.gunneboInventory = Gunnebo.gunneboInventory;
                    BaseElvis.logger.info("[GUNNEBO] INVENTORY SETTED FOR CASHOUT!!");
                    s.accountability.execute("$CMD_CM_CASH_OUT$", true, s);
                }
                if ("GLORY".equalsIgnoreCase(Parms.changerType))
                {
                    Glory.sendEndManualRecharge(s);
                    // above this deposited amount the change is dispensed from the inventory
                    int gloryLimit = 5000;
                    SamMain.logger.info("Glory.getDepositedSoFar() is: " + Glory.getDepositedSoFar() + " Glory.isGloryChangeDenom(): " + Glory.isGloryChangeDenom() + " Glory.isRechargeMode(): " +Glory.isRechargeMode());
                    if (Glory.getDepositedSoFar() > 0) {
                        Glory.setListeningAsyncStatus(false);
                        // The threshold is 5000 by default and 10000 for the CI-10X model.
                        // Example: a deposit of 7000 on the default model exceeds 5000, so the
                        // change is built from the inventory; on CI-10X the same 7000 goes to
                        // gloryChangeDenom.
                        if ("CI-10X".equalsIgnoreCase(Parms.gloryModel)) {
                            gloryLimit = 10000;
                        }
                        if (Glory.getDepositedSoFar() > gloryLimit) {
                            do
                            {
                                s.messageSpooler.execute();
                            } while (!(Glory.isIdle() || s.isStopped()));
                            Glory.Inventory(false,false,s);
                            if (!Glory.waitForInventoryResponse(s)) {
                                BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
                                Glory.setGloryChangeDenom(false);
                                return -1;
                            }
                            InventoryResponseData ird = Glory.getIrd();
                            // The guard covers a null response, a null cash array and a null
                            // denomination list in cash[1]. Each case prints an error receipt,
                            // clears the change flag and returns -1.
                            if (ird == null || ird.cash == null || ird.cash[1].denomination == null) {
                                Glory.handleErrorAndPrintReceipt("", false, s);
                                BaseElvis.logger.warning("WARNING inventory not received correctly");
                                Glory.setGloryChangeDenom(false);
                                return -1;
                            }
                            // Denominations are sorted in descending order before
                            // createDenominationForGlory picks pieces that add up to the deposit.
                            // A null result means the inventory cannot cover the amount.
                            Glory.bubbleSortDescending(ird.cash[1].denomination); //sortDescending to be sure we handle correctly pieces
                            DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, Glory.getDepositedSoFar());
                            if (denomtype == null)
                            {
                                Glory.handleErrorAndPrintReceipt("", false, s);
                                BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
                                Glory.setGloryChangeDenom(false);
                                if (Parms.useBeacon) Glory.beaconSetState("free");
                                return -1;
                            }
                            JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
                            // This local parm shadows the field, so the shared builder is left
                            // unchanged. Async listening is on only while CashOut runs and
                            // waitGloryTransAndIdle waits for it.
                            JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray));
                            Glory.setListeningAsyncStatus(true);
                            Glory.CashOut(parm, s);
                            Glory.waitGloryTransAndIdle(s);
                            SamMain.logger.info("AFTER Cashout Glory.isIdle() is: " + Glory.isIdle());
                            Glory.setListeningAsyncStatus(false);
                            Glory.setGloryChangeDenom(false);
                        }
                        else {
                            Glory.gloryChangeDenom(s);
                        }
                    }
                    else {
                        // With nothing deposited, only the change-denomination flag is cleared.
                        Glory.setGloryChangeDenom(false);
                    }
                    // The beacon is freed here, or by the return above for missing denominations;
                    // the two inventory returns leave it busy.
                    if (Parms.useBeacon)
                    {
                        Glory.beaconSetState("free");
                    }
                }
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "CMD_HOT_PRICE_UPDATE":
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                s.hotPriceUpdate.sendPriceUpdate(jsonParmsArray, s);
                lastCallback = szCallback; //Remember for next scan
                break;
              
            case "CALL_BACK_PIM":
                SamMain.logger.warning("======= CODE REMOVED! CALL_BACK_PIM is deprecated!!!!  =========");
                break;

            case "CMD_ACC_PARM_MAINT_OK":
                jsonParmsArray  = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                // The maintenance screen closes only when addRecord returns 0; any other result
                // leaves it open. The operator case below uses the same rule.
                if (s.accountParmMnt.addRecord(jsonParmsArray, s) == 0)
                {
                  s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null,null,null,0, s);
                }
                lastCallback = szCallback; //Remember for next scan
            	break;
            
			case "AUTH_ABORT":
			case "EFT_ABORT":
				// On device type 20 the overlay dialog is closed with true; other devices get an
				// INFO_DIALOG_CLOSE instead.
				if (s.getDeviceType() == 20)
				{
					s.guiHandler.overlayDialog.close(true);
				}
				else
				{
					s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
				}
				lastCallback = szCallback; //Remember for next scan
				break;

			case "MANUAL_DISC_PERC":
			case "MANUAL_DISC_AMT":
	              // Both manual line discounts read parms.usrInp as an integer. A missing field or
	              // non-numeric text lands in the catch, which calls invalidInput and returns 0
	              // before lastCallback changes. Example: usrInp "15" on the percentage path sets
	              // a manual discount percentage of 15.
	              if ("MANUAL_DISC_PERC".equalsIgnoreCase(szCallback))
	              {
	                try {
	                  s.T_Manager.setManualDiscPerc(Integer.parseInt(s.jsonFactory.getJnode().getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));
	                } catch (Exception e){
	                  invalidInput(s);
	                  return 0;
	                }
	              }
	              else {
	                  try {
	                    s.T_Manager.setManualDiscAmt(Integer.parseInt(s.jsonFactory.getJnode().getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));
	                  } catch (Exception e){
	                    invalidInput(s);
	                    return 0;
	                  }
	              }

	              s.lastCode = null;
	              // The reason prompt and the line update run only when a line is selected in
	              // s.itemInd. The index from promptForReasonCodes, -1 when there are no codes,
	              // goes to updateManualDiscount together with the parsed line number.
	              if (s.itemInd != null)
	              {
	                reasonType = s.getReasonType();
	                int index = promptForReasonCodes(reasonType, "reasons", s);
	                s.T_Manager.updateManualDiscount(Integer.parseInt(s.itemInd), index, s);
	              }
	              lastCallback = szCallback; //Remember for next scan
	 	          break;
	  
			case "CMD_CASH_COUNT_OK":
            case "CMD_CLOS_DECL_OK":
            case "CMD_INIT_DECL_OK":
              // Cash count and the opening and closing declarations all close the form, log its
              // parms as a transaction and reset the transaction state before deciding what to
              // show next.
              s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
              jsonParmsArray  = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });
              SamMain.logger.info("Back from Cash Count");
              s.T_Manager.log(jsonParmsArray, s);
              try
              {
                // A RemoteException from resetAll is logged, and processing continues.
                s.T_Manager.resetAll(false, false);
              }
              catch (RemoteException e)
              {
                MainElvis.logger.logException(e);
                MainElvis.logger.severe("Error updating Xact number");
              }
              // Only the closing declaration can print the balance report and, when configured,
              // log off and stop the session. The other two callbacks return to the original view.
              if (szCallback.equalsIgnoreCase("CMD_CLOS_DECL_OK"))
              {
                if (s.deviceOptions.bl_print_clos_decl_report)
                  s.accountability.generateBalanceReport(s);
                if (s.deviceOptions.bl_autologoff_on_close_decl)
                {
                  s.jsonFactory.sendJson("GUI", "LOGOFF", null, null, null, 0, s);
                  s.T_Manager.logSignOff(s);
                  s._stop();
                }
               }
              else {
                backToOriginalView(s);
              }
              
              // The accountability transaction type is reset to -1. The drawer is then asked for
              // its state whatever its cached value, because checkStatus is true.
              s.accountability.setXactType(-1);
              lastCallback = szCallback; //Remember for next scan
              checkIfCloseDrawerRequired(true, s);
              break;
            
            case "CMD_MAINT_ABORT":
                s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
                backToOriginalView(s);
                // Aborting a maintenance screen also leaves weight definition mode and releases
                // the lock under a name built from this class.
                Scale.setWeightDefinitionMode(false);
                Lock.release(getClass().getCanonicalName()+" CMD_MAINT_ABORT", s);
                
                lastCallback = szCallback; //Remember for next scan
                checkIfCloseDrawerRequired(true, s);
                break;

            case "CMD_LOGO_MAINT_OK": 
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                s.logosMnt.addRecord(jsonParmsArray, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_STORE_MAINT_OK": 
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                // A store addRecord result of 1 opens the account parameter maintenance through
                // execute(s, true).
                if (s.storesMnt.addRecord(jsonParmsArray, s) == 1)
                  s.accountParmMnt.execute(s, true);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_TENDER_CONSTR_OK": 
                //Tender constraints for correct amounts to be entered.
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                s.tenderConstraints.addRecord(jsonParmsArray, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_COMPANY_MAINT_OK":
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                s.companiesMnt.addRecord(jsonParmsArray, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_OPERATOR_MAINT_OK":
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
                if (s.operatorMnt.addRecord(jsonParmsArray, s) == 0)
                  s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;  

            case "CMD_BARCODE_MAINT_OK":
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "CMD_CREATE_VARIANT":
                s.rgh.handleVariant();
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "CMD_CREATE_TICKET":
                // The scanner is re-enabled and the input dialog closed before the ticket parms
                // are passed to errorManager.
                Scanner.enable(s, true);
                s.jsonFactory.sendJson("GUI", "INPUT_DIALOG_CLOSE", null, null, null, 0, s);
                jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });
                s.errorManager.sendTicket(s, jsonParmsArray);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_OPENTICKET":
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                s.errorManager.OpenTicket(s);
                lastCallback = szCallback; //Remember for next scan
                break;  
            
            case "ERR_MANAGER_ABORT":
                // Clears the pending ticket and second button held by errorManager before closing
                // the info dialog.
                Scanner.enable(s, true);
                s.errorManager.setTicket(null, null);
                s.errorManager.setBtn2(null, null);
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "INFO_DIALOG_CLOSE":
                Scanner.enable(s, true);
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "OVERLAY_DIALOG_CLOSE":
                s.guiHandler.overlayDialog.close(false);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CALLBACK_REPORT_EXIT":
                s.jsonFactory.sendJson("GUI", "REPORT_CLOSE_VIEW", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CM_CLOSED":
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "CALL_BACK_PREPAID_RESULT_M":
                s.errorManager.setTicket(null, null);
                s.errorManager.setBtn2(null, null);
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;   
                
            case "SET_ITEM_QTY":
            	// Device type 20 refuses quantity changes; the break leaves s.lastCode and
            	// lastCallback as they were.
            	if(s.deviceType == 20) {
            		SamMain.logger.warning(">>>>>>>>>>>>>>>>> NOT ALLOWED IN SCO CONFIGURATION <<<<<<<<<<<<<<<<<<<");
            		break;
            	}
                s.lastCode = null;
                s.T_Manager.updateItemQty(0, s.jsonFactory.getJnode().getNode(new Object[] { "parms" }), s);
                lastCallback = szCallback; //Remember for next scan
                break;
                
            case "SET_ITEM_PRICE":
                // s.itemInd is parsed with no null or format check, so it must hold the numeric
                // index of the selected line. lastCallback is set before the update runs.
                s.lastCode = null;
                lastCallback = szCallback; //Remember for next scan
                s.T_Manager.updateItemPrice(Integer.parseInt(s.itemInd), s.jsonFactory.getJnode().getNode(new Object[] { "parms" }), s);
                break;
            case "SET_MANUAL_TOT_DISC":
                // Amount path: a valid usrInp sets the manual total discount amount and clears
                // isPercDiscount. It then falls through into the percentage case, whose name test
                // fails for this callback, so control goes straight to the reason prompt and the
                // update with "310".
                try {
                  s.T_Manager.setManualDiscAmt(Integer.parseInt(s.jsonFactory.getJnode().getNode(new Object[] { "parms" }).getStringValue(new Object[] { "usrInp" })));
                  isPercDiscount = false;
                } catch (Exception e){
                  // close the popup dialog
                  invalidInput(s);
                  return 0;
                }
                //ALERT: no break, continue the sequence
            case "SET_MANUAL_TOT_DISC_PERC":
                // Percentage path: bad text again ends in invalidInput and return 0; otherwise
                // isPercDiscount is set, so "309" is passed.
                if ("SET_MANUAL_TOT_DISC_PERC".equalsIgnoreCase(szCallback))
                {
                  try {
                    s.T_Manager.setManualDiscPerc(Integer.parseInt(s.jsonFactory.getJnode().getNode((new Object[] { "parms" })).getStringValue(new Object[] { "usrInp" })));
                  } catch (Exception e) {
                    invalidInput(s);
                    return 0;
                  }
                  isPercDiscount = true;
                }
                reasonType = s.getReasonType();
                int index = promptForReasonCodes(reasonType, "totReasons", s);
                // lastCallback is updated only when updateTotalManualDiscount reports success.
                if (s.T_Manager.updateTotalManualDiscount(index, isPercDiscount ? "309" : "310", s))
                  lastCallback = szCallback; //Remember for next scan
                break;  
            case "RESET_CM":
              // The Reset message goes to the Glory device only if GetLock returns 1, and the lock
              // is released right after. setTransactionCompleted(true) runs in either case, for
              // every changer type.
              if (Lock.GetLock(s) == 1)
              {
              	new JsonMessage("JHIM", null, null, null, "Glory", "Reset", 0, null, s);
                Lock.release("Glory.Reset()", s);
              }
              
              Glory.setTransactionCompleted(true);
              break;

            case "CALL_BACK_EOT":
                // Closes the open-drawer warning that checkIfCloseDrawerRequired opens with this
                // callback.
                SamMain.logger.info("CALL_BACK_EOT  sales drawer open is " + s.deviceOptions.bl_sales_drawer_open + " drawer is open? " + Drawer.isDrawerOpened());
                s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_CM_CASH_OUT_OK":
                // jsonParmsArray is still null here because cashManagementCashOut re-reads the
                // parms node. Other changer types do nothing, and lastCallback is not updated.
                if ("GUNNEBO".equalsIgnoreCase(Parms.changerType))
                {
                    cashManagementCashOut(jsonParmsArray, s);
                }
                if ("GLORY".equalsIgnoreCase(Parms.changerType))
                {
                    cashManagementCashOut(jsonParmsArray, s);
                    Glory.setListeningAsyncStatus(false);
                    Glory.setGloryChangeDenom(false);
                }
                break;
              
            case "CMD_CM_CASH_OUT_VOIDED":
              {
            	SamMain.logger.info("CMD_CM_CASH_OUT_VOIDED");
                s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s); 
                backToOriginalView(s);
                if ("GUNNEBO".equalsIgnoreCase(Parms.changerType)) 
                {
                	BaseElvis.logger.warning("WARNING CHANGE OPERATION VOIDED depositedAmount: " + Gunnebo.tmpRechargedValue);
                	if (Gunnebo.isChangeDenomOperation && Gunnebo.tmpRechargedValue != 0) 
                	{
                		if (!Lock.isLocked()) { //CHECK if lock is still valid or it has expired during the operation
            				BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
            				Lock.GetLock(s, 600);
            			}
                		// A CASHOUT operation is started and Dispense is called with mode 5. After
                		// the 50 ms pump loop, both change-operation fields are reset, so a second
                		// void dispenses nothing.
                		Gunnebo.startOperation(Gunnebo.GunneboOperation.CASHOUT, 0, s);
                		Gunnebo.Dispense(Gunnebo.tmpRechargedValue, null, 5, s);
                		do 
        	        	{
        	        		s.messageSpooler.execute();
        	        		try {
        	        			Thread.sleep(50L);
        	        		} catch (InterruptedException e) {
        	        		}
        	        	} while((Gunnebo.isRunning() && !s.isStopped()));
                		Gunnebo.tmpRechargedValue = 0;  
                		Gunnebo.isChangeDenomOperation = false;
                	}
                }
               
                if ("GLORY".equalsIgnoreCase(Parms.changerType)) 
                {
                	// Money is paid back only when a change operation is flagged and something was
                	// deposited. The steps mirror the GLORY branch of RECHARGE_FOR_CHANGE_END,
                	// without the amount threshold.
                	if (Glory.isGloryChangeDenom() && Glory.getDepositedSoFar() > 0) {
                		do 
                		{
                			s.messageSpooler.execute();
                		} while (!(Glory.isIdle() || s.isStopped()));
                    	Glory.Inventory(false,false,s);
                    	if (!Glory.waitForInventoryResponse(s)) {
                    		BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
                    		Glory.setGloryChangeDenom(false);
                    		return -1;
                    	}
                    	InventoryResponseData ird = Glory.getIrd();
                    	if (ird == null || ird.cash == null || ird.cash[1].denomination == null) {
                    	    Glory.handleErrorAndPrintReceipt("", false, s);
                    	    Glory.setGloryChangeDenom(false);
                    	    return -1;
                        }
                		Glory.bubbleSortDescending(ird.cash[1].denomination); //sortDescending to be sure we handle correctly pieces
                		DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, Glory.getDepositedSoFar());
						if (denomtype == null) 
						{   
							Glory.handleErrorAndPrintReceipt("", false, s);
							BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
							Glory.setGloryChangeDenom(false);
							return -1;
						}
						JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
						JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray));
						Glory.setListeningAsyncStatus(true);
						Glory.CashOut(parm, s);
						Glory.waitGloryTransAndIdle(s);
                		SamMain.logger.info("AFTER Cashout Glory.isIdle() is: " + Glory.isIdle());
                		Glory.setListeningAsyncStatus(false);
                    	Glory.setGloryChangeDenom(false);
                    }
                	// The beacon is freed at the end of the GLORY branch unless one of the three
                	// returns above was taken.
                	if (Parms.useBeacon) 
                	{
                		Glory.beaconSetState("free");
                	}
                }
                break;
              }
            
            case "SET_TABLES":
                // Like an input abort, this forgets the pending code and the last callback.
                s.lastCode = null;
                lastCallback = null;
                break;
                
            case "CMD_ASK_SUPERVISOR_MODE":
                s.supervisor.promptForSupervisor();
                lastCallback = szCallback; //Remember for next scan
                break; 

            case "CMD_CANCEL_SUPERVISOR_REQUEST":
                // Clears help schedules and the waiting flag, and sets the relay to SUCCESS. The
                // overlay is then handled by scale state: "idle" closes it with true and
                // "plu:get:weight" with false. Any other state asks the scale for a weight, and
                // closes the overlay only when the previous callback was this same one.
                s.supervisor.clearHelpSchedules();
                s.supervisor.setWaitingForSupervisor(false);
                Relay.setState(RelayState.SUCCESS, s);
                if (Scale.state.equals("idle"))
                {
                    s.guiHandler.overlayDialog.close(true);
                }
                else if (Scale.state.equals("plu:get:weight"))
                {
                    s.guiHandler.overlayDialog.close(false);
                }
                else
                {
                    Scale.askWeightToJhim(s);
                    if (lastCallback != null && lastCallback.equals(szCallback))
                    {   //Overlay dialog did not close
                        SamMain.logger.warning("There is the possibility that the Overlay Dialog has been left open");
                        s.guiHandler.overlayDialog.close(true);
                    }
                }
                lastCallback = szCallback; //Remember for next scan
                break;

            case "CMD_SET_TUTORIAL_SEEN":
                // A missing or unreadable TutorialID is swallowed by the empty catch. The overlay
                // is closed in any case, and a second time when the previous callback was this
                // one.
                try
                {
                    JsonNode tutorialSeenParms = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });
                    s.trainer.setTutorialSeen(tutorialSeenParms.getStringValue(new Object[] { "TutorialID" }));
                }
                catch (Exception e)
                {
                }
                s.guiHandler.overlayDialog.close(true);
                if (lastCallback != null && lastCallback.equals(szCallback))
                {   //Overlay dialog did not close
                    SamMain.logger.warning("There is the possibility that the Overlay Dialog has been left open");
                    s.guiHandler.overlayDialog.close(true);
                }
                lastCallback = szCallback; //Remember for next scan
                break;
              
        default:
            // An unknown callback shows an error message with its name appended, waits for
            // GENERIC_INPUT, closes the dialog and forgets lastCallback.
            s.dialogMsg(s.lh.getMsg(50050, 0), s.lh.getMsg(50052, 0)+szCallback, null);
            s.waitSync.execute("GENERIC_INPUT", false);
            s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
            
            lastCallback = null;
        }
    return 0;
  }
    
  private void backToOriginalView(Sam_2 s)
  {
    // Device type 17 goes to TableView and every other type to SaleView; the cart is then cleaned
    // with both flags false.
    int myDevType = s.getDeviceType();
    String szView="SaleView";
    if (myDevType == 17)
      szView="TableView";
    
    s.jsonFactory.sendJson("GUI", "CMD_GO_TO", s.jsonFactory.BuildParms(new ParmVal("view", szView)), null, null, 0, s);          
    s.T_Manager.cleanCart(false, false, s);
  }  
  
  /**
   * Loads the reason codes for the given type in the operator's language into T_Manager.rCodes,
   * and returns -1 at once, without a dialog, when there are none. Otherwise it opens a search
   * prompt that answers with reasonCallback and fills it with a header row and one row per code.
   * It then blocks until the GUI answers MAINT_SELECT or SEARCHDLG_CANCEL, and returns that answer
   * parsed as an integer.
   */
  public int promptForReasonCodes(String reasontype, String reasonCallback, Sam_2 s)
  {
      s.T_Manager.rCodes = reasonHandling.get_reasoncodesArray(reasontype, s.lh.getOperatorLangCode(), s);
      if (s.T_Manager.rCodes == null)
          return (-1);
                
      s.gS.prompt(2, 0, reasonCallback, "SELECT", s.lh.getMsg(51495, 0), " ", "NONE", "REASON", true, false, null, s);
              
      // Row 0 is the header: a title, two visible columns for the code and the description, and
      // three columns marked EMPTY.
      parm = s.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", s.lh.getMsg(51389, 0)), 
                                      new ParmVal("Label", ""),
                                      new ParmVal("label1", "|"), new ParmVal("data1", "Reason Code"), 
                                      new ParmVal("label2", "|"), new ParmVal("data2", s.lh.getMsg(50267, 0)),
                                      new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"), 
                                      new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"), 
                                      new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
      s.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, s);
  
      // Null entries are skipped but keep their numbering, since each row is the array position
      // plus one. Example: codes [A, null, C] produce rows 1 and 3.
      for (int e = 0; e < s.T_Manager.rCodes.length; e++)
      {
        if (s.T_Manager.rCodes[e] != null)
        {
          parm = s.jsonFactory.BuildParms(new ParmVal("index", (e+1)),
                                          new ParmVal("label1", "|"), new ParmVal("data1", s.T_Manager.rCodes[e].code), 
                                          new ParmVal("label2", "|"), new ParmVal("data2", s.T_Manager.rCodes[e].descr),
                                          new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"), 
                                          new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"), 
                                          new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0"));
                  
          s.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, s);
        }
      }
            
      String[] stringArray = {"MAINT_SELECT", "SEARCHDLG_CANCEL"};
      // Integer.parseInt throws if the answer is not numeric; in that case the search dialog-close
      // message is never sent.
      int id = Integer.parseInt(s.waitSyncCallBack.execute(stringArray, true));
      s.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, s);
      SamMain.logger.info("User selection is: " + id);      
      return(id);
  }  
  
  /**
   * Refreshes the drawer state if requested and opens a warning dialog when
   * the drawer is open and selling with an open drawer is not allowed.
   */
  public boolean checkIfCloseDrawerRequired(boolean checkStatus, Sam_2 s)
  {
    
    //No JHIM: nothing to check
    if (s.getNoJhim())
      return(false);
    
    SamMain.logger.fine("Is Drawer open? " + Drawer.isDrawerOpened());
    // With checkStatus true, or when the drawer is already known to be open, the drawer state is
    // requested under the lock. Messages are then pumped for 150 ms, or until the session stops,
    // so the answer can update Drawer before the test below.
    if (checkStatus || Drawer.isDrawerOpened())
    {
      Lock.GetLock(s);
      Drawer.getDrawerOpened(s);
      Lock.release("checkIfCloseDrawerRequired", s);
    
      //Wait briefly for the answer with the drawer state.
      long timeout = 150L + Calendar.getInstance().getTimeInMillis();
      while (timeout > Calendar.getInstance().getTimeInMillis() && !s.isStopped())
      {
        s.messageSpooler.execute(); //Read answer from JHIM for new Drawerstate.
      }
      SamMain.logger.info("Completed messageSpooler loop");
    }
    
    // The warning is raised only when selling with an open drawer is disabled. It first closes any
    // info dialog and pauses 250 ms, then opens a dialog whose button answers CALL_BACK_EOT, and
    // returns true.
    if ((s.deviceOptions.bl_sales_drawer_open == false) && (Drawer.isDrawerOpened()))
    {
      SamMain.logger.warning("Cash Drawer is opened and it is not allowed to continue with it opened");
      s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", parm, null, null, 0, s);
      SamMain.logger.warning("Sent INFO_DIALOG_CLOSE, you'll never know if previous one is still opened..");
      try{Thread.sleep(250L);} catch(Exception e){}

      parm = s.jsonFactory.BuildParms(new ParmVal("Title", s.lh.getMsg(31, 0)), new ParmVal("Info1", "Cassetto aperto"), new ParmVal("Info2", "ARTICOLO NON VENDUTO"),
                                               new ParmVal("Info3", s.lh.getMsg(40, 0)),  
                                               new ParmVal("Button", s.lh.getMsg(30, 0)),
                                               new ParmVal("Callback", "CALL_BACK_EOT"));
      s.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", parm, null, null, 0, s);
      SamMain.logger.warning("Opened new INFO_DIALOG: vendita con cassetto aperto non ammessa");
      return(true);
    }
    return(false);
  }


	/**
	 * Fills the company, logo and store ids into the first occurrence of each placeholder of the
	 * cash-only tender query, runs it through SendYB with request 1003 and parses the JSON reply
	 * into tender records. A result that fails the check returns null. Because the loop does not
	 * stop at a match, the last record whose tender_type is CASHMANAGEMENT, ignoring case, is
	 * chosen; with no such record, the first one is used.
	 */
	private TenderRecord getCashTenderFromDbForGlory(Sam_2 s) {
		
		// select to get Cash ID_TENDER
		String sz_query = TenderRecord.queryCashOnly;
		sz_query = sz_query.replaceFirst(":<company>", "" + s.Company_id);
		sz_query = sz_query.replaceFirst(":<logo>", "" + s.Logo_id);
		sz_query = sz_query.replaceFirst(":<store>", "" + s.Store_id);
		SamMain.logger.info("Query to get Cash Tender: " + sz_query);
		String q_result = SendYB.execute(1003, sz_query, s); 
		SamMain.logger.info("Reult is: " + q_result);
		if (!BaseElvis.isQueryResultOk(q_result)) // check the returned message
		{  
			SamMain.logger.info("NO Cash Tender");
		  return (null);
		}
		TenderRecord[] tenders = BaseElvis.gson.fromJson(q_result, TenderRecord[].class);     
		TenderRecord tender = null;
		for(TenderRecord t : tenders) {
			if ("CASHMANAGEMENT".equalsIgnoreCase(t.tender_type)) {
				tender = t;
			}
		}
		if (tender == null) {
			SamMain.logger.warning("NOT FOUND CASHMNG TENDER!!!");
			tender = tenders[0];
		}
	    SamMain.logger.info("Found Cash Tender [" + q_result + "]");
		return tender;
	}

	/**
	 * Runs the cash-out chosen on the maintenance form after closing the form and re-reading
	 * parms, so the argument's value is replaced. For GLORY, the form becomes denominations, which
	 * must equal the deposit during a change operation, and a valid choice is dispensed, logged
	 * and printed. For GUNNEBO, quantities and face values from InputData are dispensed together.
	 * Other changer types do nothing.
	 */
	private void cashManagementCashOut(JsonNode jsonParmsArray, Sam_2 s) {
		s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
		jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" }); 
		switch(Parms.changerType) {
			case "GLORY":
				DenominationType[] denoms = Glory.createDenomination(jsonParmsArray, false, s);
				int denomtotal = 0;
				// When no denominations were chosen, the operator is told. If a change operation
				// is in progress, the deposit is still paid back from the inventory before the
				// flag is cleared.
				if (denoms == null || denoms.length == 0) {
				    s.dialogMsg(s.lh.getMsg(31, 0), "Nessun Taglio Selezionato. Operazione Annullata", "notfound.png");
				    s.waitSync.execute("GENERIC_INPUT", false);
				    s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
				    if (Glory.isGloryChangeDenom()) {
				    	do 
				        {
				        	s.messageSpooler.execute();
				        } while (!(Glory.isIdle() || s.isStopped()));
				    	Glory.Inventory(false,false,s);
				    	if (!Glory.waitForInventoryResponse(s)) {
				    		BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				    		Glory.setGloryChangeDenom(false);
				    		return;
				    	}
				    	InventoryResponseData ird = Glory.getIrd();
                    	Glory.bubbleSortDescending(ird.cash[1].denomination); //sortDescending to be sure we handle correctly pieces
                    	DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, Glory.getDepositedSoFar());
						if (denomtype == null) 
						{   
							Glory.handleErrorAndPrintReceipt("", false, s);
							BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
							Glory.setGloryChangeDenom(false);
							return;
						}
						JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
						JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray));
						Glory.setListeningAsyncStatus(true);
						Glory.CashOut(parm, s);
						Glory.waitGloryTransAndIdle(s);
				    	SamMain.logger.info("AFTER Cashout Glory.isIdle() is: " + Glory.isIdle());
						Glory.setListeningAsyncStatus(false);
				    }
				    Glory.setGloryChangeDenom(false);
				    return;
				}
				SamMain.logger.info("Glory.isGloryChangeDenom(): " + Glory.isGloryChangeDenom() + " Glory.getDepositedSoFar: " + Glory.getDepositedSoFar());
				if (Glory.isGloryChangeDenom() && Glory.getDepositedSoFar() > 0) 
				{
					// The total is the sum of pieces times face value. Example: 2 pieces of 500
					// and 1 piece of 1000 give 2000, which must equal getDepositedSoFar().
					for (int i = 0; i < denoms.length; i++)
					{
						denomtotal +=  Integer.parseInt(denoms[i].localPiece) * Integer.parseInt(denoms[i].localFv);
					}
					SamMain.logger.info("denomtotal: " + denomtotal);
					// On a mismatch the operator is warned, the change flag is cleared and the
					// deposit is paid back from the inventory. The method then returns without
					// dispensing the chosen denominations.
					if (denomtotal != Glory.getDepositedSoFar())
					{
					    s.dialogMsg(s.lh.getMsg(31, 0), "Ammontare Selezionato diverso da quanto inserito", "notfound.png");
					    s.waitSync.execute("GENERIC_INPUT", false);
					    s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
					    Glory.setGloryChangeDenom(false);
					    do 
				        {
				        	s.messageSpooler.execute();
				        } while (!(Glory.isIdle() || s.isStopped()));
				    	Glory.Inventory(false,false,s);
				    	if (!Glory.waitForInventoryResponse(s)) {
				    		BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				    		Glory.setGloryChangeDenom(false);
				    		return;
				    	}
				    	InventoryResponseData ird = Glory.getIrd();
                    	Glory.bubbleSortDescending(ird.cash[1].denomination); //sortDescending to be sure we handle correctly pieces
                    	DenominationType[] denomtype = Glory.createDenominationForGlory(ird.cash[1].denomination, Glory.getDepositedSoFar());
						if (denomtype == null) 
						{   
							Glory.handleErrorAndPrintReceipt("", false, s);
							BaseElvis.logger.warning("WARNING there aren't enough denomination for cashOut");
							Glory.setGloryChangeDenom(false);
							return;
						}
						JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denomtype, MainElvis.logger);
						JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray));
						Glory.setListeningAsyncStatus(true);
						Glory.CashOut(parm, s);
						Glory.waitGloryTransAndIdle(s);
				    	SamMain.logger.info("AFTER Cashout Glory.isIdle() is: " + Glory.isIdle());
						Glory.setListeningAsyncStatus(false);
						return;
					} 
				}
				// Reached for an ordinary cash-out or a matching change total; the view is reset
				// before the dispense starts.
				JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denoms, MainElvis.logger);
				JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray));
				backToOriginalView(s);
				Glory.setListeningAsyncStatus(true);
				Glory.CashOut(parm, s);
				for (int i = 0; i < denoms.length; i++)
				{
					// changeDispensed grows by face value times pieces of each chosen denomination
					// while the dispense is still running.
					Glory.changeDispensed += Integer.parseInt(denoms[i].localFv) * Integer.parseInt(denoms[i].localPiece);
				}	
				Glory.waitGloryTransAndIdle(s);
		    	SamMain.logger.info("AFTER CashOut Glory.isIdle() is: " + Glory.isIdle());
				Glory.setListeningAsyncStatus(false);
				// Logging and printing happen only when Glory reports no error event. A header of
				// type 30 is logged, then one tender line per denomination numbered from 1, with
				// the face value as amount and the pieces as quantity. Without a tender record, no
				// lines are logged.
				if (!Glory.thereIsAnErrorEvent()) {
					Date date1 = new Date();
					String tmp = s.T_Manager.simpleDateformat.format(date1);
					s.T_Manager.setSzStartOfTransaction(tmp);
					s.T_Manager.logHeader(30, false, null, s.T_Manager.getTransactionNumber(), s); //log cash out header
					TenderRecord tender = getCashTenderFromDbForGlory(s);
					int sequence = 1;
					for (int i = 0; tender != null && i < denoms.length; i++)
					{
						tender.amount = Integer.parseInt(denoms[i].localFv);
						tender.n0_tender_qty = Integer.parseInt(denoms[i].localPiece);
						s.T_Manager.logTender(tender, sequence, s); //log Cash tender
						sequence++;
					}
					s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
					s.T_Manager.setSzStartOfTransaction(null);
					Glory.printGloryCashOut(denoms,s.T_Manager.getTransactionNumber(), tender, s);
					if (s.AreYouSure("PRELIEVO", "Vuoi ristampare lo scontrino")) {
						Glory.printGloryCashOut(denoms,s.T_Manager.getTransactionNumber(), tender, s);
					}
				}
				break;
			case "GUNNEBO":
				int totToDispense = 0;
				int value = 0;
				int qty = 0;
				List<String> denominationMap = new ArrayList<>();
				HashMap<Integer, Integer> currencyMap = new HashMap<Integer, Integer>();
				
				// Each InputData entry carries a quantity in value and a face value in hiddenVal,
				// and entries with quantity 0 or less are skipped. A repeated face value adds to
				// the total and the receipt list, while currencyMap keeps its first quantity.
				// Example: 500 with qty 3 and 1000 with qty 1 give totToDispense 2500.
				List<JsonNode> jsonParms = s.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
				for (int i = 0; i < jsonParms.size(); i++)
				{
					qty = Integer.parseInt(jsonParms.get(i).getStringValue(new Object[]{ "value" }));
					if (qty > 0) 
					{
						value = Integer.parseInt(jsonParms.get(i).getStringValue(new Object[]{ "hiddenVal" }));
						BaseElvis.logger.warning("qty: " + qty + " value: " + value);
						currencyMap.putIfAbsent(value, qty);
						denominationMap.add(value + ";" + qty);
						totToDispense += value * qty;
						BaseElvis.logger.warning("totToDispense: " + totToDispense);
					}
				}
				// During a change operation, the requested total must equal the deposited amount.
				// Otherwise the operator sees both amounts, the inventory is refreshed and the
				// accountability cash-out is run again.
				if (Gunnebo.isChangeDenomOperation && totToDispense != Gunnebo.getDepositedAmount()) 
				{
					s.dialogMsg("ERRORE Caricati: " + s.formatCurrency.getFormatted(Gunnebo.getDepositedAmount()), "Si sta cercando di prelevare : " + s.formatCurrency.getFormatted(totToDispense), "notfound.png");
					s.waitSync.execute("GENERIC_INPUT", false);
					s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
					if (!Lock.isLocked()) { //CHECK if lock is still valid or it has expired during the operation
    					BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
    					Lock.GetLock(s, 600);
    				}
					Gunnebo.Inventory(false, s);
					if (!Gunnebo.waitForInventoryResponse(s)) {
						BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
						return;
					}
					s.accountability.gunneboInventory = Gunnebo.gunneboInventory;
					BaseElvis.logger.info("[GUNNEBO] INVENTORY SETTED TO CASHOUT!!");
					s.accountability.execute("$CMD_CM_CASH_OUT$", true, s);
					return;
					
				}
				backToOriginalView(s);
				if (!Lock.isLocked()) { //CHECK if lock is still valid or it has expired during the operation
					BaseElvis.logger.warning("Lock expired while performing Cash Management. Lock it again!!!!");
					Lock.GetLock(s, 600);
				}
				// Dispense runs with the total, the per-value quantities and mode 4. After the
				// wait loop, the change flag is cleared, the receipt is printed from
				// denominationMap and the cached inventory is cleared.
				Gunnebo.startOperation(Gunnebo.GunneboOperation.CASHOUT, 0, s);
				Gunnebo.Dispense(totToDispense, currencyMap, 4, s);
				do 
        		{
        			s.messageSpooler.execute();
        			try {
        				Thread.sleep(50L);
        			} catch (InterruptedException e) {
        			}
        		} while((Gunnebo.isRunning() && !s.isStopped()));
				Gunnebo.isChangeDenomOperation = false;
    			Gunnebo.printCashOutReceipt(denominationMap, s);
    			Gunnebo.gunneboInventory.clear();
    			break;	
			default:
				break;
		}
	}
	
	/**
	 * Closes the maintenance form, re-reads parms and turns them into denominations with the flag
	 * true; an empty choice only informs the operator. Otherwise the denominations and
	 * Parms.gloryModel are sent to ManualCollect after the view is reset. The method then waits
	 * until Glory is idle and turns async listening off.
	 */
	private void gloryManualCollect(JsonNode jsonParmsArray, Sam_2 s) {
        s.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, s);
        jsonParmsArray = s.jsonFactory.getJnode().getNode(new Object[] { "parms" });
        SamMain.logger.info("jsonParmsArray: " + jsonParmsArray);
        DenominationType[] denoms = Glory.createDenomination(jsonParmsArray, true, s);
        if (denoms == null || denoms.length == 0) {
            s.dialogMsg(s.lh.getMsg(31, 0), "Nessun Taglio Selezionato. Operazione Annullata", "notfound.png");
            s.waitSync.execute("GENERIC_INPUT", false);
            s.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, s);
            return;
        }
        JsonArrayNodeBuilder pArray = s.jsonFactory.BuildParmsArray(denoms, MainElvis.logger);
        JsonObjectNodeBuilder parm = s.jsonFactory.BuildParms(new ParmVal("denom", pArray), new ParmVal("gloryModel", Parms.gloryModel));
        backToOriginalView(s);
        Glory.ManualCollect(parm, s);
        Glory.waitGloryTransAndIdle(s);
        Glory.setListeningAsyncStatus(false);
	}
  }
