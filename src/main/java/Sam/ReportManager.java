package Sam;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import drarevio.ElvisPdf;
import drarevio.PdfException;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.FormatCurrency;
import zenvifen.GenericReport;

/**
 * The sales reports of the till's function menu (NoSaleFuncManager.exec) and the sales-by-hour table
 * of the end-of-day report (Accountability). Each report reads the transaction log (rdb_log and its
 * item, tender and receipt records) of the store, completed sales only (not voided, not suspended,
 * type 0), into GenericReport rows (label, then up to three figures: amounts in cents, counts); the
 * cashier sees them as a PDF (reports/ folder, opened with PDF_VIEWER_OPEN). Dates come from the GUI
 * as yyyy-MM-dd or dd/MM/yyyy; a missing one is today.
 */
public class ReportManager {

	static final String SALES = "FROM public.rdb_log h LEFT JOIN LATERAL (SELECT COALESCE(sum(i.n0_quantity), 0) AS q FROM public.rdb_log_item i "
			+ "WHERE i.n0_terminal_no = h.n0_terminal_no AND i.n0_xact_no = h.n0_xact_no AND i.n0_unique_str_no = h.n0_unique_str_no "
			+ "AND i.bl_voided = 0) it ON true WHERE h.n0_unique_str_no = ? AND h.n0_trans_type = 0 AND h.bl_voided = 0 AND h.bl_suspended = 0 ";

	static final String BY_HOUR = "SELECT to_char(h.dt_time_stamp_st, 'HH24') || ':00' AS labelx, COALESCE(sum(h.n2_amount_price), 0)::bigint::text AS data1, "
			+ "count(*)::text AS data2, COALESCE(sum(it.q), 0)::bigint::text AS data3 " + SALES
			+ "AND (CAST(? AS date) IS NULL OR h.dt_time_stamp_st::date = CAST(? AS date)) "
			+ "AND (CAST(? AS timestamp) IS NULL OR h.dt_period_no = CAST(? AS timestamp)) AND (? = 0 OR h.n0_operator_no = ?) "
			+ "GROUP BY 1 ORDER BY 1";

	static final String BY_DAY = "SELECT to_char(h.dt_time_stamp_st, 'DD/MM/YYYY') AS labelx, COALESCE(sum(h.n2_amount_price), 0)::bigint::text AS data1, "
			+ "count(*)::text AS data2, COALESCE(sum(it.q), 0)::bigint::text AS data3 " + SALES
			+ "AND h.dt_time_stamp_st::date BETWEEN CAST(? AS date) AND CAST(? AS date) GROUP BY h.dt_time_stamp_st::date, 1 ORDER BY h.dt_time_stamp_st::date";

	static final String BY_DEPT = "SELECT COALESCE(d.sz_default_descr, i.n0_department_no::text) AS labelx, COALESCE(sum(i.n2_ext_price), 0)::bigint::text AS data1, "
			+ "COALESCE(sum(i.n0_quantity), 0)::text AS data2 FROM public.rdb_log_item i JOIN public.rdb_log h ON h.n0_terminal_no = i.n0_terminal_no "
			+ "AND h.n0_xact_no = i.n0_xact_no AND h.n0_unique_str_no = i.n0_unique_str_no "
			+ "LEFT JOIN LATERAL (SELECT sz_default_descr FROM elvispos.departments WHERE n0_dept_id = i.n0_department_no LIMIT 1) d ON true "
			+ "WHERE h.n0_unique_str_no = ? AND h.n0_trans_type = 0 AND h.bl_voided = 0 AND h.bl_suspended = 0 AND i.bl_voided = 0 "
			+ "AND h.dt_time_stamp_st::date = CAST(? AS date) GROUP BY 1 ORDER BY 1";

