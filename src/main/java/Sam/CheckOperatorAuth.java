package Sam;

import Iorb.Defines;

import Obtevan.Rdb_log_authorization;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jwebsocket.ParmVal;

public class CheckOperatorAuth implements MsgConstants, Defines {

	class RestrictedCommands {
		public ArrayList<String> _list = new ArrayList<String>();
	}
	
	List<String> _closeKeyboardCommands = Arrays.asList(
			"$VK_DISCOUNT$", "$VK_DISCOUNT_AMT$", "$VK_DISCOUNT_PERC$", "$VK_VOID_PLU$", "$VK_PRICE$"
	);

	
	public boolean exec(String command, int groupid, Sam_2 ws) {

		RestrictedCommands _restrictedCommands = new RestrictedCommands();
		boolean listFailed = false;
		BaseElvis.logger.info("Testing If Command needs Authorization: " + command);

		try {
			// load restricted commands from the database
			String _query = "SELECT array_agg(CONCAT('$',sz_command,'$')) as _list" +
					" FROM system.no_sale_func" +
					" WHERE bl_auth_only = TRUE" +
					" LIMIT 1"
			;

			String _result = SendYB.execute(1003, _query, ws);
			_restrictedCommands = BaseElvis.gson.fromJson(_result, RestrictedCommands[].class)[0];
		}
		catch (Exception e) {
			BaseElvis.logger.info("Error Reading Restricted Commands!");
			BaseElvis.logger.logException(e);
			// without the list, treat the command as restricted
			listFailed = true;
		}

		BaseElvis.logger.info("");
		BaseElvis.logger.info("Restricted Commands List: " + String.join(",", _restrictedCommands._list) + "\n");

		// check if we are voiding the Last PLU
		if (command.equalsIgnoreCase("$VK_VOID_PLU$") ||
				command.equalsIgnoreCase("$VOID_PLU$") ||
				command.equalsIgnoreCase("$VOID_BARCODE$")) {
			BaseElvis.logger.info("getItemLines(): " + ws.T_Manager.getItemLines() + " ITEM " +
					"ind to be voided " + ws.itemInd);
			if (ws.deviceOptions.bl_void_last_if_first_item) {
				if (ws.T_Manager.getItemLines() == 1)
					return true; // If is the first item, no void last authorization is needed
			}

			if (ws.deviceOptions.bl_void_last_allowed) {
				if (ws.T_Manager.getItemLines() > 1) {
					int index = -1;
					try {
						index = Integer.parseInt(ws.itemInd);
					} catch (Exception e) {
						index = ws.T_Manager.getItemLines();
					}
					if (index > 0) {
						if (ws.T_Manager.getItemLines() == index)
							return true; // If is the last item, no void last authorization is needed
					}
				}
			}
		}

		if (_closeKeyboardCommands.contains(command)) {
			ws.rgh.closeVirtualKeyboard();
		}

		// fix the parameter command in case of VK_DISCOUNT_PERC and VK_DISCOUNT_AMT
		if ("$VK_DISCOUNT_PERC$".equals(command) || "$VK_DISCOUNT_AMT$".equals(command))
			command = "$DISCOUNT$";

		if ("$VK_VOID_PLU$".equals(command))
			command = "$VOID_PLU$";

		// check if this item has a manual
		// discount, if yes don't allow to change price
		if ("$PRICE$".equalsIgnoreCase(command)) {
			int id = Integer.parseInt(ws.itemInd);
			if (ws.T_Manager.pluArray[id - 1].discount != 0) {
				if (!ws.sellItem.isResumeInProgress()) {
					ws.dialogMsg(ws.lh.getMsg(31, 0),
							ws.lh.getMsg(51617, 0) + "<BR>" +
							ws.lh.getMsg(51619, 0) + "<BR>" +
							ws.lh.getMsg(51620, 0), "notfound.png");

				}
				BaseElvis.logger.warning("Blocked attempt to change price on item with manual discount. " +
						"itemInd is " + ws.itemInd);
				return false;
			}
		}

		// if command is not restricted return true
		if (!listFailed && !_restrictedCommands._list.contains(command)) {
			return true;
		}

		if (!checkFuncAuth(command, groupid)) {
			return localAuthorization (command, ws);
		}

		return true;
	}


