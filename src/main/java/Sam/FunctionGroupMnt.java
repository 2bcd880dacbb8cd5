/*
 * Hands all of its work to MaintBase. Both public methods pass their arguments on to show and
 * delete unchanged.
 */
package Sam;

/** Maintenance of the function groups (system.function_groups). */
public class FunctionGroupMnt extends MaintBase {

	public FunctionGroupMnt() {
		// Unlike CompaniesMnt and DevicesMnt, this class does not override listAll.
		super("function_groups", "system.function_groups", "n0_func_group_id", "id", "f_group", "CMD_FGROUP_MAINT_OK", "ADD_RECORD_FGROUP", "Gruppi funzioni");
	}

	public void showFunctionGroups(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	public void deleteFgroup(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
