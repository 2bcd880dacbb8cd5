package quataTo;

/**
 * status is true while the cash machine answers.
 */
public class OnlineStatusData {
	public boolean status;
}
