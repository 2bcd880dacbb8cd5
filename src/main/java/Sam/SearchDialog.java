package Sam;

import zenvifen.BaseElvis;
import zenvifen.Customer;
import zenvifen.DbAccessByNick;
import zenvifen.models.GiftItem;
import zenvifen.models.GiftItemBooking;

import jwebsocket.ParmVal;

/**
 * The GUI's search dialog for the no-sale functions (items, customers, loyalty collections, their prizes
 * and the prizes a customer booked): prompt opens it, a perform*Query fills it with the rows found (search
 * text null: all, the first 200) and keeps them, so the row the operator picks (the prompt's callback
 * command with Val = row, 1-based) is found in the arrays.
 */
public class SearchDialog {

	private static final int MAX_ROWS = 200;

	/** An item found: its barcode, description and price. */
	public static class ItemRow {
		public String code;
		public String descr;
		public int price;
	}

	/** A loyalty collection found. */
	private static class CollectionRow {
		public int id;
		public String descr;
	}

	public ItemRow[] itemArray;
	public Customer[] custArray;
	/** loyalty card of each customer of custArray (null for one without a card). */
	public String[] cards;
	public GiftItem[] giftItemArray;
	public GiftItemBooking[] giftBookingsArray;
	private CollectionRow[] collections = new CollectionRow[0];

