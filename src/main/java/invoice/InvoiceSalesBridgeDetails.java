/*
 * Plain public-field record of one sales-bridge detail row: code, description, amount, department
 * and VAT data.
 */
package invoice;

public class InvoiceSalesBridgeDetails {
	public int n0_id;

	public int n0_sales_bridge_id;

	public int n0_sequence;

	public int n0_bridge_type_id;

	public String sz_code;
	
	public String sz_description;
	
	public int n0_amount;

	public int n0_department_id;
	
	public int n0_vat_tax_rate_id;
	
	public int n0_vat_percentage;
	
}
