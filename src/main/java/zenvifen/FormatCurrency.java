package zenvifen;

import java.util.Locale;

/**
 * Formats an amount held in cents, as the code keeps every amount, for receipts and dialogs: two
 * decimals with the Italian decimal comma, e.g. 1234 gives "12,34" and -5 gives "-0,05".
 */
public class FormatCurrency {

	public String getFormatted(int cents) {
		return String.format(Locale.ITALY, "%.2f", cents / 100.0);
	}

	/** The amount as text of its cents, e.g. "1234"; text that is no number comes back unchanged. */
	public String getFormatted(String cents) {
		try {
			return getFormatted(Integer.parseInt(cents.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return cents;
		}
	}
}
