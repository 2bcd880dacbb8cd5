/*
 * Stand-in for the cash recycler's driver (gunnebo.service.GunneboService, in the maker's jar, not served
 * by any registry), which in the shop speaks a serial protocol to the device. The protocol is not known
 * here, so this class is the device: it keeps the pieces by denomination in its locations (S inside,
 * recycled; A front and B rear cassettes; F not dispensable), the escrow of the running deposit, the
 * operator session and the covers, and answers from them. Each deposit() is the customer putting in one
 * 10-euro note (at most one every -Dstubs.gunnebo.noteMs ms, 0 by default), each depositForRecharge the
 * notes of cassette A put back in; getDeposit takes the escrow in; dispense gives out from the escrow
 * first, then from S.
 * status()[1] is the status word peldeTra.BitStatus decodes (bit 0 safe open, 2 deposit active,
 * 12 urgent message pending). Amounts are in cents.
 * Only the members jhim.Gunnebo calls are here.
 */
package gunnebo.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

public class GunneboService {
	private static final int[] COINS = { 1, 2, 5, 10, 20, 50, 100, 200 };
	private static final int[] NOTES = { 500, 1000, 2000, 5000 };
	private static final int FILL = 10, LOW = 3, CUSTOMER_NOTE = 1000;
	private static final long COVER_MS = 3000;

	/** The device's status line: an urgent message for the operator, "" when none. */
	public static class StatusLine {
		public String urgentMessage = "";
	}

	/** The counted contents by location ("S", "A", "B", "F"): pieces by face value. */
	public static class Inventory {
		public Map<String, Counter> _counters = new TreeMap<>();
	}

	public static class Counter {
		String location;
		String currency = "EUR";
		Map<String, Integer> amounts = new TreeMap<>();
	}

	public final StatusLine gsl = new StatusLine();
	public Inventory _inventory = new Inventory();

	private final Map<String, TreeMap<Integer, Integer>> locations = new TreeMap<>();
	private final TreeMap<Integer, Integer> escrow = new TreeMap<>();
	private final Deque<String> messages = new ArrayDeque<>();
	private final int[] cassetteState = new int[3];
	private String operator;
	private boolean terminated;
	private volatile long coverOpenUntil;
	/** When the customer of the running deposit began or put the last note in; 0 before the deposit. */
	private long customerSince;

	public GunneboService(String connection, String serialPath) {
		for (String l : new String[] { "S", "A", "B", "F" })
			locations.put(l, new TreeMap<>());
		for (int c : COINS)
			locations.get("S").put(c, FILL * 2);
		for (int n : NOTES)
			locations.get("S").put(n, FILL);
	}

	public synchronized boolean logIn(String user) {
		operator = user;
		return !terminated;
	}

	public synchronized boolean logOut() {
		operator = null;
		customerSince = 0; // the operation ends: the next deposit's customer begins anew
		return !terminated;
	}

	public synchronized void terminate() {
		terminated = true;
	}

	/** {result (0 ok, -1 device gone), status word}. */
	public synchronized int[] status() {
		if (terminated)
			return new int[] { -1, 0 };
		int bits = 0;
		if (System.currentTimeMillis() < coverOpenUntil || cassetteState[1] != 0 || cassetteState[2] != 0 || cassetteState[0] != 0)
			bits |= 1;
		if (!escrow.isEmpty())
			bits |= 1 << 2;
		if (!gsl.urgentMessage.isEmpty())
			bits |= 1 << 12;
		return new int[] { 0, bits };
	}

	/** {status word, escrow, inside, front cassette, rear cassette}, for a logged-in operator. */
	public synchronized int[] FullStatus() {
		if (operator == null || terminated)
			return null;
		return new int[] { status()[1], total(escrow), total(locations.get("S")), total(locations.get("A")), total(locations.get("B")) };
	}

	/** The next message for the operator, "" when there is none. */
	public synchronized String Message() {
		return messages.isEmpty() ? "" : messages.poll();
	}

	/** The customer puts in one more note, noteMs after the deposit began or the last note; the escrow total so far. */
	public synchronized int deposit() {
		if (terminated)
			return -1;
		long now = System.currentTimeMillis();
		if (customerSince == 0)
			customerSince = now;
		if (now - customerSince >= Long.getLong("stubs.gunnebo.noteMs", 0)) {
			escrow.merge(CUSTOMER_NOTE, 1, Integer::sum);
			customerSince = now;
		}
		return total(escrow);
	}

