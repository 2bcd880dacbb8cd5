/*
 * Reply to a change cancel: code rc (0 until set), text ex (null until set).
 */
package quataTo;

public class ChangeCancelResponseData {
	public int rc;
	public String ex;
}
