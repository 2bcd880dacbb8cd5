package zenvifen.ditech.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome block of DiTech replies. Only the message has a getter; the other fields are read
 * directly.
 */
@XmlRootElement(name = "Response")

@XmlAccessorType(XmlAccessType.FIELD)
public class Response {
	@XmlElement
	public String	ResponseTimestamp,
					ResponseCode,
					ResponseMessage;

	/** The same outcome as the coupon service writes it in JSON. */
	public String	requestIDField,
					responderIDField,
					responseTimestampField,
					responseCodeField,
					responseMessageField;

	public Description responseDescriptionField;

	/** Text of the outcome in a language, with its type code. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Description {
		public String languageField, typeCodeField, valueField;
	}

	public String getResponseMessage() {
		return ResponseMessage;
	}
}
