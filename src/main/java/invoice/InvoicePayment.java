/*
 * Plain public-field holder for one payment on an invoice, with no behaviour.
 */
package invoice;

public class InvoicePayment {
	public String tendertype;
	
	public int amount;
	
	public String sz_description;
	
	public String paymentcode;
	
	public String sz_ade_payment_code;
	
	public int n0_tender_no;
}
