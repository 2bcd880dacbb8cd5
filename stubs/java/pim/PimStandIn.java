// Stand-in for the promotion engine (PIM), another program that SAM reaches through the till's front end:
// a web-socket server (port 2005, or its argument) that keeps each till's transaction from the frames
// SAM's Sam.HandlePromo sends (Destination PIM, Object Pim, Method = the event), evaluates the rows of
// promodef.action that apply to it and answers with frames for HandlePromo's handlers (Reward, VoidRewards,
// ApplyRwdDone, SyncTotalDone, TenderDone, ComboDone, Error). It knows the discounts on the total or on an
// item, in percent (reward 309, 329, 339: rounded half up, up, down) or as an amount (310), triggered by
// the till (TERM_ID, SAM's hand total discount), a voucher or card code (VOUCHER) or an item (ITEM), for
// every customer or for card holders, with the transaction-amount condition (TRG_XACT_AMT); and the
// fidelity service's digital coupons: those to ask it for (319, a reward of no amount) and one redeemed (322,
// its value, which SAM pays as a tender, not as a discount); other rows are not evaluated. One connection is one till.
package pim;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import Sam.SamMain;
import dbconnpool.DBConnectionPool;
import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.ElvisLogger;
import zenvifen.MainElvis;

public class PimStandIn extends MainElvis {

	public static final int PORT = 2005;

	/** A line of the transaction, as the last ITEM or MODIFIER frame gave it. */
	static class Line {
		String code;
		int qty, price, discount;
		boolean voided;

		int amount() {
			return voided ? 0 : price * qty - discount;
		}
	}

	/** The columns of a promodef.action row the engine evaluates. */
	static class Action {
		int n0_id, n0_reward_id, n0_reward_value, n0_condition_value, n0_condition_max_value;
		String sz_trigger_code_type, sz_trigger_code, sz_apply_on, sz_apply_on_code, sz_condition_type, sz_condition_operator,
				sz_customer_type, dt_date_start, dt_date_end;
	}

	private int company, logo, store, device;
	private final Map<Integer, Line> lines = new TreeMap<>();
	private final Set<String> vouchers = new HashSet<>();
	private String card;
	/** The rewards granted so far: by line (0 = the total), promo id to amount (negative cents). */
	private Map<Integer, Map<Integer, Integer>> granted = new TreeMap<>();

	public PimStandIn(JettyWebSocket socket) {
		super("PIM", BaseElvis.logger, socket);
	}

	/**
	 * The engine is a program of its own: its connections are not among the sessions of the program that
	 * serves them (WsServer.MainElvisTable, which SAM's monitor reports when both share a JVM, as in the tests).
	 */
	@Override
	public void run() {
		WsServer.MainElvisTable.values().remove(this);
		super.run();
	}

	@Override
	public void parse(String json) {
		JsonObject frame = JsonParser.parseString(json).getAsJsonObject();
		String event = text(frame, "Method");
		JsonObject p = frame.has("parms") && frame.get("parms").isJsonObject() ? frame.getAsJsonObject("parms") : new JsonObject();
		switch (event) {
		case "BEGIN_XACT":
			clear();
			company = num(p, "company");
			logo = num(p, "logo");
			store = num(p, "store");
			device = num(p, "device");
			return;
		case "ITEM":
		case "MODIFIER":
			Line l = lines.computeIfAbsent(num(p, "entry"), k -> new Line());
			l.code = text(p, "code");
			l.qty = num(p, "qty");
			l.price = num(p, "price");
			l.discount = num(p, "discount");
			l.voided = p.has("voided") && p.get("voided").getAsBoolean();
			break;
		case "VOUCHER":
			vouchers.add(text(p, "code"));
			if (evaluate(false).stream().noneMatch(a -> "VOUCHER".equals(a.sz_trigger_code_type) && text(p, "code").equals(a.sz_trigger_code))) {
				answer("Error", "descr", "no promotion for " + text(p, "code"));
				return;
			}
			break;
		case "CUSTOMER":
			card = text(p, "card");
			break;
		case "VOID_CUSTOMER":
			card = null;
			break;
		case "TENDER":
		case "VOID_TENDER":
			evaluate(true);
			answer("TenderDone");
			return;
		case "SYNC_TOTAL":
			evaluate(true);
			answer("SyncTotalDone");
			return;
		case "SYNC_COMBO":
			answer("ComboDone");
			return;
		case "END_XACT":
		case "VOID_XACT":
			clear();
			return;
		default:
			answer("Error", "descr", "unknown event " + event);
			return;
		}
		evaluate(true);
		answer("ApplyRwdDone");
	}

