package cyvirel;

/** A payment line of a fiscal document; a voided payment names the entry it voids. */
public class RTFiscalDocumentPayment extends RTFiscalDocumentItemBase {

	private RTConstantsAndEnums.FiscalPaymentType paymentType;
	private int voidEntryId;
	private boolean voidLastItem;

	public RTConstantsAndEnums.FiscalPaymentType getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(RTConstantsAndEnums.FiscalPaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public int getVoidEntryId() {
		return voidEntryId;
	}

	public void setVoidEntryId(int voidEntryId) {
		this.voidEntryId = voidEntryId;
	}

	public boolean isVoidLastItem() {
		return voidLastItem;
	}

	public void setVoidLastItem(boolean voidLastItem) {
		this.voidLastItem = voidLastItem;
	}
}
