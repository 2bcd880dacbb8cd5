/*
 * Keeps one process-wide lock on the JHIM device in static fields that every Sam_2 session shares:
 * locked, whoLocked, persistent and lockRetries. GetLock sends a Lock request, blocks on
 * ws.waitSync for the reply and reads its "green" parm to decide the result. release and
 * forceRelease send UnLock and clear the state. jhimConnected runs when the device reports its
 * address: it may take a persistent lock, does a lock-and-release cycle, waits up to five seconds
 * for the IsFiscal answer and starts scale handling on device type 20.
 */
package Sam;

import Sam.relay.Relay;
import Sam.relay.RelayState;

import argo.jdom.JdomParser;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeDoesNotMatchJsonNodeSelectorException;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import zenvifen.BaseElvis;
import zenvifen.MsgConstants;

import java.util.Calendar;

import json.JsonMessage;

import jwebsocket.ParmVal;

public class Lock implements MsgConstants {

	/**
	 * While true, GetLock returns 1 without contacting the device and release sends nothing; only
	 * setPersistent and jhimConnected change it.
	 */
	static private boolean persistent = false;

	private static JsonRootNode myJson;
	private static JdomParser myParser;
	static private boolean locked = false;
	static private boolean bShowDialog = true;
	/**
	 * Pos_id of the session holding the lock, or -1 once released; release treats any other value
	 * as held even if locked is false.
	 */
	static private int whoLocked = -1;
	/**
	 * Consecutive GetLock attempts; it is reset on success, on a missing reply and on every
	 * short-circuit return, so only busy replies and re-entered calls let it grow.
	 */
	static private int lockRetries = 0;
	/**
	 * Re-entrancy guard: a call made while another GetLock is still running returns 0 after 50 ms
	 * instead of sending a second Lock request.
	 */
	static private boolean insideGetLock = false;

	public Lock() {
	}

	public void NotLocked(JsonRootNode jsonRoot, Sam_2 ws) {
	}

	public static boolean isLocked() {
		return locked;
	}

	public static boolean isPersistent() {
		return persistent;
	}

	public static void setPersistent(boolean persistent) {
		Lock.persistent = persistent;
	}

	// ---------------------
	public static void jhimConnected(JsonRootNode jsonRoot, Sam_2 ws) {
		JsonNode jn;
		String jhimAddress;

		boolean forcePaymentInProgress = false;

		jn = jsonRoot.getNode("parms");
		jhimAddress = jn.getStringValue("IPAddr");

		BaseElvis.logger.config("JHIM IP Address is: " + jhimAddress);

		ws.setNoJhim(false);
		ws.setAskContinueWithNoJhim(false);

		if (Sam_2.samPaymentInProgress) {
			BaseElvis.logger
					.warning("Payment in progress on other Station SKIP jhim lock...");
			return;
		}

		// The Lock request goes out with Timeout -1 and persistent is set at once, so the GetLock
		// below returns 1 immediately and the release at the end sends nothing.
		if (Parms.lockTimeout == -1 || ws.getDeviceType() == 20) {
			SamMain.logger.config("Persistent lock sent by POS "
					+ ws.Pos_id);
			whoLocked = ws.Pos_id;
			persistent = true;
			ws.jsonFactory.sendJson("JHIM", "Lock",
					ws.jsonFactory.BuildParms(
							new ParmVal("Timeout", "-1")),
					"Lock", "get", 0, ws);
		}

		BaseElvis.logger
				.config("Performing lock and release just to activate scanner if present!");

		if (ws.getDeviceType() == 22
				&& !Sam_2.samPaymentInProgress) {
			// GetLock skips the real lock on this device type when no payment is in progress
			forcePaymentInProgress = true;
			Sam_2.samPaymentInProgress = true;
		}

		int rc = Lock.GetLock(ws);
		// 0 means the device answered busy (or GetLock was re-entered) and -1 means no reply
		// arrived; either way one release and one more attempt follow.
		if (rc == 0 || rc == -1) {
			BaseElvis.logger.config("JHIM is busy, try release...");
			Lock.release("jhimconnected", ws);

			BaseElvis.logger.config("retry JHIM lock after release...");
			Lock.GetLock(ws);
		}

		// Undoes the flag forced above, recomputing it from the live payment count under the Sam_2
		// class lock.
		if (forcePaymentInProgress) {
			synchronized (Sam_2.class) {
				Sam_2.samPaymentInProgress = Sam_2.samPayments > 0;
			}
		}

		BaseElvis.logger
				.config("Checking printer configuration... call Jhim.Printer.IsFiscal");

		new JsonMessage("JHIM", " ", null, null, "Printer",
				"IsFiscal", 1, null, ws);
		BaseElvis.logger.info("#### Sync on IsFiscal START");
		// Pumps the message spooler until the fiscal serial number leaves its "nn" value, the
		// session stops, or 5000 ms pass.
		long timeout = 5000 + Calendar.getInstance().getTimeInMillis();
		while ("nn".equalsIgnoreCase(ws.getSzFiscalSerialNumber())
				&& !ws.isStopped()) {
			ws.messageSpooler.execute();
			if (timeout < Calendar.getInstance().getTimeInMillis()) {
				BaseElvis
						.logger.warning("Timeout waiting answer for IsFiscal request ("
								+ ws.isFiscalPrinter() + ")");
				break;
			}
		}

		JsonObjectNodeBuilder parms = ws.jsonFactory.BuildParms(
				new ParmVal("Row", 0),
				new ParmVal("Col", 0),
				new ParmVal("Text", ws.lh.getMsg(50188, 0)));
		ws.jsonFactory.sendJson("JHIM", " ", parms, "Display",
				"DisplayAt", 0, ws);
		BaseElvis.logger.info("#### Sync on IsFiscal END");

		if (ws.getDeviceType() == 20
				&& !ws.operatorLogIn.theUser.storeMan) {
			BaseElvis.logger.info("#### DEVICE IS SCO");
			BaseElvis.logger.info("#### STARTING SCO OPERATIONS FOR SCALE");
			Relay.setState(RelayState.OFF, ws, true);

			if (Parms.bSCOWithScale) {
				Scale.askWeightToJhim(ws);
			} else {
				Scale.online = true;
				Scale.setState("idle", ws);
			}

		}

		// Device type 20 keeps its persistent lock; other devices finish the activation cycle by
		// releasing.
		if (ws.getDeviceType() != 20) {
			Lock.release("Lock.jhimConnected", ws);
		}

	}

