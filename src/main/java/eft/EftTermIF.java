/*
 * Declares the requests a payment-terminal driver accepts: opening and closing the link, several
 * payment variants, refund, void and abort, totals and status queries, billing control, UPB
 * recharges, meal services and cashback. open receives the EftCallbackIF object that an
 * implementation is given for its messages and responses. Every method can throw IOException.
 */
package eft;

import java.io.IOException;

public interface EftTermIF {
	/**
	 * home is the callback object; the port name, connection mode, PDV mode and label are handed
	 * to the implementation as given.
	 */
	void open(EftCallbackIF home, String portName, int portConnMode, int PDVmode, int label) throws IOException;
	void Payment(int amount) throws IOException;
	void Payment88(int amount, int amex, int uplift) throws IOException;
	void PaymentArgentea(int amount, int amex, int uplift, boolean isProdcha) throws IOException;
	void PaymentConadCard(int amount, int dateorsigla, int InstC) throws IOException;
	void PaymentConadPay(int amount,int dateorsigla, int sconum, int InstC, String data) throws IOException;
	void PaymentCeliachia(int amount,int dateorsigla) throws IOException;
	
	void Refund(int amount) throws IOException;
	void Totals() throws IOException;
	void PosStatus() throws IOException;
	void EnableBilling(boolean enable) throws IOException;
	void askLastBilling() throws IOException;
	void ResendResult() throws IOException;
	void close() throws IOException;
	void Select(int option) throws IOException;
	void PanChecked(PanResult pr) throws IOException;
	void Void() throws IOException;
	void PPinit()throws IOException;
	void Abort() throws IOException;
	//methods for UPB (Cariche Telefoniche)
	void UPBPrepagataRecharge(int rechargeVal, int cardReloadable, String productTypePaperOrDigital, String productDescription) throws IOException;
	/**
	 * Besides operation, this method and UPBOfflineRecharge take three parameters named notUsed.
	 */
	void UPBOnlineRecharge(int operation, int notUsed1, String notUsed2, String notUsed3) throws IOException;
	void UPBOfflineRecharge(int operation, int notUsed1, String notUsed2, String notUsed3) throws IOException;

	//************************************************************
	//methods for UPB (Cariche Telefoniche)
	
	void UPBConfirm(int status,String status_desc, boolean force) throws IOException;
	void OnlineItemConfirm(String Resid, String description, int messageId) throws IOException;
	//FINE methods for UPB
	
	void UPBPaperMealService(int min,int max,String resid) throws IOException;
	void UPBElectronicMealService(int min,int max) throws IOException;
	
	//************************************************************
	//generic cashback interface
	void CashBackPayment(int amount,int dateorsigla) throws IOException;
	
	
}
