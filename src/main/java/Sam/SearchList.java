package Sam;

import java.util.ArrayList;

import jwebsocket.ParmVal;

/**
 * Rows of the GUI's open search/select list (SEARCH_UPDATE, as AskDepartment and PaidInOut send them):
 * row 0 is the header with the title and the column names, rows 1.. the data; five columns, the unused
 * ones "EMPTY".
 */
final class SearchList {

	private SearchList() {
	}

	static void header(Sam_2 ws, String title, String... columns) {
		send(ws, 0, title, columns);
	}

	static void row(Sam_2 ws, int index, String... data) {
		send(ws, index, null, data);
	}

	private static void send(Sam_2 ws, int index, String title, String[] data) {
		ArrayList<ParmVal> parms = new ArrayList<ParmVal>();
		parms.add(new ParmVal("index", index));
		if (title != null) {
			parms.add(new ParmVal("Title", title));
			parms.add(new ParmVal("Label", ""));
		}
		for (int i = 0; i < 5; i++) {
			boolean used = i < data.length;
			parms.add(new ParmVal("label" + (i + 1), used ? "|" : "EMPTY"));
			parms.add(new ParmVal("data" + (i + 1), used ? (data[i] == null ? "" : data[i]) : "0"));
		}
		ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", ws.jsonFactory.BuildParms(parms.toArray(new ParmVal[0])), null, null, 0, ws);
	}
}
