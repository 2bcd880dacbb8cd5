package Sam;

import java.security.SecureRandom;

/** Random tokens (the kiosk id of a till's pairing: SamMain.kioskMap). */
public class TokenGenerator {

	private static final String SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final SecureRandom random = new SecureRandom();

	/** A token of len upper-case letters and digits (without the look-alikes I, O, 0 and 1). */
	public String exec(int len) {
		StringBuilder token = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			token.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
		return token.toString();
	}
}