	private void clear() {
		lines.clear();
		vouchers.clear();
		card = null;
		granted.clear();
	}

	/**
	 * Grants the rewards of the rows that apply to the transaction now: first those on items, then those
	 * on the total, each on what the previous ones left. With send, the lines whose rewards changed get
	 * theirs anew (VoidRewards, then a Reward each). Returns the rows that gave a reward.
	 */
	private List<Action> evaluate(boolean send) {
		List<Action> applied = new ArrayList<>();
		Map<Integer, Map<Integer, Integer>> now = new TreeMap<>();
		List<Action> rows = rows();
		for (Action a : rows)
			if ("ITEM".equalsIgnoreCase(a.sz_apply_on) && triggered(a, transactionAmount(now)))
				for (Map.Entry<Integer, Line> e : lines.entrySet())
					if (!e.getValue().voided && e.getValue().code.equals(a.sz_apply_on_code)
							&& grant(now, e.getKey(), a, e.getValue().amount() + rewards(now, e.getKey())))
						applied.add(a);
		for (Action a : rows)
			if ("TOTAL".equalsIgnoreCase(a.sz_apply_on) && triggered(a, transactionAmount(now)) && grant(now, 0, a, transactionAmount(now)))
				applied.add(a);
		if (send) {
			Set<Integer> entries = new HashSet<>(granted.keySet());
			entries.addAll(now.keySet());
			for (int entry : entries) {
				Map<Integer, Integer> before = granted.get(entry), after = now.get(entry);
				if (after != null && after.equals(before))
					continue;
				if (before != null)
					answer("VoidRewards", "entry", entry);
				if (after != null)
					for (Map.Entry<Integer, Integer> r : after.entrySet())
						answer("Reward", "entry", entry, "promoId", r.getKey(), "amount", r.getValue(), "itemRow", entry);
			}
			granted = now;
		}
		return applied;
	}

	/** The lines' amounts less the rewards granted so far. */
	private int transactionAmount(Map<Integer, Map<Integer, Integer>> now) {
		int sum = 0;
		for (Map.Entry<Integer, Line> e : lines.entrySet())
			sum += e.getValue().amount();
		for (int entry : now.keySet())
			sum += rewards(now, entry);
		return sum;
	}

