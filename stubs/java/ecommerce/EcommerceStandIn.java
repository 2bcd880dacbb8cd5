// Stand-in for the e-commerce order service that SAM's zenvifen.dbot.DBotClient calls (another
// program, not in this code base): an HTTP server on this machine (port 8018, or its first argument)
// that keeps the orders of a JSON file (stubs/ecommerce/orders.json, or its second argument) and
// whether each is paid. POST /api/EComm/Process {uid, head, cod_dev, ecomm_order_id} answers the
// order's lines, its payment, whether the till is to close it (finalize) and its total;
// POST /api/EComm/SetOrderPaid {idOrdine, numScontrino, ...} records the order paid by that receipt.
// An unknown order, or one already paid, gets status NOK with the reason.
package ecommerce;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zenvifen.dbot.models.DBotApiResponse;
import zenvifen.dbot.models.DBotPayments;
import zenvifen.dbot.models.DBotProcessedRows;
import zenvifen.dbot.models.DBotReqProcess;
import zenvifen.dbot.models.DBotReqReceipt;
import zenvifen.dbot.models.DBotResponseFooter;
import zenvifen.dbot.models.DBotResponseProcess;
import zenvifen.dbot.models.DBotResponseReceipt;
import zenvifen.dbot.models.ProcessHeadResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class EcommerceStandIn {

	/** An order of the file: its lines, the payment made on line (none: paid at the till) and finalize. */
	static class Order {
		String id;
		boolean finalize;
		DBotPayments payment;
		List<DBotProcessedRows> rows;
		/** The receipt that paid it, once SetOrderPaid came. */
		String paidBy;
	}

	private final Gson gson = new Gson();
	private final Map<String, Order> orders = new ConcurrentHashMap<>();
	private final HttpServer server;

	public EcommerceStandIn(int port, Path ordersFile) throws IOException {
		List<Order> list = gson.fromJson(Files.readString(ordersFile), new TypeToken<List<Order>>() {}.getType());
		list.forEach(o -> orders.put(o.id, o));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/EComm/Process", ex -> answer(ex, body -> process(gson.fromJson(body, DBotReqProcess.class))));
		server.createContext("/api/EComm/SetOrderPaid", ex -> answer(ex, body -> setPaid(gson.fromJson(body, DBotReqReceipt.class))));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The receipt that paid the order, null while it is not paid. */
	public String paidBy(String orderId) {
		Order o = orders.get(orderId);
		return o == null ? null : o.paidBy;
	}

	private void answer(HttpExchange ex, Function<String, Object> handler) throws IOException {
		byte[] reply = gson.toJson(handler.apply(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	private static <T extends DBotApiResponse> T status(T r, String refusal) {
		r.status = refusal == null ? "OK" : "NOK";
		r.description = refusal;
		return r;
	}

	/** Null when the order can be paid, else why not. */
	private String refusal(Order o, String id) {
		return o == null ? "Ordine " + id + " non trovato" : o.paidBy != null ? "Ordine " + id + " già pagato (scontrino " + o.paidBy + ")" : null;
	}

	private DBotResponseProcess process(DBotReqProcess req) {
		Order o = orders.get(req.ecomm_order_id);
		DBotResponseProcess r = new DBotResponseProcess();
		r.uid = req.uid;
		r.cod_dev = req.cod_dev;
		r.apiResponse = status(new DBotApiResponse(), refusal(o, req.ecomm_order_id));
		if (r.apiResponse.description != null)
			return r;
		float total = 0;
		for (DBotProcessedRows row : o.rows)
			total += row.qta * row.prezzo_netto_elaborato;
		r.head = new ProcessHeadResponse(req.head.pdv, req.head.cassa, req.head.num, req.head.operatore, req.head.data, total);
		r.righe = new ArrayList<>(o.rows);
		r.end = new DBotResponseFooter();
		r.end.ecomm_order_id = o.id;
		r.end.finalize = o.finalize;
		r.end.pagamenti = o.payment == null ? new ArrayList<>() : new ArrayList<>(List.of(o.payment));
		r.end.apiResponse = r.apiResponse;
		return r;
	}

	private DBotResponseReceipt setPaid(DBotReqReceipt receipt) {
		Order o = orders.get(receipt.idOrdine);
		DBotResponseReceipt r = status(new DBotResponseReceipt(), refusal(o, receipt.idOrdine));
		if (r.description == null) {
			o.paidBy = receipt.numScontrino;
			System.out.println("Order " + o.id + " paid by receipt " + receipt.numScontrino + " of till " + receipt.cassa + ", " + receipt.totScontrino);
		}
		return r;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8018;
		new EcommerceStandIn(port, Path.of(args.length > 1 ? args[1] : "stubs/ecommerce/orders.json")).start();
		System.out.println("E-commerce order service stand-in on port " + port);
	}
}
