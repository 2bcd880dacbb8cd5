package Sam;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.MainElvis;

import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import Iorb.Defines;

/**
 * Suspends the sale in progress and finds a logged transaction again in the transaction log (rdb_log,
 * rdb_log_item), by the barcode printed on its receipt or by store/pos/xact/date, to show its journal
 * (Defines.RESUME_TYPE_EJ), refund some of its items (RESUME_TYPE_REFUND), sell a suspended one again
 * (RESUME_TYPE_RESUME) or void it (RESUME_TYPE_VOIDPREV).
 */
public class SuspendResume {

	/** The parts of a receipt barcode (the codes TransactionManager prints at the receipt bottom). */
	static final class ReceiptCode {
		/** store id; null when the code does not carry it (a suspended receipt: this store). */
		final Integer store;
		/** device id; for a short code the device number modulo 100. */
		final int device;
		/** transaction number; for a short code modulo 10000. */
		final int xact;
		final LocalDate date;
		/** the 18-digit code of a suspended receipt ("67"...). */
		final boolean suspended;
		/** the 13-digit EAN form, whose store, device number and transaction are cut to their last digits. */
		final boolean isShort;

		ReceiptCode(Integer store, int device, int xact, LocalDate date, boolean suspended, boolean isShort) {
			this.store = store;
			this.device = device;
			this.xact = xact;
			this.date = date;
			this.suspended = suspended;
			this.isShort = isShort;
		}
	}

	private static final DateTimeFormatter YYMMDD = DateTimeFormatter.ofPattern("uuMMdd");

	/**
	 * Takes a receipt barcode apart; null when it is none of the printed forms:
	 * <ul>
	 * <li>18 digits "67" + device (4) + xact (6) + yyMMdd: a suspended receipt;</li>
	 * <li>13 digits store%100 (2) + device number%100 (2) + xact%10000 (4) + last digit of the year + day of
	 * the year (3) + EAN-13 check digit: the date is the latest day not after today that fits;</li>
	 * <li>20 digits or more store (5) + device (5) + xact (4 or more) + yyMMdd.</li>
	 * </ul>
	 */
	static ReceiptCode parse(String barcode, LocalDate today) {
		if (barcode == null || !barcode.matches("[0-9]+"))
			return null;
		int len = barcode.length();
		try {
			if (len == 18 && barcode.startsWith("67"))
				return new ReceiptCode(null, Integer.parseInt(barcode.substring(2, 6)), Integer.parseInt(barcode.substring(6, 12)),
						LocalDate.parse(barcode.substring(12), YYMMDD), true, false);
			if (len == 13) {
				if (!barcode.substring(12).equals(new EANManager().getEAN13CheckDigit(barcode.substring(0, 12))))
					return null;
				int yearDigit = barcode.charAt(8) - '0';
				int dayOfYear = Integer.parseInt(barcode.substring(9, 12));
				int year = today.getYear() - Math.floorMod(today.getYear() - yearDigit, 10);
				LocalDate date = LocalDate.ofYearDay(year, dayOfYear);
				if (date.isAfter(today))
					date = LocalDate.ofYearDay(year - 10, dayOfYear);
				return new ReceiptCode(Integer.parseInt(barcode.substring(0, 2)), Integer.parseInt(barcode.substring(2, 4)),
						Integer.parseInt(barcode.substring(4, 8)), date, false, true);
			}
			if (len >= 20)
				return new ReceiptCode(Integer.parseInt(barcode.substring(0, 5)), Integer.parseInt(barcode.substring(5, 10)),
						Integer.parseInt(barcode.substring(10, len - 6)), LocalDate.parse(barcode.substring(len - 6), YYMMDD), false, false);
		} catch (Exception e) { // a day or month out of range, a day of the year beyond the year's end
			MainElvis.logger.warning("Receipt code " + barcode + " is not valid: " + e.getMessage());
		}
		return null;
	}