	private static int rewards(Map<Integer, Map<Integer, Integer>> now, int entry) {
		return now.getOrDefault(entry, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
	}

	private boolean triggered(Action a, int amount) {
		String type = a.sz_trigger_code_type == null ? "" : a.sz_trigger_code_type.toUpperCase();
		boolean trigger;
		switch (type) {
		case "TERM_ID":
			trigger = String.valueOf(device).equals(a.sz_trigger_code);
			break;
		case "VOUCHER":
			trigger = vouchers.contains(a.sz_trigger_code);
			break;
		case "ITEM":
			trigger = lines.values().stream().anyMatch(l -> !l.voided && l.code.equals(a.sz_trigger_code));
			break;
		default:
			trigger = false;
		}
		boolean customer = a.sz_customer_type == null || "ALL".equalsIgnoreCase(a.sz_customer_type) || card != null;
		return trigger && customer && (!"TRG_XACT_AMT".equalsIgnoreCase(a.sz_condition_type) || condition(a, amount));
	}

	private static boolean condition(Action a, int amount) {
		if (a.n0_condition_max_value > 0 && amount > a.n0_condition_max_value)
			return false;
		int v = a.n0_condition_value;
		switch (a.sz_condition_operator == null ? ">=" : a.sz_condition_operator.trim()) {
		case ">":
			return amount > v;
		case "=":
			return amount == v;
		case "<":
			return amount < v;
		case "<=":
			return amount <= v;
		default:
			return amount >= v;
		}
	}

	/** The reward of row a on an amount, into line entry; false when it gives nothing. */
	private static boolean grant(Map<Integer, Map<Integer, Integer>> now, int entry, Action a, int amount) {
		float perc = (float) amount * a.n0_reward_value / 100;
		int off;
		switch (a.n0_reward_id) {
		case 309:
			off = Math.round(perc);
			break;
		case 329:
			off = (int) Math.ceil(perc);
			break;
		case 339:
			off = (int) Math.floor(perc);
			break;
		case 310:
		case 322:
			off = Math.min(a.n0_reward_value, amount);
			break;
		case 319:
			now.computeIfAbsent(entry, k -> new TreeMap<>()).merge(a.n0_id, 0, Integer::sum);
			return true;
		default:
			return false;
		}
		if (off <= 0)
			return false;
		now.computeIfAbsent(entry, k -> new TreeMap<>()).merge(a.n0_id, -off, Integer::sum);
		return true;
	}

	/** The active rows of the till's company, logo and store whose dates hold now, by priority. */
	private List<Action> rows() {
		String r = DbAccessByNick.queryJson("SELECT n0_id, n0_reward_id, n0_reward_value, n0_condition_value, n0_condition_max_value, "
				+ "sz_trigger_code_type, sz_trigger_code, sz_apply_on, sz_apply_on_code, sz_condition_type, sz_condition_operator, "
				+ "sz_customer_type, dt_date_start, dt_date_end FROM promodef.action WHERE bl_active AND dt_deleted_when IS NULL "
				+ "AND COALESCE(n0_company_id, ?) = ? AND COALESCE(n0_logo_id, ?) = ? AND COALESCE(n0_store_id, 0) IN (0, ?) "
				+ "ORDER BY n0_priority DESC NULLS LAST, n0_id", company, company, logo, logo, store);
		List<Action> rows = new ArrayList<>();
		if (!BaseElvis.isQueryResultOk(r))
			return rows;
		String now = LocalDateTime.now().toString().replace('T', ' ');
		for (Action a : BaseElvis.gson.fromJson(r, Action[].class))
			if ((a.dt_date_start == null || a.dt_date_start.replace('T', ' ').compareTo(now) <= 0)
					&& (a.dt_date_end == null || a.dt_date_end.replace('T', ' ').compareTo(now) >= 0))
				rows.add(a);
		return rows;
	}

	/** A frame for SAM's HandlePromo.method, parms given as name, value pairs. */
	private void answer(String method, Object... parms) {
		JsonObject p = new JsonObject();
		for (int i = 0; i < parms.length; i += 2)
			if (parms[i + 1] instanceof Number)
				p.addProperty((String) parms[i], (Number) parms[i + 1]);
			else
				p.addProperty((String) parms[i], String.valueOf(parms[i + 1]));
		JsonObject f = new JsonObject();
		f.addProperty("Source", "PIM");
		f.addProperty("Destination", "SAM");
		f.addProperty("Command", " ");
		f.addProperty("Object", "HandlePromo");
		f.addProperty("Method", method);
		f.addProperty("Sync", 0);
		f.add("parms", p);
		try {
			sendMessageJs(f.toString());
		} catch (java.io.IOException e) {
			logger.warning("PIM: cannot answer " + method + ": " + e);
		}
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static int num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() || e.getAsString().isBlank() ? 0 : (int) Double.parseDouble(e.getAsString());
	}

	/** Serves the engine on the port, on the database of SamMain.pgPool (opened when unset). */
	public static WsServer start(int port) throws Exception {
		if (SamMain.pgPool == null)
			SamMain.pgPool = new DBConnectionPool();
		WsServer server = new WsServer(BaseElvis.logger, port, PimStandIn.class.getName());
		server.start();
		return server;
	}

	/** Argument: the port (default 2005). Runs until killed. */
	public static void main(String[] args) throws Exception {
		new ElvisLogger("PIM");
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		Thread.currentThread().join();
	}
}
