package Sam;

import zenvifen.DbAccessByNick;

/**
 * Maintenance of the store groups (system.store_group_def: which store belongs to which group); the
 * list shows every assignment when it opens.
 */
public class StoreGroupMnt extends MaintBase {

	public StoreGroupMnt() {
		super("store_groups", "system.store_group_def", "n0_id", "id", "storegroup", "CMD_STOREGROUP_MAINT_OK", "ADD_RECORD_STOREGROUP", "Gruppi negozi");
	}

	@Override
	String listAll(Sam_2 ws) {
		return DbAccessByNick.queryJson("SELECT n0_id::text AS id, concat_ws(' ', n0_store_group_descr_id, n0_store_id) AS descr "
				+ "FROM system.store_group_def ORDER BY n0_store_group_descr_id, n0_store_id");
	}

	public void deleteStoreGroup(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
