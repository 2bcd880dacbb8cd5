/*
 * Outcome of a service call; DBotClient treats status "NOK" as a failure.
 */
package zenvifen.dbot.models;

public class DBotApiResponse {
	
	public String status;
	public String description;
	public String responseCode;

}
