/*
 * Serializable holder whose credit note identifiers and timestamp are all kept as strings.
 */
package peldeTra;

import java.io.Serializable;

public class CreditNoteData implements Serializable
{
	public String sz_invoice_number;
	public String sz_cf;
	public String sz_piva;
	public String sz_cust_id;
	public String dt_time_stamp;	
}
