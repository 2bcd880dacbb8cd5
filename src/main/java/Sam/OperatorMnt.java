package Sam;

/** Maintenance of the operators (system.users, keyed by operator number). */
public class OperatorMnt extends MaintBase {

	public OperatorMnt() {
		super("users", "system.users", "n0_operator_no", "id", "users", "CMD_OPERATOR_MAINT_OK", "ADD_RECORD_OPER", "Operatori");
	}

	public void showOperator(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	public void deleteOperator(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