	public boolean checkFuncAuth(String command, int groupid) {
		String query,result;
		command = command.replaceAll("\\$", "");
		command = command.replaceAll("VK_", "");
		query = "SELECT count(*) FROM system.no_sale_func WHERE n0_func_number IN( SELECT n0_func_number FROM system.assign_fm_to_group WHERE n0_group_id = "+groupid+") " +
				"AND bl_auth_only = true AND sz_command ILIKE '%"+command.replace("'", "''")+"%' AND no_sale_func.bl_active = true AND no_sale_func.dt_deleted IS NULL";
		BaseElvis.logger.info("Executing: " + query);
		result = SendYB.execute(1002, query, null);
		BaseElvis.logger.info("Result: " + result);
		if (Integer.parseInt(result) > 0) {
			return true;
		}
		return false;
	}


	// If the operator is not allowed to execute the command,
	// ask for username/password and execute the command
	// if the new operator is allowed
	private boolean localAuthorization(String command, Sam_2 ws) {
		User user = getUserFromGui(ws, true);
		if (user == null) return false;

		if (checkFuncAuth(command, user.groupid)) {
			return true;
		} else { // MA la chiamata e' andata a buon fine ma evidentemente l'utente
			// non e' abilitato ad eseguire l'operazione
			if (command.equalsIgnoreCase("$SALE_MANAGER$")) {
				ws.dialogMsg(ws.lh.getMsg(51471, 0), ws.lh.getMsg(51473, 0), "notfound.png");
			} else {
				ws.dialogMsg(ws.lh.getMsg(51471, 0), ws.lh.getMsg(51474, 0), "notfound.png");
			}
		}

		ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		return false;
	}

	
	private User getUserFromGui(Sam_2 ws, boolean requestPsw) {
		return getUserFromGui(ws, requestPsw, 51471);
	}

	private User getUserFromGui(Sam_2 ws, boolean requestPsw, int titleMsg) {
		String user = promptOperator(titleMsg, ws);
		if (user == null)
			return null;

		// look up the operator in the current store
		String query = User.query + " WHERE system.users.sz_user_id = '" + user.replace("'", "''") + "'" +
				" AND (n0_store_id = " + ws.Store_id + " OR n0_store_id IS NULL)";

		final String q_result;
		MainElvis.logger.finest("Executing: " + query);
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.info("Result: " + q_result + "<end>");

		// check of query was done succesfully
		if (BaseElvis.isQueryResultOk(q_result)) {
			User[] userArray = BaseElvis.gson.fromJson(q_result, User[].class);

			// check if we need to authenticate the user
			if (requestPsw == true) {
				if (!checkPassword(userArray[0].pw, ws))
					return null;
			}

			return (userArray != null && userArray.length > 0)? userArray[0] : null;
		}
		else {
			ws.dialogMsg(ws.lh.getMsg(titleMsg, 0),
					ws.lh.getMsg(51472, 0), "notfound.png");
		}

		return null;
	}