	/** One line of a logged transaction. */
	static class LoggedItem {
		public String code;
		public String descr;
		public int price;
		public int qty;
		public int itemid;
		public String dept;
		public String vat;
		public int vatcode;
		public int weight;
		/** 1 for a line that was itself a refund. */
		public int refund;
		/** quantity of the line already refunded by later transactions. */
		public int refunded;

		int refundable() {
			return refund == 1 ? 0 : qty - refunded;
		}
	}

	/** Reversals of a logged transaction, read with its header. */
	private static class HeaderStatus {
		public int voided;
		/** the transaction is itself a refund or a void. */
		public int reversal;
		public int voidprevs;
		public int refunds;
	}

	private static final String HEADER = "SELECT l.n0_unique_str_no::text AS store, l.n0_terminal_no::text AS pos, "
			+ "l.n0_terminal_no::text AS deviceid, l.n0_operator_no::text AS operator, l.n0_xact_no::text AS xactnumber, "
			+ "to_char(l.dt_time_stamp_st, 'YYYY-MM-DD\"T\"HH24:MI:SS') AS timestamp, l.n2_amount_price::text AS total, "
			+ "l.master_sequence::text AS master_sequence, COALESCE(l.bl_loyalty, false) AS bl_loyalty, l.sz_cpn_ord_no, "
			+ "l.n0_fiscal_close_no::text AS srtznumber, l.n0_fiscal_xact_no::text AS srtdocnumber, "
			+ "l.n0_unique_str_no::text AS srtstoreid, l.n0_terminal_no::text AS srttillid, l.sz_fisc_serial_no AS srtfiscserialid, "
			+ "COALESCE(l.bl_voided, 0) AS voided, COALESCE(l.bl_refund, 0) + COALESCE(l.bl_void_prev, 0) AS reversal, "
			+ "(SELECT count(*) FROM rdb_log v WHERE v.bl_void_prev = 1 AND v.n0_original_xact = l.master_sequence) AS voidprevs, "
			+ "(SELECT count(*) FROM rdb_log r WHERE r.bl_refund = 1 AND r.n0_original_xact = l.master_sequence) AS refunds "
			+ "FROM rdb_log l WHERE l.bl_suspended = ? AND ";

	private static final String LATEST = " ORDER BY l.dt_time_stamp_st DESC LIMIT 1";

	private static final String ITEMS = "SELECT COALESCE(i.sz_item_label, i.sz_item_ref_no) AS code, i.sz_description AS descr, "
			+ "i.n2_amount_price::int AS price, i.n0_quantity AS qty, i.n0_item_id AS itemid, i.n0_department_no::text AS dept, "
			+ "i.n0_tax_rate::text AS vat, COALESCE(i.n0_tax_code, 0) AS vatcode, COALESCE(i.n0_weight, 0) AS weight, "
			+ "COALESCE(i.bl_return, 0) AS refund, COALESCE((SELECT sum(r.n0_quantity) FROM rdb_log_ref_item r "
			+ "WHERE r.n0_unique_str_no = i.n0_unique_str_no AND r.n0_terminal_no = i.n0_terminal_no AND r.n0_xact_no = i.n0_xact_no "
			+ "AND r.dt_time_stamp = i.dt_time_stamp AND r.sz_item_ref_no = i.n0_item_id::text), 0) AS refunded "
			+ "FROM rdb_log_item i WHERE i.n0_unique_str_no = ? AND i.n0_terminal_no = ? AND i.n0_xact_no = ? "
			+ "AND i.dt_time_stamp = ?::timestamp AND COALESCE(i.bl_voided, 0) = 0 ORDER BY i.n0_item_id";

	/** lines of the last transaction resumed; for a refund only those left to refund. */
	private List<LoggedItem> items = new ArrayList<>();
	private String szAbortVoidPrevMsg;

