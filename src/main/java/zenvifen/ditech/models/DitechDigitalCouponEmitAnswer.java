package zenvifen.ditech.models;

import zenvifen.dbot.models.DBotSalesCnt;

/**
 * Answer to the emission of digital coupons (JSON): the outcome, the coupons to print, or a
 * warning with the capped balance that stopped them.
 */
public class DitechDigitalCouponEmitAnswer {
	public Response Response;
	public DitechDigitalCouponFields[] Coupons;
	public Warning Warning;
	public DBotSalesCnt Contingentamento;

	/** Why no coupon was emitted. */
	public static class Warning {
		public String Message;
	}
}
