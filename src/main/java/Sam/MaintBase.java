package Sam;

import argo.jdom.JsonNode;
import argo.jdom.JsonObjectNodeBuilder;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;
import zenvifen.InitFieldArray;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;
import zenvifen.TmpFieldList;

import java.io.IOException;
import java.util.List;

import jwebsocket.ParmVal;

/**
 * What the maintenance helpers of Sam_2 (items, devices, operators, logos, stores, companies, tender
 * constraints, function groups, store groups) share, in the shape of AccountParmMnt: a search list of
 * the records of one table (rows of id and descr, the selected row comes back as MAINT_SELECT and
 * gS.promptAction gives "listKey.ADD_DEL_REPLACE"), the mask of its system.maint_def fields filled from
 * the selected record, the insert or update of the record the mask sends back, and its delete.
 */
abstract class MaintBase implements MsgConstants {

	/** maint_def name of the mask, also the table name InitFieldArray tests. */
	private final String maintName;
	/** schema.table of the records. */
	private final String table;
	/** key column of the table. */
	private final String keyField;
	/** field of a list row that holds the key ("id" for the *_like queries). */
	private final String listIdField;
	/**
	 * key of the list (gS): the first part of the action gS.promptAction returns for a row ("logo" gives
	 * "logo.ADD_DEL_REPLACE"), also the data type gS.getDataType() gives to $SEARCH_CENTER_MAINT$.
	 */
	private final String listKey;
	/** GENERIC_INPUT callback of the mask's confirm button. */
	private final String okCallback;
	/** the list's add button command, e.g. ADD_RECORD_LOGO. */
	private final String addCmd;
	private final String title;

	/** the rows of the last list shown; a row number indexes this array. */
	private JsonObject[] rows = new JsonObject[0];
	/** key of the record shown in the mask, null for a new record. */
	private String currentKey;

	MaintBase(String maintName, String table, String keyField, String listIdField, String listKey,
			String okCallback, String addCmd, String title) {
		this.maintName = maintName;
		this.table = table;
		this.keyField = keyField;
		this.listIdField = listIdField;
		this.listKey = listKey;
		this.okCallback = okCallback;
		this.addCmd = addCmd;
		this.title = title;
	}

	/**
	 * The rows (JSON array of objects with the key and descr) of the whole list shown when the maintenance
	 * opens, or null when the list fills only as the operator types a search (the $SEARCH_CENTER_MAINT$
	 * queries of DataMaintenance).
	 */
	String listAll(Sam_2 ws) {
		return null;
	}

	/** Opens the search list of the records. */
	public void execute(Sam_2 ws) {
		ws.gS.prompt(2, 0, listKey, "ADD_DEL_REPLACE", title, "Ricerca", addCmd, "NONE", false, false, null, ws);
		showRows(rows(listAll(ws)), ws);
	}

	/** Runs a query given as text (the search templates) through YB; the rows as a JSON array. */
	static String runQuery(String query, Sam_2 ws) {
		MainElvis.logger.info("EXECUTING: " + query);
		SendYB.execute(999, "5", ws);
		return SendYB.execute(1008, query, ws);
	}

	/**
	 * Shows the rows of the query in the open search list; with runQuery false (or no query) the list is
	 * emptied.
	 */
	void show(String query, boolean runQuery, Sam_2 ws) {
		boolean run = runQuery && query != null && query.length() > 0;
		showRows(run ? rows(runQuery(query, ws)) : new JsonObject[0], ws);
	}

	private void showRows(JsonObject[] found, Sam_2 ws) {
		rows = found;
		SearchList.header(ws, title, "Id", ws.lh.getMsg(50267, 0));
		for (int i = 0; i < rows.length; i++)
			SearchList.row(ws, i + 1, text(rows[i], listIdField), text(rows[i], "descr"));
	}

	/** Key of list row row, or null when the row is not in the last list. */
	private String keyOfRow(int row) {
		if (row < 0 || row >= rows.length)
			return null;
		return text(rows[row], listIdField);
	}

	private static String text(JsonObject o, String field) {
		JsonElement e = o.get(field);
		if (e == null || e.isJsonNull())
			return null;
		if (!e.isJsonPrimitive())
			return e.toString();
		if (e.getAsJsonPrimitive().isBoolean())
			return e.getAsBoolean() ? "t" : "f";
		return e.getAsString();
	}

