package Sam;

/**
 * Refund of single items: the line the operator picks from the items of the receipt being refunded
 * (SuspendResume lists them) goes into the sale as a refund; for a refund without receipt the customer's
 * details are asked, to be printed on the copy of the refund receipt.
 */
public class ReturnItem {

	/** The customer of an offline refund, "" when none was given. */
	public String custDetails = "";

	/** Refunds what is left of line index (0-based) of the refund list. */
	public void returnItemById(int index, Sam_2 ws) {
		SuspendResume.LoggedItem item = ws.suspendResume.getItem(index);
		if (item == null || item.refundable() <= 0) {
			ws.dialogMsg(ws.lh.getMsg(50140, 0), ws.lh.getMsg(50865, 0), "notfound.png");
			return;
		}
		ws.suspendResume.sellAsRefund(item, item.refundable(), ws);
		if (ws.suspendResume.allItemsAreRefunded())
			ws.jsonFactory.sendJson("GUI", "SEARCH_DIALOG_CLOSE", null, null, null, 0, ws);
	}

	/** Asks the name and address of the customer the money goes back to. */
	public void askForCustomerDetails(Sam_2 ws) {
		String answer = GetInput.ask(ws, ws.lh.getMsg(50140, 0), "Cliente (nome, indirizzo)", "ALPHANUMERIC", 80, "CALLBACK", false);
		custDetails = answer == null ? "" : answer;
	}
}