	/** A recharge from the cassette: the notes of the front cassette (A) go to the escrow; the escrow total. */
	public synchronized int depositForRecharge() {
		if (terminated)
			return -1;
		locations.get("A").forEach((fv, n) -> escrow.merge(fv, n, Integer::sum));
		locations.get("A").clear();
		return total(escrow);
	}

	/** Takes the escrow in (to S); the amount taken, 0 when nothing was deposited. */
	public synchronized int getDeposit(int amt, int xactType) {
		int taken = total(escrow);
		escrow.forEach((fv, n) -> locations.get("S").merge(fv, n, Integer::sum));
		escrow.clear();
		return taken;
	}

	/** Gives amt out, from the escrow first, then from S; false (nothing given) when it cannot. */
	public synchronized boolean dispense(int amt, String[] currency, int xactType) {
		if (operator == null || terminated)
			return false;
		TreeMap<Integer, Integer> from = new TreeMap<>(locations.get("S"));
		escrow.forEach((fv, n) -> from.merge(fv, n, Integer::sum));
		int rest = amt;
		Map<Integer, Integer> out = new TreeMap<>();
		for (int fv : from.descendingKeySet()) {
			int n = Math.min(rest / fv, from.get(fv));
			if (n > 0) {
				out.put(fv, n);
				rest -= n * fv;
			}
		}
		if (rest != 0) {
			gsl.urgentMessage = String.format("Resto non erogabile: %d,%02d", amt / 100, amt % 100);
			return false;
		}
		for (Map.Entry<Integer, Integer> e : out.entrySet()) {
			int fromEscrow = Math.min(e.getValue(), escrow.getOrDefault(e.getKey(), 0));
			if (fromEscrow > 0 && escrow.merge(e.getKey(), -fromEscrow, Integer::sum) == 0)
				escrow.remove(e.getKey());
			int left = locations.get("S").merge(e.getKey(), fromEscrow - e.getValue(), Integer::sum);
			if (left < LOW && e.getValue() > fromEscrow)
				messages.add(String.format("Taglio da %d,%02d in esaurimento (%d pezzi)", e.getKey() / 100, e.getKey() % 100, left));
		}
		return true;
	}

	/** Counts the contents into _inventory. */
	public synchronized boolean inventory() {
		if (operator == null || terminated)
			return false;
		Inventory inv = new Inventory();
		for (Map.Entry<String, TreeMap<Integer, Integer>> l : locations.entrySet()) {
			Counter c = new Counter();
			c.location = l.getKey();
			l.getValue().forEach((fv, n) -> c.amounts.put(Integer.toString(fv), n));
			inv._counters.put(l.getKey() + "-EUR", c);
		}
		_inventory = inv;
		return true;
	}

	/** Moves the notes of S to the front cassette 0 or 1 (A) or the rear one 2 (B): mode 0 all, otherwise those above the fill. */
	public synchronized boolean noteTransfer(int cassette, int mode) {
		if (operator == null || terminated || cassette < 0 || cassette > 2)
			return false;
		TreeMap<Integer, Integer> to = locations.get(cassette == 2 ? "B" : "A");
		for (int fv : NOTES) {
			int have = locations.get("S").getOrDefault(fv, 0);
			int n = mode == 0 ? have : Math.max(0, have - FILL);
			locations.get("S").put(fv, have - n);
			to.merge(fv, n, Integer::sum);
		}
		return true;
	}

	/** Unlocks a cover; the operator closes it again after a few seconds. */
	public synchronized boolean OpenCover(int coverId) {
		if (operator == null || terminated)
			return false;
		coverOpenUntil = System.currentTimeMillis() + COVER_MS;
		return true;
	}

	/** Sets the state of cassette location 0..2 (0 locked in place, otherwise unlocked). */
	public synchronized boolean SetCassetteState(int location, int state) {
		if (operator == null || terminated || location < 0 || location >= cassetteState.length)
			return false;
		cassetteState[location] = state;
		return true;
	}

	private static int total(Map<Integer, Integer> pieces) {
		return pieces.entrySet().stream().mapToInt(e -> e.getKey() * e.getValue()).sum();
	}
}
