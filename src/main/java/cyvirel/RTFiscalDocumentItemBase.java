/*
 * Plain mutable holder of the fields every fiscal-document line shares; sale items, discounts,
 * comments and payments extend it and sit together in RTFiscalDocument's details list, so code
 * walking that list can read these fields without knowing a line's kind.
 */
package cyvirel;

/** One line of a fiscal document, numbered from 1 in document order. */
public class RTFiscalDocumentItemBase {

	private int itemID;
	private String description;
	private int amount;
	/**
	 * Sale items keep their quantity here, in thousandths.
	 */
	private int quantity;
	private int vatID;
	private int vatPercentage;

	public int getItemID() {
		return itemID;
	}

	public void setItemID(int itemID) {
		this.itemID = itemID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getVatID() {
		return vatID;
	}

	public void setVatID(int vatID) {
		this.vatID = vatID;
	}

	public int getVatPercentage() {
		return vatPercentage;
	}

	public void setVatPercentage(int vatPercentage) {
		this.vatPercentage = vatPercentage;
	}
}