	/**
	 * With a sale in progress, suspends it: it is logged as suspended and its receipt printed with the
	 * barcode of a suspended receipt (orderNumber is logged with it, preBill prints it as a pre-bill).
	 * Without one, asks for the barcode of a suspended receipt and sells its items again.
	 */
	public void execute(String orderNumber, boolean preBill, Sam_2 ws) {
		if (ws.T_Manager.isTransInProgress()) {
			MainElvis.logger.info("Suspending transaction " + ws.T_Manager.getTransactionNumber() + (preBill ? " (pre-bill)" : ""));
			ws.T_Manager.logPrintMail(ws.operator_id, true, true, true, orderNumber, false, false, preBill, ws);
			new VoidAll(true, ws); // the suspended sale leaves the till
			return;
		}
		String title = ws.lh.getMsg(50140, 0);
		String code = GetInput.ask(ws, title, ws.lh.getMsg(50141, 0), "NUMERIC", 20, "CALLBACK", true);
		if (code == null)
			return;
		szAbortVoidPrevMsg = null;
		TransactionList t = getTidStoreXctTimeStamp(code, Defines.RESUME_TYPE_RESUME, ws);
		if (t == null) {
			ws.dialogMsg(title, szAbortVoidPrevMsg != null ? szAbortVoidPrevMsg : ws.lh.getMsg(50142, 0), "notfound.png");
			return;
		}
		try {
			resume(t.store, t.pos, t.xactnumber, Defines.RESUME_TYPE_RESUME, t.timestamp, false, ws);
		} catch (RemoteException e) {
			MainElvis.logger.logException(e);
		}
	}

	/**
	 * The logged transaction a receipt barcode names, fit for the job of type (Defines.RESUME_TYPE_*):
	 * a suspended one to resume, else a completed one, not voided; to refund or void it, not a refund or
	 * void itself and not voided before; to void it, not refunded in part either. Null when there is none;
	 * getSzAbortVoidPrevMsg then tells why when it is not a plain "not found".
	 */
	public TransactionList getTidStoreXctTimeStamp(String barcode, int type, Sam_2 ws) {
		ReceiptCode rc = parse(barcode == null ? null : barcode.trim(), LocalDate.now());
		if (rc == null) {
			MainElvis.logger.warning("Not a receipt barcode: " + barcode);
			if (type == Defines.RESUME_TYPE_VOIDPREV)
				szAbortVoidPrevMsg = ws.lh.getMsg(50142, 0);
			return null;
		}
		int suspended = type == Defines.RESUME_TYPE_RESUME ? 1 : 0;
		java.sql.Date day = java.sql.Date.valueOf(rc.date);
		String q_result = rc.isShort
				? DbAccessByNick.queryJson(HEADER + "l.n0_unique_str_no % 100 = ? AND l.n0_xact_no % 10000 = ? AND l.dt_time_stamp_st::date = ? "
						+ "AND l.n0_terminal_no IN (SELECT d.n0_device_id FROM system.devices d WHERE d.n0_device_number % 100 = ?)" + LATEST,
						suspended, rc.store, rc.xact, day, rc.device)
				: DbAccessByNick.queryJson(HEADER + "l.n0_unique_str_no = ? AND l.n0_terminal_no = ? AND l.n0_xact_no = ? "
						+ "AND l.dt_time_stamp_st::date = ?" + LATEST,
						suspended, rc.store != null ? rc.store : ws.Store_id, rc.device, rc.xact, day);
		return checked(q_result, type, ws);
	}

