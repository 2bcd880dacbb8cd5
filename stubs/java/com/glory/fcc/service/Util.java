/*
 * Stand-in for the cash machine's client layer (com.glory.fcc.service.Util, shipped in the machine
 * maker's jar with the SOAP stub; not served by any registry). In the shop it calls the machine's SOAP
 * service at the server address and receives its asynchronous events at the client address; neither
 * protocol is known here, so this class is the machine: a recycler with an inventory by denomination
 * (pieces that can be given out, and pieces in the collection cassette), which answers the requests
 * from that inventory and reports what it does through quataTo.AsyncStatusCallback: a heartbeat every
 * 30 s, status changes ("1" = working), the deposit/dispense states of each operation
 * (sendAsyncStatus: 2 change request, 3 counting the deposit, 4 counting a recharge, 20 deposit done,
 * 5 dispensing, 21 operation done with the amount given out, 7 waiting for removal, 19 removed, 1 idle,
 * 9 cancel, 8 reset, 12 collecting), ChangeResult/CollectResult, the cassette events and the recount
 * message. The customer of a Change or CashIn pays the amount rounded up to whole 5-euro notes, a
 * Change's one note every -Dstubs.glory.noteMs (300) ms; the operator of a manual recharge tops every
 * denomination up to its initial fill, an automatic recharge does so from the cassette; both count what
 * they move in (status 4). Amounts are in cents.
 * Only the members jhim.Glory calls are here.
 */
package com.glory.fcc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import quataTo.AsyncStatusCallback;
import quataTo.AsyncStatusData;
import quataTo.AutomaticRechargeResponseData;
import quataTo.Cash;
import quataTo.CashInResponseData;
import quataTo.CashOutResponseData;
import quataTo.ChangeCancelResponseData;
import quataTo.ChangeResponseData;
import quataTo.Denomination;
import quataTo.EndCashInResponseData;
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

import zenvifen.ElvisLogger;

public class Util {
	public static int clientsCount = 0;
	public static boolean socketOpen = false;

