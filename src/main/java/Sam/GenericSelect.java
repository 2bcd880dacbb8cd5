package Sam;

import jwebsocket.ParmVal;

/**
 * The generic search/select list of the GUI (SEARCH_DIALOG_OPEN). The caller opens it with
 * prompt, fills it with SEARCH_UPDATE rows, and gets the chosen row back as MAINT_SELECT (or its
 * action command); promptAction then names what to do with that row as "key.ACTION".
 */
public class GenericSelect {

	private String key;
	private String actionType;
	private boolean multiSelect = false;

	/**
	 * Opens the list.
	 *
	 * @param columns   data columns of a row (data1..dataN)
	 * @param mask      input mask of the search field
	 * @param key       what the rows are ("customer", "refund", a reason callback ...)
	 * @param action    what selecting a row does ("SELECT", "VATEXEMPT" ...)
	 * @param title     dialog title
	 * @param label     label of the search field
	 * @param addCmd    command of the action button on the chosen row, "NONE" for none
	 * @param detailCmd command that shows the details of a row
	 * @param searchOff no search field
	 * @param selectOff no select button
	 * @param dflt      text the search field starts with (null: empty)
	 */
	public void prompt(int columns, int mask, String key, String action, String title, String label, String addCmd, String detailCmd,
			boolean searchOff, boolean selectOff, Object dflt, Sam_2 ws) {
		this.key = key;
		this.actionType = action;
		ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_OPEN",
				ws.jsonFactory.BuildParms(new ParmVal("Title", title), new ParmVal("Label", label), new ParmVal("Type", "LIST_ID"),
						new ParmVal("Mask", "" + mask), new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"), new ParmVal("Columns", columns),
						new ParmVal("Key", key), new ParmVal("CallbackAction", addCmd == null ? "NONE" : addCmd),
						new ParmVal("CallbackDetail", detailCmd == null ? "NONE" : detailCmd), new ParmVal("CallbackSelect", "MAINT_SELECT"),
						new ParmVal("Callback", "SEARCHDLG_CANCEL"), new ParmVal("Default", dflt == null ? "" : dflt.toString()),
						new ParmVal("SearchOff", searchOff ? "1" : "0"), new ParmVal("SelectOff", selectOff ? "1" : "0"),
						new ParmVal("MultiSelect", multiSelect ? "1" : "0")),
				null, null, 0, ws);
		multiSelect = false;
	}

	/** The list without a detail command. */
	public void prompt(int columns, int mask, String key, String action, String title, String label, String addCmd, boolean searchOff,
			boolean selectOff, Object dflt, Sam_2 ws) {
		prompt(columns, mask, key, action, title, label, addCmd, "NONE", searchOff, selectOff, dflt, ws);
	}

	/** Row index was chosen: what to do, as "key.ACTION"; null when no list was opened. */
	public String promptAction(int index, Sam_2 ws) {
		if (key == null || actionType == null) {
			return null;
		}
		return key + "." + actionType;
	}

	/** The next prompt lets the operator choose several rows. */
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/** Changes what choosing a row does (e.g. "INVOICE"). */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/** What the rows of the open list are (the key given to prompt). */
	public String getDataType() {
		return key;
	}

	public String getKey() {
		return key;
	}
}
