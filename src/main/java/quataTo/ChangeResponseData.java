/*
 * Change result: rc, ex, value, plus error, urgent and hopper message strings.
 */
package quataTo;

public class ChangeResponseData {
	public int rc;
	public String ex;
	public String value;

	public String error;
	public String urgentMessage;
	public String hopperMessage;
}
