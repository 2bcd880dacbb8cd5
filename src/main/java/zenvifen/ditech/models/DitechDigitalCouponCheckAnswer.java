package zenvifen.ditech.models;

/**
 * Answer to the check of a digital coupon (read by position from the XML-RPC reply): return code,
 * coupon and promotion, message for the POS, and the reward (value, percentage, element, step,
 * points).
 */
public class DitechDigitalCouponCheckAnswer {
	public String ReturnCode;
	public String CouponCode;
	public String PromoCode;
	public String PosMessage;
	public String Valore;
	public String Percentuale;
	public String Elemento;
	public String Passo;
	public String Punti;
}
