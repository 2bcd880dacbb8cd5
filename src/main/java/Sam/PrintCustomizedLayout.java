package Sam;

/**
 * The receipt of a till with its own receipt layout (Sam_2.printReceiptLayout set): TransactionManager
 * leaves the standard printing to it. The code keeps the layout as an untyped object and never says
 * what it holds, so the receipt is printed in the layout of the plain receipt (PrintScontrinoChiaro),
 * lines, bottom lines and all.
 */
public class PrintCustomizedLayout {

	private final PrintScontrinoChiaro layout;

	public PrintCustomizedLayout(Receipt receipt, Sam_2 ws) {
		layout = new PrintScontrinoChiaro(receipt, ws);
	}

	public void printBottomLines(boolean printBarcode) {
		layout.printBottomLines(printBarcode);
	}

	public void printReceipt(int opid, boolean suspended, String orderNumber) {
		layout.printReceipt(opid, suspended, orderNumber);
	}
}