	/** The header of the query result if the job of type may use it, else null with the reason set. */
	private TransactionList checked(String q_result, int type, Sam_2 ws) {
		MainElvis.logger.info("Transaction found: " + q_result);
		if (!BaseElvis.isQueryResultOk(q_result)) {
			if (type == Defines.RESUME_TYPE_VOIDPREV)
				szAbortVoidPrevMsg = ws.lh.getMsg(50142, 0);
			return null;
		}
		TransactionList t = BaseElvis.gson.fromJson(q_result, TransactionList[].class)[0];
		HeaderStatus s = BaseElvis.gson.fromJson(q_result, HeaderStatus[].class)[0];
		if (type == Defines.RESUME_TYPE_EJ || type == Defines.RESUME_TYPE_RESUME)
			return t;
		if (s.voided != 0 || s.voidprevs > 0)
			szAbortVoidPrevMsg = "Transazione " + t.xactnumber + " annullata";
		else if (s.reversal != 0)
			szAbortVoidPrevMsg = "Transazione " + t.xactnumber + " di reso o annullo";
		else if (type == Defines.RESUME_TYPE_VOIDPREV && s.refunds > 0)
			szAbortVoidPrevMsg = "Transazione " + t.xactnumber + " con articoli resi: annullo non possibile";
		else
			return t;
		MainElvis.logger.warning(szAbortVoidPrevMsg);
		return null;
	}

	/**
	 * Finds the transaction store/pos/xact made at date ("yyyy-MM-dd HH:mm:ss" or with a "T", or a day
	 * "yyyy-MM-dd"; with byPeriod or no date, the latest of that number) and, by type: shows its lines in
	 * the open search dialog (EJ), lists the lines left to refund in the open select list (REFUND), sells
	 * its lines again in the current sale (RESUME) or puts them in the sale as refunds (VOIDPREV).
	 */
	public void resume(String store, String pos, String xact, int type, String date, boolean byPeriod, Sam_2 ws) throws RemoteException {
		items = new ArrayList<>();
		TransactionList t = findHeader(store, pos, xact, type, byPeriod ? null : date, ws);
		if (t == null) {
			MainElvis.logger.warning("Transaction S" + store + " T" + pos + " X" + xact + " D" + date + " not found");
			ws.dialogMsg(ws.lh.getMsg(50140, 0), ws.lh.getMsg(50142, 0), "notfound.png");
			return;
		}
		String q_result = DbAccessByNick.queryJson(ITEMS, Integer.parseInt(t.store), Integer.parseInt(t.pos),
				Integer.parseInt(t.xactnumber), t.timestamp.replace('T', ' '));
		LoggedItem[] lines = BaseElvis.isQueryResultOk(q_result) ? BaseElvis.gson.fromJson(q_result, LoggedItem[].class) : new LoggedItem[0];
		items.addAll(Arrays.asList(lines));
		switch (type) {
		case Defines.RESUME_TYPE_REFUND:
			items.removeIf(i -> i.refundable() <= 0);
			showLines(ws.lh.getMsg(51823, 0), ws);
			break;
		case Defines.RESUME_TYPE_RESUME:
			sellAgain(t, ws);
			break;
		case Defines.RESUME_TYPE_VOIDPREV:
			ws.T_Manager.set_xact_type(25);
			for (LoggedItem i : items)
				if (i.refund == 0)
					sellAsRefund(i, i.qty, ws);
			break;
		default:
			showLines(t.timestamp.replace('T', ' ') + " " + t.xactnumber, ws);
		}
	}

	/** The header of store/pos/xact at date (null date: the latest of that number), checked for type. */
	private TransactionList findHeader(String store, String pos, String xact, int type, String date, Sam_2 ws) {
		int suspended = type == Defines.RESUME_TYPE_RESUME ? 1 : 0;
		String where = "l.n0_unique_str_no = ? AND l.n0_terminal_no = ? AND l.n0_xact_no = ?";
		List<Object> values = new ArrayList<>(Arrays.asList(suspended, Integer.parseInt(store.trim()), Integer.parseInt(pos.trim()),
				Integer.parseInt(xact.trim())));
		String d = date == null ? "" : date.trim().replace('T', ' ');
		if (d.length() >= 19) {
			where += " AND l.dt_time_stamp_st = ?::timestamp";
			values.add(d.substring(0, 19));
		} else if (d.length() == 10) {
			try {
				values.add(java.sql.Date.valueOf(LocalDate.parse(d)));
				where += " AND l.dt_time_stamp_st::date = ?";
			} catch (DateTimeParseException e) {
				MainElvis.logger.warning("Date " + date + " ignored: the latest transaction " + xact + " is taken");
			}
		}
		return checked(DbAccessByNick.queryJson(HEADER + where + LATEST, values.toArray()), type, ws);
	}

