package Sam;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;

/**
 * At the end of a home-delivery sale (Payment.endOfTransaction) asks whether the customer is
 * satisfied (yes/no dialog) and records the answer as a SENTIMENT alert of the transaction.
 */
public class AskSentiment {

	public AskSentiment(Sam_2 ws) {
		ws.jsonFactory.sendJson("GUI", "YES_OR_NO",
				ws.jsonFactory.BuildParms(new ParmVal("Title", "SENTIMENT"), new ParmVal("Question", "Cliente soddisfatto?"),
						new ParmVal("YesLabel", ws.lh.getMsg(299, 0)), new ParmVal("NoLabel", ws.lh.getMsg(298, 0))),
				null, null, 0, ws);
		String answer = ws.waitSyncCallBack.execute("GENERIC_INPUT", true);
		ws.jsonFactory.sendJson("GUI", "CLOSE_YN_DIALOG", null, null, null, 0, ws);
		String sentiment = "YES".equalsIgnoreCase(answer) ? "POSITIVE" : "NEGATIVE";
		BaseElvis.logger.info("Customer sentiment: " + sentiment);
		BaseElvis.logAlert.exec(ws.T_Manager.getTransactionNumber(), 0, "SENTIMENT", sentiment, ws.operator_id, "SAM", ws);
	}
}
