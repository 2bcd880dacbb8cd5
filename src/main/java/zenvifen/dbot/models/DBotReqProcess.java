/*
 * Request body for the process endpoint. Gson writes the field names as JSON keys, so renaming a
 * field changes what is sent.
 */
package zenvifen.dbot.models;

import java.util.ArrayList;

public class DBotReqProcess {
	
	public String uid;
	public ProcessHead head;
	public ArrayList<String> cod_dev;
	public String ecomm_order_id;
	
	public DBotReqProcess (String uuid, ProcessHead head, ArrayList<String> cod, String orderId){
		this.uid = uuid;
		this.head = head;
		this.cod_dev = cod;
		this.ecomm_order_id = orderId;
	}

}