	/** The lines of the resumed transaction as rows of the open search dialog: code, description, quantity, price. */
	private void showLines(String title, Sam_2 ws) {
		SearchList.header(ws, title, "Code", ws.lh.getMsg(50267, 0), "Qty", ws.lh.getMsg(9, 0));
		for (int x = 0; x < items.size(); x++) {
			LoggedItem i = items.get(x);
			SearchList.row(ws, x + 1, i.code, i.descr, "" + (i.qty - i.refunded), ws.formatCurrency.getFormatted(i.price));
		}
	}

	/**
	 * Sells the lines of suspended transaction t again, each at its logged price or less and with its
	 * logged weight, and records t as resumed (its suspended header is deleted when the sale is paid).
	 */
	private void sellAgain(TransactionList t, Sam_2 ws) throws RemoteException {
		ws.T_Manager.setResumeLog(t);
		TransactionList[] resumed = ws.T_Manager.getTransArray();
		resumed = resumed == null ? new TransactionList[] { t } : Arrays.copyOf(resumed, resumed.length + 1);
		resumed[resumed.length - 1] = t;
		ws.T_Manager.setTransArray(resumed);
		ws.sellItem.setResumeInProgress(true);
		try {
			for (LoggedItem i : items) {
				if (i.refund != 0)
					continue;
				PluSaleAttributes attrs = new PluSaleAttributes();
				attrs.resumePrice = i.price;
				ws.sellItem.setResumedWeight(i.weight);
				ws.sellItem.execute(i.code, attrs, i.qty, false, false, false, false, ws);
			}
		} finally {
			ws.sellItem.setResumeInProgress(false);
			ws.sellItem.setResumedWeight(0);
		}
	}

	/**
	 * Puts qty of line i in the current sale as a refund line (negative price) that names the line it
	 * refunds; the line then counts as refunded by that quantity.
	 */
	void sellAsRefund(LoggedItem i, int qty, Sam_2 ws) {
		Plu p = new Plu();
		p.code = i.code;
		p.descr = i.descr;
		p.price = -i.price;
		p.origprice = "" + i.price;
		p.qty = qty;
		p.refund = true;
		p.itemidforreturn = i.itemid;
		p.dept = i.dept;
		p.vat = i.vat;
		p.vatcode = i.vatcode;
		p.weight = i.weight;
		p.discountable = false;
		ws.sellItem.sendItemToGui(p, qty, false, false, false, ws);
		i.refunded += qty;
	}

	/** Line index of the refund list, null when there is no such line. */
	LoggedItem getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/** Nothing is left to refund of the transaction resumed last. */
	public boolean allItemsAreRefunded() {
		return items.stream().allMatch(i -> i.refundable() <= 0);
	}

	/**
	 * Voids the logged transaction store/pos/xact made at date on the fiscal printer: its lines go into
	 * the current sale as refunds, under transaction type 25 (void of a previous transaction).
	 */
	public void resumeVoidPrev(String store, String pos, String xact, String date, Sam_2 ws) throws RemoteException {
		resume(store, pos, xact, Defines.RESUME_TYPE_VOIDPREV, date, false, ws);
	}

	public String getSzAbortVoidPrevMsg() {
		return szAbortVoidPrevMsg;
	}

	public void setSzAbortVoidPrevMsg(String szAbortVoidPrevMsg) {
		this.szAbortVoidPrevMsg = szAbortVoidPrevMsg;
	}
}