	/**
	 * Sends the mask of the table's fields: with updateExisting the fields hold the values of list row
	 * row, otherwise they are empty for a new record.
	 */
	public void presentMask(boolean updateExisting, int row, Sam_2 ws) {
		currentKey = updateExisting ? keyOfRow(row) : null;
		if (updateExisting && currentKey == null) {
			ws.errorManager.exec("SAM", "0012", ws);
			return;
		}
		String query = TmpFieldList.query.replaceFirst("NNNN", maintName);
		MainElvis.logger.info("EXECUTING: " + query);
		String q_result = SendYB.execute(1008, query, ws);
		MainElvis.logger.info("RESULT: " + q_result + "<end>");
		if (!BaseElvis.isQueryResultOk(q_result)) {
			ws.errorManager.exec("DBERROR", "1", ws);
			return;
		}
		TmpFieldList[] fArray = BaseElvis.gson.fromJson(q_result, TmpFieldList[].class);
		if (fArray == null) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}
		if (currentKey != null) {
			JsonObject record = loadRecord(currentKey);
			if (record == null) {
				ws.errorManager.exec("SAM", "0009", ws);
				return;
			}
			for (TmpFieldList f : fArray)
				f.Val = text(record, f.Dbfieldname);
		}
		Object[] oo = new InitFieldArray().exec(updateExisting, maintName, fArray, false, ws);
		JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Title", title),
				new ParmVal("ConfirmLabel", ws.lh.getMsg(30, 0)),
				new ParmVal("Callbackconfirm", okCallback),
				new ParmVal("AbortLabel", ws.lh.getMsg(28, 0)),
				new ParmVal("Callbackabort", "CMD_MAINT_ABORT"),
				new ParmVal("Inputs", ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger)));
		String s = ws.jsonFactory.Build("SAM", "GUI", "MAINTENANCE", " ", " ", 0, parm);
		MainElvis.logger.info("SENDING SUPER JSON" + s + "<end>");
		try {
			ws.sendMessageJs(s);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		}
	}

	private JsonObject loadRecord(String key) {
		JsonObject[] found = rows(DbAccessByNick.queryJson("SELECT * FROM " + table + " WHERE " + quoteIdentifier(keyField) + "::text = ?", key));
		return found.length == 0 ? null : found[0];
	}

	private static JsonObject[] rows(String q_result) {
		MainElvis.logger.info("RESULT: " + q_result + "<end>");
		JsonObject[] found = BaseElvis.isQueryResultOk(q_result) ? BaseElvis.gson.fromJson(q_result, JsonObject[].class) : null;
		return found == null ? new JsonObject[0] : found;
	}

	/**
	 * Stores the values of the mask (parms.InputData: dbField, fieldType, value): an update of the record
	 * the mask was opened on, else an insert. The values travel as one JSON parameter that the database
	 * turns into a row of the table (json_populate_record converts each to its column's type). Returns 0
	 * when stored, -1 when the database refused it.
	 */
	public int addRecord(JsonNode jsonParmsArray, Sam_2 ws) {
		List<JsonNode> jsonParms = ws.jsonFactory.getParmArrayList("InputData", jsonParmsArray);
		JsonObject values = new JsonObject();
		StringBuilder columns = new StringBuilder();
		for (JsonNode n : jsonParms) {
			String field = n.getStringValue("dbField");
			String value = n.getStringValue("value");
			if ("BOOLEAN".equalsIgnoreCase(n.getStringValue("fieldType")))
				values.addProperty(field, "1".equals(value));
			else if (value == null || value.length() == 0 || value.equalsIgnoreCase("null"))
				values.add(field, JsonNull.INSTANCE);
			else
				values.addProperty(field, value);
			columns.append(columns.length() > 0 ? "," : "").append(quoteIdentifier(field));
		}
		String record = "SELECT " + columns + " FROM json_populate_record(NULL::" + table + ", ?::json)";
		int changed = currentKey == null
				? DbAccessByNick.update("INSERT INTO " + table + " (" + columns + ") " + record, values.toString())
				: DbAccessByNick.update("UPDATE " + table + " SET (" + columns + ") = (" + record + ") WHERE "
						+ quoteIdentifier(keyField) + "::text = ?", values.toString(), currentKey);
		MainElvis.logger.info("Stored " + values + " in " + table + ": " + changed);
		boolean done = changed > 0;
		ws.dialogMsg(title, done ? title + " " + ws.lh.getMsg(167, 0) : "Error storing record", done ? "congrats.png" : "notfound.png");
		return done ? 0 : -1;
	}

	/** True when the mask was opened for a new record. */
	boolean isNewRecord() {
		return currentKey == null;
	}

	/**
	 * Deletes the record of list row row, or the record shown in the mask when row is negative; with
	 * dialog the operator confirms first and is told the result.
	 */
	void delete(boolean dialog, int row, Sam_2 ws) {
		String key = row < 0 ? currentKey : keyOfRow(row);
		if (key == null) {
			MainElvis.logger.warning("Nothing to delete in " + table + " for row " + row);
			return;
		}
		if (dialog && !ws.AreYouSure(title, "Delete " + key + " ?"))
			return;
		boolean done = DbAccessByNick.update("DELETE FROM " + table + " WHERE " + quoteIdentifier(keyField) + "::text = ?", key) > 0;
		if (key.equals(currentKey)) {
			currentKey = null;
			ws.jsonFactory.sendJson("GUI", "MAINTENANCE_CLOSE", null, null, null, 0, ws);
		}
		if (dialog)
			ws.dialogMsg(title, done ? key + " deleted" : "Error deleting " + key, done ? "congrats.png" : "notfound.png");
	}

	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}