	private static final long STEP_MS = 300, HEARTBEAT_S = 30, CASSETTE_MS = 3000;
	private static final int[] FACE_VALUES = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000 };
	/** Initial pieces of each face value that can be given out; also the level a recharge tops up to. */
	private static final int FULL = 20;
	private static final int[] NOTES = { 5000, 2000, 1000, 500 };

	/** Face value -> {pieces that can be given out, pieces in the cassette}. */
	private static final Map<Integer, int[]> inventory = new TreeMap<>();
	private static AsyncStatusCallback callback;
	private static ElvisLogger logger;
	private static ScheduledExecutorService machine;
	private static volatile String operation = null;
	private static volatile boolean cancelled;
	private static boolean denominationsEnabled = true, poweredOn = true;
	private static int deposited, manualBalance, cassetteSerial, runs;
	private static final Map<Integer, Integer> recharged = new TreeMap<>();

	/** Connects to the machine, just filled: starts its event channel (heartbeat and status). */
	public Util(String server, String client, ElvisLogger logger, AsyncStatusCallback callback) {
		synchronized (Util.class) {
			if (machine != null)
				machine.shutdownNow(); // with what it was doing
			operation = null;
			for (int fv : FACE_VALUES) // a machine filled up to its initial fill, the cassette empty
				inventory.put(fv, new int[] { FULL, 0 });
			Util.logger = logger;
			Util.callback = callback;
			machine = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "cash-machine");
				t.setDaemon(true);
				return t;
			});
			socketOpen = true;
			clientsCount = 1;
			logger.info("Cash machine stand-in for " + server + ", events to " + client);
			machine.execute(() -> callback.sendStatusChange("1"));
			machine.scheduleAtFixedRate(() -> {
				if (poweredOn)
					callback.heartBeat();
			}, 0, HEARTBEAT_S, TimeUnit.SECONDS);
		}
	}

	public static void StopAsync() {
		synchronized (Util.class) {
			if (machine != null)
				machine.shutdownNow();
			machine = null;
			socketOpen = false;
			clientsCount = 0;
		}
	}

	// ---- payments

	/** Change(amt): the customer pays, the machine gives the change; the end comes through ChangeResult. */
	public static ChangeResponseData Change(int amt) throws Exception {
		ChangeResponseData r = new ChangeResponseData();
		r.rc = start("Change");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		r.value = Integer.toString(amt);
		step(() -> status(2, 0));
		int run = runs;
		long pace = Long.getLong("stubs.glory.noteMs", STEP_MS);
		List<Integer> notes = customerPays(amt);
		for (int i = 0; i < notes.size(); i++) {
			int note = notes.get(i);
			during(run, STEP_MS + (i + 1) * pace, () -> {
				deposited += note;
				inventory.get(note)[0]++;
				status(3, deposited);
			});
		}
		during(run, STEP_MS + (notes.size() + 1) * pace, () -> {
			status(20, deposited);
			int change = deposited - amt;
			Map<Integer, Integer> out = change > 0 ? take(change) : new TreeMap<>();
			if (out == null) {
				status(21, 0);
				end();
				callback.ChangeResult(10);
				return;
			}
			if (change > 0)
				status(5, 0);
			status(21, change);
			if (change > 0) {
				status(7, change);
				status(19, change);
			}
			end();
			callback.ChangeResult(0);
		});
		return r;
	}

	/** CashIn(amt): the customer pays in; EndCashIn closes the deposit. */
	public static CashInResponseData CashIn(int amt) throws Exception {
		CashInResponseData r = new CashInResponseData();
		r.rc = start("CashIn");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		for (int note : customerPays(amt))
			step(() -> {
				if (cancelled)
					return;
				deposited += note;
				inventory.get(note)[0]++;
				status(4, deposited);
			});
		return r;
	}

	public static EndCashInResponseData EndCashIn() throws Exception {
		EndCashInResponseData r = new EndCashInResponseData();
		on();
		if (!"CashIn".equals(operation)) {
			r.rc = 3;
			r.ex = "no deposit open";
			return r;
		}
		step(() -> {
			status(20, deposited);
			end();
		});
		return r;
	}

	/** Stops the running deposit and gives back what was paid in (ChangeResult 1). */
	public static ChangeCancelResponseData ChangeCancel() throws Exception {
		ChangeCancelResponseData r = new ChangeCancelResponseData();
		on();
		if ("Change".equals(operation) || "CashIn".equals(operation)) {
			int result = "Change".equals(operation) ? 1 : -1;
			cancelled = true;
			step(() -> status(9, deposited));
			step(() -> giveBack(result));
		}
		return r;
	}

	private static void giveBack(int changeResult) {
		take(deposited);
		status(5, 0);
		status(21, deposited);
		end();
		if (changeResult >= 0)
			callback.ChangeResult(changeResult);
	}

	// ---- status and inventory

	public static StatusResponseData getStatus(int option) throws Exception {
		on();
		StatusResponseData r = new StatusResponseData();
		r.deviceStatus = new StatusResponseData.DeviceStatus[2];
		for (int i = 0; i < 2; i++) {
			r.deviceStatus[i] = new StatusResponseData.DeviceStatus();
			r.deviceStatus[i].id = i + 1;
			r.deviceStatus[i].status = operation == null ? 1000 : 2000;
		}
		return r;
	}

	/** cash[0] type 3: all pieces (cassette included); cash[1] type 4: the pieces that can be given out. */
	public static InventoryResponseData Inventory() throws Exception {
		on();
		InventoryResponseData r = new InventoryResponseData();
		synchronized (inventory) {
			r.cash = new Cash[] { cash(3, true), cash(4, false) };
		}
		return r;
	}

	private static Cash cash(int type, boolean withCassette) {
		Cash c = new Cash();
		c.type = type;
		List<Denomination> l = new ArrayList<>();
		for (Map.Entry<Integer, int[]> e : inventory.entrySet()) {
			Denomination d = new Denomination();
			d.fv = e.getKey();
			d.piece = e.getValue()[0] + (withCassette ? e.getValue()[1] : 0);
			d.status = !denominationsEnabled || d.piece == 0 ? 0 : 2;
			l.add(d);
		}
		c.denomination = l.toArray(new Denomination[0]);
		return c;
	}

	private static Cash cash(Map<Integer, Integer> pieces) {
		Cash c = new Cash();
		c.type = 4;
		List<Denomination> l = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : pieces.entrySet()) {
			Denomination d = new Denomination();
			d.fv = e.getKey();
			d.piece = e.getValue();
			d.status = 2;
			l.add(d);
		}
		c.denomination = l.toArray(new Denomination[0]);
		return c;
	}

	public static ResetResponseData Reset() throws Exception {
		on();
		cancelled = true;
		operation = "Reset";
		step(() -> {
			status(8, 0);
			end();
		});
		return new ResetResponseData();
	}

	// ---- cash management

	public static ManualRechargeResponseData ManualRecharge() throws Exception {
		ManualRechargeResponseData r = new ManualRechargeResponseData();
		r.rc = start("ManualRecharge");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		recharged.clear();
		step(() -> {
			synchronized (inventory) {
				for (Map.Entry<Integer, int[]> e : inventory.entrySet())
					if (e.getValue()[0] < FULL) {
						recharged.put(e.getKey(), FULL - e.getValue()[0]);
						deposited += (FULL - e.getValue()[0]) * e.getKey();
						e.getValue()[0] = FULL;
					}
			}
			status(4, deposited);
		});
		return r;
	}

	public static ManualRechargeResponseData ManualRechargeEnd() throws Exception {
		ManualRechargeResponseData r = new ManualRechargeResponseData();
		on();
		if (!"ManualRecharge".equals(operation)) {
			r.rc = 3;
			r.ex = "no recharge open";
			return r;
		}
		machine.schedule(() -> {
			status(20, deposited);
			end();
		}, STEP_MS, TimeUnit.MILLISECONDS).get();
		r.cash = new Cash[] { cash(recharged) };
		return r;
	}

	/** Refills the pieces that can be given out from the cassette, up to the initial fill. */
	public static AutomaticRechargeResponseData AutomaticRecharge() throws Exception {
		AutomaticRechargeResponseData r = new AutomaticRechargeResponseData();
		r.rc = start("AutomaticRecharge");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		step(() -> {
			synchronized (inventory) {
				for (Map.Entry<Integer, int[]> e : inventory.entrySet()) {
					int[] p = e.getValue();
					int n = Math.min(p[1], Math.max(0, FULL - p[0]));
					p[0] += n;
					p[1] -= n;
					deposited += n * e.getKey();
				}
			}
			status(4, deposited);
		});
		return r;
	}

	public static AutomaticRechargeResponseData AutomaticRechargeEnd() throws Exception {
		AutomaticRechargeResponseData r = new AutomaticRechargeResponseData();
		on();
		if (!"AutomaticRecharge".equals(operation)) {
			r.rc = 3;
			r.ex = "no recharge open";
			return r;
		}
		step(Util::end);
		return r;
	}

	/** Moves the pieces that can be given out into the cassette; with waterLevel, the initial fill stays. */
	public static ReleaseAllResponseData ReleaseAll(boolean waterLevel, String model) throws Exception {
		ReleaseAllResponseData r = new ReleaseAllResponseData();
		r.rc = start("ReleaseAll");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		step(() -> {
			status(12, 0);
			synchronized (inventory) {
				for (int[] p : inventory.values()) {
					int n = waterLevel ? Math.max(0, p[0] - FULL) : p[0];
					p[0] -= n;
					p[1] += n;
				}
			}
			end();
			callback.CollectResult(0);
		});
		return r;
	}

	public static ReleaseAllResponseData ReCountBillAndCoin() throws Exception {
		ReleaseAllResponseData r = new ReleaseAllResponseData();
		r.rc = start("ReCount");
		if (r.rc != 0) {
			r.ex = "busy with " + operation;
			return r;
		}
		step(() -> {
			callback.sendRecountMessage();
			end();
		});
		return r;
	}

	/** Moves the given pieces into the cassette; rc 10 when the machine does not hold them. */
	public static ReleaseAllResponseData ManualCollect(BrueBoxServiceStub.DenominationType[] denoms, String model) throws Exception {
		ReleaseAllResponseData r = new ReleaseAllResponseData();
		Map<Integer, Integer> out = pieces(denoms, r);
		if (out == null)
			return r;
		synchronized (inventory) {
			for (Map.Entry<Integer, Integer> e : out.entrySet()) {
				inventory.get(e.getKey())[0] -= e.getValue();
				inventory.get(e.getKey())[1] += e.getValue();
			}
		}
		step(() -> {
			status(12, 0);
			end();
			callback.CollectResult(0);
		});
		return r;
	}

	/** Gives the given pieces out to the operator; rc 10 when the machine does not hold them. */
	public static CashOutResponseData CashOut(BrueBoxServiceStub.DenominationType[] denoms) throws Exception {
		CashOutResponseData r = new CashOutResponseData();
		ReleaseAllResponseData check = new ReleaseAllResponseData();
		Map<Integer, Integer> out = pieces(denoms, check);
		r.rc = check.rc;
		r.ex = check.ex;
		if (out == null)
			return r;
		synchronized (inventory) {
			for (Map.Entry<Integer, Integer> e : out.entrySet())
				inventory.get(e.getKey())[0] -= e.getValue();
		}
		r.cash = new Cash[] { cash(out) };
		int total = out.entrySet().stream().mapToInt(e -> e.getKey() * e.getValue()).sum();
		step(() -> {
			status(5, 0);
			status(19, total);
			end();
		});
		return r;
	}

	private static Map<Integer, Integer> pieces(BrueBoxServiceStub.DenominationType[] denoms, ReleaseAllResponseData r) throws Exception {
		on();
		if (operation != null) {
			r.rc = 11;
			r.ex = "busy with " + operation;
			return null;
		}
		Map<Integer, Integer> out = new TreeMap<>();
		synchronized (inventory) {
			for (BrueBoxServiceStub.DenominationType d : denoms) {
				int fv = d.getFv().intValue(), n = d.getPiece().intValue();
				int[] have = inventory.get(fv);
				if (have == null || n < 0 || have[0] < out.getOrDefault(fv, 0) + n) {
					r.rc = 10;
					r.ex = "not enough pieces of " + fv;
					return null;
				}
				out.merge(fv, n, Integer::sum);
			}
		}
		return out;
	}

	public static GloryDisableDenomResponse DisableDenom(String model) throws Exception {
		on();
		denominationsEnabled = false;
		GloryDisableDenomResponse r = new GloryDisableDenomResponse();
		synchronized (inventory) {
			r.cash = new Cash[] { cash(4, false) };
		}
		return r;
	}

	public static GloryEnableDenomResponse EnableDenom() throws Exception {
		on();
		denominationsEnabled = true;
		GloryEnableDenomResponse r = new GloryEnableDenomResponse();
		synchronized (inventory) {
			r.cash = new Cash[] { cash(4, false) };
		}
		return r;
	}

	public static UpdateManualTotalBalanceData UpdateBalance(int amt) throws Exception {
		on();
		manualBalance = amt;
		logger.info("Cash machine manual balance " + manualBalance);
		return new UpdateManualTotalBalanceData();
	}

	/**
	 * Unlocks the cassette of unit "1" (notes) or "2" (coins): it is taken out, emptied and put back CASSETTE_MS later
	 * (a note cassette tells its serial).
	 */
	public static UnlockUnitResponseData UnlockUnit(String unit) throws Exception {
		UnlockUnitResponseData r = new UnlockUnitResponseData();
		on();
		if (!"1".equals(unit) && !"2".equals(unit)) {
			r.rc = 40;
			r.ex = "no unit " + unit;
			return r;
		}
		boolean notes = "1".equals(unit);
		step(() -> {
			callback.sendEventRemoved(unit);
			synchronized (inventory) {
				for (Map.Entry<Integer, int[]> e : inventory.entrySet())
					if (e.getKey() >= 500 == notes)
						e.getValue()[1] = 0;
			}
		});
		machine.schedule(() -> {
			callback.sendEventCassetteInserted(notes ? String.format("CS%06d", ++cassetteSerial) : "-1");
			status(1, 0);
		}, CASSETTE_MS, TimeUnit.MILLISECONDS);
		return r;
	}

	/** 1 reboots the machine: status "6" while it restarts and "1" once it is up, before it answers; 0 shuts it down. */
	public static RebootResponseData PowerControl(int mode) throws Exception {
		on();
		RebootResponseData r = new RebootResponseData();
		if (mode == 0) {
			poweredOn = false;
			return r;
		}
		callback.sendStatusChange("6");
		Thread.sleep(3 * STEP_MS);
		callback.sendStatusChange("1");
		return r;
	}

	// ---- machine helpers

	private static void on() throws Exception {
		if (machine == null || !socketOpen)
			throw new Exception("cash machine not connected");
		if (!poweredOn)
			throw new Exception("cash machine switched off");
	}

	private static synchronized int start(String op) throws Exception {
		on();
		if (operation != null)
			return 11;
		operation = op;
		runs++;
		cancelled = false;
		deposited = 0;
		return 0;
	}

	private static void end() {
		operation = null;
		status(1, 0);
	}

	private static void step(Runnable r) {
		machine.schedule(r, STEP_MS, TimeUnit.MILLISECONDS);
	}

	/** r after ms, unless the operation that was started as run has been cancelled or followed by another. */
	private static void during(int run, long ms, Runnable r) {
		machine.schedule(() -> {
			if (run == runs && !cancelled)
				r.run();
		}, ms, TimeUnit.MILLISECONDS);
	}

	private static void status(int status, int amount) {
		AsyncStatusData s = new AsyncStatusData();
		s.status = Integer.toString(status);
		s.amount = Integer.toString(amount);
		s.error = "0";
		callback.sendAsyncStatus(s);
	}

	/** The notes the customer hands in for amt: amt rounded up to whole 5-euro notes, largest notes first. */
	private static List<Integer> customerPays(int amt) {
		int rest = (amt + 499) / 500 * 500;
		List<Integer> notes = new ArrayList<>();
		for (int n : NOTES)
			while (rest >= n) {
				notes.add(n);
				rest -= n;
			}
		return notes;
	}

	/** Takes amt out of the pieces that can be given out, largest first; null (nothing taken) if it cannot. */
	private static Map<Integer, Integer> take(int amt) {
		synchronized (inventory) {
			Map<Integer, Integer> out = new TreeMap<>();
			int rest = amt;
			for (int i = FACE_VALUES.length - 1; i >= 0 && rest > 0; i--) {
				int fv = FACE_VALUES[i];
				int n = Math.min(rest / fv, inventory.get(fv)[0]);
				if (n > 0) {
					out.put(fv, n);
					rest -= n * fv;
				}
			}
			if (rest != 0)
				return null;
			for (Map.Entry<Integer, Integer> e : out.entrySet())
				inventory.get(e.getKey())[0] -= e.getValue();
			return out;
		}
	}
}
