/*
 * Bridges JSON requests that arrive through JhimRunner to the static Util device calls, and
 * returns each result as a JSON message addressed to "SAM". Each static handler reads any
 * parameters from the request's "parms" node and calls one Util method. On success it serializes
 * the returned data with BaseElvis.gson; on any exception it logs it and sends a new response
 * object of the same type with rc = -1 and ex set to the exception message. Replies go to the
 * client returned by jLock.getActiveClient() and are dropped when that is null. The instance
 * methods implement AsyncStatusCallback, so events pushed from Util are forwarded the same way,
 * and most of them stamp the shared static lastEvent that isOnline compares against a one-minute
 * window; sendStatusChange sets doNotAnalizeHeartbeat, which decides whether heartBeat reports the
 * device as online.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import com.glory.fcc.service.BrueBoxServiceStub;
import com.glory.fcc.service.Util;

import zenvifen.BaseElvis;

import quataTo.AsyncStatusCallback;
import quataTo.AsyncStatusData;
import quataTo.AutomaticRechargeResponseData;
import quataTo.CashInResponseData;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.EndCashInResponseData;
import quataTo.ErrorEventData;
import quataTo.GloryDisableDenomResponse;
import quataTo.GloryEnableDenomResponse;
import quataTo.InventoryResponseData;
import quataTo.ManualRechargeResponseData;
import quataTo.OnlineStatusData;
import quataTo.RebootResponseData;
import quataTo.ReleaseAllResponseData;
import quataTo.ResetResponseData;
import quataTo.StatusResponseData;
import quataTo.UnlockUnitResponseData;
import quataTo.UpdateManualTotalBalanceData;

import java.math.BigInteger;
import java.util.List;

import jhim.helpers.NetUtility;

import json.JsonMessage;

import jwebsocket.ParmVal;

/**
 * The Class Glory.
 */
public class Glory implements AsyncStatusCallback {
	
	/** The client. */
	String client;

	/** The last event. */
	static long lastEvent = -1;

	/** The connection thread. */
	Thread connectionThread;

	/** The server address. */
	static String serverAddress;
	
	// when set, heartbeats do not report the device as online
	boolean doNotAnalizeHeartbeat=false;

	/**
	 * Instantiates a new glory.
	 *
	 * @param gloryServer
	 *            the glory server
	 * @param gloryClient
	 *            the glory client
	 * @throws Exception
	 *             the exception
	 */
	public Glory(String gloryServer, String gloryClient) throws Exception {

		// Stored statically so the static isReachable handler can probe the same host; each new
		// instance overwrites the value left by the previous one.
		Glory.serverAddress = gloryServer;

		// Passes this object as the AsyncStatusCallback, so device events raised inside Util
		// arrive in the override methods below; anything Util's constructor throws propagates out
		// of this constructor.
		new Util(gloryServer, gloryClient, BaseElvis.logger, this);

	}

	/**
	 * Start connection thread.
	 *
	 * @param gloryServer
	 *            the glory server
	 */
	private void startConnectionThread(final String gloryServer) {

		// The polling loop reads the connectionThread field, which is assigned here before start()
		// is called, so the field is already set when run() first tests it.
		connectionThread = new Thread() {
			public void run() {

				int sleepInSeconds=5;

				while (!connectionThread.isInterrupted()) {

					// 900 ms timeout for the reachability probe; only a reachable host is queried
					// for status, and a failing query is swallowed so the loop keeps polling.
					if (NetUtility.isReachable(gloryServer, 900)) {
						try {
							StatusResponseData sr = Util.getStatus(0);
							// Logs only the first entry, deviceStatus[0], together with
							// Util.clientsCount.
							BaseElvis.logger.info("GLORY IS ONLINE - " + Util.clientsCount + " - " + sr.deviceStatus[0].status);
						} catch (Exception e) {
						}
					} else 
						BaseElvis.logger.info("GLORY IS OFFLINE - " + Util.clientsCount);

					// Pause of sleepInSeconds*1000 = 5000 ms between probes.
					try { Thread.sleep(sleepInSeconds*1000); } catch (InterruptedException e) { }
				}
			}
		};

		connectionThread.start();

	}

