/*
 * JAXB root for a Coupons element. Each repeated Coupon child becomes one entry of the list, in
 * document order.
 */
package zenvifen.ditech.models;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Coupons")

@XmlAccessorType(XmlAccessType.FIELD)
public class Coupons {
	@XmlElement
	public List<Coupon> Coupon;
}
