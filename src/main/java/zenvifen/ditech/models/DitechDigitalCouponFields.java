package zenvifen.ditech.models;

/**
 * One digital coupon to print: its code (printed as barcode), header, text and footer (lines
 * separated by "<br>") and the service's message.
 */
public class DitechDigitalCouponFields {
	public String Codice;
	public String MessageHeader;
	public String Text;
	public String MessageFooter;
	public String ResponseMessage;
}
