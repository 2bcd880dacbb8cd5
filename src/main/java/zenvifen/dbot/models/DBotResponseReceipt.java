package zenvifen.dbot.models;

/**
 * Reply to SetOrderPaid. It carries only the inherited status fields.
 */
public class DBotResponseReceipt extends DBotApiResponse {
	//EMPTY ONLY API RESPONSE
}
