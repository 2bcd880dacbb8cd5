package quataTo;

/**
 * error carries the error text, or the cassette serial number or removed position of the
 * cassette events; url the address that reported it.
 */
public class ErrorEventData {
	public String error;
	public String url;
}