	/**
	 * Closes the payment dialog first, then releases; the release is a no-op when the lock is
	 * persistent or an EFT or Glory operation is active.
	 */
	public static void ExpiredLock(JsonRootNode jsonRoot, Sam_2 ws) {
		ws.jsonFactory.sendJson("GUI", "PAYMENT_DIALOG_CLOSE", null, null, null,
				0, ws);
		Lock.release("Lock.ExpiredLock", ws);

	}

	public static void LockResp(JsonRootNode jsonRoot, Sam_2 ws) {
		JsonNode jn;
		int green;
		jn = jsonRoot.getNode("parms");
		// Any green value other than 1 counts as not locked.
		green = Integer.parseInt(jn.getNumberValue("green"));
		if (green == 1) {
			SamMain.logger.info("JHIM present and locked....");
			locked = true;
		} else {
			SamMain.logger.info("JHIM NOT locked....");
			locked = false;
		}
	}

	/**
	 * Sends the request without waiting for a reply, unlike GetLock, and changes no lock state
	 * here.
	 */
	public static void asyncGetLock(Sam_2 ws) {
		ws.jsonFactory.sendJson("JHIM", "Lock", ws.jsonFactory.BuildParms(new ParmVal(
				"Timeout", "" + Parms.lockTimeout)), "Lock", "get", 0, ws);
	}

	public static int GetLock(boolean showDialog, Sam_2 ws) {

		// The dialog setting applies only to this call and is restored to true afterwards.
		bShowDialog = showDialog;
		int ret = GetLock(ws, Parms.lockTimeout);
		bShowDialog = true;
		return ret;
	}

	public static int GetLock(Sam_2 ws) {
		return GetLock(ws, Parms.lockTimeout);
	}

	/**
	 * Returns 1 when the lock is held or not needed, 0 when busy or re-entered, -1 when no reply
	 * came. The checks run in order: device 22 without a payment, persistent lock, no JHIM, then a
	 * real request.
	 */
	public static int GetLock(Sam_2 ws, int timeout) {
		int green = 0;

		if (insideGetLock) {
			SamMain.logger.warning("ALREADY INSIDE GetLock lockRetries " + lockRetries);
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
			return 0;
		} else {
			insideGetLock = true;
		}

		// Counted before any early exit; a re-entered call returns without resetting it.
		lockRetries++;

		SamMain.logger.info("___JHIM lock requested by POS " + ws.Pos_id + " whoLocked=" + whoLocked
				+ " timeout=" + timeout + " lockRetries " + lockRetries);

		if (!Sam_2.samPaymentInProgress
				&& ws.getDeviceType() == 22) {
			insideGetLock = false;
			lockRetries = 0;
			return 1;
		}

		if (persistent) {
			SamMain.logger.info("___JHIM is locked in persistent way by POS "
					+ whoLocked);
			if (locked != true) {
				SamMain.logger
						.warning("___JHIM STRANGE SITUATION. Lock is persistent and locked property is "
								+ locked + " force it to true!");
				locked = true;
			}
			insideGetLock = false;
			lockRetries = 0;
			return 1;
		}

		boolean noJhim = ws.getNoJhim();
		if (noJhim) {
			insideGetLock = false;
			lockRetries = 0;
			return 1;
		}

		SamMain.logger.info("Sending Lock to JHIM");
		ws.jsonFactory.sendJson("JHIM", "Lock", ws.jsonFactory.BuildParms(new ParmVal(
				"Timeout", "" + timeout)), "Lock", "get", 1, ws);

		// Blocks until a reply arrives; a null command afterwards means none was received.
		ws.waitSync.execute("GetLock", false);

		if (ws.waitSync.getCmdReceived() == null) {
			insideGetLock = false;
			lockRetries = 0;
			SamMain.logger.warning("NULL command received, assume undetermined status");

			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}

			return -1;
		}

