package cyvirel;

/** A sold item: unit price, quantity in thousandths, gross amount and VAT exemption code. */
public class RTFiscalDocumentSaleItem extends RTFiscalDocumentItemBase {

	private int unitPrice;
	private int grossAmount;
	private String vatExemptionCode;

	public int getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getGrossAmount() {
		return grossAmount;
	}

	public void setGrossAmount(int grossAmount) {
		this.grossAmount = grossAmount;
	}

	public String getVatExemptionCode() {
		return vatExemptionCode;
	}

	public void setVatExemptionCode(String vatExemptionCode) {
		this.vatExemptionCode = vatExemptionCode;
	}
}
