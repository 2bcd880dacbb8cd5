/*
 * Holds the header data of a fiscal document as plain mutable properties: a document type, a set
 * of int totals, a document timestamp, QR and customer codes, and a block of ref fields. Each
 * getter returns its field as stored, and each setter overwrites it. Nothing is computed, checked
 * or defaulted beyond Java's zeros and nulls. The only side effect is in the cash and e-pay
 * setters, which write an info log line through MainElvis.logger before storing.
 */
package cyvirel;

import zenvifen.MainElvis;

import java.util.Date;

public class RTFiscalDocumentHeader {

	private RTConstantsAndEnums.FiscalDocumentType documentType;
	/**
	 * All amounts are plain ints, and no method here adds them up. Totals, per-tender amounts,
	 * paid amount and change are therefore never reconciled against one another.
	 */
	private int totalAmount;
	private int totalVatAmount;
	private int totalCashAmount;
	private int totalEPayAmount;
	private int totalNoPayAmount;
	private int changeAmount;
	private int totalPaidAmount;
	/**
	 * Date fields keep the caller's Date reference as it is. Later changes made to that object
	 * through the caller show here too, and the getter hands back that same object.
	 */
	private Date docDateTime;
	private String qrInfo;
	private String customerFiscalCode;
	private String customerVatCode;
	private String customerLotteryCode;
	/**
	 * The ref fields are only stored and returned. Nothing requires them to be set together, and
	 * any that are unset read as 0 or null.
	 */
	private int refZNumber;
	private int refDocNumber;
	private int refStoreID;
	private int refPosID;
	private Date refDocDateTime;
	private String refSerialNumber;

	public String getRefSerialNumber() {
		return refSerialNumber;
	}

	public void setRefSerialNumber(String refSerialNumber) {
		this.refSerialNumber = refSerialNumber;
	}

	public RTConstantsAndEnums.FiscalDocumentType getDocumentType() {
		return documentType;
	}

	public void setDocumentType(RTConstantsAndEnums.FiscalDocumentType documentType) {
		this.documentType = documentType;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getTotalVatAmount() {
		return totalVatAmount;
	}

	public void setTotalVatAmount(int totalVatAmount) {
		this.totalVatAmount = totalVatAmount;
	}

	public int getTotalCashAmount() {
		return totalCashAmount;
	}

	public void setTotalCashAmount(int totalCashAmount) {

		// Logs on every call, including calls that store zero or the same value again.
		MainElvis.logger.info("I'm in setTotalCashAmount and set " + totalCashAmount);

		this.totalCashAmount = totalCashAmount;
	}

	public int getTotalEPayAmount() {
		return totalEPayAmount;
	}

	public void setTotalEPayAmount(int totalEPayAmount) {

		MainElvis.logger.info("I'm in setTotalEPayAmount and set " + totalEPayAmount);

		this.totalEPayAmount = totalEPayAmount;
	}

	public int getTotalNoPayAmount() {
		return totalNoPayAmount;
	}

	public void setTotalNoPayAmount(int totalNoPayAmount) {
		this.totalNoPayAmount = totalNoPayAmount;
	}

	public int getChangeAmount() {
		return changeAmount;
	}

	public void setChangeAmount(int changeAmount) {
		this.changeAmount = changeAmount;
	}

	public int getTotalPaidAmount() {
		return totalPaidAmount;
	}

	public void setTotalPaidAmount(int totalPaidAmount) {
		this.totalPaidAmount = totalPaidAmount;
	}

	public Date getDocDateTime() {
		return docDateTime;
	}

	public void setDocDateTime(Date docDateTime) {
		this.docDateTime = docDateTime;
	}

	public String getQrInfo() {
		return qrInfo;
	}

	public void setQrInfo(String qrInfo) {
		this.qrInfo = qrInfo;
	}

	public String getCustomerFiscalCode() {
		return customerFiscalCode;
	}

	public void setCustomerFiscalCode(String customerFiscalCode) {
		this.customerFiscalCode = customerFiscalCode;
	}

	public String getCustomerVatCode() {
		return customerVatCode;
	}

	public void setCustomerVatCode(String customerVatCode) {
		this.customerVatCode = customerVatCode;
	}

	public String getCustomerLotteryCode() {
		return customerLotteryCode;
	}

	public void setCustomerLotteryCode(String customerLotteryCode) {
		this.customerLotteryCode = customerLotteryCode;
	}

	public int getRefZNumber() {
		return refZNumber;
	}

	public void setRefZNumber(int refZNumber) {
		this.refZNumber = refZNumber;
	}

	public int getRefDocNumber() {
		return refDocNumber;
	}

	public void setRefDocNumber(int refDocNumber) {
		this.refDocNumber = refDocNumber;
	}

	public Date getRefDocDateTime() {
		return refDocDateTime;
	}

	public void setRefDocDateTime(Date refDocDateTime) {
		this.refDocDateTime = refDocDateTime;
	}

	public int getRefStoreID() {
		return refStoreID;
	}

	public void setRefStoreID(int refStoreID) {
		this.refStoreID = refStoreID;
	}

	public int getRefPosID() {
		return refPosID;
	}

	public void setRefPosID(int refPosID) {
		this.refPosID = refPosID;
	}

}
