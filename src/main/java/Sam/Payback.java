package Sam;

/**
 * The PAYBACK loyalty code of the sale in progress: printed and logged at its end when PAYBACK is on
 * (Parms.bPaybackActive), cleared when a new sale starts. No code is set in this code base, so nothing is
 * printed until one is.
 */
public class Payback {

	private String payBackCode;

	/** The code of the sale in progress, null when it has none. */
	public String getPayBackCode() {
		return payBackCode;
	}

	public void resetPayBackCode() {
		payBackCode = null;
	}
}
