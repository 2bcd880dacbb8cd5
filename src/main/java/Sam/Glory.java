/*
 * Drives a cash-handling device through JSON messages and keeps all of its transaction state in
 * static fields that every caller shares. Request methods usually take the Lock, open or update a
 * GUI dialog and send a command to the JHIM destination, then release the Lock right after the
 * send. The *Response, AsyncStatus and event handlers later write the outcome into the static
 * flags and amounts. Callers that need an answer pump ws.messageSpooler.execute() in a loop until
 * a handler sets the flag they wait on, such as statusReceived, InventoryResp, idle,
 * bChangeRemoved or transactionCompleted, so each request clears its flag before sending.
 * Inventory replies feed the GUI report, the cassette totals and receipts that compare a saved
 * snapshot with a later one, and the change planner picks single pieces, largest first, from a
 * sorted inventory.
 */
package Sam;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;
import zenvifen.FormatCurrency;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;

import gloryBeacon.Beacon;

import quataTo.AsyncStatusData;
import quataTo.AutomaticRechargeResponseData;
import quataTo.CashInResponseData;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeRequest;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.EndCashInResponseData;
import quataTo.ErrorEventData;
import quataTo.GloryDisableDenomResponse;
import quataTo.GloryEnableDenomResponse;
import quataTo.InventoryResponseData;
import quataTo.ManualRechargeResponseData;
import quataTo.RebootResponseData;
import quataTo.ReleaseAllResponseData;
import quataTo.ResetResponseData;
import quataTo.StatusResponseData;
import quataTo.UnlockUnitResponseData;
import quataTo.UpdateManualTotalBalanceData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

import peldeTra.BoolStatus;
import peldeTra.DenominationType;
import peldeTra.InfoDialog;
import peldeTra.TenderRecord;

/**
 * Most members are static, so every caller shares one copy of the transaction state. Only Change,
 * CashIn, setCancelOK, getTotalDeposited and getTransactionResult need an instance, and they too
 * read and write the static fields.
 */
public class Glory implements MsgConstants {
    /**
     * Last status reply, written by StatusResponse and read by Status once statusReceived is true.
     * It is null until the first reply has been parsed.
     */
    private static StatusResponseData srd;
    /**
     * Set from the status flag of OnlineStatus and sendStatusChange messages. isOnline returns it
     * after its wait.
     */
    private static boolean onlineStatus = false;
    private static boolean reachableStatus = false;
    /**
     * Hand-off flag for Status and isOnline. Both clear it before sending and spin until
     * StatusResponse or OnlineStatus sets it, so either kind of reply ends either wait.
     */
    private static boolean statusReceived = false;
    /**
     * Cleared by chekIfReachable before its request and set by ReachableStatus, which also stores
     * reachableStatus.
     */
    private static boolean isReachableReceived = false;
    /**
     * Ends the wait loops in sendEndManualRecharge and waitGloryTransAndIdle. Commands clear it
     * when they start, and response and async handlers set it: for example async status 21 when no
     * cancel is pending, a successful cancel reply, or async status 1 after a cancel with nothing
     * deposited.
     */
    private static boolean transactionCompleted = false;
    /**
     * Set only by ChangeCancel. It is cleared by Change, CashIn and by async status 21 when the
     * cancel did not succeed, so a failed cancel lets the transaction finish as a normal change.
     */
    private static boolean cancelRequested = false;
    /**
     * Ends the waitChangePickUp loop. Async statuses 1 and 19 set it; statuses 3, 4 (in payment or
     * recharge modes), 5 and 7 and the start of Change or CashIn clear it.
     */
    private static boolean bChangeRemoved = false;
    /**
     * Set true only by async status 1; commands, async states 12 and 19 and EventCassetteInserted
     * clear it. The idle waits in ReleaseAllResponse, ManualCollectResponse, gloryChangeDenom,
     * isCassetteEmpty, sendEndManualRecharge and waitGloryTransAndIdle depend on it.
     */
    private static boolean idle = false;
    /**
     * Set by ErrorEvent and by failed command replies; cleared by successful replies and by
     * several async states. updateGui uses it to offer RESET or OK, and waitChangePickUp stops
     * waiting once it is set.
     */
    private static boolean bErrorEvent = false;
    /**
     * Set when a reply reports an exception or one of the error codes handled in
     * ManualRechargeResponse. The cassette wait loops in EventCassetteInserted and EventRemoved
     * stop when it is true. Only Change and CashIn clear it.
     */
    private static boolean bGenericError = false;
    /**
     * Chooses the branch of InventoryResponse. True (set by InventoryTotal) only computes
     * iInventoryTotal; false (set by Inventory) also builds the report, stores ird and updates the
     * cassette totals.
     */
    private static boolean InventoryTotalFlag;
    /**
     * Set by both branches of InventoryResponse. Inventory and InventoryTotal clear it before
     * sending, so waitForInventoryResponse and the InventoryTotal loop wait for the new reply
     * rather than accepting an earlier one.
     */
    public static boolean InventoryResp;
    /**
     * While true, updateGui shows a blank button with callback NONE, so the dialog offers no
     * abort. It is set during waitChangePickUp and by async states 20 and 21 on device type 22,
     * and cleared by async status 1, at the end of the pick-up wait and at the start of Change and
     * CashIn.
     */
    private static boolean hideButton = false;
    private static boolean bCancelOK = false;
    /**
     * In this class it is only stored and written to the logs. ReleaseAllResponse and
     * ManualCollectResponse set it back to false when they reach their final cleanup.
     */
    private static boolean listeningAsyncStatus = false;
    private static boolean forcedBySupervisor = false;
    /**
     * Limits the retry after a failed cancel or failed EndCashIn with nothing deposited to once
     * per transaction. Change and CashIn clear it.
     */
    private static boolean forceChangeCancel = false;
    /**
     * Besides ChangeCancel, async states 3 and 4 set it when they send their own cancel outside a
     * payment or recharge.
     */
    private static boolean changeCancelSent = false;
    /**
     * When true, a successful full inventory reply also prints its report lines as a receipt.
     * Inventory stores it from its argument.
     */
    private static boolean inventoryReceipt = false;
    /**
     * Set by EventRemoved and EventCassetteInserted and cleared by UnlockUnit. The EventRemoved
     * loop waits until cassetteInsertedEvent turns true.
     */
    public static boolean removedEvent = false;
    public static boolean cassetteInsertedEvent = false;
    /**
     * Result of the latest isCassetteEmpty check made by EventCassetteInserted. Its wait loop ends
     * once a later insertion, handled inside the loop, sets it true.
     */
    private static boolean cassetteEmpty = false;
    public static boolean casetteControlInProgress = false;
    /**
     * Cassette totals derived in InventoryResponse as cassette pieces minus the dispensable pieces
     * of the same face value. Face values of 500 and up go to the bill total and the rest to the
     * coin total. isCassetteEmpty zeroes all three after its check.
     */
    private static int globalCassetteInventory = 0;
	private static int globalCassetteBillInventory = 0;
	private static int globalCassetteCoinInventory = 0;
    
    
    /**
     * Rebuilt by each successful full inventory with the dispensable denominations whose status is
     * 0, 1, 3, 4, 21 or 22. These are all the statuses that denominationStatus labels with a name
     * other than OK.
     */
    public static ArrayList<Denomination> warningStackerList = new ArrayList<Denomination>();
    /**
     * Set by RecountMessage and by a failed recount reply; cleared by a successful one.
     */
    private static boolean reCount = false;
    /**
     * Together with recharge mode and change-denom mode, makes async states 3 and 4 count as
     * deposit progress. When none of the three is on, those states make AsyncStatus end the
     * session with ManualRechargeEnd.
     */
    private static boolean cMPaymentPhase = false;
    /**
     * When true, async states 3 and 4 outside those modes send only ManualRechargeEnd and skip the
     * ChangeCancel.
     */
    public static boolean sentManualRechargeEnd = false;

    public static boolean iscMPaymentPhase() {
		return cMPaymentPhase;
	}

	public static void setcMPaymentPhase(boolean cMPaymentPhase) {
		Glory.cMPaymentPhase = cMPaymentPhase;
	}

	public static boolean isReCount() {
		return reCount;
	}

	public static void setReCount(boolean reCount) {
		Glory.reCount = reCount;
	}

	public static int getGlobalCassetteBillInventory() {
		return globalCassetteBillInventory;
	}

	public static void setGlobalCassetteBillInventory(int globalCassetteBillInventory) {
		Glory.globalCassetteBillInventory = globalCassetteBillInventory;
	}

	public static int getGlobalCassetteCoinInventory() {
		return globalCassetteCoinInventory;
	}

	public static void setGlobalCassetteCoinInventory(int globalCassetteCoinInventory) {
		Glory.globalCassetteCoinInventory = globalCassetteCoinInventory;
	}

	public static int getGlobalCassetteInventory() {
		return globalCassetteInventory;
	}

	public static void setGlobalCassetteInventory(int globalCassetteInventory) {
		Glory.globalCassetteInventory = globalCassetteInventory;
	}

	/**
	 * Device status codes stored by Status for the entries with id 2 (coin) and id 1 (bill) when
	 * the device is not fully idle, and -1 until then. showGloryStatus shows them through
	 * statusCodeTranslate.
	 */
	private static int coinStatus = -1;
    private static int billStatus = -1;
    /**
     * -1 before the first transaction and 0 once Change or CashIn starts; afterwards it holds the
     * amount reported by async status 21. waitChangePickUp and async states 7 and 19 use it to
     * decide whether to wait or refresh the dialog.
     */
    public static int changeDispensed = -1;
    /**
     * Set at async status 20 as totalDeposited minus the amount to deposit; for example, 2000
     * deposited for 1350 gives 650. Async status 21 compares its absolute value with
     * changeDispensed.
     */
    private static int changeToDispense = -1;
    /**
     * Reset to 0 only by Change, not by CashIn. closeGloryTransaction books it instead of
     * totalDeposited when it is non-zero, except on device types 20 and 22.
     */
    private static int partialDeposited = -1;

    public static int getPartialDeposited() {
		return partialDeposited;
	}

	public static void setPartialDeposited(int partialDeposited) {
		Glory.partialDeposited = partialDeposited;
	}

	/**
	 * Amount reported by async status 20: -1 before any transaction and 0 after Change or CashIn
	 * starts. A zero total lets an idle or cancelled end be treated as an abort with nothing to
	 * book.
	 */
	private static int totalDeposited = -1;
    /**
     * 0 after a normal completion; 1 when the transaction is treated as aborted or a cancel ended
     * it cleanly; 10 when change could not be fully paid out or a deposit error happened with
     * money taken in.
     */
    private static int transactionResult = 0;
    /**
     * Running amount from async states 3 and 4. The cancel and EndCashIn replies test it for zero
     * to decide whether a failed cancel can still close the transaction.
     */
    private static int depositedSoFar = 0;
    /**
     * Tender used by closeGloryTransaction for both the paid tender and the change tender.
     */
    private static int tenderId = -1;
    /**
     * An InventoryTotal reply sets it to the sum of the type 4 entries; a full inventory sets it
     * to the full piece value of the type 3 entries. It is -1 when the reply failed and from the
     * start of InventoryTotal until its reply arrives.
     */
    public static int iInventoryTotal;
    private static boolean rechargeMode = false;
    private static boolean changeNotDespensed = false;

    /**
     * Status line shown by updateGui. updateGui blanks it, and szToPay and szDeposit, after each
     * update, so every caller must set it again before the next call.
     */
    public static String szChangerStatus = "DEVICE OK";
    private static boolean gloryDialog = false;
    private static boolean gloryChangeDenom = false;
    
    public static String szToPay = " ";
    public static String szDeposit = " ";
    /**
     * Hexadecimal text of the last error code from ErrorEvent; async status 13 shows it again.
     */
    private static String szEventError = " ";
    /**
     * Image shown by updateGui. ErrorEvent replaces it with the URL from the event, and most
     * replies set it back to the default file.
     */
    private static String szIconFile = "CashManagment.png";
    /**
     * Read by the listener thread in startStatusListener, which reports busy when it is true and
     * free otherwise.
     */
    public static Boolean isBusy = false;

    /**
     * Last full inventory, stored by InventoryResponse through setIrd. The release, collect,
     * unlock and change flows read it through getIrd or directly right after
     * waitForInventoryResponse succeeds.
     */
    public static InventoryResponseData ird = new InventoryResponseData();
    /**
     * Snapshots compared by the receipts. irdPreCashMove is saved by UnlockUnit before a cassette
     * is unlocked, and irdAfterCashMove by ReleaseAllResponse and ManualCollectResponse after
     * their move.
     */
    public static InventoryResponseData irdPreCashMove = new InventoryResponseData();
    public static InventoryResponseData irdAfterCashMove = new InventoryResponseData();
    
    /**
     * While true, AsyncStatus skips the GUI update of state 1 and the whole handling of states 5,
     * 7, 19, 20 and 21, and gloryinfoDialog shows nothing. Async status 1 clears it, so the
     * suppression lasts until the device next reports idle.
     */
    static boolean casetteUnlock = false;

    public static boolean isForcedBySupervisor() {
		return forcedBySupervisor;
	}

	public static void setForcedBySupervisor(boolean forcedBySupervisor) {
		Glory.forcedBySupervisor = forcedBySupervisor;
	}
	
	public static boolean isGloryChangeDenom() {
		return gloryChangeDenom;
	}

	public static void setGloryChangeDenom(boolean gloryChangeDenoms) {
		gloryChangeDenom = gloryChangeDenoms;
	}

	public static boolean isRechargeMode() {
        return rechargeMode;
    }

    public static boolean isGloryDialog() {
		return gloryDialog;
	}

	public static void setGloryDialog(boolean gloryDialog) {
		Glory.gloryDialog = gloryDialog;
	}

	public static InventoryResponseData getIrd() {
        return ird;
    }

    public static void setIrd(InventoryResponseData irds) {
        ird = irds;
    }
    
    public static boolean isCancelOK() {
        return bCancelOK;
    }

    public static boolean isIdle() {
        return idle;
    }

    public static boolean getGenericError() {
        return bGenericError;
    }

    public static int getChangeDispensed() {
        return changeDispensed;
    }

    public static String getSzChangerStatus() {
        return szChangerStatus;
    }

    public int getTotalDeposited() {
        return totalDeposited;
    }

    public static String getSzEventError() {
        return szEventError;
    }

    public static int getDepositedSoFar() {
        return depositedSoFar;
    }

    public static void setDepositedSoFar(int depositedSoFar) {
        Glory.depositedSoFar = depositedSoFar;
    }

    public static boolean isOnlineStatus() {
        return onlineStatus;
    }

    public int getTransactionResult() {
        return transactionResult;
    }

    public static int getCoinStatus() {
        return coinStatus;
    }

    public static int getBillStatus() {
        return billStatus;
    }

    public void setCancelOK(boolean isOk) {
        bCancelOK = isOk;
    }

    public static int getTenderId() {
        return tenderId;
    }

    public static void setTenderId(int tenderId) {
        Glory.tenderId = tenderId;
    }

    public static boolean isTransactionCompleted() {
        return transactionCompleted;
    }

    public static void setTransactionCompleted(boolean transactionCompleted) {
        Glory.transactionCompleted = transactionCompleted;
    }

    public static boolean isCancelTransaction() {
        return cancelRequested;
    }

    public static boolean thereIsAnErrorEvent() {
        return bErrorEvent;
    }

    public static void setListeningAsyncStatus(Boolean listen) {
        listeningAsyncStatus = listen;
    }

    public static Boolean isListeningAsyncStatus() {
        return listeningAsyncStatus;
    }

    public static void setRechargeMode(Boolean recharge) {
        rechargeMode = recharge;
    }

    public static boolean isReachableStatus() {
        return reachableStatus;
    }

