// Stand-in for the back end YB (another program, not in this code base): it serves
// YB_Interface.YB_Interface_2 over RMI on this machine and answers the commands SAM sends through
// zenvifen.SendYB from the PostgreSQL database Elvis. The central server YB would reach for the
// remote commands (999/1000/1008/1009/10002) is this same database; the GOLD document and customer
// service (1018/1019/1022) cannot be reached here and is answered as unreachable. As the back end does,
// it moves each transaction-log record of public.db_offlog into its rdb_log* table.
package yb;

import YB_Interface.YB_Interface_2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dbconnpool.DBConnectionPool;
import dbconnpool.DbManager;
import Sam.SamMain;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.http.HttpRequest;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YbStandIn extends UnicastRemoteObject implements YB_Interface_2 {

	private static final long serialVersionUID = 1L;

	private final DBConnectionPool pool;
	private final DbManager dbManager = new DbManager();

	/** Moves the records SAM writes into db_offlog itself (SendYB.writeObteVan) every half second. */
	private static ScheduledExecutorService mover;
	/** Columns (lower case) and their types of each rdb_log* table, read once from the catalogue. */
	private static Map<String, Map<String, String>> logTables;

	/**
	 * Works on SAM's pool (SamMain.pgPool, which DbAccessByNick's helpers use); opens it when unset. Starts
	 * moving the transaction log, once per program.
	 */
	public YbStandIn() throws RemoteException {
		if (SamMain.pgPool == null) {
			SamMain.pgPool = new DBConnectionPool();
		}
		pool = SamMain.pgPool;
		synchronized (YbStandIn.class) {
			if (mover == null) {
				mover = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "YB log mover");
					t.setDaemon(true);
					return t;
				});
				mover.scheduleWithFixedDelay(YbStandIn::moveLogRecords, 0, 500, TimeUnit.MILLISECONDS);
			}
		}
	}

	@Override
	public String rmicall(int command, Object text) {
		switch (command) {
		case 999: // timeout of the remote queries, in seconds
			dbManager.setTimeoutForRemoteQuery(Integer.parseInt(String.valueOf(text).trim()));
			return "DONE";
		case 1000: // remote free query
		case 1001:
			return dbManager.freeQuery((String) text, pool);
		case 1002:
		case 1009: // remote fast query
			return dbManager.freeQueryFast((String) text, pool);
		case 1003:
		case 1008: // remote JSON-array query
			return dbManager.freeQueryJsonArray((String) text, pool);
		case 1005: // network status: whether the central server (this database) answers
			return "1".equals(dbManager.freeQueryFast("SELECT 1", pool)) ? "ONLINE" : "OFFLINE";
		case 10001: // statement by nickname
		case 10002: // statement by nickname, remote
			return queryByNick((DbAccessByNick) text);
		case 1018: // GOLD delivery document: the GOLD service is not running here
			return "-1";
		case 1019: // GOLD customer search
		case 1022: // GOLD customer by id
			return " NO RECORD FOUND";
		case 207: // alert record (Defines.CMD_RDB_LOG_ALERT), kept with the transaction log
			return writeLogRecord(String.valueOf(text));
		case 20000: // transaction-log record
			String done = writeLogRecord(String.valueOf(text));
			moveLogRecords();
			return done;
		case 1500: // an outside service's HTTP request sent for the till (Defines.CMD_HTTP_REQUEST)
			return ((HttpRequest) text).execute();
		default:
			return "SQL ERROR";
		}
	}

	/**
	 * Stores the record in public.db_offlog under the terminal number the record carries, as
	 * SendYB.writeObteVan does under the session's device id.
	 */
	private String writeLogRecord(String record) {
		int clientId = 0;
		try {
			JsonElement e = JsonParser.parseString(record);
			if (e.isJsonObject()) {
				for (Map.Entry<String, JsonElement> f : ((JsonObject) e).entrySet()) {
					if (f.getKey().equalsIgnoreCase("n0_terminal_no") && !f.getValue().isJsonNull()) {
						clientId = Integer.parseInt(f.getValue().getAsString().trim());
					}
				}
			}
		} catch (RuntimeException ex) {
			// not JSON or no number: stored under client 0
		}
		return DbAccessByNick.update("INSERT INTO public.db_offlog (n0_client_id, js_log_record) VALUES (?, ?)",
				clientId, record) < 0 ? "SQL ERROR" : "done";
	}

	/**
	 * Moves each record of public.db_offlog into the rdb_log* table it belongs to and removes it from
	 * db_offlog: the table whose columns hold every field of the record (the one with the fewest columns when
	 * several do). A record no table holds (an alert), or that its table refuses, stays.
	 */
	static synchronized void moveLogRecords() {
		try {
			String rows = DbAccessByNick.queryJson("SELECT ctid::text AS id, js_log_record AS record FROM public.db_offlog");
			if (BaseElvis.isQueryResultOk(rows) && logTables() != null) {
				for (JsonElement row : JsonParser.parseString(rows).getAsJsonArray()) {
					JsonObject r = row.getAsJsonObject();
					moveLogRecord(r.get("id").getAsString(), r.get("record").getAsString());
				}
			}
		} catch (RuntimeException e) {
			BaseElvis.logger.warning("Transaction log not moved: " + e);
		}
	}

	private static Map<String, Map<String, String>> logTables() {
		if (logTables == null) {
			String found = DbAccessByNick.queryJson("SELECT table_schema || '.' || table_name AS tbl, column_name AS col, data_type AS type "
					+ "FROM information_schema.columns WHERE table_name LIKE ?", "rdb\\_log%");
			if (BaseElvis.isQueryResultOk(found)) {
				Map<String, Map<String, String>> tables = new HashMap<>();
				for (JsonElement e : JsonParser.parseString(found).getAsJsonArray()) {
					JsonObject c = e.getAsJsonObject();
					tables.computeIfAbsent(c.get("tbl").getAsString(), t -> new HashMap<>()).put(c.get("col").getAsString(), c.get("type").getAsString());
				}
				logTables = tables;
			}
		}
		return logTables;
	}

	/** Inserts the record (a JSON object whose fields are the columns) into its table and deletes it, in one statement. */
	private static void moveLogRecord(String id, String record) {
		Map<String, JsonElement> fields = new LinkedHashMap<>();
		try {
			for (Map.Entry<String, JsonElement> f : JsonParser.parseString(record).getAsJsonObject().entrySet()) {
				fields.put(f.getKey().toLowerCase(), f.getValue());
			}
		} catch (RuntimeException e) {
			return; // not a JSON object: no table holds it
		}
		String table = null;
		for (Map.Entry<String, Map<String, String>> t : logTables.entrySet()) {
			if (t.getValue().keySet().containsAll(fields.keySet()) && (table == null || t.getValue().size() < logTables.get(table).size())) {
				table = t.getKey();
			}
		}
		if (table == null || fields.isEmpty()) {
			return; // an empty record would fit any table
		}
		List<String> names = new ArrayList<>();
		List<String> casts = new ArrayList<>();
		List<Object> values = new ArrayList<>(List.of(id, record));
		for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
			names.add(f.getKey());
			casts.add("CAST(? AS " + logTables.get(table).get(f.getKey()) + ")");
			values.add(columnValue(f.getValue()));
		}
		DbAccessByNick.update("WITH moved AS (DELETE FROM public.db_offlog WHERE ctid = ?::tid AND js_log_record = ? RETURNING 1) INSERT INTO "
				+ table + " (" + String.join(", ", names) + ") SELECT " + String.join(", ", casts) + " FROM moved", values.toArray());
	}

	/**
	 * A field's value as text for its column. TransactionManager writes the values as SQL literals: a quoted
	 * one is its text ('it''s' is it's), null is NULL. Other values stand as they are; an object as its JSON.
	 */
	private static String columnValue(JsonElement v) {
		if (v.isJsonNull()) {
			return null;
		}
		if (!v.isJsonPrimitive()) {
			return v.toString();
		}
		String s = v.getAsString();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
			return s.substring(1, s.length() - 1).replace("''", "'");
		}
		return s.equalsIgnoreCase("null") ? null : s;
	}

	/** :name, but not the :: of a cast. */
	private static final Pattern PARAM = Pattern.compile("(?<!:):([a-z_][a-z_0-9]*)");

	/**
	 * Runs the statement that system.db_operations holds for "entity.operation"; each :name in it
	 * takes the value of that name from the parameter map. The rows come back as a JSON array, as
	 * command 1003 returns them.
	 */
	private String queryByNick(DbAccessByNick dbn) {
		String[] nick = dbn.szNickName.split("\\.", 2);
		String found = DbAccessByNick.queryJson("SELECT sz_statement FROM system.db_operations WHERE sz_entity_name = ? AND sz_op_name = ?",
				nick[0], nick.length > 1 ? nick[1] : "");
		if (!BaseElvis.isQueryResultOk(found)) {
			return found == null ? " NO RECORD FOUND" : found;
		}
		String stmt = JsonParser.parseString(found).getAsJsonArray().get(0).getAsJsonObject().get("sz_statement").getAsString();
		List<Object> values = new ArrayList<>();
		Matcher m = PARAM.matcher(stmt);
		StringBuilder sql = new StringBuilder();
		while (m.find()) {
			values.add(dbn.paramValuesMap.get(m.group(1)));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		String rows = DbAccessByNick.queryJson(sql.toString(), values.toArray());
		return rows == null ? " NO RECORD FOUND" : rows;
	}

	/** Creates an RMI registry on the port and binds a stand-in on the database under YB_Interface_2.RMI_NAME. */
	public static Registry start(int port) throws RemoteException {
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind(RMI_NAME, new YbStandIn());
		return registry;
	}

	/** Argument: the registry port (default 1099). Runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
		start(port);
		BaseElvis.logger.info("YB stand-in bound as " + RMI_NAME + " on registry port " + port);
		Thread.currentThread().join();
	}
}