	public String promptOperator(int titleId, Sam_2 ws) {
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(titleId, 0)),
				new ParmVal("Image", "operator.png"),
				new ParmVal("Label", "operator Id"),
				new ParmVal("Type", "ALPHANUMERIC"),
				new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "20"),
				new ParmVal("Callbackabort", "CANCEL_INPUT"),
				new ParmVal("Default", ""));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		String user = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		if ((user.equalsIgnoreCase("")) || (user.equalsIgnoreCase("-1")))
			return null;

		return user;
	}

	public String promptOperator(Sam_2 ws) {
		return promptOperator(51484, ws);
	}


	boolean checkPassword(String OpPw, Sam_2 ws) {
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", ws.lh.getMsg(51471, 0)),
				new ParmVal("Image", "password.png"),
				new ParmVal("Label", ws.lh.getMsg(20, 0) + "?"),
				new ParmVal("Type", "ALPHANUMERIC"),
				new ParmVal("Mask", "1"),
				new ParmVal("Minlen", "0"),
				new ParmVal("Maxlen", "15"),
				new ParmVal("HideCancelBtn", "1"),
				new ParmVal("Default", ""));
		ws.jsonFactory.sendJson("GUI", "GET_INPUT", parm, null, null, 0, ws);
		String pw = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

		if (OpPw != null && MessageDigest.isEqual(pw.getBytes(StandardCharsets.UTF_8), OpPw.getBytes(StandardCharsets.UTF_8)))
			return true;
		ws.dialogMsg(ws.lh.getMsg(51475, 0), ws.lh.getMsg(103, 0),
				"accessdenied.png");
		ws.waitSyncCallBack.execute("GENERIC_INPUT", false);
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_CLOSE", null, null, null, 0, ws);
		return false;
	}

	
	
	
	/*
	check if command is contained into the authorization groups
	if yes get the operator and type from gui and check if that operator
	is in the group.

	If result is: OK then the operator is in the authorization group and the command
	is executed else the command is skipped.
	 */

	public boolean checkAuthGroup(String command, int groupId, String itemInd, boolean isHardwareLogin, Sam_2 ws){
		boolean isAuth = false;
		command = ws.operatorLogIn.normalizeCommand(command);
		// check if keys are the right ones
		command = command.startsWith("$") ? command : "$" + command + "$";
		SamMain.logger.finest("checkAuthGroup command: " + command + ", groupId:" + groupId);

		if(groupId != 0){

			// find operator user and store id
			User user = getUserFromGui(ws, false, 51656);
			if (user == null)
				return false;

			// check if the same operator logged in
			if (user.user.equals(ws.userId)) {
				SamMain.logger.severe("SAME OPERATOR NOT PERMITTED IN 4EYES AUTH");
				ws.dialogMsg(ws.lh.getMsg(51656, 0), ws.lh.getMsg(51655, 0),
						"notfound.png");
				return false;
			}

			SamMain.logger.info("isUserInsideAuthGroup check " + ws.obteVanAuthArray.size());

			// check that this operator is inside a group and password validation
			if(isUserInsideAuthGroup(user.user, ws.Store_id, groupId, ws ) && checkPassword(user.pw, ws)){
				isAuth = true;
				SamMain.logger.info("isUserInsideAuthGroup inside " + ws.obteVanAuthArray.size());
				Rdb_log_authorization r = new Rdb_log_authorization(user.opid, ws.operatorLogIn.getFunctionId(command), groupId);
				Date date = new Date();
				SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String tmp = simpleDateformat.format(date);
				r.DT_TIME_STAMP = "'" + tmp + "'";
				if(checkIfIsItemFunc(command)) {
					r.N0_ITEM_ID = itemInd + "";
				}
				ws.obteVanAuthArray.add(r);
			}
		}
		else {
			isAuth = true;
		}
		return isAuth;
	}

	// include here all function that have item_id and is in listAuthorizationGroups
	private boolean checkIfIsItemFunc(String command) {
		switch (command){
			case "$VARIANTE$":
			case "$DISCOUNT$":
			case "$VK_DISCOUNT$":
			case "$VK_DISCOUNT_PERC$":
			case "$VK_DISCOUNT_AMT$":
			case "$PRICE$":
			case "$VK_PRICE$":
			case "$VOID_PLU$":
			case "$VK_VOID_PLU$":
			case "$VOID_BARCODE$":
			case "$RETURN_ITEM$":
			case "$SALE_MANAGER$":
			case "$CMD_VARIANT$": return true;
		}
		return false;
	}


	private boolean isUserInsideAuthGroup(String user, int storeId, int authGroupId, Sam_2 ws ){
		String query = User.query + " INNER JOIN system.operator_authorization_groups_def as d ON d.n0_system_user_id = n0_operator_no"
				+ " WHERE d.n0_operator_authorization_groups_descr_id =" + authGroupId
				+ " AND system.users.sz_user_id = '" + user.replace("'", "''") + "'" + " AND (n0_store_id = " + storeId + " OR n0_store_id IS NULL)";

		String q_result;
		MainElvis.logger.finest("Executing: " + query);
		q_result = SendYB.execute(1003, query, ws);
		MainElvis.logger.info("Result: " + q_result + "<end>");


		// check of query was done successfully
		if (BaseElvis.isQueryResultOk(q_result)) {
			User[] userArray = BaseElvis.gson.fromJson(q_result, User[].class);
			if(userArray != null && userArray.length > 0){
				return true;
			}
		}
		else {
			ws.dialogMsg(ws.lh.getMsg(51471, 0),
					ws.lh.getMsg(51472, 0), "notfound.png");
		}
		return false;
	}

}