	static final String BY_TENDER = "SELECT t.sz_description AS labelx, COALESCE(sum(t.n2_amount), 0)::bigint::text AS data1, "
			+ "count(*) FILTER (WHERE COALESCE(t.bl_is_change, 0) = 0)::text AS data2 "
			+ "FROM public.rdb_log_tender t JOIN public.rdb_log h ON h.n0_terminal_no = t.n0_terminal_no AND h.n0_xact_no = t.n0_xact_no "
			+ "AND h.n0_unique_str_no = t.n0_unique_str_no WHERE h.n0_unique_str_no = ? AND (? = 0 OR h.n0_terminal_no = ?) "
			+ "AND h.n0_trans_type = 0 AND h.bl_voided = 0 AND h.bl_suspended = 0 "
			+ "AND h.dt_time_stamp_st::date BETWEEN CAST(? AS date) AND CAST(? AS date) GROUP BY t.n0_tender_no, 1 ORDER BY t.n0_tender_no";

	static final String JOURNAL = "SELECT to_char(r.dt_time_stamp, 'DD/MM/YYYY HH24:MI') || '  #' || r.n0_xact_no AS labelx, l->>'val' AS data1 "
			+ "FROM public.rdb_log_receipt r, json_array_elements(CAST(r.j_receipt_lines AS json)) l WHERE r.n0_unique_str_no = ? "
			+ "AND r.n0_terminal_no = ? AND r.dt_time_stamp::date BETWEEN CAST(? AS date) AND CAST(? AS date) "
			+ "ORDER BY r.dt_time_stamp, r.n0_xact_no, (l->>'id')::int";

	private final FormatCurrency fc = new FormatCurrency();

	/** Sales by hour of one operator in a period (end-of-day report; no GUI). */
	public GenericReport[] salesByHour(int opid, int store, boolean forReport, Object date, String period, Object ws) {
		return rows(BY_HOUR, store, null, null, period, period, opid, opid);
	}

	/** Sales by hour of the store on a day, or in a period; shown to the cashier unless forReport. */
	public GenericReport[] salesByHour(boolean forReport, String date, String period, Sam_2 ws, int store) {
		java.sql.Date day = period == null ? day(date) : null;
		GenericReport[] r = rows(BY_HOUR, store, day, day, period, period, 0, 0);
		if (!forReport && ws != null) {
			show("SALES_BY_HOUR", "VENDITE PER ORA " + (date == null ? "" : date), new String[] { "ORA", "IMPORTO", "SCONTRINI", "PEZZI" }, r,
					true, ws);
		}
		return r;
	}

	public void SalesTotal(String from, String to, Sam_2 ws) {
		GenericReport[] r = rows(BY_DAY, ws.Store_id, day(from), day(to));
		show("SALES_TOTAL", "TOTALE VENDITE " + range(from, to), new String[] { "GIORNO", "IMPORTO", "SCONTRINI", "PEZZI" }, r, true, ws);
	}

	public void SalesByDept(String date, Sam_2 ws) {
		GenericReport[] r = rows(BY_DEPT, ws.Store_id, day(date));
		show("SALES_BY_DEPT", "VENDITE PER REPARTO " + (date == null ? "" : date), new String[] { "REPARTO", "IMPORTO", "PEZZI" }, r, true, ws);
	}

	/** Takings by tender of the store, or of this till only. */
	public void balanceReport(boolean wholeStore, String from, String to, Sam_2 ws) {
		int till = wholeStore ? 0 : ws.device_id.deviceid;
		GenericReport[] r = rows(BY_TENDER, ws.Store_id, till, till, day(from), day(to));
		show("BALANCE", (wholeStore ? "INCASSI NEGOZIO " : "INCASSI CASSA ") + range(from, to), new String[] { "PAGAMENTO", "IMPORTO", "N." }, r,
				true, ws);
	}

	/** The electronic journal of this till: the receipts as they were printed. */
	public void ej(String from, String to, Sam_2 ws) {
		GenericReport[] r = rows(JOURNAL, ws.Store_id, ws.device_id.deviceid, day(from), day(to));
		if (r != null) {
			for (GenericReport g : r) {
				g.data1 = g.data1 == null ? "" : g.data1.replaceAll("<[^>]*>", "");
			}
		}
		show("EJ", "GIORNALE ELETTRONICO " + range(from, to), new String[] { "SCONTRINO", "RIGA" }, r, false, ws);
	}

