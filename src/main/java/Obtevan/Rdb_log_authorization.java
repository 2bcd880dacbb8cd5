package Obtevan;

/**
 * Authorization record of the transaction log (rdb_log_authorization): a supervisor (operator of
 * a group allowed to run the function) authorized a function, for an item line where the function
 * acts on one. Kept with the session until the transaction is logged.
 */
public class Rdb_log_authorization extends Rdb_log_line {
	public String N0_ITEM_ID;
	public String N0_AUTH_OPERATOR_NO;
	public String N0_FUNCTION_ID;
	public String N0_AUTH_GROUP_ID;

	public Rdb_log_authorization(String authOperatorNo, int functionId, int authGroupId) {
		N0_AUTH_OPERATOR_NO = authOperatorNo;
		N0_FUNCTION_ID = functionId + "";
		N0_AUTH_GROUP_ID = authGroupId + "";
	}
}
