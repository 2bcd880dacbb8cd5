package Sam;

/**
 * One discount (or points award) a promotion gives an item row: the promotion, the voucher that
 * carried it, the amount off in cents and the points.
 */
public class PluDiscount {
	public int n0_itemrow_id;
	public int n0_promo_id;
	public String szPromoDecr;
	public int n0_voucher_id;
	public int n2_disc_amt;
	public int n0_points;
}
