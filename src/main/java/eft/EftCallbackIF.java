package eft;

/**
 * Callbacks a terminal driver makes into the POS; it is the home object given to EftTermIF.open.
 * Status codes follow one convention throughout: 0 means ok and 1 means error or ko, the reverse
 * of a boolean success flag. Money values arrive as text in the 10.2 format, e.g. '___5600', so
 * implementors parse them themselves. response and paymentResponse take the same parameters in the
 * same order, and a recNr of 0 means no invoice number is available. The UPB callbacks report the
 * outcome of the recharge and meal-service requests started through EftTermIF. Messages passed to
 * message replace the previous one on the display.
 */
public interface EftCallbackIF {
	/**
	 * Message to display on the PdV window. Message erased on the next message.
	 * 
	 * @param msg
	 *            string to post
	 */

	void message(String msg);

	/**
	 * Message to display on the PdV window. If flush is true and system is ok
	 * (no other error messages) then the message will be flushed immediately,
	 * otherwise the original behavior (no flushing) will be taken.
	 * 
	 * @param msg
	 *            string to post
	 */

	void message(String msg, boolean flush);
	
	

	/**
	 * Reset or empty the cache of the billing to be printed on the receipt.
	 */
	void resetLastBilling();

	/**
	 * Billing description for the fiscal receipt (record 3). Implementor should
	 * produce a fitting selling in its domain of :<br>
	 * printable description of the sold product<br>
	 * product unit price<br>
	 * number of sold units<br>
	 * product total price<br>
	 * <br>
	 * It also has to take in account the other cost and grants records. Please
	 * refer to another driver as example
	 * 
	 * @param br
	 *            array of billing lines
	 */
	void billing(BillingLine br[]);

	/**
	 * Transaction response for the fiscal receipt (records 1, 4 and 5).
	 * 
	 * @param Integer
	 *            status 0=ok, 1=ko
	 * @param String
	 *            cardNr masked card number
	 * @param String
	 *            cardHol card holder name
	 * @param String
	 *            TotalInv invoice total, format 10.2 : example '___5600'
	 * @param String
	 *            date date of the invoice
	 * @param String
	 *            time time of the invoice
	 * @param Integer
	 *            recNr invoice number (0 = invoice number not available)
	 * @param String
	 *            authCode authorization number (6 digits).
	 * @param String
	 *            termId terminal code.
	 * @param Integer
	 *            introNr introductory text to display on the receipt
	 * @param Integer
	 *            ackNr acknowledge text to display on user confirmation for the
	 *            receipt.
	 */
	void response(int status, String cardNr, String cardHol, String TotalInv, String Date, String Time, int recNr, String authCode, String termId,
			int introNr, int ackNr);

	/**
	 * Totals response for the fiscal receipt (Records from 10 to 19).
	 * 
	 * @param totals
	 *            String total
	 */
	void totalResponse(long totals);

	/**
	 * Status response for the fiscal receipt (Record 2).
	 * 
	 * @param cardNr
	 *            String
	 * @param cardHol
	 *            String
	 * @param recNr
	 *            Integer
	 */
	void statusResponse(String cardNr, int recNr, String cardHol);

	/**
	 * Show menu on the PdV display. Actually used only by the Argentea driver
	 * (Keyboard simulation on the PdV).
	 * 
	 * @param req
	 *            UIRequests UIRequests[] req: a list of requests to present to
	 *            the user in a menu scheme. Each request specifies what to show
	 *            to the user: option: an option number who identifies the
	 *            request to be presented in the UI implementation title: the
	 *            value to string to present in the UI for the specific request
	 *            pin: the way that the UI should manage title and dtg of this
	 *            UIRequests dtg: numeric trailing digits to apply to the title
	 */
	public void showMenu(UIRequest req[]);

	/**
	 * Acknowledge for PdV, account is checked, you can start to send the goods.
	 * 
	 * @param maxLen
	 * @param checkMsgId
	 * @param accountNr
	 */
	void checkPAN(byte maxLen, String checkMsgId, byte accountNr[]);

	/**
	 * Send a billing line with specific recharge info UPB (Cariche Telefoniche)
	 * 
	 * @param bil
	 *            String bil[]: the elements of the array are
	 * 
	 * <ul>
	 * <li>[0] provider code : 1:VODAFONE, 1/3:TIM,WIND,H3G, 5:FASTWEB
	 * <li>[1] product code : 1: digital, 2: paper
	 * <li>[2] product description
	 * <li>[3] card id
	 * <li>[4] recharge price : formatted in the usual way 10.2,
	 * <li>[5] bill amount : same as recharge price
	 * <li>[6] card pin
	 * <li>[7] seller phone number
	 * <li>[8] id of the multirecharge transaction
	 * </ul>
	 */
	void UPBBilling(String bil[]);

	/**
	 * Response from the cariche telefoniche system (UPB)
	 * 
	 * @param ok
	 *            (1: error; 0: ok)
	 * @param id
	 *            multirecharge transaction id
	 * @param message
	 *            message to display in case of error
	 */
	void UPBresponse(int ok, String id, String message);
	
	/**
	 * status comes before the text here, and no transaction id is passed, unlike UPBresponse.
	 */
	void OnlineItemConfirmResponse(int	status, String text);

	/**
	 * Response to a PaperMealService request
	 * 
	 * @param ok
	 *            (1: error; 0: ok)
	 * @param message
	 *            message to display in case of error
	 * @param rawBytes
	 *            in case of success (piece = rechargeValue) I will have bytes
	 *            associated to this operation.
	 */
	void UPBresponsePMV(int ok, String message, byte rawBytes[]);
	
	/**
	 * Response to a ElectronicMealService request
	 * 
	 * @param ok
	 *            (1: error; 0: ok)
	 * @param message Wirecard response message
	 * @param rawBytes
	 *            in case of success , please refer to the specification for details
	 */
	void UPBresponseEMV(int ok, String message, byte rawBytes[]);

	/**
	 * Supported by Argentea, the system sends this message if the customer pays
	 * with a magnetic card. This in cause is only a way to give back the
	 * control of the POS to the driver, but the hypothetical receipt is zero
	 * and not reliable. For customer using this system, the APTA protocol must
	 * be embedded in the current POS software. Please refer to another drivers
	 * as example
	 * 
	 * @param status
	 *            ( 0=ok, 1=ko )
	 * @param cardNr
	 *            masked card number
	 * @param cardHol
	 *            card holder name
	 * @param TotalInv
	 *            invoice total, format 10.2 : example '___5600'
	 * @param Date
	 *            date of the invoice
	 * @param Time
	 *            time of the invoice
	 * @param recNr
	 *            invoice number (0 = invoice number not available)
	 * @param authCode
	 *            authorization number (6 digits).
	 * @param termId
	 *            terminal code.
	 * @param introNr
	 *            introductory text to display on the receipt
	 * @param ackNr
	 *            acknowledge text to display on user confirmation for the
	 *            receipt.
	 */
	void paymentResponse(int status, String cardNr, String cardHol, String TotalInv, String Date, String Time, int recNr, String authCode, String termId,
			int introNr, int ackNr);

	/**
	 * The discount arrives as a String, so converting it to an amount is up to the implementor.
	 */
	void gccDiscountApplied(String discount);

}
