/*
 * Holds a promotion description and amount, both kept as text.
 */
package peldeTra;

public class TotalDiscount {
	String PromoDescr;
	String PromoAmt;
	
	public TotalDiscount(String promoDescr,String promoAmount)
	{
		PromoDescr = promoDescr;
		PromoAmt = promoAmount;
	}
}
