package Sam;

import zenvifen.Store;

/** Maintenance of the stores (system.store). */
public class StoresMnt extends MaintBase {

	public StoresMnt() {
		super("stores", "system.store", "n0_store_id", "id", "store", "CMD_STORE_MAINT_OK", "ADD_RECORD_STORE", "Negozi");
	}

	/** The operator's store (the search template with an empty search text). */
	@Override
	String listAll(Sam_2 ws) {
		return runQuery(Store.query_like.replace("NNNN", "") + ws.operatorLogIn.getStore(), ws);
	}

	public void showStores(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	/**
	 * Stores the mask; a new store gives 1 (its accountability parameters are asked next), an updated one
	 * 0, a refused one -1.
	 */
	@Override
	public int addRecord(argo.jdom.JsonNode jsonParmsArray, Sam_2 ws) {
		boolean isNew = isNewRecord();
		int rc = super.addRecord(jsonParmsArray, ws);
		return (rc == 0 && isNew) ? 1 : rc;
	}

	public void deleteStore(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
