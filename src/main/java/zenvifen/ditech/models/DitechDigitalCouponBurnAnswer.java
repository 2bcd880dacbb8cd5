package zenvifen.ditech.models;

/**
 * Answer to the burn of a digital coupon (read by position from the XML-RPC reply).
 */
public class DitechDigitalCouponBurnAnswer {
	public String ReturnCode;
	public String CouponCode;
	public String PromoCode;
	public String PosMessage;
}
