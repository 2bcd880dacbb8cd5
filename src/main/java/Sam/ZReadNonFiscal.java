package Sam;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.FormatCurrency;

/**
 * The Z report of a till without a fiscal printer (TransactionManager.performDailyClosure): the
 * totals of today's completed sales of this till, read from rdb_log (neither voided nor suspended),
 * printed as a non-fiscal receipt. The sales total (cents) is what the closure logs.
 */
public class ZReadNonFiscal {

	static final String QUERY = "SELECT count(*) AS n0_xacts, COALESCE(sum(n2_amount_price), 0)::int AS n2_total "
			+ "FROM public.rdb_log WHERE n0_terminal_no = ? AND n0_unique_str_no = ? "
			+ "AND dt_time_stamp_st >= current_date AND bl_voided = 0 AND bl_suspended = 0 AND n0_trans_type = 0";

	static class Totals {
		int n0_xacts;
		int n2_total;
	}

	private final Sam_2 ws;

	public ZReadNonFiscal(Sam_2 ws) {
		this.ws = ws;
	}

	/** Prints the report and returns the sales total in cents (0 when it cannot be read). */
	public int generateZReadReport() {
		String result = DbAccessByNick.queryJson(QUERY, ws.device_id.deviceid, ws.Store_id);
		if (!BaseElvis.isQueryResultOk(result)) {
			BaseElvis.logger.warning("Z report: sales of till " + ws.device_id.deviceid + " not readable: " + result);
			return 0;
		}
		Totals t = BaseElvis.gson.fromJson(result, Totals[].class)[0];
		FormatCurrency fc = new FormatCurrency();
		Receipt r = new Receipt();
		r.cleanReceiptDetails(ws);
		r.startNF(ws);
		r.printNF("******** Z REPORT (NON FISCAL) ********", ws);
		r.printNF("STORE " + ws.Store_id + "  POS " + ws.Pos_id, ws);
		r.printNF(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date()), ws);
		r.printNF(String.format("%-24s %13d", "TRANSACTIONS", t.n0_xacts), ws);
		r.printNF(String.format("%-24s %13s", "TOTAL", fc.getFormatted(t.n2_total)), ws);
		r.endNF(ws);
		r.printReceipt(false, true, true, ws);
		BaseElvis.logger.info("Z report: " + t.n0_xacts + " transactions, total " + t.n2_total);
		return t.n2_total;
	}
}