    /**
     * Blocks the caller until the change is taken, after showing a pick-up prompt. It waits only
     * when change was reported (or none was yet reported, -1) or when the result is 1 with money
     * deposited; otherwise it returns at once. The loop ends when AsyncStatus sets bChangeRemoved,
     * on an error event, when the session stops, after 120 s in any case, or after 3 s when the
     * result is 1 and no change amount has arrived.
     */
    public static void waitChangePickUp(Sam_2 ws) {
        FormatCurrency fc = new FormatCurrency();
        long now = 0;
        long startChangeLoop = 0;
        long timeoutForChange = 3000;
        long timeoutForceExit = 120000;
        boolean changeLogged = false;

        // Any updateGui call made during the wait shows no button, so the pick-up cannot be
        // aborted from the dialog.
        hideButton = true;

        BaseElvis.logger.info(
                "Waiting change to be removed " + changeDispensed + " xact result is " + transactionResult + " deposited so far " + depositedSoFar);

        // timeout solo se erogo o se non ho ricevuto messaggio change dispensed
        if (changeDispensed != 0 || (transactionResult == 1 && depositedSoFar != 0)) {

            // The prompt is shown only if the change has not already been reported as taken.
            // Device type 20 gets the overlay dialog; other types get the info dialog, which is
            // first closed and reopened.
            if (!bChangeRemoved) {
                if (ws.getDeviceType() != 20) {
                    szIconFile = "withdraw_cash.jpg";

                    new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog(ws.lh.getMsg(46, 0), szIconFile, ws.lh.getMsg(50320, 0),
                                    ws.lh.getMsg(50321, 0) + "(" + fc.getFormatted(changeDispensed) + ")", "", "", "NONE"), ws);

                } else {
                    ws.guiHandler.overlayDialog.close(false);

                    JsonObjectNodeBuilder parm =
                            ws.jsonFactory
                                    .BuildParms(new ParmVal("Title", ws.lh.getMsg(50321, 0)), new ParmVal("BalanceDue", 0), new ParmVal("Image", "wallet"),
                                            new ParmVal("Speech", ws.lh.getMsg(50321, 0)));

                    ws.guiHandler.overlayDialog.update(parm, false, "GLORY");
                }
            }

            // Wait change to be removed.
            BaseElvis.logger.info("STARTING changeRemoved loop");
            // Both timeouts are measured from this start time.
            Calendar rightNow = Calendar.getInstance();
            startChangeLoop = now = rightNow.getTimeInMillis();

            // Pumping the spooler is what lets AsyncStatus run and set bChangeRemoved (states 1 or
            // 19) or bErrorEvent, which end the loop.
            while (!bChangeRemoved && !bErrorEvent && !ws.isStopped()) {
                ws.messageSpooler.execute();
                rightNow = Calendar.getInstance();
                now = rightNow.getTimeInMillis();

                // A hard 120 s limit, so a lost async message cannot keep the caller here
                // indefinitely.
                if (now - startChangeLoop > timeoutForceExit) {
                    BaseElvis.logger.warning("NO ASYNC messages received within " + (timeoutForceExit / 1000) + " sec(s). EXIT ANYWAY!");
                    break;
                }

                // A result of 1 with changeDispensed still 0 after 3 s means no change amount is
                // coming. For example, a cancel closed by async status 1 leaves changeDispensed at
                // the 0 set by Change.
                if (transactionResult == 1 && changeDispensed == 0 && now - startChangeLoop > timeoutForChange) {
                    BaseElvis.logger.warning("Change dispensed NOT received within " + (timeoutForChange / 1000) + " sec(s)");
                    break;
                }
                // Logs the reported change once per wait.
                if ((transactionResult == 1) && (changeDispensed != 0) && (changeLogged == false)) {
                    BaseElvis.logger.info("Received change " + changeDispensed);
                    changeLogged = true;
                }
            }
            BaseElvis.logger.info("END changeRemoved loop");
            hideButton = false;
        } else {
            // skip waiting
            return;
        }
    }

    /**
     * Starts a payment with change for amount. Every per-transaction flag, amount and text is
     * reset before sending, so results left from the previous transaction cannot end the new wait
     * loops. No Lock is taken, unlike most other commands. The outcome arrives through
     * ChangeResponse and async states 3 or 4, 20 and 21.
     */
    public void Change(int amount, Sam_2 ws) {
        idle = false;
        bErrorEvent = false;
        transactionCompleted = false;
        cancelRequested = false;
        depositedSoFar = 0;
        partialDeposited = 0;
        totalDeposited = 0;
        changeDispensed = 0;
        transactionResult = 0;
        bChangeRemoved = false;
        bGenericError = false;
        hideButton = false;
        forceChangeCancel = false;
        changeCancelSent = false;
        szChangerStatus = "DEVICE OK";
        szEventError = " ";
        szIconFile = "CashManagment.png";

        ChangeRequest r = new ChangeRequest();
        r.amt = amount;
        SamMain.logger.info("====> Sending Change Request to Glory. Amount: " + amount);
        new JsonMessage("JHIM", null, null, null, "Glory", "Change", 0, r, ws);
    }

	/**
	 * Starts a cash-in for amount with the same reset as Change, except that partialDeposited
	 * keeps its old value. The amount travels in a ChangeRequest, and the reply goes to
	 * CashInResponse.
	 */
	public void CashIn(int amount, Sam_2 ws) {
		idle = false;
		bErrorEvent = false;
		transactionCompleted = false;
		cancelRequested = false;
		depositedSoFar = 0;
		totalDeposited = 0;
		changeDispensed = 0;
		transactionResult = 0;
		bChangeRemoved = false;
		bGenericError = false;
		hideButton = false;
		forceChangeCancel = false;
		changeCancelSent = false;
		szChangerStatus = "DEVICE OK";
		szEventError = " ";
		szIconFile = "CashManagment.png";

		ChangeRequest r = new ChangeRequest();
		r.amt = amount;
		SamMain.logger.info("====> Sending CashIn Request to Glory. Amount: " + amount);
		new JsonMessage("JHIM", null, null, null, "Glory", "CashIn", 0, r, ws);
	}
	
	/**
	 * Asks the device to finish the cash-in, with EndCashInResponse handling the result. The Lock
	 * is held only for the send, and nothing is sent if it cannot be taken.
	 */
	public static void EndCashIn(Sam_2 ws) {
		if (Lock.GetLock(ws) == 1) {
			new JsonMessage("JHIM", null, null, null, "Glory", "EndCashIn", 0, null, ws);
			Lock.release("Glory.EndCashIn()", ws);
		} else {
			SamMain.logger.warning("GetLock failed! EndCashIn message NOT sent to JHIM");
		}
	}
    
    /**
     * Sends a cancel at most once. The call is ignored while changeCancelSent is still true, and
     * only Change, CashIn, async statuses 1, 19 and 21 and the retry in ChangeCancelResponse clear
     * it, so a repeated call before then does nothing.
     */
    public static void ChangeCancel(Sam_2 ws) {
        if (changeCancelSent) {
            SamMain.logger.warning("====> Change Cancel ALREADY SENT to Glory. Command ignored!!");
            return;
        }
        szChangerStatus = ws.lh.getMsg(50330, 0);
        updateGui(-1, -1, null, false, ws);
        SamMain.logger.info("Change Cancel requested... sleep " + Parms.delayBeforeGloryCancel + "ms");
        // Both flags are set before the delay, so replies processed afterwards see a pending
        // cancel, and bCancelOK stays false until ChangeCancelResponse reports success.
        cancelRequested = true;
        bCancelOK = false;
        try {
            // Blocks the calling thread for Parms.delayBeforeGloryCancel ms; no messages are
            // processed meanwhile.
            Thread.sleep(Parms.delayBeforeGloryCancel);
        } catch (InterruptedException e) {
        }
        SamMain.logger.info("====> Sending Change Cancel to Glory");
        new JsonMessage("JHIM", null, null, null, "Glory", "ChangeCancel", 0, null, ws);
        // Marked only after the send, so the guard at the top blocks repeats from here until a
        // reply or an async state clears it.
        changeCancelSent = true;
    }

    /**
     * Requests the full inventory. InventoryTotalFlag false routes the reply to the branch that
     * builds the report, stores ird and sets the cassette totals. InventoryResp is cleared first
     * so waitForInventoryResponse waits for this reply. Exceptions are logged, not thrown.
     */
    public static void Inventory(boolean openDialog, boolean inventoryReceipt, Sam_2 ws) {
        InventoryTotalFlag = false;
        InventoryResp = false;
        Glory.inventoryReceipt = inventoryReceipt;
        try {
            // The Lock covers only the optional dialog and the send. The reply is processed later
            // by whoever pumps the spooler, in this class through waitForInventoryResponse.
            if (Lock.GetLock(ws) == 1) {
                if (openDialog) {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog(ws.lh.getMsg(50322, 0), "CashManagment.png", ws.lh.getMsg(50323, 0), "", "", "", "NONE"), ws);
                }
                // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
                new JsonMessage("JHIM", null, null, null, "Glory", "Inventory", 0, null, ws);
                Lock.release("Glory.Inventory()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! Inventory message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * Starts a manual deposit into the device. The dialog's callback is RECHARGE_FOR_CHANGE_END in
     * change-denom mode and MANUAL_RECHARGE_END otherwise, matching the callbacks that updateGui
     * installs for those modes. The beacon is marked busy before the Lock is tried and stays busy
     * if the Lock fails.
     */
    public static void ManualRecharge(Sam_2 ws) {
        transactionCompleted = false;
        idle = false;
        ws.cMES.closeVirtualKeyboard();

        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        try {
            if (Lock.GetLock(ws) == 1) {
                if (isGloryChangeDenom()) {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog("Cambio Denaro", "CashManagment.png", "Inserire monete o banconote", "", "", "", "RECHARGE_FOR_CHANGE_END"), ws);
                } else {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog("Caricamento Manuale", "CashManagment.png", "Inserire monete o banconote", "", "", "", "MANUAL_RECHARGE_END"), ws);
                }
                // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
                new JsonMessage("JHIM", null, null, null, "Glory", "ManualRecharge", 0, null, ws);
                Lock.release("Glory.ManualRecharge()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! ManualRecharge message NOT sent to JHIM");

            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * Asks the device to take notes and coins from its cassette; AutomaticRechargeResponse reports
     * the result and AutomaticRechargeEnd ends the operation. transactionCompleted is cleared even
     * when the Lock cannot be taken.
     */
    public static void AutomaticRecharge(Sam_2 ws) {
        ws.cMES.closeVirtualKeyboard();
        transactionCompleted = false;
        try {
            if (Lock.GetLock(ws) == 1) {

                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                        new InfoDialog("Caricamento Automatico", "CashManagment.png", "Le Banconote/monete verranno prelevate dal cassetto", "", "", "",
                                "AUTOMATIC_RECHARGE_END"), ws);

                // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
                new JsonMessage("JHIM", null, null, null, "Glory", "AutomaticRecharge", 0, null, ws);
                Lock.release("Glory.AutomaticRecharge()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! AutomaticRecharge message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * Interprets the reply code. 0 does nothing. -1 shows a failure status and sets bGenericError.
     * 3, during a cancel, resets the result to 0 and completes the transaction only when nothing
     * was deposited, leaving one with money in to the async states. Any other code completes the
     * transaction only if a cancel was pending.
     */
    public static void AutomaticRechargeResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        AutomaticRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, AutomaticRechargeResponseData.class);
        BaseElvis.logger.finest("result=" + rrd.rc);
        switch (rrd.rc) {
            case 0: // Operazione completata

                break;

            case -1:// Exception
                BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = tsc.lh.getMsg(50331, 0);
                updateGui(-1, -1, null, false, tsc);
                bGenericError = true;
                break;

            case 3://Deposit operation cancelled
                if (cancelRequested) {
                    BaseElvis.logger.warning("Deposit transaction cancelled!");
                    szChangerStatus = tsc.lh.getMsg(50332, 0);
                    updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);

                    BaseElvis.logger.warning("Deposited is " + depositedSoFar);

                    transactionResult = 0;
                    if (0 == depositedSoFar) {
                        transactionCompleted = true;
                    }
                }
                break;

            default:
                if (cancelRequested) {
                    transactionCompleted = true;
                }
                BaseElvis.logger.warning("Generic error #" + rrd.rc + " occurred!");
                break;
        }
    }

    /**
     * Ends the automatic recharge under the Lock; the reply goes to AutomaticRechargeEndResponse.
     */
    public static void AutomaticRechargeEnd(Sam_2 ws) {
        if (Lock.GetLock(ws) == 1) {
            new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                    new InfoDialog("Fine Caricamento automatico", "CashManagment.png", ws.lh.getMsg(51882, 0), "", "", "", "NONE"), ws);

            // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
            new JsonMessage("JHIM", null, null, null, "Glory", "AutomaticRechargeEnd", 0, null, ws);
            Lock.release("Glory.AutomaticRechargeEnd()", ws);
        } else {
            SamMain.logger.warning("GetLock failed! AutomaticRechargeEnd message NOT sent to JHIM");
        }
    }

    /**
     * Shows the outcome in the open dialog and adds the exception text only for code -1.
     * bErrorEvent is set for any non-zero code. The display strings are cleared last so the next
     * updateGui starts empty.
     */
    public static void AutomaticRechargeEndResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        AutomaticRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, AutomaticRechargeResponseData.class);

        new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
                new InfoDialog("Ricarica Automatica Completata", "CashManagment.png", tsc.lh.getMsg(51884, 0), "result =" + rrd.rc,
                        rrd.rc == -1 ? tsc.lh.getMsg(50328, 0) + rrd.ex : "", tsc.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"), tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            szIconFile = "CashManagment.png";
            bErrorEvent = true;
        } else {
            szIconFile = "CashManagment.png";
            bErrorEvent = false;
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }
    
    /**
     * Handles codes 0, -1 and 3 as AutomaticRechargeResponse does. Codes 11, 40, 21, 22, 99 and
     * 100 each show a fixed text with the code, set bGenericError and call updateGui as an error
     * event; on the info dialog that hides the pay and deposit lines.
     */
    public static void ManualRechargeResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ManualRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, ManualRechargeResponseData.class);
        BaseElvis.logger.finest("result=" + rrd.rc);

        switch (rrd.rc) {
            case 0: // Operazione completata

                break;

            case -1:// Exception
                BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = tsc.lh.getMsg(50331, 0);
                updateGui(-1, -1, null, false, tsc);
                bGenericError = true;
                break;

            case 3://Deposit operation cancelled
                if (cancelRequested) {
                    BaseElvis.logger.warning("Deposit transaction cancelled!");
                    szChangerStatus = tsc.lh.getMsg(50332, 0);
                    updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);

                    BaseElvis.logger.warning("Deposited is " + depositedSoFar);

                    transactionResult = 0;
                    if (0 == depositedSoFar) {
                        transactionCompleted = true;
                    }
                }
                break;
            
            case 11: //Esclusivo
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " Exclusive Error";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;
            
            case 40: //Numero cassetto non valido
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " Invalid Cassette Number";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;
            	
            case 21:
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " Invalid Session";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;
            case 22:
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " Session TimeOut";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;
            	
            case 99: //Internal Error
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " program inner error";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;
            	
            case 100: // device Error
            	BaseElvis.logger.severe("Exception:" + rrd.ex);
                szChangerStatus = "Code: " + rrd.rc + " Device Error";
                updateGui(-1, -1, null, true, tsc);
                bGenericError = true;
            	break;

            default:
                if (cancelRequested) {
                    transactionCompleted = true;
                }
                BaseElvis.logger.warning("Generic error #" + rrd.rc + " occurred!");
                break;
        }

        // The status text is blanked whatever the code. In the branches that call updateGui it has
        // already been shown and cleared there.
        szChangerStatus = "";

    }

    /**
     * Ends a manual or change recharge. transactionCompleted is cleared before sending, so
     * sendEndManualRecharge waits for ManualRechargeEndResponse. idle is cleared so its second
     * wait lasts until a later async status 1.
     */
    public static void ManualRechargeEnd(Sam_2 ws) {
        setTransactionCompleted(false);
        idle = false;

        try {
            if (Lock.GetLock(ws) == 1) {

                if (isGloryChangeDenom()) {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog("Fine Caricamento Cambio Denaro", "CashManagment.png", "", "", "", "", "NONE"), ws);
                } else {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                            new InfoDialog(ws.lh.getMsg(51881, 0), "CashManagment.png", "", "", "", "", "NONE"), ws);
                }

                // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
                new JsonMessage("JHIM", null, null, null, "Glory", "ManualRechargeEnd", 0, null, ws);
                Lock.release("Glory.ManualRechargeEnd()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! ManualRechargeEnd message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * @param gloryModel modello Glory inviato nei parametri
     * @param ws Sam_2
     */
    public static void DisableDenom(String gloryModel, Sam_2 ws) {
        if (Lock.GetLock(ws) == 1) {
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("gloryModel", gloryModel));

            // Builds the message directly so the gloryModel parameter is included. When Build
            // returns null nothing is sent, but the Lock is still released.
            String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "DisableDenom", 0, parm);
            MainElvis.logger.finest("SENDING DisableDenom JSON" + s + "<end>");
            if (s != null) {
                try {
                    ws.sendMessageJs(s);
                } catch (IOException e) {
                    MainElvis.logger.logException(e);
                }
            }
            Lock.release("Glory.DisableDenom()", ws);
        } else {
            SamMain.logger.warning("GetLock failed! DisableDenom message NOT sent to JHIM");
        }
    }

    /**
     * Clears transactionCompleted first. GloryEnableDenomResponse only records success or failure
     * in bErrorEvent and does not set it back.
     */
    public static void EnableDenom(Sam_2 ws) {
        setTransactionCompleted(false);
        if (Lock.GetLock(ws) == 1) {

            new JsonMessage("JHIM", null, null, null, "Glory", "EnableDenom", 0, null, ws);
            Lock.release("Glory.EnableDenom()", ws);
        } else {
            SamMain.logger.warning("GetLock failed! EnableDenom message NOT sent to JHIM");
        }
    }

    /**
     * Sends the amount as the amt parameter. If the Lock is not obtained, nothing is sent and
     * nothing is logged.
     */
    public static void UpdateBalance(int amt, Sam_2 ws) {
        try {
            if (Lock.GetLock(ws) == 1) {
                JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("amt", amt));

                String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "UpdateBalance", 0, parm);
                MainElvis.logger.finest("SENDING UpdateBalance JSON" + s + "<end>");
                if (s != null) {
                    try {
                        ws.sendMessageJs(s);
                    } catch (IOException e) {
                        MainElvis.logger.logException(e);
                    }
                }
                Lock.release("Glory.UpdateBalance()", ws);
            }
        } catch (Exception e) {
            MainElvis.logger.logException(e);
        }
    }

    /**
     * This reply, like UpdateBalanceResponse and GloryEnableDenomResponse below, only records the
     * outcome in bErrorEvent and logs the exception text on failure. It changes no GUI or
     * transaction flag.
     */
    public static void GloryDisableDenomResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        GloryDisableDenomResponse rrd = BaseElvis.gson.fromJson(parms, GloryDisableDenomResponse.class);
        szIconFile = "CashManagment.png";
        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            bErrorEvent = true;
            BaseElvis.logger.severe("Exception:" + rrd.ex);
        } else {
            bErrorEvent = false;
        }
    }

    public static void UpdateBalanceResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        UpdateManualTotalBalanceData rrd = BaseElvis.gson.fromJson(parms, UpdateManualTotalBalanceData.class);
        szIconFile = "CashManagment.png";
        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            bErrorEvent = true;
            BaseElvis.logger.severe("Exception:" + rrd.ex);
        } else {
            bErrorEvent = false;
        }
    }

    public static void GloryEnableDenomResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        GloryEnableDenomResponse rrd = BaseElvis.gson.fromJson(parms, GloryEnableDenomResponse.class);
        szIconFile = "CashManagment.png";
        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            bErrorEvent = true;
            BaseElvis.logger.severe("Exception:" + rrd.ex);
        } else {
            bErrorEvent = false;
        }
    }

    /**
     * Shows the result and marks the transaction completed in every case, which ends the first
     * wait in sendEndManualRecharge even after a failure. bErrorEvent carries success or failure.
     */
    public static void ManualRechargeEndResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ManualRechargeResponseData rrd = BaseElvis.gson.fromJson(parms, ManualRechargeResponseData.class);

        szIconFile = "CashManagment.png";

        if (isGloryChangeDenom()) {
            gloryinfoDialog("Fine Caricamento Denaro per Cambio", "", "result =" + rrd.rc, rrd.rc, "", tsc);
        } else {
            // Outside change-denom mode, a reply without exception text is shown as result 0 and
            // one with exception text is shown with its own code. bErrorEvent below still follows
            // rc.
            if (rrd.ex == null) {
                gloryinfoDialog(tsc.lh.getMsg(51883, 0), "", "result =0", 0, "", tsc);
            } else {
                gloryinfoDialog(tsc.lh.getMsg(51883, 0), "", "result =" + rrd.rc, rrd.rc, "", tsc);
            }
        }

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
        } else {
            bErrorEvent = false;
        }

        setTransactionCompleted(true);

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }
    
    /**
     * Asks the device to release its notes and coins, passing waterLevelVerification and the
     * configured model. After a successful reply, ReleaseAllResponse waits for idle, reads a new
     * inventory and prints the release receipt.
     */
    public static void ReleaseAll(boolean waterLevelVerification, Sam_2 ws) {
        ws.cMES.closeVirtualKeyboard();

        idle = false;
        try {
            if (Lock.GetLock(ws) == 1) {
                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                        new InfoDialog("Rilascio Banconote e monete", "CashManagment.png", "", "", "", "", "NONE"), ws);

                JsonObjectNodeBuilder parm =
                        ws.jsonFactory.BuildParms(new ParmVal("waterLevelVerification", waterLevelVerification), new ParmVal("gloryModel", Parms.gloryModel));

                String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "ReleaseAll", 0, parm);
                MainElvis.logger.finest("SENDING ReleaseAll JSON" + s + "<end>");
                if (s != null) {
                    try {
                        ws.sendMessageJs(s);
                    } catch (IOException e) {
                        MainElvis.logger.logException(e);
                    }
                }

                Lock.release("Glory.ReleaseAll()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! ReleaseAll message NOT sent to JHIM");
            }
        } catch (Exception e) {
            MainElvis.logger.logException(e);
        }
        
    }
    
    /**
     * On success, waits up to 60 s for async status 1, polling once a second. It then requests a
     * fresh inventory and prints a receipt comparing it with irdPreCashMove. The early returns, on
     * a missing inventory or on the 60 s timeout, skip the cleanup at the end, so the beacon is
     * not set free and the display strings keep their values.
     */
    public static void ReleaseAllResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ReleaseAllResponseData rrd = BaseElvis.gson.fromJson(parms, ReleaseAllResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Rilascio Banconote e monete", "", "result =" + rrd.rc, rrd.rc, "", tsc);


        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
            setTransactionCompleted(false);

        } else {
            try {
                bErrorEvent = false;
                setTransactionCompleted(true);
                long startloop = System.currentTimeMillis();
                long timeoutForUnlock = 60000;
                long now = 0;
                
                SamMain.logger.info("Glory state before Inventory isIdle: " + isIdle() + " listeningAsync: " + isListeningAsyncStatus());

                while (true) {
                    if (isIdle()) {
                        SamMain.logger.info("Glory After before Inventory isIdle: " + isIdle() + " listeningAsync: " + isListeningAsyncStatus());
                        
                        if(isIdle()) {
                        	Glory.Inventory(false, false, tsc);
                            if (!waitForInventoryResponse(tsc)) {
                                return;
                            }
                            BaseElvis.logger.info("request inventory After releaseAll");

                            irdAfterCashMove = Glory.getIrd();

                            printGloryReleaseReceipt(irdPreCashMove, irdAfterCashMove, tsc);
                        }
                        break;
                    }
                    
                    SamMain.logger.info("wait Glory to be idle listeningAsync: " + isListeningAsyncStatus());
                    
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // The sleep comes before the pump, so each pass processes whatever arrived
                    // during the last second.
                    tsc.messageSpooler.execute();

                    now = System.currentTimeMillis();
                    // After timeoutForUnlock without idle, the dialog is closed and the method
                    // returns without a receipt.
                    if (now - startloop > timeoutForUnlock) {
                        BaseElvis.logger.warning("Inventory NOT received within 3 sec(s)");
                        new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, tsc);
                        return;
                    }
                }
            } catch (Exception e) {
                BaseElvis.logger.logException(e);
            }
        }

        // Reached after a failure reply or after the receipt was printed.
        setListeningAsyncStatus(false);
        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
        
    }

    /**
     * Asks the device to recount its stock under the Lock, marking the beacon busy first. The
     * reply goes to ReCountBillAndCoinResponse.
     */
    public static void RecountBillAndCoin(Sam_2 ws) {
        ws.cMES.closeVirtualKeyboard();
        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        try {
            if (Lock.GetLock(ws) == 1) {
                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                        new InfoDialog("Conteggio banconote e monete", "CashManagment.png", "", "", "", "", "NONE"), ws);

                // new JsonMessage (DEST, WINDOW, XACTNO, OPERID, API, FUNCTION, X, PARM, PARENT)
                new JsonMessage("JHIM", null, null, null, "Glory", "RecountBillAndCoin", 0, null, ws);
                Lock.release("Glory.RecountBillAndCoin()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! RecountBillAndCoin message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * Parses the reply with ReleaseAllResponseData. A failure leaves reCount true so a recount is
     * still flagged, and success clears it. The beacon is set free either way.
     */
    public static void ReCountBillAndCoinResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ReleaseAllResponseData rrd = BaseElvis.gson.fromJson(parms, ReleaseAllResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Conteggio banconote e monete", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
            setTransactionCompleted(false);
            setReCount(true);
        } else {
            bErrorEvent = false;
            setTransactionCompleted(true);
            setReCount(false);
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }
    
    /**
     * Sends the caller-built parameter object unchanged as the CashOut payload. CashOutResponse
     * later sets transactionCompleted from the result and frees the beacon.
     */
    public static void CashOut(JsonObjectNodeBuilder n, Sam_2 ws) {
        setTransactionCompleted(false);
        idle = false;
        ws.cMES.closeVirtualKeyboard();

        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        try {
            if (Lock.GetLock(ws) == 1) {
                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                        new InfoDialog(ws.lh.getMsg(51885, 0), "CashManagment.png", ws.lh.getMsg(51886, 0), "", "", "", "NONE"), ws);

                String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "CashOut", 0, n);

                MainElvis.logger.finest("SENDING SUPER JSON" + s + "<end>");
                if (s != null) {
                    try {
                        ws.sendMessageJs(s);
                    } catch (IOException e) {
                        MainElvis.logger.logException(e);
                    }
                }

                Lock.release("Glory.CashOut()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! CashOut message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    public static void CashOutResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        CashOutResponseData rrd = BaseElvis.gson.fromJson(parms, CashOutResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Prelievo", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
            setTransactionCompleted(false);

        } else {
            bErrorEvent = false;
            setTransactionCompleted(true);
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }
    
    /**
     * Works like CashOut but sends ManualCollect. When the Lock is not obtained, nothing is sent
     * or logged and the beacon stays busy.
     */
    public static void ManualCollect(JsonObjectNodeBuilder n, Sam_2 ws) {
        setTransactionCompleted(false);
        ws.cMES.closeVirtualKeyboard();

        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        try {
            if (Lock.GetLock(ws) == 1) {

                new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                        new InfoDialog(ws.lh.getMsg(51885, 0), "CashManagment.png", ws.lh.getMsg(51886, 0), "", "", "", "NONE"), ws);

                String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "ManualCollect", 0, n);
                MainElvis.logger.finest("SENDING ManualCollect JSON" + s + "<end>");
                if (s != null) {
                    try {
                        ws.sendMessageJs(s);
                    } catch (IOException e) {
                        MainElvis.logger.logException(e);
                    }
                }
                Lock.release("Glory.ManualCollect()", ws);
            }
        } catch (Exception e) {
            MainElvis.logger.logException(e);
        }
    }
    
    /**
     * Follows the same flow as ReleaseAllResponse. On success it waits up to 60 s for idle,
     * requests an inventory and prints the release receipt against irdPreCashMove, and its early
     * returns skip the final cleanup.
     */
    public static void ManualCollectResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ReleaseAllResponseData rrd = BaseElvis.gson.fromJson(parms, ReleaseAllResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Rilascio Banconote e monete", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
            setTransactionCompleted(false);

        } else {
            try {
                bErrorEvent = false;
                setTransactionCompleted(true);
                long startloop = System.currentTimeMillis();
                long timeoutForUnlock = 60000;
                long now = 0;
                
                SamMain.logger.info("Glory state before Inventory isIdle: " + isIdle() + " listeningAsync: " + isListeningAsyncStatus());

                while (true) {
                    if (isIdle()) {
                        SamMain.logger.info("Glory After before Inventory isIdle: " + isIdle() + " listeningAsync: " + isListeningAsyncStatus());
                        
                        if(isIdle()) {
                        	Glory.Inventory(false, false, tsc);
                            if (!waitForInventoryResponse(tsc)) {
                                return;
                            }
                            BaseElvis.logger.info("request inventory After releaseAll");

                            irdAfterCashMove = Glory.getIrd();

                            printGloryReleaseReceipt(irdPreCashMove, irdAfterCashMove, tsc);
                        }
                        break;
                    }
                    
                    SamMain.logger.info("wait Glory to be idle listeningAsync: " + isListeningAsyncStatus());
                    
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    tsc.messageSpooler.execute();

                    now = System.currentTimeMillis();
                    if (now - startloop > timeoutForUnlock) {
                        BaseElvis.logger.warning("Inventory NOT received within 3 sec(s)");
                        new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, tsc);
                        return;
                    }
                }
            } catch (Exception e) {
                BaseElvis.logger.logException(e);
            }
        }

        setListeningAsyncStatus(false);

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
        
    }

    /**
     * Unlocks the coin or bill cassette after saving the current inventory. Clearing both event
     * flags first makes EventRemoved wait for a new insertion. Exceptions are logged, not thrown.
     */
    public static void UnlockUnit(boolean isCoin, Sam_2 ws) {
        String title1 = "";
        String title2 = "";

        removedEvent = false;
        cassetteInsertedEvent = false;

        ws.cMES.closeVirtualKeyboard();
        try {

            // A fresh inventory is saved first as irdPreCashMove so EventRemoved can print what
            // was in the cassette. If it does not arrive within 5 s, the unlock is not sent at
            // all. Inventory takes and releases the Lock itself before this method takes it again.
            Glory.Inventory(false, false, ws);
            if (!waitForInventoryResponse(ws)) {
                return;
            }
            BaseElvis.logger.info("request inventory Pre Unlock Unit");

            irdPreCashMove = Glory.getIrd();

            JsonObjectNodeBuilder parm;
            // Unit "2" is sent for the coin cassette and "1" for the bill cassette; only the bill
            // unlock opens a dialog.
            if (isCoin) {
                parm = ws.jsonFactory.BuildParms(new ParmVal("Unit", "2"));
                title1 = "Sblocco cassetto monete";
                title2 = "";

            } else {
                parm = ws.jsonFactory.BuildParms(new ParmVal("Unit", "1"));

                title1 = "Sblocco cassetto banconote";
                title2 = "";
            }

            if (Lock.GetLock(ws) == 1) {
                if (!isCoin) {
                    new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog(title1, "CashManagment.png", title2, "", "", "", "NONE"),
                            ws);
                }

                String s = ws.jsonFactory.Build("SAM", "JHIM", "", "Glory", "UnlockUnit", 0, parm);
                MainElvis.logger.finest("SENDING UnlockUnit JSON" + s + "<end>");
                if (s != null) {
                    try {
                        ws.sendMessageJs(s);
                    } catch (IOException e) {
                        MainElvis.logger.logException(e);
                    }
                }

                Lock.release("Glory.UnlockUnit()", ws);
            } else {
                SamMain.logger.warning("GetLock failed! UnlockUnit message NOT sent to JHIM");
            }
        } catch (Exception e) {
            SamMain.logger.logException(e);
        }
    }

    /**
     * Shows the unlock result, records it in bErrorEvent, frees the beacon and clears the display
     * strings.
     */
    public static void UnlockUnitResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        UnlockUnitResponseData rrd = BaseElvis.gson.fromJson(parms, UnlockUnitResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Sblocco cassetto banconote/monete", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
        } else {
            bErrorEvent = false;
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }

    /**
     * Returns the dispensable total synchronously. It sends Inventory without the Lock and then
     * waits up to 5 s in 100 ms steps. InventoryTotalFlag makes InventoryResponse sum only the
     * type 4 entries; for example, 3 pieces of 200 and 2 of 1000 give 2600. The result is -1 on a
     * failed reply or a timeout.
     */
    public static int InventoryTotal(Sam_2 ws) {
        iInventoryTotal = -1;
        InventoryTotalFlag = true;
        InventoryResp = false;

        new JsonMessage("JHIM", null, null, null, "Glory", "Inventory", 0, null, ws);

        long startInventoryLoop = System.currentTimeMillis();

        while (!InventoryResp) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            ws.messageSpooler.execute();

            if (System.currentTimeMillis() - startInventoryLoop > 5000) {
                BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
                break;
            }
        }

        return iInventoryTotal;
    }

    /**
     * Reboot, shutDown and Reset each mark the beacon busy, open a dialog and send their command
     * under the Lock. Their replies show the outcome and set the beacon free. The beacon is marked
     * busy even when the Lock fails.
     */
    public static void Reboot(Sam_2 ws) {
        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        if (Lock.GetLock(ws) == 1) {
            new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0,
                    new InfoDialog("Reboot CashManagement", "CashManagment.png", "", "", "", "", "NONE"), ws);
            new JsonMessage("JHIM", null, null, null, "Glory", "Reboot", 0, null, ws);
            Lock.release("Glory.Reboot()", ws);
        } else {
            SamMain.logger.warning("GetLock failed! Reboot message NOT sent to JHIM");
        }
    }

	public static void shutDown(Sam_2 ws) {
		if (Parms.useBeacon) {
			beaconSetState("busy");
		}

		if (Lock.GetLock(ws) == 1) {
			new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog("shutDown CashManagement", "CashManagment.png", "Richiesta ShutDown Glory inviata", "", "", "", "NONE"), ws);
			new JsonMessage("JHIM", null, null, null, "Glory", "ShutDown", 0, null, ws);
			Lock.release("Glory.shutDown()", ws);
		} else {
			SamMain.logger.warning("GetLock failed! ShutDown message NOT sent to JHIM");
		}
	}
    
    public static void Reset(Sam_2 ws) {
        if (Parms.useBeacon) {
            beaconSetState("busy");
        }

        if (Lock.GetLock(ws) == 1) {
            new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog("Reset CashManagement", "CashManagment.png", ws.lh.getMsg(50325, 0), "", "", "", "NONE"),
                    ws);
            new JsonMessage("JHIM", null, null, null, "Glory", "Reset", 0, null, ws);
            Lock.release("Glory.Reset()", ws);
        } else {
            SamMain.logger.warning("GetLock failed! Reset message NOT sent to JHIM");
        }
    }

    /**
     * Reports whether both dispensers are ready. It waits up to 10 s for statusReceived and
     * returns false on a timeout, a null reply, code -1 or any positive code. It reads two entries
     * from deviceStatus.
     */
    public static boolean Status(Sam_2 ws) {
        long now = 0;
        long startStatusLoop = 0;
        long timeoutForStatus = 10000;

        startStatusLoop = now = System.currentTimeMillis();

        statusReceived = false;
        new JsonMessage("JHIM", null, null, null, "Glory", "Status", 0, null, ws);

        while (true) {
            now = System.currentTimeMillis();
            if (now - startStatusLoop > timeoutForStatus) {
                BaseElvis.logger.severe("No answer from Glory to status request, assume offline!");
                return false;
            }

            ws.messageSpooler.execute();
            if (statusReceived || ws.isStopped()) {
                break;
            }
        }

        if (srd == null) {
            BaseElvis.logger.severe("Processing answer from Glory with NULL data. Assume OFFLINE!");
            return false;
        }

        if (srd.rc == -1) {
            BaseElvis.logger.severe("Exception: " + srd.ex);
            return false;
        } else if (srd.rc > 0) {
            BaseElvis.logger.severe("Error: " + srd.rc);
            return false;
        }

        // 1000 is the code that statusCodeTranslate labels STATE_IDLE; only when both entries
        // report it is the device ready.
        if ((srd.deviceStatus[0].status == 1000) && (srd.deviceStatus[1].status == 1000)) {
            return true;
        }

        // Entries are matched by id, not by position: id 1 goes to billStatus and id 2 to
        // coinStatus, whichever slot they occupy.
        if (srd.deviceStatus[0].id == 1) {
            BaseElvis.logger.severe("Error: Status Bill dispenser = " + srd.deviceStatus[0].status);
            billStatus = srd.deviceStatus[0].status;
        }
        if (srd.deviceStatus[0].id == 2) {
            BaseElvis.logger.severe("Error: Status Coin dispenser = " + srd.deviceStatus[0].status);
            coinStatus = srd.deviceStatus[0].status;
        }

        if (srd.deviceStatus[1].id == 1) {
            BaseElvis.logger.severe("Error: Status Bill dispenser = " + srd.deviceStatus[1].status);
            billStatus = srd.deviceStatus[1].status;
        }
        if (srd.deviceStatus[1].id == 2) {
            BaseElvis.logger.severe("Error: Status Coin dispenser = " + srd.deviceStatus[1].status);
            coinStatus = srd.deviceStatus[1].status;
        }

        return false;
    }

    /**
     * Asks for the online state and waits, with no time limit, until a reply sets statusReceived
     * or the session stops. When offline, it checks reachability and raises an alert that
     * distinguishes a device that answers pings but sends no async messages from one that does not
     * answer at all.
     */
    public static boolean isOnline(Sam_2 ws) {
        statusReceived = false;
        new JsonMessage("JHIM", null, null, null, "Glory", "isOnline", 0, null, ws);
        while (true) {
            ws.messageSpooler.execute();
            if (statusReceived || ws.isStopped()) {
                break;
            }
        }

        if (!onlineStatus) {
            chekIfReachable(ws);
            if (reachableStatus) {
                BaseElvis.logger.warning("We are in the strange situation that we do not receive ASYNC msgs, but glory respond to ping");
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 50, "ASYNC", "Not receiving ASYNC messages even if Glory responds to ping.", ws.operator_id,
                        "GLORY", ws);
            } else {
                BaseElvis.logger.warning(">>>> GLORY is really offline! <<<<");
                BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "ASYNC", "Glory is OFFLINE does not respond to ping.", ws.operator_id,
                        "GLORY", ws);
            }
        }

        return onlineStatus;
    }

    /**
     * Sends isReachable and waits, with no time limit, for ReachableStatus to set
     * isReachableReceived. The result is left in reachableStatus.
     */
    public static void chekIfReachable(Sam_2 ws) {
        isReachableReceived = false;
        new JsonMessage("JHIM", null, null, null, "Glory", "isReachable", -1, null, ws);

        while (true) {
            ws.messageSpooler.execute();
            if (isReachableReceived || ws.isStopped()) {
                break;
            }
        }
    }

    public static void ReachableStatus(JsonRootNode n, Sam_2 tsc) {
        JsonNode jsonParms = n.getNode("parms");

        reachableStatus = jsonParms.getBooleanValue("status");

        BaseElvis.logger.finest("Glory IsReachable Status = " + reachableStatus);

        isReachableReceived = true;
    }

    /**
     * Books the device payment as a tender after a completed transaction and, when the balance
     * becomes negative, also books the change. AsyncStatus calls it at status 21 only when money
     * was deposited and no cancel is pending.
     */
    public static void closeGloryTransaction(Sam_2 ws) {
        int amtToDep = ws.getAmtToDeposit();
        boolean isUsrInp = ws.T_Manager.isbUserInput();

        szChangerStatus = ws.lh.getMsg(97, 0);
        updateGui(-1, -1, ws.lh.getMsg(30, 0), false, ws);

        BaseElvis.logger.fine("UserInput=" + isUsrInp + " - amtToDep = " + amtToDep + " - Total Deposited = " + totalDeposited);

        TenderRecord tender = new TenderRecord();
        tender.n0_id = tenderId;
        tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);

        // With user input, the booked amount is the amount to deposit. Otherwise, device types
        // other than 20 and 22 book partialDeposited when it is non-zero and totalDeposited when
        // it is not, while types 20 and 22 always book totalDeposited.
        if (isUsrInp) {
            tender.amount = amtToDep;
        } else {
            if ((ws.getDeviceType() != 20) && (ws.getDeviceType() != 22)) {
                // se c'è un deposito parziale scalo quello, altrimenti il totale depositato
                if (getPartialDeposited() != 0) {
                    tender.amount = getPartialDeposited();
                } else {
                    tender.amount = totalDeposited;
                }
            } else {
                tender.amount = totalDeposited;
            }
        }
        tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
        tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
        tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);

        ws.T_Manager.addTender(tender);

        // saldo negativo: registro il resto come tender di cambio
        if (ws.T_Manager.getBalanceDue() < 0) {
            // The change tender reuses the same tender id and books the negative balance itself;
            // for example, a balance of -650 after the deposit adds a change tender of -650.
            tender = new TenderRecord();
            tender.n0_id = tenderId;
            tender.sz_default_descr = ws.T_Manager.getTndDefaultDescr(tenderId);
            tender.amount = ws.T_Manager.getBalanceDue();
            tender.n0_tender_type = ws.T_Manager.getN0TenderType(tenderId);
            tender.n0_tender_id_to_log = ws.T_Manager.getTenderIdToLog(tenderId);
            tender.tender_type = ws.T_Manager.getSzTenderType(tenderId);
            tender.bIsChange = true;
            ws.T_Manager.addTender(tender);
        }
    }
    
    /**
     * Interprets the Change reply. 0 does nothing. -1 shows a failure and sets bGenericError. 1,
     * during a cancel, resets the result and completes only when nothing was deposited. 10 and any
     * unlisted code complete only during a cancel. Otherwise the transaction is closed by the
     * async states.
     */
    public static void ChangeResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");

        ChangeResponseData crd = BaseElvis.gson.fromJson(parms, ChangeResponseData.class);

        BaseElvis.logger.fine("<==== Received Change Response: result = " + crd.rc);

        switch (crd.rc) {
            case 0: // Normale conclusione

                break;

            case -1:// Exception
                BaseElvis.logger.severe("Exception:" + crd.ex);
                szChangerStatus = tsc.lh.getMsg(50331, 0);
                updateGui(-1, -1, null, false, tsc);
                bGenericError = true;
                break;

            case 1://Deposit operation cancelled
                if (cancelRequested) {
                    BaseElvis.logger.warning("Deposit transaction cancelled!");
                    szChangerStatus = tsc.lh.getMsg(50332, 0);
                    updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);

                    BaseElvis.logger.warning("Deposited is " + depositedSoFar);

                    transactionResult = 0;
                    if (0 == depositedSoFar) {
                        transactionCompleted = true;
                    }
                }
                break;

            case 10: // non è stato possibile erogare il resto
                if (cancelRequested) {
                    transactionCompleted = true;
                }
                BaseElvis.logger.warning("Deposit transaction completed but change not dispensed!");

                break;

            // Code 100 prints a missing-change receipt when the transaction has already completed
            // without a cancel, passing 0 as the dispensed change; during a cancel it only marks
            // completion.
            case 100:
                if (transactionCompleted && !cancelRequested) {
                    printMissingChangeReceipt(depositedSoFar, 0, tsc);

                } else if (cancelRequested) {
                    transactionCompleted = true;
                }
                break;
            default:
                if (cancelRequested) {
                    transactionCompleted = true;
                }
                BaseElvis.logger.warning("Generic error #" + crd.rc + " occurred!");
                break;
        }
    }
    
    /**
     * Mirrors ChangeResponse code for code, with log texts naming CashIn.
     */
    public static void CashInResponse(JsonRootNode n, Sam_2 tsc) {
		String parms = n.getStringValue("parms");

		CashInResponseData crd = BaseElvis.gson.fromJson(parms, CashInResponseData.class);

		BaseElvis.logger.fine("<==== Received CashIn Response: result = " + crd.rc);

		switch (crd.rc) {
		case 0: 
			break;

		case -1:// Exception
			BaseElvis.logger.severe("CashIn Exception:" + crd.ex);
			szChangerStatus = tsc.lh.getMsg(50331, 0);
			updateGui(-1, -1, null, false, tsc);
			bGenericError = true;
			break;

		case 1: //Deposit operation cancelled
			if (cancelRequested) {
				BaseElvis.logger.warning("CashIn transaction cancelled!");
				szChangerStatus = tsc.lh.getMsg(50332, 0);
				updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);

				BaseElvis.logger.warning("CashIn Deposited is " + depositedSoFar);

				transactionResult = 0;
				if (0 == depositedSoFar) {
					transactionCompleted = true;
				}
			}
			break;

		case 10: // non è stato possibile erogare il resto
			if (cancelRequested) {
				transactionCompleted = true;
			}
			BaseElvis.logger.warning("CashIn transaction completed but change not dispensed!");

			break;

		case 100:
			if (transactionCompleted && !cancelRequested) {
				printMissingChangeReceipt(depositedSoFar, 0, tsc);

			} else if (cancelRequested) {
				transactionCompleted = true;
			}
			break;
		default:
			if (cancelRequested) {
				transactionCompleted = true;
			}
			BaseElvis.logger.warning("Generic error #" + crd.rc + " occurred!");
			break;
		}
	}
    
	/**
	 * On success, the transaction is completed with result 1 and bCancelOK is set; async status 21
	 * then reads bCancelOK to report a cancel rather than a change.
	 */
	public static void ChangeCancelResponse(JsonRootNode n, Sam_2 tsc) {
		String parms = n.getStringValue("parms");
		ChangeCancelResponseData crd = BaseElvis.gson.fromJson(parms, ChangeCancelResponseData.class);

		BaseElvis.logger.info("<==== Change Cancel Response IS: " + crd.rc);

		if (crd.rc != 0) {
			BaseElvis.logger.severe("EXCEPTION Occurred Performing Cancel >>> " + crd.ex);
			szChangerStatus = tsc.lh.getMsg(50333, 0);
			bCancelOK = false;

			// If no money was deposited, send the cancel again and consider the
			// transaction completed; otherwise wait for the async status.
			if (0 == depositedSoFar) {
				if (!forceChangeCancel) {
					BaseElvis.logger.warning("Cancel failed and no money deposited so far. Consider transaction completed. ");

					// Force new cancel
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					// changeCancelSent is cleared so that ChangeCancel sends this retry.
					changeCancelSent = false;
					ChangeCancel(tsc);

					// Completion is set at once, without waiting for the reply to the retry.
					setTransactionCompleted(true);
					forceChangeCancel = true;
					BaseElvis.logger.warning("SEND Cancel AGAIN to close Glory transaction.");
				} else {
					BaseElvis.logger.warning("Force Cancel already sent to Glory.");
				}
			} else {
				BaseElvis.logger.severe("Cancel failed! DO NOT consider transaction completed. Wait for ASYNC 21...");
			}
		} else {
			szChangerStatus = tsc.lh.getMsg(50332, 0);
			bCancelOK = true;

			bErrorEvent = false;
			transactionResult = 1;
			transactionCompleted = true;
			if (tsc.getDeviceType() == 20) { // disable cancel button da Overlay
				tsc.guiHandler.overlayDialog.close(true);
			}
		}

		if (tsc.getDeviceType() != 20) {//se pos non è cassa libera devo aggiornare il messaggio
			updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);
		}
	}
	
	/**
	 * Has the same structure as ChangeCancelResponse, except that on failure with nothing
	 * deposited no command is sent again. After a 200 ms pause it only marks the transaction
	 * completed, once per transaction, guarded by forceChangeCancel. A success does not set
	 * bCancelOK.
	 */
	public static void EndCashInResponse(JsonRootNode n, Sam_2 tsc) {
		String parms = n.getStringValue("parms");
		EndCashInResponseData crd = BaseElvis.gson.fromJson(parms, EndCashInResponseData.class);

		BaseElvis.logger.info("<==== EndCashIn Response IS: " + crd.rc);

		if (crd.rc != 0) {
			BaseElvis.logger.severe("EXCEPTION Occurred Performing EndCashIn >>> " + crd.ex);
			szChangerStatus = tsc.lh.getMsg(50333, 0);
			bCancelOK = false;

			// If no money was deposited, consider the transaction completed;
			// otherwise wait for the async status.
			if (0 == depositedSoFar) {
				if (!forceChangeCancel) {
					BaseElvis.logger.warning("EndCashIn failed and no money deposited so far. Consider transaction completed. ");

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}

					setTransactionCompleted(true);
					forceChangeCancel = true;
					BaseElvis.logger.warning("SEND Cancel AGAIN to close Glory transaction.");
				} else {
					BaseElvis.logger.warning("Force Cancel already sent to Glory.");
				}
			} else {
				BaseElvis.logger.severe("Cancel failed! DO NOT consider transaction completed. Wait for ASYNC 21...");
			}
		} else {
			szChangerStatus = tsc.lh.getMsg(50332, 0);
			bErrorEvent = false;
			transactionResult = 1;
			transactionCompleted = true;
			if (tsc.getDeviceType() == 20) { // disable cancel button da Overlay
				tsc.guiHandler.overlayDialog.close(true);
			}
		}

		if (tsc.getDeviceType() != 20) {//se pos non è cassa libera devo aggiornare il messaggio
			updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);
		}
	}

    /**
     * Processes an inventory reply in one of two branches chosen by InventoryTotalFlag, and sets
     * InventoryResp in both so the waiting caller can continue. The reply is read from two cash
     * entries: type 4 holds the dispensable stock and type 3 the cassette counts.
     */
    public static void InventoryResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        InventoryResponseData ird = BaseElvis.gson.fromJson(parms, InventoryResponseData.class);
        BaseElvis.logger.finest("result=" + ird.rc);

        ArrayList<String> definiteList = new ArrayList<String>();
        FormatCurrency fc = new FormatCurrency();
        int inventoryAvailableDenom = 0; // totale nel stacker
        int DispensableDenomination[] = new int[15];
        int localCassetteInventory = 0;
		int localCassetteBillInventory = 0;
		int localCassetteCoinInventory = 0;

        // Total-only branch for InventoryTotal. It sorts both cash lists and sums the type 4
        // entries, but stores no ird and leaves the cassette totals alone.
        if (InventoryTotalFlag) {
            if (ird.rc == 0) {
                if (ird != null && ird.cash != null) {
                    bubbleSortDescending(ird.cash[1].denomination);
                    bubbleSortDescending(ird.cash[0].denomination);
                }

                iInventoryTotal = 0;

                for (int i = 0; i < 2; i++) {
                    if (ird.cash[i].type == 4) {
                        for (Denomination d : ird.cash[i].denomination) {
                            iInventoryTotal += d.piece * d.fv;
                        }
                    }
                }
            } else {
                iInventoryTotal = -1;
            }
            InventoryResp = true;
        } else {
        	// Full branch. Both cash lists are sorted by face value, largest first, before the
        	// report is built, so the report and the stored ird list denominations in that order.
        	if (ird != null && ird.cash != null) {
				bubbleSortDescending(ird.cash[1].denomination);
				bubbleSortDescending(ird.cash[0].denomination);
			}
        	
            // A dialog is closed only when gloryDialog is set, and the flag is cleared at the end
            // of this branch.
            if (gloryDialog) {
                new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, tsc);
            }
            
            definiteList.add("V:1.3 Cash Managment del 13/05/24");
            definiteList.add("Tagli Erogabili");

            int indexDespensable = 0;
            if (ird.rc == 0) {
                iInventoryTotal = 0;
                for (int i = 0; i < 2; i++) {
                    // indexDespensable remembers which of the two slots holds the dispensable
                    // stock, for the cassette comparison below.
                    if (ird.cash[i].type == 4) {
                        indexDespensable = i;
                        warningStackerList.clear();
                        for (Denomination d : ird.cash[i].denomination) {
                            if ((d.status == 0) || (d.status == 1) || (d.status == 3) || (d.status == 4) || (d.status == 21) || (d.status == 22)) {
                                // devo mettere in lista warning
                                warningStackerList.add(d);
                            }
                            definiteList.add(String.format("%8s  %3d  %-15s", fc.getFormatted(d.fv), d.piece, denominationStatus(d.status)));
                            inventoryAvailableDenom += (d.piece * d.fv);
                        }
                    }
                }
                definiteList.add("Totale Erogabile: " + fc.getFormatted(inventoryAvailableDenom));
                definiteList.add("Inventario Cassetto");
                boolean printedDelta = false;
                for (int i = 0; i < 2; i++) {
                    if (ird.cash[i].type == 3) {

                        for (Denomination d : ird.cash[i].denomination) {
                        	printedDelta = false;
                            // Each cassette denomination is matched by face value against the
                            // dispensable list, and only the difference is shown and added to the
                            // cassette totals. For example, 12 pieces of 1000 against 8
                            // dispensable shows 4 and adds 4000 to the bill total.
                            for (Denomination dispensableDenom : ird.cash[indexDespensable].denomination) {
                                if (dispensableDenom.fv == d.fv) {
                                    definiteList.add(String.format("%8s  %3d   ", fc.getFormatted(d.fv), (d.piece - dispensableDenom.piece)));
                                    
                                    localCassetteInventory += ((d.piece - dispensableDenom.piece) * d.fv);
                                    if(dispensableDenom.fv >= 500) {
                                        localCassetteBillInventory += ((d.piece - dispensableDenom.piece) * d.fv);
                                    } else {
                                    	localCassetteCoinInventory += ((d.piece - dispensableDenom.piece) * d.fv);
                                    }
                                    
									printedDelta = true;
                                }
                            }
                            // A face value with no dispensable counterpart is counted in full.
                            if(!printedDelta) {
								definiteList.add(String.format("%8s  %3d   ", fc.getFormatted(d.fv), (d.piece)));
								localCassetteInventory += (d.piece * d.fv);
								if(d.fv >= 500) {
								    localCassetteBillInventory += (d.piece * d.fv);
								} else {
	                        		localCassetteCoinInventory += (d.piece * d.fv);
	                            }
                            }
                            // The inventory total adds the full cassette pieces, 12000 in the
                            // example above, not the difference shown on the line.
                            iInventoryTotal += (d.piece * d.fv);
                        }
                    }
                }
                definiteList.add("Totale Cassetto: " + fc.getFormatted(localCassetteInventory));
                definiteList.add("Totale Inventario: " + fc.getFormatted(iInventoryTotal));
            } else {
                iInventoryTotal = -1;
            }
            
            InventoryResp = true;
            // The report goes to the GUI even for a failed reply, which leaves it with only its
            // two heading lines.
            tsc.jsonFactory.sendJson("GUI", "XACTMESSAGES", tsc.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(definiteList))), null, null, 0, tsc);
            
            // The cassette totals and the optional receipt follow only a successful reply, so a
            // failure keeps the previous totals.
            if(ird.rc == 0) {
				setGlobalCassetteInventory(localCassetteInventory);
				setGlobalCassetteBillInventory(localCassetteBillInventory);
	            setGlobalCassetteCoinInventory(localCassetteCoinInventory);
	            
	        	if(inventoryReceipt) {
	        		printGloryInventory(definiteList, tsc);
	        	}
            }
            
            tsc.cMES.closeVirtualKeyboard();
            // Stores this reply as the static ird; until here, the local variable of the same name
            // shadows the field.
            setIrd(ird);
            gloryDialog = false;
        }

    }

    /**
     * Shows the reset result, records it in bErrorEvent, frees the beacon and blanks the status
     * line.
     */
    public static void ResetResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ResetResponseData rrd = BaseElvis.gson.fromJson(parms, ResetResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Reset CashMng", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
        } else {
            bErrorEvent = false;
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szChangerStatus = "";
    }

    /**
     * Same as ResetResponse for a reboot, and it also clears the pay and deposit strings.
     */
    public static void RebootResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        RebootResponseData rrd = BaseElvis.gson.fromJson(parms, RebootResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Reboot CashMng", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
        } else {
            bErrorEvent = false;
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }

        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }
    
    /**
     * Parses the reply with RebootResponseData and, unlike the reboot reply, leaves the pay,
     * deposit and status strings as they are.
     */
    public static void ShutDownResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        RebootResponseData rrd = BaseElvis.gson.fromJson(parms, RebootResponseData.class);
        szIconFile = "CashManagment.png";
        gloryinfoDialog("Spegnimento CashMng", "", "result =" + rrd.rc, rrd.rc, "", tsc);

        BaseElvis.logger.finest("result=" + rrd.rc);
        if (rrd.rc != 0) {
            BaseElvis.logger.severe("Exception:" + rrd.ex);
            bErrorEvent = true;
        } else {
            bErrorEvent = false;
        }

        if (Parms.useBeacon) {
            beaconSetState("free");
        }
    }

    /**
     * Stores the parsed reply in srd before raising statusReceived, so Status sees the new data
     * when its wait ends.
     */
    public static void StatusResponse(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        BaseElvis.logger.info("parms is: " + parms);
        srd = BaseElvis.gson.fromJson(parms, StatusResponseData.class);
        BaseElvis.logger.finest("result=" + srd.rc);
		statusReceived = true;
    }

    /**
     * Refreshes the info dialog, or the overlay on device type 20, from the shared status strings
     * and flags. toDeposit and deposited are -1 when they are to be left out. btnLabel overrides
     * the button choice, and fromErrorEvent switches to the error layout. All display strings are
     * cleared at the end.
     */
    private static void updateGui(int toDeposit, int deposited, String btnLabel, boolean fromErrorEvent, Sam_2 tsc) {
        FormatCurrency fc = new FormatCurrency();
        String szLabel = "";
        String szCallback = "ABORT_CM";
        String szTitle = tsc.lh.getMsg(46, 0);

        // The button is chosen in this order: hidden button; explicit label (RESET maps to
        // RESET_CM, and any other text, even empty, to INFO_DIALOG_CLOSE); device types 20 and 22
        // (abort); a running payment (RESET after an error event, CONTINUA otherwise); otherwise
        // OK after an error, or no button.
        if (hideButton) {
            szLabel = " ";
            szCallback = "NONE";
        } else if (btnLabel != null) {
            szLabel = btnLabel;
            if ("RESET".equalsIgnoreCase(szLabel)) {
                szCallback = "RESET_CM";
            } else {
                szCallback = "INFO_DIALOG_CLOSE";
            }
        } else if ((tsc.getDeviceType() == 22) || (tsc.getDeviceType() == 20)) {
            szLabel = tsc.lh.getMsg(49, 0);
            szCallback = "ABORT_CM";
        } else if (tsc.isPaymentRunning()) {

            if (thereIsAnErrorEvent()) {
                szLabel = "RESET";
                szCallback = "RESET_CM";
            } else {
                szLabel = "CONTINUA";
                szCallback = "ABORT_OR_CLOSE_CM";
            }
        } else {
            if (thereIsAnErrorEvent()) {
                szLabel = "OK";
                szCallback = "INFO_DIALOG_CLOSE";
            } else {
                szLabel = " ";
                szCallback = "NONE";
            }
        }

        // Recharge mode and change-denom mode override the label, callback and title. Change-denom
        // is applied last, so it wins when both are on.
        if (isRechargeMode()) {
            szLabel = "TERMINA RICARICA MANUALE";
            szCallback = "MANUAL_RECHARGE_END";
            szTitle = "RICARICA MANUALE";
        }
        if (isGloryChangeDenom()) {
            szLabel = "TERMINA RICARICA CAMBIO";
            szCallback = "RECHARGE_FOR_CHANGE_END";
            szTitle = "CAMBIO DENARO";
        }

        // The to-pay line shows the amount still due or, when overpaid, the excess. For example,
        // 1350 against 500 uses text 27 with the formatted 850, and 1350 against 2000 uses text 2
        // with 650.
        if (toDeposit != -1) {
            String message = "";
            if ((toDeposit - deposited) > 0) {
                message = tsc.lh.getMsg(27, 0);
            } else {
                message = tsc.lh.getMsg(2, 0);
            }
            szToPay = message + " " + fc.getFormatted(Math.abs(toDeposit - deposited));
        }

        if (deposited != -1) {
            int missing = toDeposit - deposited;
            szDeposit = tsc.lh.getMsg(94, 0) + " " + fc.getFormatted(deposited) + " " + tsc.lh.getMsg(50329, 0) + " " + fc.getFormatted(missing);
        }

        // Outside the two recharge modes no deposit line is shown. Inside them, it shows the
        // deposited amount, with -1 treated as 0, or depositedSoFar while an error event is
        // active.
        if (!isRechargeMode() && !isGloryChangeDenom()) {
            szDeposit = "";
        } else {
            if (deposited == -1) {
                deposited = 0;
            }
            if (toDeposit == -1) {
                toDeposit = 0;
            }
            if (thereIsAnErrorEvent() != true) {
                szDeposit = tsc.lh.getMsg(94, 0) + " " + fc.getFormatted(deposited);
            } else {
                szDeposit = tsc.lh.getMsg(94, 0) + " " + fc.getFormatted(getDepositedSoFar());
            }
        }

        BaseElvis.logger.info("Updating GUI with img:" + szIconFile + ", info1: " + szToPay + ", info2: " + szDeposit + ", info3: " + szChangerStatus);

        // Every device type except 20 gets the info dialog. There, recharge modes drop the to-pay
        // line and error events drop both amount lines.
        if (tsc.getDeviceType() != 20) {// info dialog; per cassa libera solo overlay dialog
            if (isRechargeMode() || isGloryChangeDenom()) {
                szToPay = null;
            }
            if (fromErrorEvent) {
                szToPay = null;
                szDeposit = null;
            }
            new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
                    new InfoDialog(szTitle, szIconFile, szToPay, szDeposit, szChangerStatus, szLabel, szCallback), tsc);
        } else {
                    
            if (fromErrorEvent) {
                JsonObjectNodeBuilder parm =
                        tsc.jsonFactory.BuildParms(new ParmVal("Title", tsc.lh.getMsg(51497, 0)), new ParmVal("Image", szIconFile), new ParmVal("BalanceDue", 0),
                                new ParmVal("Speech", tsc.lh.getMsg(51497, 0)), new ParmVal("Callback", "ABORT_CM"), new ParmVal("CallbackText", tsc.lh.getMsg(49, 0)),
                                new ParmVal("CallbackIcon", "close"));
                tsc.guiHandler.overlayDialog.update(parm, true, "GLORY");
            } else if (toDeposit != -1 && deposited != -1 && !cancelRequested) {
                JsonObjectNodeBuilder parm =
                        tsc.jsonFactory.BuildParms(new ParmVal("Title", tsc.lh.getMsg(50306, 0) + fc.getFormatted(toDeposit) + " &euro;"), new ParmVal("Image", "wallet"),
                                new ParmVal("BalanceDue", Math.max(0, (toDeposit - deposited))), new ParmVal("Speech", tsc.lh.getMsg(50307, 0)),
                                new ParmVal("Callback", "ABORT_CM"), new ParmVal("CallbackText", tsc.lh.getMsg(49, 0)), new ParmVal("CallbackIcon", "close")
                        );
                tsc.guiHandler.overlayDialog.update(parm, false, "GLORY");
            }
        }

        // Cleared after every update, so text from one call does not carry into the next.
        szTitle = "";
        szToPay = "";
        szDeposit = "";
        szChangerStatus = "";
    }

    /**
     * Handles the device's asynchronous progress messages. These move a payment or recharge
     * through deposit, change dispensing, pick-up and completion, updating the shared flags that
     * the wait loops poll. The same amount field carries the running deposit in states 3 and 4,
     * the final deposit in 20 and the dispensed change in 21.
     */
    public static void AsyncStatus(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        AsyncStatusData as = BaseElvis.gson.fromJson(parms, AsyncStatusData.class);

        // The three fields arrive as strings and are parsed with Integer.parseInt, which throws
        // NumberFormatException on non-numeric text.
        int changeError = Integer.parseInt(as.error);
        int amountDeposited = Integer.parseInt(as.amount);
        int gloryStatus = Integer.parseInt(as.status);

        BaseElvis.logger.fine("Async Status = " + as.status + " Error = " + changeError);

        if (changeError != 0) {
            BaseElvis.logger.severe("Error while performing payment:" + changeError);
        }
        switch (gloryStatus) {
            case 1: // Idle
                // Idle ends every wait for idle and for change pick-up, and re-enables
                // ChangeCancel. A cancel with nothing deposited is completed here with result 1.
                idle = true;
                hideButton = false;
                bChangeRemoved = true;

                szChangerStatus = "DEVICE OK";

                changeCancelSent = false;

                if (cancelRequested && totalDeposited == 0) {
                    transactionResult = 1;
                    transactionCompleted = true;
                }

                // A pending cassette unlock suppresses this one update and is then cleared.
                if (!casetteUnlock) {
                    updateGui(-1, -1, tsc.lh.getMsg(30, 0), false, tsc);
                }
                casetteUnlock = false;
                break;

            case 2: // Change request
                BaseElvis.logger.info("Starting change request....");
                break;

            case 3:
            case 4:
                // In payment-phase, recharge or change-denom mode these states report the running
                // deposit, shown against the amount to deposit.
                if (iscMPaymentPhase() || isRechargeMode() || isGloryChangeDenom()) {
                    bChangeRemoved = false;
                    depositedSoFar = amountDeposited;
                    szIconFile = "CashManagment.png";

                    BaseElvis.logger.info("Deposited so far = " + depositedSoFar);
                    updateGui(tsc.getAmtToDeposit(), amountDeposited, null, false, tsc);
                } else {
                    // Outside those modes the session is ended under the Lock: first a cancel
                    // unless sentManualRechargeEnd is set, then ManualRechargeEnd. If the Lock is
                    // not obtained, nothing is sent.
                    if (Lock.GetLock(tsc) == 1) {
                        if (!Glory.sentManualRechargeEnd) {
                            new JsonMessage("JHIM", null, null, null, "Glory", "ChangeCancel", 0, null, tsc);
                            changeCancelSent = true;
                        }

                        new JsonMessage("JHIM", null, null, null, "Glory", "ManualRechargeEnd", 0, null, tsc);
                        Lock.release("Glory.ManualRechargeEnd()", tsc);
                    }
                }
                break;

            case 5: // Change Dispensing
                if (!isRechargeMode()) {
                    if (!casetteUnlock) {
                        BaseElvis.logger.info("Starting dispensing change phase....");
                        BaseElvis.logger.info("Waiting removal of change....");
                        szChangerStatus = "Erogazione Denaro";
                        szIconFile = "CashManagment.png";
                        bErrorEvent = false;
                        bChangeRemoved = false;
                        updateGui(-1, -1, null, false, tsc);
                    }
                }

                break;

            case 7: // Time out, change used to notify removal of change
                if (!isRechargeMode()) {
                    if (!casetteUnlock) {

                        BaseElvis.logger.info("Waiting removal of change....");
                        szChangerStatus = "Rimuovere Denaro Dalle Bocchette";
                        szIconFile = "CashManagment.png";
                        bErrorEvent = false;
                        bChangeRemoved = false;

                        BaseElvis.logger.info("changeDispensed: " + changeDispensed);

                        // The pick-up prompt is refreshed only when change has actually been
                        // reported.
                        if (changeDispensed > 0) {
                            updateGui(-1, -1, null, false, tsc);
                        }
                    }
                }
                break;

            case 8: // Dispensing device reset
                BaseElvis.logger.info("Device reset....");
                szChangerStatus = "DEVICE OK";
                szIconFile = "CashManagment.png";
                bErrorEvent = false;
                break;

            case 9:
                BaseElvis.logger.info("Received request to cancel Change operation....");
                break;

            case 10: // calculating change deposit occurred
                BaseElvis.logger.info("Calculating change amount... deposited: " + depositedSoFar);

                break;

            case 12: // scarico nel cassetto
                BaseElvis.logger.info("Collecting....");

                // During collection into the cassette the device counts as not idle, so the idle
                // waits keep waiting.
                idle = false;
                bErrorEvent = false;
                szChangerStatus = "Scaricando nel Cassetto";
                updateGui(-1, -1, null, false, tsc);
                break;

            case 13: // (Errore Deposito da countinue a reset)
                // Sets result 10 when money was taken in, printing an error receipt only in
                // payment-phase or recharge mode; otherwise sets 1, an abort.
                if (0 != depositedSoFar) {
                    BaseElvis.logger.fine("Glory status " + gloryStatus + " received going to print receipt!");
                    transactionResult = 10;

                    if (iscMPaymentPhase() || isRechargeMode()) {
                        printGloryError(depositedSoFar, tsc);
                    }
                } else {
                    BaseElvis.logger.fine("Glory status " + gloryStatus + " received but no money deposited!");
                    transactionResult = 1; // Considero abortita.
                }

                szChangerStatus = tsc.lh.getMsg(50337, 0) + "(" + szEventError + ")"; // "Errore versamento!";
                updateGui(-1, -1, null, false, tsc);
                break;

            case 19: // denaro ritirato dall'utente
                if (!isRechargeMode()) {
                    if (!casetteUnlock) {
                        BaseElvis.logger.info("Change removed from dispenser");

                        // The change was taken: this ends waitChangePickUp and re-enables
                        // ChangeCancel. The dialog is refreshed only when change was dispensed.
                        bChangeRemoved = true;
                        idle = false;
                        bErrorEvent = false;

                        szChangerStatus = "Denaro Rimosso";

                        changeCancelSent = false;

                        if (changeDispensed > 0) {
                            // non siamo in ricarica, cliccando su termina ricarica passa per l'OK di
                            // ManualRechargeEnd
                            updateGui(-1, -1, null, false, tsc);
                        }
                    }
                }
                break;

            case 20: // deposito terminato--> stato negativo segnala erogazione con righe sotto...
                if (!isRechargeMode()) {
                    if (!casetteUnlock) {
                        // The reported amount is the final deposit; for example, 2000 against 1350
                        // to deposit gives 650 change to dispense.
                        totalDeposited = amountDeposited;

                        changeToDispense = totalDeposited - tsc.getAmtToDeposit();

                        szChangerStatus = tsc.lh.getMsg(50334, 0);

                        if (tsc.getDeviceType() == 22) { // non posso più stornare nonn ho altro da fare che attendere l'erogazione del resto.
                            hideButton = true;
                        }

                        BaseElvis.logger.info("Deposit operation completed. Total deposited: " + totalDeposited + " change to dispense: " + changeToDispense);

                        updateGui(tsc.getAmtToDeposit(), totalDeposited, null, false, tsc);
                    }
                }
                break;

            case 21: // Transazione Completata
                if (!isRechargeMode()) {
                    if (!casetteUnlock) {
                        // In this state the amount field carries the change paid out.
                        changeDispensed = Integer.parseInt(as.amount);
                        bErrorEvent = false;
                        changeCancelSent = false;

                        // cancel correctly managed
                        if (cancelRequested && bCancelOK) {

                            // If no money was deposited, this cancel is considered OK.
                            if (0 == totalDeposited) {
                                szChangerStatus = tsc.lh.getMsg(50335, 0);
                                transactionResult = 1;
                            } else if (changeDispensed != totalDeposited) { // shouldn't never happen...
                                szChangerStatus = tsc.lh.getMsg(50336, 0);
                                transactionResult = 10;
                            } else {
                                szChangerStatus = tsc.lh.getMsg(50340, 0);
                                transactionResult = 1;
                            }
                        } else // normal change case.
                        {
                            // If user was requesting cancel, but it failed, set cancelRequested to false
                            // in order to
                            // allow next operation to perform change correctly.
                            if (!bCancelOK) {
                                // With the cancel not confirmed, the transaction is closed as a
                                // normal change: the result is compared, tenders are booked and
                                // completion is set below.
                                cancelRequested = false;
                            }

                            // Absolute values are compared because changeToDispense is negative
                            // when less than the amount to deposit came in. For example, 650 to
                            // dispense and 500 dispensed gives result 10.
                            if (Math.abs(changeToDispense) != Math.abs(changeDispensed)) {
                                BaseElvis.logger.warning("It was not possible to dispense change! To dispense = " + changeToDispense + " Dispensed = " + changeDispensed);
                                transactionResult = 10;
                                changeNotDespensed = true;
                            } else {
                                transactionResult = 0;
                            }
                        }

                        if (tsc.getDeviceType() == 22) {
                            hideButton = true;
                        }

                        // The empty label is not null, so updateGui takes the explicit-label
                        // branch and shows a close button.
                        updateGui(-1, -1, "", false, tsc);

                        if (0 == transactionResult) {
                            BaseElvis.logger.fine("Glory Transaction completed with success!");
                        } else if (10 == transactionResult) {
                            if (cancelRequested) {
                                BaseElvis.logger.fine("Glory Transaction aborted but change not dispensed!");
                            } else {
                                BaseElvis.logger.fine("Glory Transaction completed but change not dispensed!");
                            }
                        }

                        // A pending cancel also skips booking, in addition to a zero deposit.
                        if (totalDeposited != 0 && !cancelRequested) {
                            // Registro i tender di Glory solo se è stato depositato denaro
                            closeGloryTransaction(tsc);
                        }

                        // With a cancel pending, completion is left to ChangeCancelResponse or
                        // async status 1.
                        if (!cancelRequested) {
                            transactionCompleted = true;
                        }
                        // anche per cassa libera passare per dialog denaro prelevato
                        updateGui(-1, -1, null, false, tsc);
                    }
                }
                break;

            case 30:
                szChangerStatus = "AUTO RECOVERY";
                updateGui(-1, -1, null, false, tsc);
                break;

            default:
                break;
        }

        BaseElvis.logger.warning("Glory transaction result is " + transactionResult);
    }

    /**
     * Stores the online flag and ends the Status or isOnline wait. The GUI indicator is updated
     * only when no payment is running. A non-empty statusMessage opens a dialog and blocks until
     * the user answers.
     */
    public static void OnlineStatus(JsonRootNode n, Sam_2 tsc) {
        JsonNode jsonParms = n.getNode("parms");
        BoolStatus s = new BoolStatus();
        String statusMessage = "";

        onlineStatus = jsonParms.getBooleanValue("status");
        statusMessage = jsonParms.getStringValue("statusMessage");

        BaseElvis.logger.finest("Glory Online Status = " + onlineStatus);
        statusReceived = true;

        s.status = onlineStatus;

        if (!tsc.isPaymentRunning()) {
            new JsonMessage("GUI", "SET_GLORY_STATUS", null, null, null, null, 0, s, tsc);
        }

        if (statusMessage.length() > 0) {
            tsc.dialogMsg(tsc.lh.getMsg(31, 0), statusMessage, null);
            tsc.waitSync.execute("GENERIC_INPUT", false);
            tsc.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, tsc);
        }
    }

    /**
     * Turns the event into an error display. The decimal code is shown in hexadecimal (for
     * example, "255" becomes "ff"), the event URL becomes the icon and bErrorEvent is set.
     * updateGui is then called with the RESET label, which maps to the RESET_CM callback.
     */
    public static void ErrorEvent(JsonRootNode n, Sam_2 tsc) {
        String parms = n.getStringValue("parms");
        ErrorEventData ee = BaseElvis.gson.fromJson(parms, ErrorEventData.class);
        szEventError = ee.error;
        szEventError = "" + Integer.toHexString(Integer.parseInt(szEventError));
        szChangerStatus = tsc.lh.getMsg(50338, 0) + szEventError;
        szIconFile = ee.url;
        bErrorEvent = true;

        BaseElvis.logger.warning("Glory Error Event = " + szEventError + " image = " + szIconFile);
        updateGui(-1, -1, "RESET", true, tsc);
    }

    /**
     * Shared stop flag for every listener thread started by startStatusListener.
     */
    public static Boolean shouldListenForStatus = false;
    /**
     * Last state seen by the listener. It starts as "offline", which differs from both values the
     * listener computes, so the first pass during a payment always counts as a change.
     */
    static public String lastGloryStatus = "offline"; // last GLORY BEACON STATUS

    /**
     * Starts, on device type 20 only, a background thread that tracks isBusy. While a payment
     * runs, each change of state resends the tender list, and a later change to free is announced
     * by speech. The thread runs until stopStatusListener clears the shared flag, and each call
     * starts a new thread.
     */
    public static void startStatusListener(TenderHandling th, Sam_2 ws) {
        if (ws.getDeviceType() != 20) {
            return;
        }

        shouldListenForStatus = true;

        Thread thread = new Thread() {
            public void run() {
                boolean firstTime = true;
                while (shouldListenForStatus) {
                    String newStatus = isBusy ? "busy" : "free";

                    // The != comparison is by reference and works because both values are string
                    // literals, which the language interns. The change is acted on only while a
                    // payment runs.
                    if (lastGloryStatus != newStatus && ws.isPaymentRunning()) {
                        // Cambiato STATUS DI GLORY
                        lastGloryStatus = newStatus;
                        SamMain.logger.info("^^^^^^^^^ New GLORY STATUS is: " + newStatus + " ^^^^^^^^^");

                        // The first change is not spoken, so the announcement is heard only when
                        // the device becomes free again later.
                        if ("free".equalsIgnoreCase(newStatus) && !firstTime) {
                            ws.guiHandler.speechHandler.say("pagamento contanti disponibile");
                        }
                        firstTime = false;

                        // Aggiorno la lista dei tender in base allo stato di Glory
                        th.sendTenderList(true, ws);
                    }

                    try {
                        // Polls every 3 s while free and every 5 s otherwise.
                        Thread.sleep(lastGloryStatus.equals("free") ? 3000 : 5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Stops every listener thread at its next poll, since they all read this flag.
     */
    public static void stopStatusListener() {
        shouldListenForStatus = false;
    }

    /**
     * Maps the reply code to a fixed text shown in the third info line, and updates the open
     * dialog with a close button. Codes not listed give an empty text. Nothing is shown while
     * casetteUnlock is true.
     */
    public static void gloryinfoDialog(String Title, String Info1, String Info2, int result, String error, Sam_2 tsc) {
        String sz_local_error = "";

        switch (result) {
            case -1:
                sz_local_error = "Non raggiungibile";
                break;
            case 0:
                sz_local_error = "";
                break;
            case 1:
                sz_local_error = "Operazione cancellata";
                break;
            case 2:
                sz_local_error = "Reset Eseguito";
                break;
            case 3:
                sz_local_error = "Occupato da Altri";
                break;
            case 4:
                sz_local_error = "Non Occupabile";
                break;
            case 5:
                sz_local_error = "Non Occupato";
                break;
            case 6:
                sz_local_error = "Disponibilità taglio insufficiente";
                break;
            case 9:
                sz_local_error = "Annullo Resto insufficiente";
                break;
            case 10:
                sz_local_error = "Errore Prelievo : Selezionato Tagli/o non disponiobili/e";
                break;
            case 11:
                sz_local_error = "Errore Esclusivo Controllare Stato Macchina";
                break;
            case 12:
                sz_local_error = "Resto Erogato non Consistente";
                break;
            case 13:
                sz_local_error = "Reset Resto";
                break;
            case 15:
                sz_local_error = "Autenticazione fallita";
                break;
            case 16:
                sz_local_error = "Limite sessioni superato";
                break;
            case 17:
                sz_local_error = "Già occupato";
                break;
            case 20:
                sz_local_error = "Sessione non disponibile";
                break;
            case 21:
                sz_local_error = "Sessione non valida";
                break;
            case 22:
                sz_local_error = "Time Out Sessione";
                break;
            case 26:
                sz_local_error = "Discordanza nel deposito";
                break;
            case 32:
                sz_local_error = "Flag verifica Cassetto Estraibile ON";
                break;
            case 33:
                sz_local_error = "Taglio Cassetto non riconosciuto";
                break;
            case 34:
                sz_local_error = "Carenza spazio nei raccoglitori";
                break;
            case 35:
                sz_local_error = "Errore Comunicazione CI-Server";
                break;
            case 36:
                sz_local_error = "Numero registrazioni Esaurito";
                break;
            case 40:
                sz_local_error = "Errore numero cassetto";
                break;
            case 41:
                sz_local_error = "Errore cassetto";
                break;
            case 43:
                sz_local_error = "Errore Tasso di cambio";
                break;
            case 98:
                sz_local_error = "Errore Sui Parametri";
                break;
            case 99:
                sz_local_error = "Errore Interno";
                break;
            case 100:
                sz_local_error = "Errore macchina";
                break;
        }

        if(!casetteUnlock) {
	        new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
	                new InfoDialog(Title, "CashManagment.png", Info1, Info2, sz_local_error, tsc.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"), tsc);
        }
    }

    /**
     * Turns the InputData array from a GUI reply into device denomination records. Each item's
     * value is the piece count and its hiddenVal the face value. Items with a piece count of "0"
     * are skipped unless allowZeroDenom is set. For example, value "3" with hiddenVal "200" yields
     * device id "2", face value "200" and 3 pieces, and face values of 500 and up get device id
     * "1".
     */
    public static DenominationType[] createDenomination(JsonNode logInfo, boolean allowZeroDenom, Sam_2 ws) {
        int denom = 0;
        List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", logInfo);
        String s = "0";
        List<DenominationType> denomList = new ArrayList<DenominationType>();
        for (int i = 0; i < jsonParms.size(); i++) {
            String p = jsonParms.get(i).getStringValue("value");
            if (allowZeroDenom || !"0".equalsIgnoreCase(p)) {
                DenominationType denomination = new DenominationType();
                denomination.localCc = "EUR";
                denom = Integer.parseInt(jsonParms.get(i).getStringValue("hiddenVal"));

                String d;
                if (denom >= 500) {
                    d = "1";
                } else {
                    d = "2";
                }
                denomination.localDevid = d;
                String fv = jsonParms.get(i).getStringValue("hiddenVal");
                denomination.localFv = fv;
                denomination.localPiece = p;
                denomination.localStatus = s;
                denomList.add(denomination);
            }
        }

        DenominationType[] denoms = new DenominationType[denomList.size()];
        for (int i = 0; i < denomList.size(); i++) {
            denoms[i] = denomList.get(i);
        }

        return denoms;
    }
    
    
    /**
     * Sorts in place by face value, largest first; equal face values keep their order because only
     * strictly smaller entries are swapped. For example, [50, 1000, 200] becomes [1000, 200, 50].
     */
    public static void bubbleSortDescending(Denomination[] arr) {
        int n = arr.length;
        for (int i = 0; i < n - 1; i++) {
            for (int j = 0; j < n - i - 1; j++) {
                if (arr[j].fv < arr[j + 1].fv) {
                    // Scambia se l'elemento corrente dell'array è minore del successivo
                    Denomination temp = arr[j];
                    arr[j] = arr[j + 1];
                    arr[j + 1] = temp;
                }
            }
        }
    }
    
    /**
     * Plans change as single pieces taken greedily in array order, so callers pass denominations
     * already sorted largest first. For example, with limit 5000, balanceDue 700 and stock 1000x2,
     * 500x1, 200x3, it skips 1000, takes 500 and then 200, and returns [500, 200]. It returns null
     * when allowedChangeDenom refuses, when the exact amount is not reached, or when the list
     * stays empty.
     */
    public static DenominationType[] createDenominationForGlory(Denomination[]  denoms, int balanceDue) {
        int somma = 0; 
        List<DenominationType> denomList = new ArrayList<DenominationType>();
        int pieceTot = 0;
        
        
        if(!Glory.allowedChangeDenom(denoms, balanceDue, Parms.gloryModel)) {
        	return null;
        }
        
        int denomLimit = changeDenomLimit();
        // The loop stops as soon as the sum is exact, and each taken piece becomes its own entry
        // with piece "1".
        for (int i = 0; i < denoms.length && (balanceDue - somma) != 0; i++) {
        	if((denoms[i].fv <= (balanceDue - somma)) && (denoms[i].fv < denomLimit)) {
        		SamMain.logger.info("1 balanceDue: " + balanceDue + " - somma: " + somma + " = " + (balanceDue - somma)); 
        		SamMain.logger.info("Current denom fv: " + denoms[i].fv + " pieces: " + denoms[i].piece);
        		
        		if(denoms[i].piece > 0) {
        			somma = somma + denoms[i].fv;
        			// Decrements the caller's array, which stays changed even when the method then
        			// returns null.
        			denoms[i].piece--;
        			SamMain.logger.info("After decrement pieces: " + denoms[i].piece);
        			DenominationType denomination = new DenominationType();
                    denomination.localCc = "EUR";
                    
                    String d;
                    if(denoms[i].fv >= 500) {
                        d = "1";
                    } else {
                        d = "2";
                    }
                    denomination.localDevid = d;
                    
                    denomination.localFv = denoms[i].fv + "";
                    denomination.localPiece = "1";
                    denomination.localStatus = "0";
                    denomList.add(denomination);
                    
                    // Steps back so the next pass retries the same face value while pieces remain.
                    if(denoms[i].piece != 0) {
                    	i--;
                    }
        		}
        	}
        }
        
        for (int y = 0; y < denomList.size(); y++) {
			SamMain.logger.info("DENOMINATION PRE COMPACT FV: " + denomList.get(y).localFv + " PZ: " + denomList.get(y).localPiece);
		}
        
        // Only an exact sum returns the plan. A remainder gives null, and so does a balance of 0,
        // which leaves the list empty.
        if(balanceDue - somma == 0) {
        	
        	SamMain.logger.info("2 balanceDue: " + balanceDue + " - somma: " + somma + " = " + (balanceDue - somma));
        	
        	int p = 0;
        	if(denomList.size() > 0) {
        		DenominationType[] dt = new DenominationType[denomList.size()];
        		for(int x = 0; x < denomList.size(); x++) {
        			dt[x] = denomList.get(x);
        		}
        		
        		return dt;
        	} else {
        		SamMain.logger.warning("denomList size is 0 return null");
        		return null;
        	}
        	
        } else {
        	SamMain.logger.warning("balanceDue: " + balanceDue + " - somma: " + somma + " = " + (balanceDue - somma) + " > 0 return null");
        	return null;
        }
        
    }
    
    /** Face values from this limit up are not given as change: 10000 on the CI-10X model, else 5000. */
    private static int changeDenomLimit() {
        return "CI-10X".equalsIgnoreCase(Parms.gloryModel) ? 10000 : 5000;
    }

    /**
     * Checks that enough stock exists: it sums the full value of every denomination with pieces
     * that is no larger than balanceDue and below the limit, and passes when that sum covers
     * balanceDue. For example, with balance 700 and stock 1000x2, 500x1, 200x3, 1000 is left out
     * and 500 + 600 = 1100 passes. createDenominationForGlory can still return null after this
     * check passes.
     */
    public static boolean allowedChangeDenom(Denomination[] denoms, int balanceDue, String gloryModel) {
        int somma = 0; 
        int denomLimit = changeDenomLimit();
        
        for (int i = 0; i < denoms.length ; i++) {
        	if(denoms[i].piece != 0) {
	        	if((denoms[i].fv <= (balanceDue)) && (denoms[i].fv < denomLimit)){
	        		SamMain.logger.info("denoms[" + i + "].fv: " + denoms[i].fv + " denoms[" + i + "].piece: " + denoms[i].piece); 
	            	
	            	somma = somma + (denoms[i].fv*denoms[i].piece);
	            }
        	}
        }
        
        SamMain.logger.info("somma: " + somma + " balanceDue: " + balanceDue);
        
        if(somma >= balanceDue) {
        	return true;
        }
        
        return false;
    }
    
    /**
     * With money deposited, waits for idle, reads a fresh inventory and hands it to the
     * accountability cash-out command to pay the amount back as change. A missing inventory, or an
     * inventory without cash data, turns change-denom mode off and returns.
     */
    public static void gloryChangeDenom(Sam_2 ws) {
    	if(Glory.getDepositedSoFar() != 0) {
			/*
			 * C'è del denaro depositato: chiedo l'inventario per prelevare tutto e
			 * terminare il pagamento con cambio.
			 */
			
			BaseElvis.logger.info("Try to cash out!!!! ");
			// Waits, with no time limit, until async status 1 reports idle.
			do {
				ws.messageSpooler.execute();
			} while (!Glory.isIdle() && !ws.isStopped());

			Glory.Inventory(false, false, ws);
			if (!waitForInventoryResponse(ws)) {
				BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
				Glory.setGloryChangeDenom(false);
				return;
			}
			
			BaseElvis.logger.info("Set Accountability ird of Glory");
			ws.accountability.ird = ird;
			
			BaseElvis.logger.info("bubbleSortDescending ird of Glory");
			if (ws.accountability.ird != null && ws.accountability.ird.cash != null) {
				// Only the second cash list is sorted again before the cash-out command runs.
				bubbleSortDescending(ws.accountability.ird.cash[1].denomination);
				ws.accountability.execute("$CMD_CM_CASH_OUT$", true, ws);
			} else {
				ws.dialogMsg(ws.lh.getMsg(31, 0), "Glory non pronto, riprovare!", null);
				Glory.setGloryChangeDenom(false);
				return;
			}
		}
    }
    
    
    /**
     * Ends a manual recharge and blocks until the device has finished. It closes the overlay on
     * device type 20 and the info dialog, sends ManualRechargeEnd, then pumps the spooler every 50
     * ms first until ManualRechargeEndResponse marks completion and then until async status 1
     * reports idle. Neither wait has a time limit, and both stop if the session stops.
     */
    public static void sendEndManualRecharge(Sam_2 ws) {
		SamMain.logger.info("Terminate Manual Recharge");
		if (ws.getDeviceType() == 20) {
			ws.guiHandler.overlayDialog.close(false);
		}
		
		Lock.GetLock(false, ws);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

		Glory.setListeningAsyncStatus(true);
		Glory.ManualRechargeEnd(ws);

		SamMain.logger.info("PRE manual recharged trans is completed: " + Glory.isTransactionCompleted());
		do {
			ws.messageSpooler.execute();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		} while (!Glory.isTransactionCompleted() && !ws.isStopped());

		SamMain.logger.info("AFTER manual recharged trans is completed: " + Glory.isTransactionCompleted());
		do {
			ws.messageSpooler.execute();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		} while (!Glory.isIdle() && !ws.isStopped());

		SamMain.logger.info("AFTER manual recharged Glory.isIdle() is: " + Glory.isIdle());

		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}
    
    /**
     * Tells the user the device is busy and blocks until they answer. Most device types get the
     * error manager and an info dialog; type 20 gets an alert and an overlay dialog.
     */
    public static void gloryErrorManager(Sam_2 ws) {
		if (ws.getDeviceType() != 20) {
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
			ws.errorManager.exec("GLORY", "0001", ws.lh.getMsg(51445, 0), ws);

			ws.waitSync.execute("GENERIC_INPUT", false);
			ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

		} else {
			BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 10, "GLORY", "GLORY occupato", ws.operator_id, "SAM", ws);
			JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(50299, 0)),
					new ParmVal("Speech", ws.lh.getMsg(50300, 0)), new ParmVal("Message", ws.lh.getMsg(50301, 0)),
					new ParmVal("Image", "wallet"), new ParmVal("Callback", "OVERLAY_DIALOG_CLOSE"),
					new ParmVal("CallbackText", ws.lh.getMsg(50302, 0)),
					new ParmVal("CallbackIcon", "checkmark-circle"), new ParmVal("CSSClass", "danger"));
			ws.guiHandler.overlayDialog.update(parms, true, "GLORY");

			String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
			SamMain.logger.warning("Glory Station Busy. Input from user is " + answer + ". Close diaglog.");
			ws.guiHandler.overlayDialog.close(false);
		}
	}
    
    /**
     * Always records the state on the beacon status object, and sends a packet only when beacons
     * are in use and a client exists.
     */
    public static void beaconSetState(String state) {
        SamMain.logger.fine("Setting Glory State to: " + state);

        Beacon.status.glory.setState(state);
        if (Parms.useBeacon && SamMain.beaconClient != null) {
            SamMain.beaconClient.sendBeaconPacket();
        }
        
    }
    
    /**
     * Labels a denomination status for the inventory report; 2 is the only status that
     * InventoryResponse does not add to warningStackerList.
     */
    public static String denominationStatus(int status) {
		switch (status) {
		case 0:
			return "VUOTO";

		case 1:
			return "QUASI VUOTO";

		case 2:
			return "OK";

		case 3:
			return "QUASI PIENO";

		case 4:
			return "PIENO";
			
		case 21:
			return "MANCANTE";
			
		case 22:
			return "NON DISPONIBILE";

		default:
			return "SCONOSCIUTO";
		}
	}
    
    /**
     * Names a device status code for showGloryStatus; unknown codes are shown as "IDLE".
     */
    public static String statusCodeTranslate(int status) {
		switch (status) {
		case -1:
			return "GLORY OCCUPATA";

		case 0:
			return "STATE_INITIALIZE";

		case 1000:
			return "STATE_IDLE";

		case 1500:
			return "STATE_IDLE_OCCUPY";
		case 2000:
			return "STATE_DEPOSIT_BUSY";
		case 2050:
			return "STATE_DEPOSIT_COUNTING";
		case 2055:
			return "STATE_DEPOSIT_END";
		case 2100:
			return "STATE_WAIT_STORE";
		case 2200:
			return "STATE_STORE_BUSY";
		case 2300:
			return "STATE_STORE_END";
		case 2500:
			return "STATE_WAIT_RETURN";
		case 2600:
			return "STATE_COUNT_BUSY";
		case 2610:
			return "STATE_COUNT_COUNTING";
		case 2700:
			return "STATE_REPLENISH_BUSY";
		case 3000:
			return "STATE_DISPENSE_BUSY";
		case 3100:
			return "STATE_WAIT_DISPENSE";
		case 4000:
			return "STATE_REFILL";
		case 4050:
			return "STATE_REFILL_COUNTING";
		case 4055:
			return "STATE_REFILL_END";
		case 5000:
			return "STATE_RESET";
		case 6000:
			return "STATE_COLLECT_BUSY";
		case 6500:
			return "STATE_VERIFY_BUSY";
		case 6600:
			return "STATE_VERIFYCOLLECT_BUSY";
		case 7000:
			return "STATE_INVENTORY_CLEAR";
		case 7100:
			return "STATE_INVENTORY_ADJUST";
		case 8000:
			return "STATE_DOWNLOAD_BUSY";
		case 8100:
			return "STATE_LOG_READ_BUSY";
		case 9100:
			return "STATE_BUSY";
		case 9200:
			return "STATE_ERROR";
		case 9300:
			return "STATE_COM_ERROR";
		case 9400:
			return "STATE_WAIT_FOR_RESET";
		case 9500:
			return "STATE_CONFIG_ERROR";
		case 50000:
			return "STATE_LOCKED_BY_OTHER_SESSION";
		default:
			return "IDLE";
		}
	}
    
    /**
     * Shows a yes-or-no dialog with CONTINUA and RESET buttons and blocks until the GENERIC_INPUT
     * callback delivers an answer. The dialog is then closed and the answer returned as delivered.
     */
    public static String gloryErrorPaymentHandler(String title, String question, String image, JsonArrayNodeBuilder reason, Sam_2 ws) {
		JsonObjectNodeBuilder parm;
		 parm = ws.jsonFactory.BuildParms(
         		
         		new ParmVal("Title", title), 
         		new ParmVal("Question", question),
                 
                 new ParmVal("YesLabel", "CONTINUA"),
                 new ParmVal("NoLabel", "RESET"),
                 new ParmVal("Image", image != null ? image : ""),
                 reason != null ? new ParmVal("Reasons", reason) : new ParmVal("Reasons", "")
         );
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO", parm, null, null, 0, ws);

		String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);

		ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);

		return answer;
	}
    
    /**
     * Prints, and mirrors to the GUI, a receipt for change that was owed but not paid out. No
     * receipt is made when the computed amount is 0 or less.
     */
    public static void printMissingChangeReceipt(int depositedAmt, int changeDispensed, Sam_2 ws) {
        int changeNotDispensed;
        Receipt receipt = new Receipt();

        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        simpleDateformat.format(date);

        boolean cancelXact = isCancelTransaction();
        boolean isCancelOK = isCancelOK();
        ArrayList<String> changeReceiptLines = new ArrayList<String>();

        BaseElvis.logger.warning("cancelXact: " + cancelXact);
        BaseElvis.logger.warning("isCancelOK: " + isCancelOK);

        // A confirmed cancel owes the whole deposit, a failed cancel owes the amount to deposit,
        // and a normal change owes deposited minus amount to deposit minus dispensed. For example,
        // 2000 - 1350 - 0 gives 650.
        if (cancelXact) {
            if (isCancelOK) {
                // If we are here maybe cancel was sent without money deposited. Manage
                // as if all money were deposited.
                changeNotDispensed = depositedAmt;
            } else {
                // User canceled and Glory reported 21.
                changeNotDispensed = ws.getAmtToDeposit();
            }
        } else {
            // Normal change case.
            changeNotDispensed = depositedAmt - ws.getAmtToDeposit() - changeDispensed;
        }

        BaseElvis.logger.warning("depositedAmt: " + depositedAmt);
        BaseElvis.logger.warning("ws.getAmtToDeposit(): " + ws.getAmtToDeposit());
        BaseElvis.logger.warning("changeDispensed: " + changeDispensed);
        BaseElvis.logger.warning("changeNotDispensed: " + changeNotDispensed);

        if (changeNotDispensed <= 0) {
            BaseElvis.logger.warning("Change NOT dispensed is ZERO receipt not printed!!!");
            return;
        }

        receipt.cleanReceiptDetails(ws);

        receipt.startNF(ws);

        receipt.printNF(" ", ws);

        receipt.printNF(ws.lh.getMsg(50115, 0), ws);
        receipt.printNF(ws.lh.getMsg(50116, 0) + " " + (ws.T_Manager.getTransactionNumber() - 1), ws);
        receipt.printNF(ws.lh.getMsg(50117, 0) + " " + ws.Pos_id, ws);
        receipt.printNF(ws.lh.getMsg(50118, 0) + " " + ws.userId, ws);
        receipt.printNF(ws.lh.getMsg(50119, 0) + " " + ws.lh.getMsg(50124, 0) + " " + ws.formatCurrency.getFormatted(ws.getAmtToDeposit()), ws);
        receipt.printNF(ws.lh.getMsg(50120, 0) + " " + ws.lh.getMsg(50124, 0) + " " + ws.formatCurrency.getFormatted(depositedAmt), ws);

        receipt.printNFSpecial(ws.lh.getMsg(50121, 0), 1, 1, ws);
        if ((cancelXact) && (isCancelOK == false)) {
            receipt.printNFSpecial(ws.lh.getMsg(50122, 0), 1, 1, ws);
        } else {
            // Normal change case or when cancel OK.
            receipt.printNFSpecial(ws.lh.getMsg(50123, 0) + " " + ws.lh.getMsg(50124, 0) + " " + ws.formatCurrency.getFormatted(changeNotDispensed), 1, 1, ws);
        }

        receipt.printNF(" ", ws);

        String botLine = String.format("X:%04d P:%02d S:%03d %s ", ws.T_Manager.getTransactionNumber(), ws.Pos_id, ws.device_id.storeid, ws.userId);
        receipt.printNF(botLine, ws);

        if (Parms.bottomlinePrintDate) {
            if (null != ws.T_Manager.getStartOfTransaction()) {
                receipt.printNF(ws.T_Manager.getStartOfTransaction(), ws);
            }
        }

        receipt.endNF(ws);
        receipt.printReceipt(false, true, false, ws);

        // The printed lines are also sent to the GUI as transaction messages.
        for (int i = 0; i < ws.receiptDetails.receiptLine.size(); i++) {
            changeReceiptLines.add(ws.receiptDetails.receiptLine.get(i).Text);
        }
        ws.jsonFactory.sendJson("GUI", "XACTMESSAGES", ws.jsonFactory.BuildParms(new ParmVal("Messages", BaseElvis.gson.toJson(changeReceiptLines))), null, null, 0, ws);

    }
    
    /**
     * Handles a cassette being put back, and sets the flag that ends the wait in EventRemoved.
     * idle is cleared so isCassetteEmpty waits for the device to report idle again. A serial of
     * "-1" selects the coin check with Parms.gloryCoinCassette, and any other serial the bill
     * check with Parms.gloryBillCassette.
     */
    public static void EventCassetteInserted(JsonRootNode n, Sam_2 ws) {
		cassetteInsertedEvent = true;

		String parms = n.getStringValue("parms");
		ErrorEventData ee = BaseElvis.gson.fromJson(parms, ErrorEventData.class);
		String serialNo = ee.error;
		cassetteEmpty = false;

		idle = false;

		BaseElvis.logger.info("Inserito Cassetto: " + serialNo);

		if ("-1".equalsIgnoreCase(serialNo)) {
			cassetteEmpty = isCassetteEmpty(Parms.gloryCoinCassette, "coin", ws);
		} else {
			cassetteEmpty = isCassetteEmpty(Parms.gloryBillCassette, "bill", ws);
		}

		// A cassette that is not empty is to be emptied and put back: the loop runs until that
		// insertion, handled inside it, finds it empty, or until the session stops or a generic
		// error is raised, taking the Lock again for 600 whenever it expires.
		do {
			ws.messageSpooler.execute();
			if(!Lock.isLocked()) {
				BaseElvis.logger.warning("Lock expired while wait for cassetteInsertedEvent. Lock it again!!!!");
				Lock.GetLock(ws, 600);
			}
		} while (!cassetteEmpty && !ws.isStopped() && !Glory.getGenericError());
	}
    
    /**
     * Handles a cassette being taken out. It asks the user to put it back, prints an unlock
     * receipt when the cassette held money, and blocks until a cassette insertion is reported, the
     * session stops or a generic error is raised.
     */
    public static void EventRemoved(JsonRootNode n, Sam_2 ws) {
		removedEvent = true;

		String parms = n.getStringValue("parms");
		ErrorEventData ee = BaseElvis.gson.fromJson(parms, ErrorEventData.class);
		String devIdPosition = ee.error;

		BaseElvis.logger.info("Rimosso Cassetto : " + devIdPosition);

		new JsonMessage("GUI", "INFO_DIALOG_OPEN", null, null, null, null, 0, new InfoDialog("RIMOSSO CASSETTO", null, "RIMETTERE CASSETTO", "", "", "", "NONE"),
				ws);

		// The receipt is printed only when the last inventory showed money in the cassette, and it
		// lists irdPreCashMove as saved by UnlockUnit.
		if(Glory.getGlobalCassetteInventory() > 0) {
			Glory.printGloryUnlock(Glory.irdPreCashMove, null, ws);
		}
		
		// EventCassetteInserted runs inside this loop and sets cassetteInsertedEvent. The Lock is
		// taken again for 600 whenever it lapses.
		do {
			ws.messageSpooler.execute();
			
			if(!Lock.isLocked()) {
				BaseElvis.logger.warning("Lock expired while wait for cassetteInsertedEvent. Lock it again!!!!");
				Lock.GetLock(ws, 600);
			}
		} while (!cassetteInsertedEvent && !ws.isStopped() && !Glory.getGenericError());

		new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
	}
    
    /**
     * Flags that a recount is needed; a successful recount reply clears the flag.
     */
    public static void RecountMessage(JsonRootNode n, Sam_2 ws) {
		BaseElvis.logger.info("Effettuare Riconto degli Stacker!");
		Glory.setReCount(true);
	}
    
    /**
     * Unlike OnlineStatus, it always updates the GUI indicator and does not set statusReceived, so
     * it ends no wait.
     */
    public static void sendStatusChange(JsonRootNode n, Sam_2 ws) {
		JsonNode jsonParms = n.getNode("parms");
		BoolStatus s = new BoolStatus();

		onlineStatus = jsonParms.getBooleanValue("status");
		s.status = onlineStatus;

		BaseElvis.logger.info("status: " + s.status);
		new JsonMessage("GUI", "SET_GLORY_STATUS", null, null, null, null, 0, s, ws);
	}
    
    /**
     * Reports whether the reinserted cassette of the given type is empty and shows the outcome.
     * Only a "NONE" parameter can return true, after a fresh inventory; any path that reaches idle
     * then zeroes the cassette totals.
     */
    public static boolean isCassetteEmpty(String casetteParm, String cassetteType, Sam_2 ws) {
		long startloop = System.currentTimeMillis();
		long timeoutForIdle = 60000;
		String title1 = "MANUTENZIONE CASSETTO";
		boolean result = false;

		BaseElvis.logger.warning("IS_EMPTY CONTROL CASETTE");
		while (true) {
			// Waits, with no time limit, until the device is idle or the session stops.
			ws.messageSpooler.execute();
			if (isIdle() || ws.isStopped()) {
				break;
			}
		}

		if (isIdle()) {
			// With "NONE" the check reads a fresh inventory and tests the cassette total for the
			// given type. With "IF" it only reports the cassette inventory as reset and returns
			// false. Other values show nothing.
			if ("NONE".equalsIgnoreCase(casetteParm)) {
				Glory.Inventory(false, false, ws);
				if (!waitForInventoryResponse(ws)) {
					BaseElvis.logger.warning("Inventory NOT received within 5 sec(s)");
					new JsonMessage("GUI", "INFO_DIALOG_CLOSE", null, null, null, null, 0, null, ws);
					return false;
				}

				BaseElvis.logger.info("Glory.InventoryResp: " + InventoryResp);
				BaseElvis.logger.info("getGlobalCassetteInventory: " + getGlobalCassetteInventory());
				BaseElvis.logger.info("getGlobalCassetteCoinInventory: " + getGlobalCassetteCoinInventory());
				BaseElvis.logger.info("getGlobalCassetteBillInventory: " + getGlobalCassetteBillInventory());

				if ("coin".equalsIgnoreCase(cassetteType)) {
					if (getGlobalCassetteCoinInventory() > 0) {
						new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
								new InfoDialog(title1, "CashManagment.png", "Cassetto Monete non vuoto. Svuotarlo e inserirlo", "", "",
										ws.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"),
								ws);
						result = false;
					} else {
						new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
								new InfoDialog(title1, "CashManagment.png", "Cassetto Monete Vuoto OK", "", "", ws.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"), ws);
						result = true;
					}
				} else {
					if (getGlobalCassetteBillInventory() > 0) {
						// For one configured model no unlock button is offered; other models get
						// an UNLOCK_UNIT_BILL button.
						if ("CI-5".equalsIgnoreCase(Parms.gloryModel)) {
							new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
									new InfoDialog(title1, "CashManagment.png", "Cassetto Banconote non vuoto. Svuotarlo e inserirlo", "", "", "", "NONE"), ws);
						} else {
							new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
									new InfoDialog(title1, "CashManagment.png", "Cassetto Banconote non vuoto. Svuotarlo e inserirlo", "", "", "SBLOCCO CASSETTO", "UNLOCK_UNIT_BILL"), ws);
						}
						result = false;
					} else {
						new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
								new InfoDialog(title1, "CashManagment.png", "Cassetto Banconote Vuoto OK", "", "", ws.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"), ws);
						result = true;
					}
				}
			} else if ("IF".equalsIgnoreCase(casetteParm)) {
				new JsonMessage("GUI", "INFO_DIALOG_UPDATE", null, null, null, null, 0,
						new InfoDialog(title1, "CashManagment.png", "Inventario Cassetto Resettato ", "", "", ws.lh.getMsg(30, 0), "INFO_DIALOG_CLOSE"), ws);
			}
			
			// The totals are zeroed after the check has used them, whatever its result.
			setGlobalCassetteInventory(0);
			setGlobalCassetteCoinInventory(0);
			setGlobalCassetteBillInventory(0);
		}
		
		return result;

	}
    
    /**
     * Prints one line per cash-out denomination with pieces, face value and line total, then the
     * transaction number. Face values and pieces are parsed from their string fields.
     */
    public static void printGloryCashOut(DenominationType[] denoms, int xactNumber, TenderRecord tender, Sam_2 ws) {
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;

		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);

		receipt.printNFSpecial("Prelievo CashManagment", 1, 1, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Prelevati:", ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Pezzi   Taglio      Totale", ws);
		for (int i = 0; i < denoms.length; i++) {
			value = Integer.parseInt(denoms[i].localFv);
			pieces = Integer.parseInt(denoms[i].localPiece);
			receipt.printNF(String.format("%3d    %6s    %8s", pieces,
					ws.formatCurrency.getFormatted(value), ws.formatCurrency.getFormatted(value*pieces) ), ws);
			
		}
		receipt.printNF("Transazione: " + xactNumber, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}

    /**
     * Prints a receipt stating the amount taken in before a deposit error.
     */
    public static void printGloryError(int depositSoFar, Sam_2 ws) {
        Receipt receipt = new Receipt();
        receipt.cleanReceiptDetails(ws);
        receipt.startNF(ws);

        receipt.printNFSpecial("Errore Durante Versamento", 1, 1, ws);
        receipt.printNF(" ", ws);
        receipt.printNF("Versamento rilevato di: " + ws.formatCurrency.getFormatted(depositSoFar), ws);

        receipt.printNF(" ", ws);
        receipt.printNF("__________________________", ws);
        receipt.printNF(" ", ws);

        ws.printStandardBottomLines(receipt, ws);
        receipt.endNF(ws);
        receipt.printReceipt(false, true, true, ws);
    }

    /**
     * Prints the inventory report lines built by InventoryResponse under a fixed heading.
     */
    public static void printGloryInventory(ArrayList<String> definiteList, Sam_2 ws) {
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

        ws.printStandardBottomLines(receipt, ws);
        receipt.endNF(ws);
        receipt.printReceipt(false, true, true, ws);
	}
    
    /**
     * Prints what a recharge added to the dispensable stock. Each type 4 entry in the after
     * snapshot is compared with the entry in the same slot of the before snapshot, and only face
     * values whose count changed are listed. For example, 500x3 before and 500x7 after prints 4
     * pieces for 2000.
     */
    public static void printGloryRecharge(TenderRecord tender, int xactNumber, InventoryResponseData irdPreCashMove, InventoryResponseData irdAfterCashMove, String title, Sam_2 ws) {
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;
		int totalRecharged = 0;

		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);

		receipt.printNFSpecial(title, 1, 1, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Versati:", ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Pezzi   Taglio      Totale", ws);
		for (int i = 0; i < 2; i++) {
			if (irdAfterCashMove.cash[i].type == 4) {

				for (Denomination denomPre : irdPreCashMove.cash[i].denomination) {

					for (Denomination denomAfter : irdAfterCashMove.cash[i].denomination) {
						if (denomPre.fv == denomAfter.fv) {

							value = denomAfter.fv;
							pieces = denomAfter.piece - denomPre.piece;
							if (pieces != 0) {
								receipt.printNF(String.format("%3d    %6s    %8s", pieces, ws.formatCurrency.getFormatted(value), ws.formatCurrency.getFormatted(value * pieces)), ws);
								totalRecharged += (value * pieces) ;
							}
						}
					}
				}
			}
		}
		receipt.printNF(" ", ws);
		receipt.printNF("Versamento Totale di: " + ws.formatCurrency.getFormatted(totalRecharged), ws);
		receipt.printNF("Transazione: " + xactNumber, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}
    
    /**
     * Prints what a release removed from the dispensable stock, as before minus after per face
     * value. For example, 1000x8 before and 1000x2 after prints 6 pieces for 6000, and unchanged
     * face values are left out.
     */
    public static void printGloryReleaseReceipt(InventoryResponseData irdPreCashMove, InventoryResponseData irdAfterCashMove, Sam_2 ws) {
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;
		int cassetteTotalDeposited = 0;

		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);

		receipt.printNFSpecial("Scarico CashManagment", 1, 1, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Scaricati:", ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Pezzi   Taglio      Totale", ws);
		for (int i = 0; i < 2; i++) {
			if (irdAfterCashMove.cash[i].type == 4) {

				for (Denomination denomPre : irdPreCashMove.cash[i].denomination) {
					for (Denomination denomAfter : irdAfterCashMove.cash[i].denomination) {
						if (denomPre.fv == denomAfter.fv) {
							value = denomAfter.fv;
							pieces = denomPre.piece - denomAfter.piece;
							if (pieces != 0) {
								receipt.printNF(String.format("%3d    %6s    %8s", pieces, ws.formatCurrency.getFormatted(value),
										ws.formatCurrency.getFormatted(value * pieces)), ws);
								cassetteTotalDeposited += (value * pieces);
							}
						}
					}
				}
			}
		}
		receipt.printNF(" ", ws);
		receipt.printNF("Scarico Totale di: " + ws.formatCurrency.getFormatted(cassetteTotalDeposited), ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}
    
    /**
     * Prints what an unlocked cassette held, using the same derivation as the cassette totals in
     * InventoryResponse. irdAfterCashMove is not read.
     */
    public static void printGloryUnlock(InventoryResponseData irdPreCashMove, InventoryResponseData irdAfterCashMove, Sam_2 ws) {
		Receipt receipt = new Receipt();
		int value = 0;
		int pieces = 0;
		int cassetteTotalDeposited = 0;

		receipt.cleanReceiptDetails(ws);
		receipt.startNF(ws);

		receipt.printNFSpecial("Sblocco Cassetto", 1, 1, ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Scaricati:", ws);
		receipt.printNF(" ", ws);
		receipt.printNF("Pezzi   Taglio      Totale", ws);
		
		int indexDespensable = 0;
        // The dispensable slot is looked up in the static ird, not in irdPreCashMove; both come
        // from the same reply when UnlockUnit has just saved it.
        for (int i = 0; i < 2; i++) {
            if (ird.cash[i].type == 4) {
                indexDespensable = i;
            }
        }
        boolean printedDelta = false;
		for (int i = 0; i < 2; i++) {
			if (irdPreCashMove.cash[i].type == 3) {
				for (Denomination denomCassette : irdPreCashMove.cash[i].denomination) {
					printedDelta = false;
					// Only a positive difference between cassette pieces and dispensable pieces of
					// the same face value is printed and totalled.
					for (Denomination dispensableDenom : irdPreCashMove.cash[indexDespensable].denomination) {
						if (dispensableDenom.fv == denomCassette.fv) {
							printedDelta = true;
							MainElvis.logger.info("denomPre: <" + denomCassette.fv + ">" + " pieces: " + denomCassette.piece);
							
							value = denomCassette.fv;
							pieces = denomCassette.piece - dispensableDenom.piece;
							if (pieces > 0) {
								receipt.printNF(String.format("%3d    %6s    %8s", pieces, ws.formatCurrency.getFormatted(value),
										ws.formatCurrency.getFormatted(value * pieces)), ws);
								cassetteTotalDeposited += (value * pieces);
								printedDelta = true;
							}
						}
					}
					// A face value with pieces but no dispensable counterpart is printed in full.
					if (!printedDelta && denomCassette.piece > 0) {
						value = denomCassette.fv;
						pieces = denomCassette.piece;
						receipt.printNF(String.format("%3d    %6s    %8s", pieces, ws.formatCurrency.getFormatted(value),
								ws.formatCurrency.getFormatted(value * pieces)), ws);
						cassetteTotalDeposited += (value * pieces);
					}
				}
			}
		}
		
		receipt.printNF(" ", ws);
		receipt.printNF("Scarico Totale di: " + ws.formatCurrency.getFormatted(cassetteTotalDeposited), ws);
		receipt.printNF(" ", ws);
		receipt.printNF("__________________________", ws);
		receipt.printNF(" ", ws);

		ws.printStandardBottomLines(receipt, ws);
		receipt.endNF(ws);
		receipt.printReceipt(false, true, true, ws);
	}
    
    /**
     * Stops the status listener, shows an error message and waits for the user, then optionally
     * prints a missing-change receipt. szResult is parsed as the deposited amount.
     */
    public static void handleErrorAndPrintReceipt(String szResult, boolean printReceipt, Sam_2 ws) {
    	Glory.stopStatusListener();
		ws.dialogMsg(ws.lh.getMsg(31, 0), ws.lh.getMsg(51880, 0), null);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);

		if(printReceipt) {
			Glory.printMissingChangeReceipt(Integer.parseInt(szResult), 0, ws);
		}
	}
    
    /**
     * Shows a message and blocks until the user answers, then closes the dialog.
     */
    public static void showMessageAndWait(String message, Sam_2 ws) {
		ws.dialogMsg(ws.lh.getMsg(31, 0), message, null);
		ws.waitSync.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
	}
    
    /**
     * Requires two successful Status checks 500 ms apart. The second check is skipped when the
     * first fails, but the pause always happens, so the call can take two 10 s waits plus the
     * pause.
     */
    public static boolean checkGloryStatusTwice(Sam_2 ws) {
		boolean isStatusOK = Glory.Status(ws);
        try { Thread.sleep(500); } catch (InterruptedException e) {}
        if(!isStatusOK || !Glory.Status(ws)) {
        	return false;
        }
        return true;
	}
    
    /**
     * Shows both dispenser statuses and asks the user; returns false only when the answer is "NO".
     */
    public static boolean showGloryStatus(Sam_2 ws) {
		String answer = Glory.gloryErrorPaymentHandler("Errore Glory",
				"Torretta Banconote: " + Glory.statusCodeTranslate(Glory.getBillStatus()) + "(" + Glory.getBillStatus() + ")</br>"
						+ "Torretta Monete: " + Glory.statusCodeTranslate(Glory.getCoinStatus()) + "(" + Glory.getCoinStatus() + ")",
				null, null, ws);
		if ("NO".equalsIgnoreCase(answer)) {
			return false;
		}
		return true;
	}
    
    /**
     * Pumps the spooler in 100 ms steps until InventoryResp is true and returns false after 5 s.
     * It returns true at once if the flag is already set, so callers clear it first, as Inventory
     * does.
     */
    public static boolean waitForInventoryResponse(Sam_2 ws) {
    	long startInventoryLoop = System.currentTimeMillis();

		while (!InventoryResp) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

			ws.messageSpooler.execute();

			if (System.currentTimeMillis() - startInventoryLoop > 5000) {
				return false;
			}
		}
		
		return true;
	}
    
    /**
     * Pumps the spooler without pausing, first until the transaction completes and then until the
     * device reports idle. Neither wait has a time limit; both stop if the session stops.
     */
    public static void waitGloryTransAndIdle(Sam_2 ws) {
		do {
			ws.messageSpooler.execute();
		} while (!isTransactionCompleted() && !ws.isStopped()); 
		SamMain.logger.info("Trans is completed: " + isTransactionCompleted());
		do {
			ws.messageSpooler.execute();
		} while (!isIdle() && !ws.isStopped());
	}
}
