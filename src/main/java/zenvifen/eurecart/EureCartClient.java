package zenvifen.eurecart;

import zenvifen.BaseElvis;
import zenvifen.eurecart.models.EureCartOrder;
import zenvifen.eurecart.models.EureCartSetPaidResponse;
import zenvifen.http.HttpRequest;

/**
 * Client of the e-commerce service whose orders are paid at the till. The settings are static and shared,
 * as in DiTechFidelityClient; the order being paid is currentOrder, cleared when the transaction ends.
 */
public class EureCartClient {

	private static String baseApiURL = "http://localhost:34346/api";
	private static Boolean viaYB = false;
	private static String username;
	private static String password;

	public EureCartOrder currentOrder = null;

	public static void setBaseAPIUrl(String url) {
		baseApiURL = url;
	}

	public void useYB(Boolean use) {
		viaYB = use;
	}

	public void onSetLoginParms(String user, String pw) {
		username = user;
		password = pw;
	}

	public void cleanCurrentOrder() {
		currentOrder = null;
	}

	/**
	 * Tells the service that the current order is paid at this till; null when there is no order, the call
	 * fails or its answer does not parse.
	 */
	public EureCartSetPaidResponse onFinalizeCurrentOrder(String deviceId, String operator, String total, String paymentMode,
			String transactionId, String receiptNumber, String receiptDate) {
		if (currentOrder == null)
			return null;
		HttpRequest apiRequest = new HttpRequest();
		apiRequest.addHeader("Content-Type", "application/json");
		apiRequest.setMethod("POST");
		apiRequest.setEndPoint(baseApiURL + "/order/setpaid");
		apiRequest.addToBody("username", username);
		apiRequest.addToBody("password", password);
		apiRequest.addToBody("device", deviceId);
		apiRequest.addToBody("operator", operator);
		apiRequest.addToBody("total", total);
		apiRequest.addToBody("paymentMode", paymentMode);
		apiRequest.addToBody("transactionId", transactionId);
		apiRequest.addToBody("receiptNumber", receiptNumber);
		apiRequest.addToBody("receiptDate", receiptDate);
		String response = viaYB ? apiRequest.ybExecute() : apiRequest.execute();
		try {
			return BaseElvis.gson.fromJson(response, EureCartSetPaidResponse.class);
		} catch (Exception e) {
			BaseElvis.logger.severe("EureCart set paid answer not readable: " + response);
			return null;
		}
	}
}
