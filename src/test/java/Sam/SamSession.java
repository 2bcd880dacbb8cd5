package Sam;

import static org.junit.jupiter.api.Assertions.fail;

import dbconnpool.DBConnectionPool;
import monitor.MonitorNotificationClient;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.ElvisLogger;

/**
 * Test helper: one Sam_2 driven as the GUI drives it, through its own queue and dispatch, with the YB
 * stand-in on the database of db/create.sh as back end. It collects the frames SAM sends (to the GUI and,
 * through the GUI, to JHIM and the promotion engine), answers yes/no questions as {@link #yes} says and closes
 * information dialogs.
 */
final class SamSession extends GuiSession implements AutoCloseable {
	static {
		SamMain.logger = new ElvisLogger("SAM");
		SamMain.loadSamConfig("sam.properties", null);
		try {
			SamMain.pgPool = new DBConnectionPool();
			BaseElvis.yb_i = new yb.YbStandIn();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		SamMain.monitorNotification = new MonitorNotificationClient();
	}

	/** How many of the next yes/no questions get YES; the others get NO. */
	volatile int yes = 0;
	/** JHIM has announced itself (see {@link #withJhim}). */
	private volatile boolean jhim = false;

	SamSession() throws Exception {
		sam = new Sam_2(null) {
			@Override
			public void sendMessageJs(String json) {
				frames.add(json);
				if (json.contains("\"Command\":\"YES_OR_NO\""))
					gui("GENERIC_INPUT", "\"Val\":\"" + (yes-- > 0 ? "YES" : "NO") + "\"");
				else if (json.contains("\"Command\":\"INFO_DIALOG_OPEN\""))
					gui("GENERIC_INPUT", "\"Callback\":\"INFO_DIALOG_CLOSE\"");
				else if (jhim && json.contains("\"Object\":\"Lock\",\"Method\":\"get\""))
					myQ.offer("{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"GetLock\",\"Object\":\"Lock\",\"Method\":\"LockResp\",\"Sync\":1,\"parms\":{\"green\":1}}");
				else
					try {
						toEngine(json);
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
			}
		};
		sam.start();
	}

	/**
	 * From now on SAM works with JHIM, as after JHIM's Lock.jhimConnected: its requests go to JHIM (they are
	 * collected here) and JHIM grants each lock it asks for.
	 */
	SamSession withJhim() throws InterruptedException {
		idle();
		jhim = true;
		sam.setNoJhim(false);
		return this;
	}

	/** A session with the operator signed on (the cashier leaves the initial declaration open). */
	static SamSession signedOn(String operator, String password) throws Exception {
		SamSession s = new SamSession();
		s.send("LOGIN", "{\"operator\":\"" + operator + "\",\"operator_pw\":\"" + password
				+ "\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}");
		s.next("SET_FUNC");
		return s;
	}

	static SamSession cashier() throws Exception {
		return signedOn("cassa1", "1234");
	}

	void send(String command) {
		send(command, "{}");
	}

	/** A GUI answer to a dialog: GENERIC_INPUT with the callback and parms. */
	void answer(String callback, String parms) {
		gui("GENERIC_INPUT", "\"Callback\":\"" + callback + "\",\"parms\":" + parms);
	}

	/** Whether a frame after the last one returned contains the text, once the queue is empty. */
	synchronized boolean sentSince(String text) throws Exception {
		idle();
		return frames.subList(seen, frames.size()).stream().anyMatch(f -> f.contains(text));
	}

	/** Waits until the session is idle and skips the frames it has sent so far. */
	synchronized void drain() throws InterruptedException {
		idle();
		seen = frames.size();
	}

	/** First column of the first row of a query with bound values, or null. */
	static String query(String sql, Object... values) {
		String r = DbAccessByNick.queryJson(sql, values);
		if (!BaseElvis.isQueryResultOk(r) || r.equals("SQL ERROR"))
			return null;
		com.google.gson.JsonObject row = BaseElvis.gson.fromJson(r, com.google.gson.JsonArray.class).get(0).getAsJsonObject();
		com.google.gson.JsonElement v = row.entrySet().iterator().next().getValue();
		return v.isJsonNull() ? null : v.getAsString();
	}

	/** An INSERT/UPDATE/DELETE with bound values on the test database. */
	static int update(String sql, Object... values) {
		return DbAccessByNick.update(sql, values);
	}

	/**
	 * Sells the codes and pays them in cash (cents given) to the end of the sale; its transaction number, once
	 * the back end has moved the sale's records into rdb_log. The sale starts in a later second than the sign-on,
	 * as at a till: the sign-on header has the same number, and a sale is found again by its number and second.
	 */
	int paidSale(String cash, String... codes) throws Exception {
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		for (String code : codes)
			sell(code);
		int xact = payCash(cash);
		if (logged(xact, 0, "n0_xact_no") == null)
			fail("sale " + xact + " not in rdb_log");
		return xact;
	}

	/** Pays the open sale in cash (cents given, negative for a refund) to its end; its transaction number. */
	int payCash(String cash) throws Exception {
		int xact = tender("{\"TndId\":\"1\",\"TndAmt\":\"" + cash + "\"}");
		next("PAYMENT_DIALOG_CLOSE");
		idle();
		return xact;
	}

	/**
	 * The field of the transaction's header of that type (0 sale, 1 initial declaration, 4 pickup, 8 sign-off,
	 * 12 paid in, 25 void of a previous sale, 61 Z read) of till 1 in rdb_log; several give their values joined by ",".
	 */
	static String logged(int xact, int type, String field) throws InterruptedException {
		return moved("SELECT string_agg(row_to_json(h)::jsonb ->> lower(?), ',') FROM public.rdb_log h WHERE h.n0_terminal_no = 1 "
				+ "AND h.n0_xact_no = ? AND h.n0_trans_type = ?", field, xact, type);
	}

	/** The field of the transaction's records of till 1 in the log table (rdb_log_tender …), in their sequence, joined by ",". */
	static String logged(String table, int xact, String field) throws InterruptedException {
		return moved("SELECT string_agg(r ->> lower(?), ',' ORDER BY (r ->> 'n0_sequence_no')::int) FROM (SELECT row_to_json(t)::jsonb AS r "
				+ "FROM public." + table + " t WHERE t.n0_terminal_no = 1 AND t.n0_xact_no = ?) l", field, xact);
	}

	/** The query's value once it has one: the YB stand-in moves SAM's records from db_offlog every half second. Null after 5 s. */
	static String moved(String sql, Object... values) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		String value;
		while ((value = query(sql, values)) == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		return value;
	}

	@Override
	public void close() throws InterruptedException {
		sam._stop();
		sam.join(10000);
		closeEngine();
	}
}
