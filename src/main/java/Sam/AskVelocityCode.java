package Sam;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import peldeTra.VelocityCode;

/**
 * The velocity codes (quick keys: departments, items without barcode) of the till, offered in the select
 * list (key "velcodes") when the supervisor of a self-checkout sells an item that was not found; the row
 * chosen comes back as "velcodes.SELECT" and is sold.
 */
public class AskVelocityCode {

	private final Sam_2 ws;
	private VelocityCode[] codes = new VelocityCode[0];

	public AskVelocityCode(Sam_2 ws) {
		this.ws = ws;
	}

	/** Opens the list of the velocity codes valid now for this till. */
	public void execute() {
		String query = VelocityCode.query.replaceFirst(":<msgnum>", "0")
				.replaceFirst(":<language>", "" + language())
				.replaceFirst(":<company>", "" + ws.Company_id)
				.replaceFirst(":<logo>", "" + ws.Logo_id)
				.replaceFirst(":<store>", "" + ws.Store_id)
				.replaceFirst(":<lkstore>", "" + ws.LookupStore_id)
				.replaceFirst(":<deviceid>", "" + (ws.device_id == null ? 0 : ws.device_id.deviceid));
		Sam_2.logger.info("EXECUTING: " + query);
		String q_result = SendYB.execute(1003, query, ws);
		if (!BaseElvis.isQueryResultOk(q_result)) {
			ws.errorManager.exec("SAM", "0009", ws);
			return;
		}
		codes = BaseElvis.gson.fromJson(q_result, VelocityCode[].class);
		ws.gS.prompt(2, 0, "velcodes", "SELECT", "Codici rapidi", "", "NONE", "NONE", true, false, null, ws);
		SearchList.header(ws, "Codici rapidi", "Code", ws.lh.getMsg(50267, 0));
		for (int i = 0; i < codes.length; i++)
			SearchList.row(ws, i + 1, codes[i].sz_code, codes[i].sz_descr);
	}

	private int language() {
		try {
			return Integer.parseInt(ws.operatorLogIn.theUser.lang.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The code of row index (0-based) of the list shown last; null when there is no such row. */
	public VelocityCode getDeptFromIndex(int index) {
		return index >= 0 && index < codes.length ? codes[index] : null;
	}
}
