package Sam;

/** Maintenance of the priced items of the store (elvispos.barcode_price_new, keyed by barcode). */
public class ItemMnt extends MaintBase {

	public ItemMnt() {
		super("item", "elvispos.barcode_price_new", "sz_barcode", "id", "item", "CMD_ITEM_MAINT_OK", "ADD_RECORD_ITEM", "Articoli");
	}

	/** Shows the items the query finds; with search false the list is emptied. */
	public void showItems(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	/** Deletes the item shown in the mask. */
	public void deleteItem(Sam_2 ws) {
		delete(true, -1, ws);
	}
}
