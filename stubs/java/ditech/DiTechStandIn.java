// Stand-in for the fidelity and digital-coupon service that SAM reaches through
// zenvifen.ditech.DiTechFidelityClient (another company's service, not in this code base). One HTTP
// server on this machine answers what the client asks and in the form it reads back:
// - /api/card/get (JSON): the loyalty cards of services.loyalty with their holders
//   (customers.main_customer) and points (services.loyalty_counters), less what the gifts took;
//   the card's free coupons come with it as messages to print, once each, until the till notifies them
//   (/api/message/notify);
// - /api/couponing/dcemitfull (JSON): coupons with new unique codes for a promotion of the database
//   (promodef.action of reward 319, "ask for digital coupons", whose sz_host_id is the promotion code);
// - /api/couponingfixed/* (XML-RPC, Apache XML-RPC's server; see Coupons): the coupon ledger, each coupon
//   free, held by one sale (check), freed (uncheck) or burned (burn);
// - /prenotazioni (SOAP, PrenotazioneLineItemAdd / PrenotazioneFinish): gift bookings (PR), immediate
//   withdrawals (RI) and withdrawals (RP) of promodef.gift_items, checked against the card's points.
// The state lives in memory as long as the stand-in runs. Argument: the port (default 34345).
package ditech;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dbconnpool.DBConnectionPool;
import Sam.SamMain;
import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DiTechStandIn {

	public static final int PORT = 34345;

	/** A coupon of the ledger. */
	static class Coupon {
		String code, promo, card, text, guid = UUID.randomUUID().toString();
		int value;
		/** The sale holding it ("store/till/receipt"), or null when free. */
		String heldBy;
		boolean burned, notified;
	}

	/** A gift line on a card: the points it takes, or the booking (PR) whose units it withdraws. */
	static class Booking {
		String id, card, initiative, ean, descr, kind;
		int count, points, withdrawn;
		boolean finished;
		Booking from;
	}

	final Map<String, Coupon> coupons = new LinkedHashMap<>();
	final Map<String, Booking> bookings = new LinkedHashMap<>();
	private final HttpServer server;
	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
	};
	private long nextCode = System.currentTimeMillis() / 1000 % 100000000L * 10;
	private int nextBooking = 1;

	public DiTechStandIn(int port) throws Exception {
		if (SamMain.pgPool == null) {
			SamMain.pgPool = new DBConnectionPool();
		}
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		Coupons handler = new Coupons(this);
		mapping.setRequestProcessorFactoryFactory(c -> request -> handler);
		mapping.addHandler("dc", Coupons.class);
		rpc.setHandlerMapping(mapping);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/api/card/get", ex -> reply(ex, "application/json", card(query(ex))));
		server.createContext("/api/message/notify", ex -> reply(ex, "application/json", notify(json(ex))));
		server.createContext("/api/couponing/dcemitfull", ex -> reply(ex, "application/json", emit(json(ex))));
		server.createContext("/api/couponingfixed/", this::xmlRpc);
		server.createContext("/prenotazioni", ex -> reply(ex, "text/xml; charset=utf-8", soap(ex.getRequestBody())));
	}

	public DiTechStandIn start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	// ------------------------------------------------------------------ cards

	/** The card as the client reads it (DiTechCard): CODE 200 and the card, or CODE 404. */
	synchronized String card(Map<String, String> q) {
		JsonObject card = new JsonObject();
		JsonObject row = row("SELECT l.sz_code, l.bl_active, c.n0_id, c.sz_first_name, c.sz_last_name, to_char(c.dt_birthday, 'YYYYMMDD') AS birth "
				+ "FROM services.loyalty l JOIN customers.main_customer c ON c.n0_id = l.n0_customer_id "
				+ "WHERE l.sz_code = ? AND c.dt_deleted IS NULL", q.get("tes"));
		if (row == null) {
			card.addProperty("CODE", "404");
			return card.toString();
		}
		String code = row.get("sz_code").getAsString();
		card.addProperty("CODE", "200");
		card.addProperty("COD_TES", code);
		card.addProperty("STATO", row.get("bl_active").getAsBoolean() ? "2" : "1");
		card.addProperty("CLI_ID", row.get("n0_id").getAsInt());
		card.add("NOME", row.get("sz_first_name"));
		card.add("COGNOME", row.get("sz_last_name"));
		card.add("DATA_NASCITA", row.get("birth"));
		JsonArray saldi = new JsonArray();
		for (JsonElement e : rows("SELECT sz_host_id, n0_points FROM services.loyalty_counters WHERE sz_code = ? ORDER BY sz_host_id", code)) {
			String initiative = e.getAsJsonObject().get("sz_host_id").getAsString();
			JsonObject saldo = new JsonObject();
			saldo.addProperty("COD_INI", initiative);
			saldo.addProperty("TIPO_MONTANTE", "P");
			saldo.addProperty("SALDO", e.getAsJsonObject().get("n0_points").getAsInt());
			saldo.addProperty("SPESO", taken(code, initiative));
			saldi.add(saldo);
		}
		card.add("Saldi", saldi);
		JsonArray messages = new JsonArray();
		for (Coupon c : coupons.values()) {
			if (c.card.equals(code) && !c.notified && !c.burned) {
				JsonObject m = new JsonObject();
				m.addProperty("ID", c.code);
				m.addProperty("GUID", c.guid);
				m.addProperty("HEADER", "Il tuo coupon");
				m.addProperty("DESCRIZIONE", c.text);
				m.addProperty("FOOTER", "Presentalo alla cassa");
				m.addProperty("PRINT", true);
				m.addProperty("TIPO_CODICE", "GTIN");
				m.addProperty("CODICE", c.code);
				m.addProperty("REQ_NOTIFY", "true");
				messages.add(m);
			}
		}
		card.add("Messaggi", messages);
		return card.toString();
	}

	/** Points of the card's initiative taken by gift lines (held or final). */
	private int taken(String card, String initiative) {
		int sum = 0;
		for (Booking b : bookings.values()) {
			if (b.card.equals(card) && initiative.equals(b.initiative)) {
				sum += b.points;
			}
		}
		return sum;
	}

	/** The till printed the message: its coupon is not shown again. */
	synchronized String notify(JsonObject req) {
		JsonObject r = new JsonObject();
		String guid = req.has("GUID") ? req.get("GUID").getAsString() : "";
		Coupon found = coupons.values().stream().filter(c -> c.guid.equals(guid)).findFirst().orElse(null);
		if (found != null) {
			found.notified = true;
		}
		r.addProperty("CODE", found != null ? "200" : "404");
		r.addProperty("MESSAGE", found != null ? "OK" : "Messaggio sconosciuto");
		return r.toString();
	}

	// ------------------------------------------------------------------ coupons

	/** Emits NumeroCoupons coupons of the promotion CodicePromo for the card (DitechDigitalCouponEmitAnswer). */
	synchronized String emit(JsonObject req) {
		JsonObject r = new JsonObject();
		JsonObject response = new JsonObject();
		r.add("Response", response);
		response.addProperty("requestIDField", UUID.randomUUID().toString());
		response.addProperty("responderIDField", "fidelity stand-in");
		response.addProperty("responseTimestampField", LocalDateTime.now().toString());
		String promo = text(req, "CodicePromo"), card = text(req, "CodiceTessera");
		JsonObject action = row("SELECT sz_description FROM promodef.action WHERE sz_host_id = ? AND n0_reward_id = 319 "
				+ "AND bl_active AND dt_deleted_when IS NULL LIMIT 1", promo);
		if (action == null || row("SELECT 1 AS x FROM services.loyalty WHERE sz_code = ? AND bl_active", card) == null) {
			JsonObject warning = new JsonObject();
			warning.addProperty("Message", action == null ? "Promozione " + promo + " sconosciuta" : "Carta " + card + " sconosciuta");
			r.add("Warning", warning);
			return r.toString();
		}
		response.addProperty("responseCodeField", "OK");
		response.addProperty("responseMessageField", "Coupon emessi");
		JsonArray list = new JsonArray();
		int n = Integer.parseInt(text(req, "NumeroCoupons"));
		for (int i = 0; i < n; i++) {
			Coupon c = new Coupon();
			c.code = newCode();
			c.promo = promo;
			c.card = card;
			c.value = value(promo);
			c.text = nullToEmpty(action.get("sz_description")) + "<br>Valore " + String.format("%d,%02d", c.value / 100, c.value % 100) + " EUR";
			coupons.put(c.code, c);
			JsonObject f = new JsonObject();
			f.addProperty("Codice", c.code);
			f.addProperty("MessageHeader", "COUPON " + promo);
			f.addProperty("Text", c.text);
			f.addProperty("MessageFooter", "Carta " + card);
			f.addProperty("ResponseMessage", "Coupon emesso");
			list.add(f);
		}
		r.add("Coupons", list);
		return r.toString();
	}

	/** 13 digits: 98, ten digits that no coupon of this run had, and the EAN-13 check digit. */
	private String newCode() {
		String base = "98" + String.format("%010d", nextCode++ % 10000000000L);
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			sum += (base.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
		}
		return base + (10 - sum % 10) % 10;
	}

	/** The face value of a coupon of the promotion: the reward of the promotion that the coupon triggers (VOUCHER). */
	private int value(String promo) {
		JsonObject a = row("SELECT n0_reward_value FROM promodef.action WHERE sz_trigger_code_type = 'VOUCHER' AND sz_trigger_code = ? "
				+ "AND dt_deleted_when IS NULL ORDER BY n0_id LIMIT 1", promo);
		return a == null || a.get("n0_reward_value").isJsonNull() ? 0 : a.get("n0_reward_value").getAsInt();
	}

	private void xmlRpc(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		try {
			rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
				public InputStream newInputStream() {
					return ex.getRequestBody();
				}

				public OutputStream newOutputStream() throws IOException {
					ex.sendResponseHeaders(200, 0);
					return ex.getResponseBody();
				}

				public void close() {
					ex.close();
				}
			});
		} catch (Exception e) {
			BaseElvis.logger.warning("fidelity stand-in: XML-RPC call failed: " + e);
			ex.close();
		}
	}

	// ------------------------------------------------------------------ gifts (SOAP)

	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope "
			+ "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
			+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";

	/** PrenotazioneLineItemAdd or PrenotazioneFinish: the request record comes back with the outcome. */
	synchronized String soap(InputStream body) {
		Element call, req;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(body);
			call = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
			req = (Element) call.getElementsByTagNameNS("*", "request").item(0);
		} catch (Exception e) {
			return null;
		}
		String op = call.getLocalName();
		Function<String, String> in = name -> {
			org.w3c.dom.NodeList l = req.getElementsByTagNameNS("*", name);
			return l.getLength() == 0 ? null : l.item(0).getTextContent();
		};
		String outcome;
		Booking b;
		if ("PrenotazioneFinish".equals(op)) {
			b = bookings.get(in.apply("RequestId"));
			outcome = finish(b, text(call, "operation"));
		} else {
			b = new Booking();
			b.card = in.apply("CodiceTessera");
			b.kind = in.apply("Prenotazione");
			b.count = Integer.parseInt(in.apply("NumeroPremi"));
			outcome = add(b, in.apply("RequestId"), in.apply("CodiceEANPremio"));
		}
		StringBuilder x = new StringBuilder(ENVELOPE).append('<').append(op).append("Response xmlns=\"http://tempuri.org/\"><").append(op).append("Result>");
		for (String name : new String[] { "Id", "PuntoVendita", "NumeroCassa", "NumeroScontrino", "Ora", "CodiceOperatore", "CodiceTessera" }) {
			x.append(el(name, name.equals("PuntoVendita") ? "" + Integer.parseInt(in.apply(name)) : in.apply(name)));
		}
		x.append("<Response>").append(el("ResponseTimestamp", LocalDateTime.now().toString()))
				.append(el("ResponseCode", outcome == null ? "OK" : "KO")).append(el("ResponseMessage", outcome == null ? "Operazione eseguita" : outcome)).append("</Response>");
		if (b != null && b.id != null) {
			x.append(el("RequestId", b.id)).append("<Premi><Premio>").append(el("CodiceEANPremio", b.ean)).append(el("CodicePremio", b.ean))
					.append(el("DescrizionePremio", b.descr)).append(el("NumeroPremi", "" + b.count))
					.append(el("MontantiPunti", "" + b.points)).append(el("Prenotazione", b.kind)).append("</Premio></Premi>");
		}
		return x.append("</").append(op).append("Result></").append(op).append("Response></soap:Body></soap:Envelope>").toString();
	}

	/** A new gift line; null when taken, else why not. RP with a request id withdraws units of that booking. */
	private String add(Booking b, String requestId, String ean) {
		if (!"PR".equals(b.kind) && !"RI".equals(b.kind) && !"RP".equals(b.kind)) {
			return "Operazione " + b.kind + " sconosciuta";
		}
		if ("RP".equals(b.kind) && requestId != null && !requestId.isEmpty() && !"null".equals(requestId)) {
			b.from = bookings.get(requestId);
			if (b.from == null || !b.from.card.equals(b.card) || !b.from.finished || !"PR".equals(b.from.kind)) {
				return "Prenotazione " + requestId + " sconosciuta";
			}
			if (b.from.withdrawn + b.count > b.from.count) {
				return "Ritirabili " + (b.from.count - b.from.withdrawn);
			}
			b.from.withdrawn += b.count;
			b.ean = b.from.ean;
			b.descr = b.from.descr;
		} else {
			JsonObject gift = row("SELECT g.sz_default_descr, g.n0_full_points, i.sz_host_id FROM promodef.gift_items g "
					+ "JOIN promodef.initiative i ON i.n0_id = g.n0_initiative_id WHERE g.sz_barcode = ? AND g.dt_deleted IS NULL", ean);
			if (gift == null) {
				return "Premio " + ean + " sconosciuto";
			}
			b.ean = ean;
			b.descr = nullToEmpty(gift.get("sz_default_descr"));
			b.initiative = gift.get("sz_host_id").getAsString();
			b.points = gift.get("n0_full_points").getAsInt() * b.count;
			JsonObject counter = row("SELECT n0_points FROM services.loyalty_counters WHERE sz_code = ? AND sz_host_id = ?", b.card, b.initiative);
			int available = (counter == null ? 0 : counter.get("n0_points").getAsInt()) - taken(b.card, b.initiative);
			if (b.points > available) {
				return "Punti insufficienti: disponibili " + available + ", richiesti " + b.points;
			}
		}
		// a withdrawal gets no finish: it is final now
		b.finished = "RP".equals(b.kind);
		b.id = "R" + nextBooking++;
		bookings.put(b.id, b);
		return null;
	}

	/** Finish makes a line final; Cancel drops it, which gives back its points (or its units to the booking). */
	private String finish(Booking b, String operation) {
		if (b == null) {
			return "Prenotazione sconosciuta";
		}
		if ("Finish".equals(operation)) {
			b.finished = true;
		} else if ("Cancel".equals(operation)) {
			bookings.remove(b.id);
			if (b.from != null) {
				b.from.withdrawn -= b.count;
			}
		} else {
			return "Operazione " + operation + " sconosciuta";
		}
		return null;
	}

	// ------------------------------------------------------------------ helpers

	private static String el(String name, String value) {
		if (value == null) {
			return "<" + name + " xsi:nil=\"true\" />";
		}
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	private static String text(Element e, String name) {
		org.w3c.dom.NodeList l = e.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static String nullToEmpty(JsonElement e) {
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static JsonArray rows(String sql, Object... values) {
		String r = DbAccessByNick.queryJson(sql, values);
		return BaseElvis.isQueryResultOk(r) ? JsonParser.parseString(r).getAsJsonArray() : new JsonArray();
	}

	private static JsonObject row(String sql, Object... values) {
		JsonArray a = rows(sql, values);
		return a.size() == 0 ? null : a.get(0).getAsJsonObject();
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String p : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = p.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static JsonObject json(HttpExchange ex) throws IOException {
		return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void reply(HttpExchange ex, String type, String body) throws IOException {
		byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(body == null ? 400 : 200, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new DiTechStandIn(port).start();
		BaseElvis.logger.info("Fidelity service stand-in on port " + port);
	}
}
