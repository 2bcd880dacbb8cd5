/*
 * Talks to an order service with JSON POST requests. getOrder sends an order number to the process
 * endpoint, together with the head given at construction, a one-entry device list and this
 * client's id, and returns the parsed reply. sendReceiptClosing posts a receipt to the payment
 * endpoint. Both go through buildRequest, which adds fixed headers and joins the constructor's
 * base URL with an endpoint path, and both read replies with the shared BaseElvis.gson. Failures
 * reach the caller as exceptions; the ones from getOrder have messages starting with "BLOCK".
 */
package zenvifen.dbot;

import zenvifen.BaseElvis;
import zenvifen.dbot.models.DBotOrder;
import zenvifen.dbot.models.DBotReqProcess;
import zenvifen.dbot.models.DBotReqReceipt;
import zenvifen.dbot.models.DBotResponseProcess;
import zenvifen.dbot.models.DBotResponseReceipt;
import zenvifen.dbot.models.ProcessHead;
import zenvifen.http.HttpRequest;

import java.util.ArrayList;
import java.util.UUID;

public class DBotClient {
	
	
	/**
	 * Endpoint paths that buildRequest appends directly to the base URL, so the base must not end
	 * with a slash.
	 */
	private static final String SETPAYMENT 	= "/api/EComm/SetOrderPaid";
	private static final String PROCESS 	= "/api/EComm/Process";
	
	private DBotOrder currentOrder = null;
	private ProcessHead head;
	/**
	 * Made once per client and sent as uid in every process request this client builds.
	 */
	public String uuid;
	private String uri;
	
	
	/**
	 * Drops the held order reference; does nothing when none is held.
	 */
	public void cleanCurrentOrder(){
		if(currentOrder != null){
			currentOrder = null;
		}
	}
	
	public DBotClient(ProcessHead h, String url){
		head = h;
		uuid = genUUID();
		this.uri = url;
	}

	/**
	 * A blank number such as "  " trims to "" and throws before any network call. Otherwise it
	 * posts the request, then turns a null reply into "BLOCK Mancata Connessione" and a status of
	 * "NOK" (in any case) into "BLOCK" plus the service's description.
	 */
	public DBotResponseProcess getOrder(String orderNumber) throws Exception{
		if(orderNumber == null || orderNumber.trim().isEmpty()){
			BaseElvis.logger.severe("No valid orderID provided");
			throw new Exception("BLOCK Numero d'ordine non valido!");
		}
		// This system property is JVM-wide, so it also applies to every other connection in the
		// process.
		System.setProperty("java.net.useSystemProxies", "true");
		DBotReqProcess reqContent = buildReqOrder(orderNumber);
		DBotResponseProcess response = getAPIOrder(reqContent);
		if(response != null){
			if(response.apiResponse.status.equalsIgnoreCase("NOK")){
				throw new Exception("BLOCK "+response.apiResponse.description);
			}
		} else {
			throw new Exception("BLOCK Mancata Connessione");
		}
		return response;
	}

	/**
	 * A null reply, a "NOK" status or any exception from the call is logged and then rethrown
	 * wrapped. The original error is available through getCause().
	 */
	public void sendReceiptClosing(DBotReqReceipt receipt) throws Exception{


		//SEND BACK TO API

		try{

			DBotResponseReceipt res = sendAPIReceipt(receipt);
			// The null check comes first so that status is never read from a missing reply.
			if(res == null || res.status.equalsIgnoreCase("NOK")){
				throw new Exception("Errore nel comunicare lo scontrino al server!");
			}

		} catch (Exception e){
			BaseElvis.logger.severe("Send Back failed: " + e.getMessage());
			// Exception(Throwable) uses the cause's toString() as its message, so the text starts
			// with the original exception's class name.
			throw new Exception(e);
		}


	}

	private String getBaseAPIUrl(){
		return uri;
	}
	
	private DBotResponseProcess getAPIOrder(DBotReqProcess reqContent){

		HttpRequest apiRequest = buildRequest(PROCESS);
		apiRequest.setRAWBody(BaseElvis.gson.toJson(reqContent));
		// A null result from this parse reaches getOrder's null check as "no connection".
		return BaseElvis.gson.fromJson(apiRequest.execute(), DBotResponseProcess.class);
	}
	
	
	/**
	 * With base "B", PROCESS gives the endpoint "B/api/EComm/Process". Every call uses POST with
	 * the default headers.
	 */
	private HttpRequest buildRequest (String endopint){
		HttpRequest api = new HttpRequest();
		setDefaultHeaders(api);
		api.setMethod("POST");
		api.setEndPoint(getBaseAPIUrl()+endopint);
		return api;
	}

	private DBotResponseReceipt sendAPIReceipt(DBotReqReceipt receipt){
		HttpRequest apiRequest = buildRequest(SETPAYMENT);
		String json = BaseElvis.gson.toJson(receipt);
		apiRequest.setRAWBody(json);
		return BaseElvis.gson.fromJson(apiRequest.execute(), DBotResponseReceipt.class);
	}
	
	
	
	/**
	 * Sent on every request; the JSON body is declared through Content-Type.
	 */
	private void setDefaultHeaders(HttpRequest req){
		req.addHeader("User-Agent", "ElvisPOS DBot Client");
		req.addHeader("Content-Type", "application/json");
		req.addHeader("Accept", "*/*");
		req.addHeader("Accept-Encoding", "gzip, deflate, br");
		req.addHeader("Connection", "keep-alive");
	}
	
	private String genUUID(){
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Builds a new one-element list on each call, so a caller that changes it does not affect
	 * later requests.
	 */
	private ArrayList<String> getCodDev(){
		ArrayList<String> cd = new ArrayList<String>(1);
		cd.add("EVEREST");
		return cd;
	}
	
	/**
	 * Pairs the order id with the client-wide uuid and head, so every request from this client
	 * carries the same uid.
	 */
	private DBotReqProcess buildReqOrder(String orderId){
		return new DBotReqProcess(uuid, head, getCodDev(), orderId);
	}
	

	
	
	
}
