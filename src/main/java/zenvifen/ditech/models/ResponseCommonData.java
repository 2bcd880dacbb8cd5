/*
 * Outcome fields of a booking reply, with the timestamp held as a Date.
 */
package zenvifen.ditech.models;

import java.util.Date;

public class ResponseCommonData {
	public String	requestId,
					responderID;
	
	public Date responseTimestamp;
	
	public String	responseCode,
					responseMessage;
}
