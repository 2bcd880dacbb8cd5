package Sam.gui.dialogs;

import java.util.ArrayList;

import Sam.Sam_2;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;

/**
 * A list shown to the operator in a dialog, e.g. the reference weights of the item on the scale
 * (SellItem: id "weight-references"). The session's GuiHandler holds one built on the session; update
 * sends a list (id, title, the items as a JSON array) to the GUI as LIST_DIALOG.
 */
public class ListDialog {

	public String id;
	public String title;
	public ArrayList<?> items;

	private Sam_2 ws;

	/** The session's dialog, through which lists are sent. */
	public ListDialog(Sam_2 ws) {
		this.ws = ws;
	}

	/** A list to show. */
	public ListDialog(String id, String title, ArrayList<?> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}

	public void update(ListDialog list) {
		ws.jsonFactory.sendJson("GUI", "LIST_DIALOG",
				ws.jsonFactory.BuildParms(new ParmVal("Id", list.id), new ParmVal("Title", list.title),
						new ParmVal("List", BaseElvis.gson.toJson(list.items))),
				null, null, 0, ws);
	}
}
