package zenvifen;

/**
 * Checks a name typed at login before it is put into the operator query: it must be present and
 * made only of letters, digits and . _ - @ (so no quote or blank can reach the SQL text).
 */
public class Validate {

	public boolean isValidString(String text) {
		return text != null && text.matches("[\\p{L}0-9._@-]+");
	}
}
