package Sam;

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

	/** Sells the code and waits for its PLU frame. */
	void sell(String code) throws Exception {
		gui("LOOKUP", "\"Val\":\"" + code + "\"");
		next("PLU");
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
	 * The field of the transaction's header record of that type (0 sale, 1 initial declaration, 7 sign-on,
	 * 8 sign-off, 61 Z read) as YB command 20000 stored it; several records give their values joined by ",".
	 */
	static String logged(int xact, int type, String field) {
		return query("SELECT string_agg(js_log_record::jsonb ->> ?, ',') FROM public.db_offlog WHERE n0_client_id = 1 "
				+ "AND js_log_record::jsonb ->> 'N0_XACT_NO' = ? AND js_log_record::jsonb ->> 'N0_TRANS_TYPE' = ?", field, "" + xact, "" + type);
	}

	@Override
	public void close() throws InterruptedException {
		sam._stop();
		sam.join(10000);
		closeEngine();
	}
}