	/**
	 * Opens the dialog: columns of a row, key (what is searched), title, label of the search field, action
	 * (command of its action button, "" for none), callbackCmd (the command the chosen row comes back as),
	 * searchKey (what the typed search text is for).
	 */
	public void prompt(int columns, String key, String title, String label, String action, String callbackCmd, String searchKey, Sam_2 ws) {
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN", ws.jsonFactory.BuildParms(new ParmVal("Title", title),
				new ParmVal("Label", label), new ParmVal("Type", "LIST_ID"), new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"), new ParmVal("Columns", columns),
				new ParmVal("Key", key), new ParmVal("SearchKey", searchKey),
				new ParmVal("CallbackAction", action == null || action.isEmpty() ? "NONE" : action),
				new ParmVal("CallbackSelect", callbackCmd), new ParmVal("Callback", "SEARCHDLG_CANCEL"),
				new ParmVal("Default", ""), new ParmVal("SearchOff", "0"), new ParmVal("SelectOff", "0")),
				null, null, 0, ws);
	}

	private static String like(Object text) {
		return text == null ? null : text.toString().trim();
	}

	private static <T> T[] rows(String q_result, Class<T[]> type) {
		return BaseElvis.gson.fromJson(BaseElvis.isQueryResultOk(q_result) ? q_result : "[]", type);
	}

	/** The priced items of the store whose description or barcode starts with text. */
	public void performItemQueryByNick(Object text, Sam_2 ws) {
		String t = like(text);
		itemArray = rows(DbAccessByNick.queryJson("SELECT ab.sz_barcode AS code, bp.sz_default_descr AS descr, bp.n0_price AS price "
				+ "FROM elvispos.barcode_price_new bp JOIN elvispos.article_barcodes ab ON ab.sz_code = bp.sz_code "
				+ "AND ab.n0_store_id = bp.n0_store_id WHERE bp.n0_store_id = ? AND bp.dt_deleted IS NULL AND bp.bl_active "
				+ "AND (CAST(? AS text) IS NULL OR bp.sz_default_descr ILIKE ? || '%' OR ab.sz_barcode LIKE ? || '%') "
				+ "ORDER BY bp.sz_default_descr LIMIT " + MAX_ROWS, ws.Store_id, t, t, t), ItemRow[].class);
		SearchList.header(ws, ws.lh.getMsg(51627, 0), "Code", ws.lh.getMsg(50267, 0), ws.lh.getMsg(9, 0));
		for (int i = 0; i < itemArray.length; i++)
			SearchList.row(ws, i + 1, itemArray[i].code, itemArray[i].descr, ws.formatCurrency.getFormatted(itemArray[i].price));
	}

	/** The active customers of the company whose last or company name starts with text, with their loyalty cards. */
	public void performCustQuery(Object text, Sam_2 ws) {
		String t = like(text);
		custArray = rows(DbAccessByNick.queryJson("SELECT c.*, (SELECT json_agg(l) FROM services.loyalty l "
				+ "WHERE l.n0_customer_id = c.n0_id AND l.bl_active) AS loyalty FROM customers.main_customer c "
				+ "WHERE c.bl_active AND c.n0_company_id = ? AND (CAST(? AS text) IS NULL OR c.sz_last_name ILIKE ? || '%' "
				+ "OR c.sz_company_name ILIKE ? || '%') ORDER BY c.sz_last_name, c.sz_company_name LIMIT " + MAX_ROWS,
				ws.Company_id, t, t, t), Customer[].class);
		cards = new String[custArray.length];
		SearchList.header(ws, ws.lh.getMsg(51629, 0), "Card", ws.lh.getMsg(50267, 0));
		for (int i = 0; i < custArray.length; i++) {
			Customer c = custArray[i];
			cards[i] = c.loyalty != null && c.loyalty.length > 0 ? c.loyalty[0].sz_code : null;
			String name = c.sz_company_name != null && !c.sz_company_name.isEmpty() ? c.sz_company_name
					: (c.sz_last_name == null ? "" : c.sz_last_name) + " " + (c.sz_first_name == null ? "" : c.sz_first_name);
			SearchList.row(ws, i + 1, cards[i], name.trim());
		}
	}

	/** The loyalty collections of the store still open, whose name starts with text. */
	public void performCollectionQuery(Object text, Sam_2 ws) {
		String t = like(text);
		collections = rows(DbAccessByNick.queryJson("SELECT n0_id AS id, sz_host_id AS descr FROM promodef.collections "
				+ "WHERE n0_company_id = ? AND (n0_logo_id = ? OR n0_logo_id IS NULL) AND (n0_store_id = ? OR n0_store_id IS NULL) "
				+ "AND (dt_end IS NULL OR dt_end >= now()) AND (CAST(? AS text) IS NULL OR sz_host_id ILIKE ? || '%') ORDER BY sz_host_id",
				ws.Company_id, ws.Logo_id, ws.Store_id, t, t), CollectionRow[].class);
		SearchList.header(ws, ws.lh.getMsg(51634, 0), "Id", ws.lh.getMsg(50267, 0));
		for (int i = 0; i < collections.length; i++)
			SearchList.row(ws, i + 1, "" + collections[i].id, collections[i].descr);
	}

	/**
	 * The prizes of the collection chosen at row collectionRow (1-based) of the last collection list,
	 * whose description or barcode starts with text.
	 */
	public void performGiftItemQuery(Object text, int collectionRow, Sam_2 ws) {
		String t = like(text);
		int collection = collectionRow >= 1 && collectionRow <= collections.length ? collections[collectionRow - 1].id : -1;
		giftItemArray = rows(DbAccessByNick.queryJson("SELECT sz_barcode AS barcode, sz_default_descr AS \"defaultDescr\", "
				+ "n0_collection_id AS \"collectionId\", n0_full_points AS \"fullPoints\", n0_contribution_points AS \"contributionPoints\", "
				+ "n0_contribution_price AS \"contributionPrice\", n0_dept_id AS \"deptId\", n0_vat_id AS \"vatId\", "
				+ "n0_campaign_id AS \"campaignId\", n0_initiative_id AS \"initiativeId\" FROM promodef.gift_items "
				+ "WHERE n0_collection_id = ? AND dt_deleted IS NULL AND (CAST(? AS text) IS NULL OR sz_default_descr ILIKE ? || '%' "
				+ "OR sz_barcode LIKE ? || '%') ORDER BY sz_default_descr LIMIT " + MAX_ROWS, collection, t, t, t), GiftItem[].class);
		SearchList.header(ws, ws.lh.getMsg(51632, 0), "Code", ws.lh.getMsg(50267, 0), "Punti");
		for (int i = 0; i < giftItemArray.length; i++)
			SearchList.row(ws, i + 1, giftItemArray[i].barcode, giftItemArray[i].defaultDescr, "" + giftItemArray[i].fullPoints);
	}

	/** The prizes the customer of the sale booked and has not had all delivered yet. */
	public void performGiftItemWithdrawalQuery(Sam_2 ws) {
		int customer = ws.T_Manager.customerArray.isEmpty() ? -1 : ws.T_Manager.customerArray.get(0).n0_id;
		giftBookingsArray = rows(DbAccessByNick.queryJson("SELECT sz_gift_item_code AS \"giftItemCode\", "
				+ "sz_gift_item_descr AS \"giftItemDescr\", n0_dept_id AS \"deptId\", n0_vat_id AS \"vatId\", n0_points AS points, "
				+ "n0_contribution, n0_campaign_id AS \"campaignId\", n0_initiative_id AS \"initiativeId\", "
				+ "n0_booked_count AS \"bookedCount\", n0_delivered_count AS \"deliveredCount\" FROM promodef.gift_bookings "
				+ "WHERE n0_customer_id = ? AND n0_delivered_count < n0_booked_count ORDER BY sz_gift_item_descr", customer),
				GiftItemBooking[].class);
		SearchList.header(ws, ws.lh.getMsg(51636, 0), "Code", ws.lh.getMsg(50267, 0), "Qty");
		for (int i = 0; i < giftBookingsArray.length; i++)
			SearchList.row(ws, i + 1, giftBookingsArray[i].giftItemCode, giftBookingsArray[i].giftItemDescr,
					"" + giftBookingsArray[i].getToDeliverCount());
	}
}
