/*
 * JAXB binding for one Coupon element. With field access, each public field maps to a child
 * element with exactly the same capitalised name, including the boolean Valid.
 */
package zenvifen.ditech.models;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Coupon")

@XmlAccessorType(XmlAccessType.FIELD)
public class Coupon {
	@XmlElement
	public String	MessageHeader,
					Codice,
					MessageFooter,
					Text,
					Image,
					TipoBarcode,
					ResponseMessage;
	
	@XmlElement
	public boolean Valid;
}
