package zenvifen.ditech.models;

/**
 * Reply of the DiTech service to the notice that a message was shown (JSON keys CODE, MESSAGE).
 */
public class DitechMessageNotify {
	public String CODE;
	public String MESSAGE;
}