		green = 0;
		myParser = new JdomParser();
		try {
			myJson = myParser.parse(ws.waitSync.getCmdReceived());
			// Clears the stored reply after parsing so a later wait cannot read this answer again.
			ws.waitSync.setCmdReceived(null);
		} catch (InvalidSyntaxException ise) {
			SamMain.logger.logException(ise);
		}

		JsonNode jsonParms = myJson.getNode("parms");
		try {
			green = Integer
					.parseInt(jsonParms.getNumberValue("green"));
		} catch (JsonNodeDoesNotMatchJsonNodeSelectorException ex) {
			SamMain.logger.logException(ex);
		}

		if (green == 1) {
			SamMain.logger.info("___JHIM present and locked by Pos: " + ws.Pos_id
					+ " user: " + ws.userId);
			locked = true;
			whoLocked = ws.Pos_id;
			insideGetLock = false;
			lockRetries = 0;
			return 1;
		} else {
			SamMain.logger.info("JHIM present but it is busy....");
			// Device type 17 never sees the dialog; otherwise it shows on attempts 1 to 4, nothing
			// happens on attempt 5, and from attempt 6 the forced-release branch runs.
			if (ws.getDeviceType() != 17 && bShowDialog
					&& lockRetries < 5) {
				ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", ws.jsonFactory.BuildParms(
						new ParmVal("Title", ws.lh.getMsg(101, 0)),
						new ParmVal("Info2", ws.lh.getMsg(102, 0)),
						new ParmVal("Button", ws.lh.getMsg(28, 0)),
						new ParmVal("Callback", "INFO_DIALOG_CLOSE")),
						"Lock", "LockFail", 0, ws);
			}

			if (lockRetries > 5) {
				if (ws.getDeviceType() != 22 && bShowDialog) {
					// Only a confirmed prompt forces the release and resets the counter; if
					// declined, the counter keeps rising and every later busy reply asks again.
					if (ws.AreYouSure(ws.lh.getMsg(51502, 0), ws.lh.getMsg(51503, 0))) {
						Lock.forceRelease(ws);
						lockRetries = 0;
					}
				} else if (ws.getDeviceType() == 22) {
					SamMain.logger
							.warning("Going to force release on BAR SELF device...");
					Lock.forceRelease(ws);
					lockRetries = 0;
				}
			}
			// lockRetries is left as is so repeated busy replies accumulate toward the
			// forced-release threshold.
			insideGetLock = false;

			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}

			return 0;
		}

	}

	public static void release(String caller, Sam_2 ws) {

		if (Glory.isListeningAsyncStatus()) {
			SamMain.logger.warning("Listening Glory Async Status msg. DO NOT RELEASE! Caller is:"
					+ caller);
		}

		if (EftResp.isInsideEFTxact()) {
			SamMain.logger.warning("Performing an EFT transaction. DO NOT RELEASE! Caller is: "
					+ caller);
		}

		// Releasing is skipped entirely while persistent, while Glory async status is being
		// listened to, or during an EFT transaction; the last two only log a warning.
		if (!persistent && !Glory.isListeningAsyncStatus()
				&& !EftResp.isInsideEFTxact()) {

			// UnLock is sent only when the state says the lock is held, so repeated release calls
			// send one message.
			if (locked || whoLocked != -1) {
				SamMain.logger.info("___JHIM released by Pos: " + ws.Pos_id
						+ " user: " + ws.userId + " called by: " + caller);
				ws.jsonFactory.sendJson("JHIM", "UnLock", null, "Lock", "release", 0, ws);
				locked = false;
				whoLocked = -1;
			} else {
				SamMain.logger.warning("___JHIM already released message not sent! Pos:" + ws.Pos_id
						+ " user: " + ws.userId + " caller: " + caller);
			}
		}
	}

	/**
	 * Unlike release, it ignores the persistent, Glory and EFT checks and the current state, and
	 * it leaves the persistent flag unchanged.
	 */
	public static void forceRelease(Sam_2 ws) {
		SamMain.logger.info("___JHIM fORCED released by Pos: " + ws.Pos_id + " user: "
				+ ws.userId);
		ws.jsonFactory.sendJson("JHIM", "UnLock", null, "Lock", "release", -1, ws);
		locked = false;
		whoLocked = -1;
	}
}
