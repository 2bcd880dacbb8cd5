/*
 * Holds the two law-reference strings that getCommaAndArt fills from its query.
 */
package invoice;

public class VatTaxRates {
	public String sz_art_law;

	public String sz_comma_law;

}