	/**
	 * Stop connection thread.
	 */
	public void stopConnectionThread() {

		// Does nothing when no thread was started or it was already stopped and cleared.
		if (connectionThread != null) {

			connectionThread.interrupt();
			try {
				// Blocks until the polling thread finishes; if the calling thread is interrupted
				// while waiting, that is ignored and the field is still cleared below.
				connectionThread.join();
			} catch (InterruptedException e) {
			}

			connectionThread = null;
		}
	}


	/**
	 * Close.
	 *
	 * @throws Exception
	 *             the exception
	 */
	public void close() throws Exception {

		// The local poller is stopped before Util's async processing, and the log line is written
		// only after both calls return without throwing.
		stopConnectionThread();
		Util.StopAsync();

		BaseElvis.logger.info("STOP ASYNC");

	}

	/**
	 * Expects parms.amt as an integer and answers with a ChangeResponse; the tsc argument is not
	 * read.
	 */
	public static void Change(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParms = n.getNode("parms");
		// Parsing is outside the try, so a missing or non-integer amt propagates to the caller
		// instead of producing an rc = -1 reply.
		int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));

		try {

			ChangeResponseData cr = Util.Change(amt);

			// The reply target is whichever client jLock reports active once the Util call
			// returns, which need not be the client that sent the request.
			JhimRunner t = jLock.getActiveClient();
			if (t != null) {
				
				BaseElvis.logger.info("Received answer from Util.Change(): rc = " + cr.rc);
				
				// The same ChangeResponse message type is also produced by the ChangeResult
				// callback, so the receiver can see results from both paths.
				new JsonMessage("SAM",null,null,null,"Glory","ChangeResponse",1, BaseElvis.gson.toJson(cr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			// Looked up again in the catch because the lookup inside the try is skipped when
			// Util.Change throws.
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ChangeResponseData cr = new ChangeResponseData();
				// rc = -1 marks a failure detected here rather than a code from the device; ex
				// holds getMessage(), which Java allows to be null.
				cr.rc = -1;
				cr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ChangeResponse",1, BaseElvis.gson.toJson(cr),t);
			}
		}

	}
	
	/**
	 * Same shape as Change: parms.amt is parsed outside the try and the answer type is
	 * CashInResponse.
	 */
	public static void CashIn(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParms = n.getNode("parms");
		// A non-integer amt throws here, before the try, so no CashInResponse is sent for it.
		int amt = Integer.parseInt(jsonParms.getNumberValue("amt"));

		try {

			CashInResponseData cr = Util.CashIn(amt);

			JhimRunner t = jLock.getActiveClient();
			if (t != null) {
				
				BaseElvis.logger.info("Received answer from Util.CashIn(): rc = " + cr.rc);
				
				new JsonMessage("SAM",null,null,null,"Glory","CashInResponse",1, BaseElvis.gson.toJson(cr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				CashInResponseData cr = new CashInResponseData();
				cr.rc = -1;
				cr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","CashInResponse",1, BaseElvis.gson.toJson(cr),t);
			}
		}

	}
	
	
	/**
	 * Takes no parameters from the request; only the Util result or the rc = -1 fallback is sent
	 * as EndCashInResponse.
	 */
	public static void EndCashIn(JsonRootNode n, JhimRunner tsc) {


		try {

			EndCashInResponseData rr = Util.EndCashIn();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","EndCashInResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				EndCashInResponseData rr = new EndCashInResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","EndCashInResponse",1, BaseElvis.gson.toJson(rr),t);
			}
		}

	}

	/**
	 * Takes no parameters; answers with ChangeCancelResponse using the same success and failure
	 * pattern as the other handlers.
	 */
	public static void ChangeCancel(JsonRootNode n, JhimRunner tsc) {

		try {

			ChangeCancelResponseData ccr = Util.ChangeCancel();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ChangeCancelResponse",1, BaseElvis.gson.toJson(ccr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ChangeCancelResponseData ccr = new ChangeCancelResponseData();
				ccr.rc = -1;
				ccr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ChangeCancelResponse",1, BaseElvis.gson.toJson(ccr),t);
			}
		}

	}

	/**
	 * Status.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void Status(JsonRootNode n, JhimRunner tsc) {

		try {

			// Argument 0 is passed straight through to Util.getStatus, the same call the polling
			// thread makes.
			StatusResponseData sr = Util.getStatus(0);

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","StatusResponse",1, BaseElvis.gson.toJson(sr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				StatusResponseData sr = new StatusResponseData();
				sr.rc = -1;
				sr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","StatusResponse",1, BaseElvis.gson.toJson(sr),t);
			}
		}

	}

	/**
	 * Inventory.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void Inventory(JsonRootNode n, JhimRunner tsc) {

		// Running total used only for the log lines; the reply still carries the whole
		// InventoryResponseData, not this sum.
		int iInventoryTotal = 0;

		try {

			InventoryResponseData ir = Util.Inventory();

			JhimRunner t = jLock.getActiveClient();

			// Summing and logging happen only when a client is active, so with no client nothing
			// is logged at all.
			if (t != null) {

				for (int i = 0; i < ir.cash.length; i++) {

					// Only cash entries with type 4 are counted. Example: denominations fv 100
					// with 2 pieces and fv 500 with 3 pieces give 200 + 1500 = 1700.
					if (ir.cash[i].type == 4)  {
						for (Denomination d : ir.cash[i].denomination) {

							// int arithmetic, so the product and the running sum wrap around
							// silently if counts times face values pass Integer.MAX_VALUE.
							iInventoryTotal += (d.piece * d.fv);
							// Zero face-value entries add nothing to the total and are left out of
							// the per-denomination log.
							if (d.fv != 0) {
				
								BaseElvis.logger.info(" ir.cash [" + i + "] denom type = " + ir.cash[i].type + " Denom val: " + d.fv + " pieces: " + d.piece + " total = " + (d.piece * d.fv));
							}
						}
					}

				}

				BaseElvis.logger.info("---------------------------------------");
				BaseElvis.logger.info("Inventory total is: " + iInventoryTotal);
				BaseElvis.logger.info("---------------------------------------");

				new JsonMessage("SAM",null,null,null,"Glory","InventoryResponse",1, BaseElvis.gson.toJson(ir),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				InventoryResponseData ir = new InventoryResponseData();
				ir.rc = -1;
				ir.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","InventoryResponse",1, BaseElvis.gson.toJson(ir),t);
			}

		}

	}

	/**
	 * Reset.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void Reset(JsonRootNode n, JhimRunner tsc) {

		try {

			// Takes no parameters; the result or the rc = -1 fallback is sent as ResetResponse.
			ResetResponseData rr = Util.Reset();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ResetResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ResetResponseData rr = new ResetResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ResetResponse",1, BaseElvis.gson.toJson(rr),t);
			}
		}

	}

	/**
	 * Manual Recharge.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void ManualRecharge(JsonRootNode n, JhimRunner tsc) {

		try {

			// Takes no parameters; the answer type is ManualRechargeResponse.
			ManualRechargeResponseData rr = Util.ManualRecharge();

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ManualRechargeResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
		
			if (t != null) {
				
				ManualRechargeResponseData rr = new ManualRechargeResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ManualRechargeResponse",1, BaseElvis.gson.toJson(rr),t);
			}
		}

	}

	/**
	 * Automatic Recharge.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void AutomaticRecharge(JsonRootNode n, JhimRunner tsc) {

		try {

			// Takes no parameters; the answer type is AutomaticRechargeResponse.
			AutomaticRechargeResponseData arr = Util.AutomaticRecharge();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","AutomaticRechargeResponse",1, BaseElvis.gson.toJson(arr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				AutomaticRechargeResponseData arr = new AutomaticRechargeResponseData();
				arr.rc = -1;
				arr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","AutomaticRechargeResponse",1, BaseElvis.gson.toJson(arr),t);
			}

		}

	}

	/**
	 * Manual Recharge End.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void ManualRechargeEnd(JsonRootNode n, JhimRunner tsc) {

		try {

			// Reuses ManualRechargeResponseData, but the message type sent is
			// ManualRechargeEndResponse, so the receiver tells start and end apart by type only.
			ManualRechargeResponseData rr = Util.ManualRechargeEnd();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				BaseElvis.logger.info("Sending ManualRechargeEndResponse to SAM!!");

				new JsonMessage("SAM",null,null,null,"Glory","ManualRechargeEndResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ManualRechargeResponseData rr = new ManualRechargeResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ManualRechargeEndResponse",1, BaseElvis.gson.toJson(rr),t);
			}
		}

	}

	/**
	 * Automatic Recharge End.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void AutomaticRechargeEnd(JsonRootNode n, JhimRunner tsc) {

		try {

			// Reuses AutomaticRechargeResponseData; the message type AutomaticRechargeEndResponse
			// distinguishes it from the start call.
			AutomaticRechargeResponseData rr = Util.AutomaticRechargeEnd();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","AutomaticRechargeEndResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				AutomaticRechargeResponseData rr = new AutomaticRechargeResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","AutomaticRechargeEndResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Release All.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void ReleaseAll(JsonRootNode n, JhimRunner tsc) {

		// Both fields are read before the try, so any failure reading them leaves the handler
		// without sending a ReleaseAllResponse.
		JsonNode jsonParms = n.getNode("parms");
		boolean verification = jsonParms.getBooleanValue("waterLevelVerification");
		String gloryModel = jsonParms.getStringValue("gloryModel");

		try {

			// The flag and model string are handed unchanged to Util.ReleaseAll.
			ReleaseAllResponseData rr = Util.ReleaseAll(verification, gloryModel);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ReleaseAllResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ReleaseAllResponseData rr = new ReleaseAllResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ReleaseAllResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Recount Bill And Coin.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void RecountBillAndCoin(JsonRootNode n, JhimRunner tsc) {


		try {

			// Reuses ReleaseAllResponseData but replies as ReCountBillAndCoinResponse, with the
			// capital C spelling in the message type.
			ReleaseAllResponseData rr = Util.ReCountBillAndCoin();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ReCountBillAndCoinResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				ReleaseAllResponseData rr = new ReleaseAllResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ReCountBillAndCoinResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Disable Denom.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void DisableDenom(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParmsArray = n.getNode("parms");
		// Read before the try, so a failure here produces no GloryDisableDenomResponse.
		String gloryModel = jsonParmsArray.getStringValue("gloryModel");

		try {

			GloryDisableDenomResponse rr = Util.DisableDenom(gloryModel);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","GloryDisableDenomResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				GloryDisableDenomResponse rr = new GloryDisableDenomResponse();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","GloryDisableDenomResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Update Balance.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void UpdateBalance(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParmsArray = n.getNode("parms");
		// Parsed outside the try, like Change and CashIn; a bad amt throws before anything is
		// logged or sent.
		int amt = Integer.parseInt(jsonParmsArray.getNumberValue("amt"));

		BaseElvis.logger.info("UpdateBalance amt: " + amt);

		try {

			UpdateManualTotalBalanceData rr = Util.UpdateBalance(amt);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","UpdateBalanceResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				UpdateManualTotalBalanceData rr = new UpdateManualTotalBalanceData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","UpdateBalanceResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Enable Denom.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void EnableDenom(JsonRootNode n, JhimRunner tsc) {

		try {

			// Takes no parameters, unlike DisableDenom, which needs the model string.
			GloryEnableDenomResponse rr = Util.EnableDenom();

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","GloryEnableDenomResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				GloryEnableDenomResponse rr = new GloryEnableDenomResponse();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","GloryEnableDenomResponse",1, BaseElvis.gson.toJson(rr),t);
			}
		}

	}

	/**
	 * Cash Out.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void CashOut(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParmsArray = n.getNode("parms");
		jsonParmsArray.getNode("denom");
		// parms.denom is turned into a list through tsc's jsonFactory; every element must carry
		// the five local* fields as strings.
		List<JsonNode> jsonParms = tsc.jsonFactory.getParmArrayList("denom", jsonParmsArray);

		int x = 0;
		// Sized from the list, so x walks 0 to size-1 in list order; an empty denom list yields an
		// empty array that is still passed to Util.CashOut.
		BrueBoxServiceStub.DenominationType[] denoms = new BrueBoxServiceStub.DenominationType[jsonParms.size()];
		for (JsonNode denomNode : jsonParms) {

			denoms[x] = new BrueBoxServiceStub.DenominationType();
			denoms[x].setCc(denomNode.getStringValue("localCc"));
			// Numeric fields go through new BigInteger(String). Example: localFv "500" becomes
			// 500, while "5.00" or a missing field throws before the try, and no CashOutResponse
			// is sent.
			denoms[x].setDevid(new BigInteger(denomNode.getStringValue("localDevid")));
			denoms[x].setFv(new BigInteger(denomNode.getStringValue("localFv")));
			denoms[x].setPiece(new BigInteger(denomNode.getStringValue("localPiece")));
			denoms[x].setStatus(new BigInteger(denomNode.getStringValue("localStatus")));
			x++;
		}

		try {

			// The array built above is the only input; no amount is sent separately.
			CashOutResponseData rr = Util.CashOut(denoms);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				new JsonMessage("SAM",null,null,null,"Glory","CashOutResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				CashOutResponseData rr = new CashOutResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","CashOutResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Manual Collect.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void ManualCollect(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParmsArray = n.getNode("parms");
		jsonParmsArray.getNode("denom");
		// Same denom conversion as CashOut; gloryModel is read from the same parms node just
		// after.
		List<JsonNode> jsonParms = tsc.jsonFactory.getParmArrayList("denom", jsonParmsArray);

		String gloryModel = jsonParmsArray.getStringValue("gloryModel");

		int x = 0;
		// Filled exactly like CashOut, so the same BigInteger parsing rules and pre-try failures
		// apply.
		BrueBoxServiceStub.DenominationType[] denoms = new BrueBoxServiceStub.DenominationType[jsonParms.size()];
		for (JsonNode denomNode : jsonParms) {

			denoms[x] = new BrueBoxServiceStub.DenominationType();
			denoms[x].setCc(denomNode.getStringValue("localCc"));
			denoms[x].setDevid(new BigInteger(denomNode.getStringValue("localDevid")));
			denoms[x].setFv(new BigInteger(denomNode.getStringValue("localFv")));
			denoms[x].setPiece(new BigInteger(denomNode.getStringValue("localPiece")));
			denoms[x].setStatus(new BigInteger(denomNode.getStringValue("localStatus")));
			x++;
		}

		try {

			// The result type is ReleaseAllResponseData, shared with ReleaseAll and the recount;
			// it is replied as ManualCollectResponse.
			ReleaseAllResponseData rr = Util.ManualCollect(denoms, gloryModel);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ManualCollectResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				ReleaseAllResponseData rr = new ReleaseAllResponseData();
				rr.rc = -1;
				rr.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ManualCollectResponse",1, BaseElvis.gson.toJson(rr),t);
			}

		}

	}

	/**
	 * Unlock Unit.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void UnlockUnit(JsonRootNode n, JhimRunner tsc) {

		JsonNode jsonParmsArray = n.getNode("parms");
		// The key is "Unit" with a capital U, unlike the other parameter names read in this class.
		String unit = jsonParmsArray.getStringValue("Unit");

		try {

			UnlockUnitResponseData ur = Util.UnlockUnit(unit);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","UnlockUnitResponse",1, BaseElvis.gson.toJson(ur),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);
			
			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				UnlockUnitResponseData ur = new UnlockUnitResponseData();
				ur.rc = -1;
				ur.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","UnlockUnitResponse",1, BaseElvis.gson.toJson(ur),t);
			}
		}

	}

	/**
	 * Reboot.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void Reboot(JsonRootNode n, JhimRunner tsc) {

		try {

			// Reboot and ShutDown share Util.PowerControl and RebootResponseData; they differ only
			// in the argument (1 here, 0 in ShutDown) and the reply message type.
			RebootResponseData pcrd = Util.PowerControl(1);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","RebootResponse",1, BaseElvis.gson.toJson(pcrd),t);
			}

		} catch (Exception e) {

			BaseElvis.logger.logException(e);

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				RebootResponseData pcrd = new RebootResponseData();
				pcrd.rc = -1;
				pcrd.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","RebootResponse",1, BaseElvis.gson.toJson(pcrd),t);
			}
		}
	}

	/**
	 * Shut down.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void ShutDown(JsonRootNode n, JhimRunner tsc) {

		try {

			// Argument 0 versus 1 in Reboot; the reply type is ShutDownResponse even though the
			// data class is RebootResponseData.
			RebootResponseData pcrd = Util.PowerControl(0);

			JhimRunner t = jLock.getActiveClient();
			
			if (t != null) {
				
				new JsonMessage("SAM",null,null,null,"Glory","ShutDownResponse",1, BaseElvis.gson.toJson(pcrd),t);
			}
		} catch (Exception e) {

			BaseElvis.logger.logException(e);

			JhimRunner t = jLock.getActiveClient();

			if (t != null) {
				
				RebootResponseData pcrd = new RebootResponseData();
				pcrd.rc = -1;
				pcrd.ex = e.getMessage();
				
				new JsonMessage("SAM",null,null,null,"Glory","ShutDownResponse",1, BaseElvis.gson.toJson(pcrd),t);
			}
		}
	}

	/**
	 * Checks if is online.
	 *
	 * @param n
	 *            Json Node
	 * @param tsc
	 *            the tsc
	 */
	public static void isOnline(JsonRootNode n, JhimRunner tsc) {

		OnlineStatusData s = new OnlineStatusData();
		
		// When Util reports the socket closed, the answer is offline without looking at event
		// times.
		if (!Util.socketOpen) {
			
			s.status = false;
		}
		else {
			
			long now = System.currentTimeMillis();
			
			// Online only if a callback stamped lastEvent within the last 60000 ms. Example:
			// lastEvent = 1000 and now = 70000 give 69000 > 60000, so offline; while lastEvent is
			// still its initial -1, any real clock value exceeds the window.
			if (now-lastEvent > 60000) { // 1 minute!
				
				s.status = false;
				BaseElvis.logger.warning("More than 1 minute without communication with GLORY! (now=" + now +", lastseen=" + lastEvent + ") Assume OFFLINE!");
				
			}
			else s.status = true;
			
			BaseElvis.logger.finest("now=" + now +", lastseen=" + lastEvent + ", online=" + s.status);
		}

		// Unlike the handlers above, this reply goes straight back to the requesting tsc through
		// sendData instead of to the jLock active client, and statusMessage is always empty here.
		String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Glory", "OnlineStatus", 0,
				tsc.jsonFactory.BuildParms(new ParmVal("status", s.status),new ParmVal("statusMessage","")));
		Jhim.logger.info("<<<=== To SAM: " + jsonString);
		tsc.sendData(jsonString);


	}

	/**
	 * Answers reachability of the stored server address directly to the requesting tsc, without
	 * using Util or the event timestamps.
	 */
	public static void isReachable(JsonRootNode n, JhimRunner tsc) {

		OnlineStatusData s = new OnlineStatusData();


		// 1000 ms probe timeout against the address saved by the constructor; serverAddress stays
		// null if no Glory instance was ever constructed.
		if (NetUtility.isReachable(serverAddress, 1000)) {
			
			s.status = true;
		}
		else {
			
			s.status = false;
		}

		// The message type is ReachableStatus, so the receiver can tell this network probe apart
		// from the OnlineStatus answer of isOnline.
		String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Glory", "ReachableStatus", 0,
				tsc.jsonFactory.BuildParms(new ParmVal("status", s.status)));
		Jhim.logger.info("<<<=== To SAM: " + jsonString);
		tsc.sendData(jsonString);

	}

	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#sendAsyncStatus(quataTo.AsyncStatusData)
	 */
	@Override
	public void sendAsyncStatus(AsyncStatusData as) {

		// Every async status counts as communication and keeps isOnline inside its one-minute
		// window, even when no client receives it.
		lastEvent = System.currentTimeMillis();

		JhimRunner t = jLock.getActiveClient();
		if (t != null) {
			
			new JsonMessage("SAM",null,null,null,"Glory","AsyncStatus",1, BaseElvis.gson.toJson(as),t);
		} else
			BaseElvis.logger.finest("Async status not sent, no active client: " + BaseElvis.gson.toJson(as));

	}
	
	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#heartBeat()
	 */
	@Override
	public void heartBeat() {

		// Each heartbeat refreshes lastEvent, whether or not anything is sent.
		lastEvent = System.currentTimeMillis();

		BaseElvis.logger.finest("Heartbeat@" + lastEvent);

		// Reads jLock.lastClient instead of calling getActiveClient as the other callbacks do.
		JhimRunner t = jLock.lastClient;
		// Suppressed while doNotAnalizeHeartbeat is true, so after a non-"1" status the offline
		// report from sendStatusChange is not overwritten by status true on the next heartbeat.
		if (t != null && !doNotAnalizeHeartbeat) {
			
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Glory", "OnlineStatus", 0,
					t.jsonFactory.BuildParms(new ParmVal("status", true),new ParmVal("statusMessage","")));
			Jhim.logger.finest("<<<=== To SAM: " + jsonString);
			t.sendData(jsonString);
		} 

	}

	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#ChangeResult(int)
	 */
	@Override
	public void ChangeResult(int rc) {

		BaseElvis.logger.fine("ChangeResult: rc = "+rc);

		// Delegates with a null exception, which the two-argument form turns into an empty ex.
		ChangeResult(rc, null);

	}
	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#ChangeResult(int, java.lang.Exception)
	 */
	@Override
	public void ChangeResult(int rc, Exception e) {

		ChangeResponseData crd = new ChangeResponseData();
		crd.rc = rc;

		// An empty string rather than null, so ex carries "" when the change ended without an
		// exception.
		if (e == null) crd.ex = "";
		else
			crd.ex = e.getMessage();

		JhimRunner t = jLock.getActiveClient();

		BaseElvis.logger.fine("ChangeResult: rc = " + crd.rc + " exception: " + crd.ex);

		if (t != null) {
			
			// Same ChangeResponse type the Change handler sends, here carrying the rc delivered
			// asynchronously by Util.
			new JsonMessage("SAM",null,null,null,"Glory","ChangeResponse",1, BaseElvis.gson.toJson(crd),t);
		} 
		else
			BaseElvis.logger.warning("Change response not sent, no active client: " + BaseElvis.gson.toJson(crd));

	}
	
	
	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#CollectResult(int)
	 */
	@Override
	public void CollectResult(int rc) {

	}
	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#CollectResult(int, java.lang.Exception)
	 */
	@Override
	public void CollectResult(int rc, Exception e) {

	}


	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#sendErrorEvent(quataTo.ErrorEventData)
	 */
	@Override
	public void sendErrorEvent(ErrorEventData ee) {

		lastEvent = System.currentTimeMillis();

		JhimRunner t = jLock.getActiveClient();
		// Logged at severe level even when no client is active to receive the event.
		BaseElvis.logger.severe("Error occurred on GLORY device: "+ ee.error);
		if (t != null) {
			
			new JsonMessage("SAM",null,null,null,"Glory","ErrorEvent",1, BaseElvis.gson.toJson(ee),t);
		} else
			BaseElvis.logger.finest("Error event not sent, no active client: " + BaseElvis.gson.toJson(ee));

	}
	
	@Override
	public void sendEventCassetteInserted(String serialNo) {
		JhimRunner t = jLock.getActiveClient();
		// ErrorEventData serves only as a carrier: its error field holds the cassette serial
		// number. This callback and sendEventRemoved do not update lastEvent, unlike the status
		// and error callbacks.
		ErrorEventData ee = new ErrorEventData();

		ee.error = serialNo;

		if (t != null)
		{
			BaseElvis.logger.info("EventCassetteInserted try send event to SAM!");

			new JsonMessage("SAM",null,null,null,"Glory","EventCassetteInserted",1, BaseElvis.gson.toJson(ee),t);
		} 
		else
			BaseElvis.logger.warning("EventCassetteInserted not sent, no active client");
	}

	@Override
	public void sendEventRemoved(String devPosition) {
		JhimRunner t = jLock.getActiveClient();
		// The error field carries the device position string, reusing the same carrier class as
		// the cassette event.
		ErrorEventData ee = new ErrorEventData();

		ee.error = devPosition;

		if (t != null)
		{
			BaseElvis.logger.info("EventRemoved try send event to SAM!");

			new JsonMessage("SAM",null,null,null,"Glory","EventRemoved",1, BaseElvis.gson.toJson(ee),t);
		} 
		else
			BaseElvis.logger.warning("EventRemoved not sent, no active client");
	}

	
	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#sendRecountMessage()
	 */
	@Override
	public void sendRecountMessage() {

		lastEvent = System.currentTimeMillis();

		JhimRunner t = jLock.getActiveClient();
		if (t != null) {
			
			// Sent with an empty body string instead of serialized data; only the message type
			// RecountMessage carries meaning.
			new JsonMessage("SAM",null,null,null,"Glory","RecountMessage",1, "",t);
		} else
			BaseElvis.logger.finest("Error event not sent, no active client ");

	}

	/* (non-Javadoc)
	 * @see quataTo.AsyncStatusCallback#sendStatusChange(java.lang.String)
	 */
	@Override
	public void sendStatusChange(String status) {

		lastEvent = System.currentTimeMillis();

		JhimRunner t = jLock.getActiveClient();
		OnlineStatusData s = new OnlineStatusData();

		// The flag follows the status before the client check, so a non-"1" status that arrives
		// with no active client still stops heartbeats from reporting online.
		doNotAnalizeHeartbeat=!"1".equalsIgnoreCase(status);

		// Stays empty for status "1" and whenever no client is active.
		String statusCode="";

		if (t != null) {
			
			// status "1" means OK, anything else is reported as offline
			Jhim.logger.info("Status Received: "+status);
			// Example: status "6" gives online false plus the text from translateStatusCode;
			// status "1" gives true and an empty message.
			if(!"1".equalsIgnoreCase(status))
			{
				s.status = false;
				doNotAnalizeHeartbeat = true;
				statusCode = translateStatusCode(status);
			}
			else
			{
				s.status = true;
				doNotAnalizeHeartbeat=false;
				statusCode="";
			}


			// The same OnlineStatus type as isOnline and heartBeat, so the receiver gets all three
			// kinds of report through one message type.
			String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Glory", "OnlineStatus", 0,
					t.jsonFactory.BuildParms(new ParmVal("status", s.status),new ParmVal("statusMessage",statusCode)));
			Jhim.logger.info("<<<=== To SAM: " + jsonString);
			t.sendData(jsonString);
		} else
			BaseElvis.logger.finest("Status change not sent, no active client ");

	}
	
	/**
	 * Maps only "4", "6" and "7" to fixed text; every other value, including "1", yields an empty
	 * string.
	 */
	private String translateStatusCode(String status) {

		String translateStatus="";

		switch(status)
		{
		case "4": 
			
			translateStatus="Glory Occupata";
			
			break;
		case "6": 
			
			translateStatus="Errore di Comunicazione";
			
			break;
		case "7": 
			
			translateStatus="Dll Occupato Inizializzazione KO";
			
			break;
		default:
			
			// Returns directly, so unmapped codes never reach the final return below.
			return "";
		}

		return translateStatus;

	}

}
