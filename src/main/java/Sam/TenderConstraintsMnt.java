package Sam;

import zenvifen.DbAccessByNick;

/**
 * Maintenance of the tender constraints of the store (elvispos.tender_constraints: the tender an item or
 * department must be paid with); the list shows every constraint of the store when it opens.
 */
public class TenderConstraintsMnt extends MaintBase {

	public TenderConstraintsMnt() {
		super("tender_constraints", "elvispos.tender_constraints", "n0_id", "id", "tenderConstraints", "CMD_TENDER_CONSTR_OK", "ADD_RECORD_TND_CONSTR", "Vincoli forme di pagamento");
	}

	@Override
	String listAll(Sam_2 ws) {
		return DbAccessByNick.queryJson("SELECT n0_id::text AS id, concat_ws(' ', sz_item_type, sz_item_code, n0_tender_no, sz_action) AS descr "
				+ "FROM elvispos.tender_constraints WHERE n0_company_id = ? AND (n0_logo_id = ? OR n0_logo_id IS NULL) "
				+ "AND (n0_store_id = ? OR n0_store_id IS NULL) AND dt_deleted IS NULL ORDER BY sz_item_type, sz_item_code",
				ws.Company_id, ws.Logo_id, ws.Store_id);
	}

	public void deleteTender(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
