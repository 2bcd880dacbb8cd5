/*
 * Names for relay states, each field holding its own name as a string.
 */
package Sam.relay;

public class RelayState {
	public static String OFF     = "OFF";
	public static String BUSY    = "BUSY";
	public static String ALERT   = "ALERT";
	public static String DANGER  = "DANGER";
	public static String WARNING = "WARNING";
	public static String SUCCESS = "SUCCESS";
}
