package zenvifen;

/**
 * Tells whether a text is a number written with digits only, e.g. a code typed in a search field
 * ("8001234" yes, "PASTA" or "" no).
 */
public class IsNumeric {

	public boolean check(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
