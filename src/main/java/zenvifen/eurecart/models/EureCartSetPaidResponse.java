package zenvifen.eurecart.models;

/**
 * Answer of the e-commerce service to "order paid": status "OK" or "KO", with an error message and
 * code on KO.
 */
public class EureCartSetPaidResponse {
	public String status;
	public String message;
	public String code;
}