	/** Takings by tender of till idx (0: this till), as the journal of that till has them. */
	public void ej_balance(String from, String to, int idx, Sam_2 ws) {
		int till = idx == 0 ? ws.device_id.deviceid : idx;
		GenericReport[] r = rows(BY_TENDER, ws.Store_id, till, till, day(from), day(to));
		show("EJ_BALANCE", "INCASSI CASSA " + till + " " + range(from, to), new String[] { "PAGAMENTO", "IMPORTO", "N." }, r, true, ws);
	}

	private static GenericReport[] rows(String sql, Object... values) {
		String result = DbAccessByNick.queryJson(sql, values);
		if (!BaseElvis.isQueryResultOk(result)) {
			return new GenericReport[0];
		}
		return BaseElvis.gson.fromJson(result, GenericReport[].class);
	}

	/** The report as a PDF under reports/, opened on the GUI; amounts: data1 is cents. */
	private void show(String name, String title, String[] heads, GenericReport[] rows, boolean amounts, Sam_2 ws) {
		new File("reports").mkdirs();
		String fname = new File("reports", name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf").getAbsolutePath();
		try {
			ElvisPdf pdf = new ElvisPdf(ElvisPdf.PAGESIZE_A4);
			pdf.start();
			pdf.loadFontFromFiles(null, null, ElvisPdf.FONT_HELVETICA, ElvisPdf.FONT_HELVETICABOLD); // print() writes in slots 4 and 5
			pdf.print(title, ElvisPdf.ALIGN_LEFT, ElvisPdf.FONT_HELVETICABOLD, 14.f, true, 0, 0, 0);
			pdf.ln();
			pdf.print("STORE " + ws.Store_id + "  POS " + ws.Pos_id);
			pdf.ln();
			pdf.ln();
			pdf.setFont(ElvisPdf.FONT_COURIERBOLD);
			pdf.printLeftInArea(heads[0], amounts ? 200 : 150);
			for (int i = 1; i < heads.length; i++) {
				pdf.printRightInArea(heads[i], 100);
			}
			pdf.ln();
			pdf.setFont(ElvisPdf.FONT_COURIER);
			for (GenericReport g : rows) {
				if (amounts) {
					pdf.printLeftInArea(g.labelx, 200);
					pdf.printRightInArea(fc.getFormatted(g.data1), 100);
					if (g.data2 != null) {
						pdf.printRightInArea(g.data2, 100);
					}
					if (g.data3 != null) {
						pdf.printRightInArea(g.data3, 100);
					}
				} else {
					pdf.printLeftInArea(g.labelx, 150);
					pdf.print(g.data1);
				}
				pdf.ln();
			}
			pdf.save(fname, ws.Store_id);
		} catch (PdfException e) {
			BaseElvis.logger.severe("Report " + name + " not written: " + e.getMessage());
			ws.errorManager.exec("SAM", "0014", ws);
			return;
		}
		ws.jsonFactory.sendJson("GUI", "PDF_VIEWER_OPEN", ws.jsonFactory.BuildParms(new ParmVal("Filename", fname)), null, null, 0, ws);
	}

	/** The GUI's date (yyyy-MM-dd or dd/MM/yyyy, time ignored); today when missing or unreadable. */
	static java.sql.Date day(String text) {
		if (text != null && !text.trim().isEmpty()) {
			String t = text.trim();
			for (String f : new String[] { "yyyy-MM-dd", "dd/MM/yyyy" }) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(f);
					sdf.setLenient(false);
					return new java.sql.Date(sdf.parse(t.length() > 10 ? t.substring(0, 10) : t).getTime());
				} catch (ParseException e) {
					// next format
				}
			}
			BaseElvis.logger.warning("Report date not readable: " + text + ", today taken");
		}
		return new java.sql.Date(System.currentTimeMillis());
	}

	private static String range(String from, String to) {
		return (from == null ? "" : from) + " - " + (to == null ? "" : to);
	}

}
