package Sam;

import argo.jdom.JsonNode;

import java.util.ArrayList;
import java.util.List;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;
import zenvifen.InputFieldsMask;

/**
 * Shows an error to the operator: an info dialog naming the source and code of the error (e.g.
 * SAM 0009), with an optional detail text; its button answers ERR_MANAGER_ABORT (or the callback
 * given). A second button (setBtn2) can offer a support ticket: OpenTicket asks for its text and
 * sendTicket records it with the back end.
 */
public class ErrorManager {

	private String msg;
	private String lastError = "";
	private String ticketTitle;
	private String ticketText;
	private String btn2Label;
	private String btn2Callback;

	/** A line added to the next error only (e.g. a record count). */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/** Title and text the next ticket starts with; null, null clears them. */
	public void setTicket(String title, String text) {
		ticketTitle = title;
		ticketText = text;
	}

	/** A second button for the next errors (e.g. label and CMD_OPENTICKET); null, null removes it. */
	public void setBtn2(String label, String callback) {
		btn2Label = label;
		btn2Callback = callback;
	}

	public void exec(String src, String code, BaseElvis ws) {
		show(src, code, null, ws, "ERR_MANAGER_ABORT");
	}

	/** exec(src, code, detailText, ws) or exec(src, code, ws, callback). */
	public void exec(String src, String code, Object a, Object b) {
		if (a instanceof BaseElvis) {
			show(src, code, null, (BaseElvis) a, b == null ? "ERR_MANAGER_ABORT" : b.toString());
		} else {
			show(src, code, a == null ? null : a.toString(), (BaseElvis) b, "ERR_MANAGER_ABORT");
		}
	}

	private void show(String src, String code, String text, BaseElvis ws, String callback) {
		String title = "ERRORE " + src + " " + code;
		String info2 = msg == null ? "" : msg;
		msg = null;
		lastError = title + (text == null ? "" : ": " + text);
		BaseElvis.logger.warning("ErrorManager: " + lastError + (info2.isEmpty() ? "" : " " + info2));
		if (ws == null) {
			return;
		}
		List<ParmVal> p = new ArrayList<ParmVal>();
		p.add(new ParmVal("Title", title));
		p.add(new ParmVal("Info1", text == null ? "" : text));
		p.add(new ParmVal("Info2", info2));
		p.add(new ParmVal("Button", "OK"));
		p.add(new ParmVal("Callback", callback));
		if (btn2Callback != null) {
			p.add(new ParmVal("CancelButton", btn2Label == null ? "" : btn2Label));
			p.add(new ParmVal("CancelCallback", btn2Callback));
		}
		ws.jsonFactory.sendJson("GUI", "INFO_DIALOG_OPEN", ws.jsonFactory.BuildParms(p.toArray(new ParmVal[0])), null, null, 0, ws);
	}

	/** Asks the operator for the text of a support ticket about the last error (answer CMD_CREATE_TICKET). */
	public void OpenTicket(Sam_2 s) {
		Object[] inputs = { new InputFieldsMask(1, "sz_title", "Titolo", ticketTitle == null ? lastError : ticketTitle, "STRING", "", 100, 0, 1, 0,
				"", "", 0, 0, null, s),
				new InputFieldsMask(2, "sz_text", "Descrizione", ticketText == null ? "" : ticketText, "STRING", "", 1000, 0, 0, 0, "", "", 0, 0, null,
						s) };
		s.jsonFactory.sendJson("GUI", "OPEN_INPUT_DIALOG",
				s.jsonFactory.BuildParms(new ParmVal("Title", "Ticket"), new ParmVal("ConfirmLabel", "OK"),
						new ParmVal("Callbackconfirm", "CMD_CREATE_TICKET"), new ParmVal("AbortLabel", "Annulla"),
						new ParmVal("Callbackabort", "ERR_MANAGER_ABORT"), new ParmVal("Inputs", s.jsonFactory.BuildParmsArray(inputs, BaseElvis.logger))),
				null, null, 0, s);
	}

	/** Records the ticket whose fields (InputData: dbField, value) the operator confirmed. */
	public void sendTicket(Sam_2 s, JsonNode parms) {
		StringBuilder sb = new StringBuilder();
		for (JsonNode n : s.jsonFactory.getParmArrayList("InputData", parms)) {
			if (n.isStringValue("value")) {
				if (sb.length() > 0) {
					sb.append(" | ");
				}
				sb.append(n.getStringValue("value"));
			}
		}
		BaseElvis.logAlert.exec(-1, 1, "TICKET", sb.toString(), s.operator_id, "SAM", s);
		setTicket(null, null);
		setBtn2(null, null);
	}
}
