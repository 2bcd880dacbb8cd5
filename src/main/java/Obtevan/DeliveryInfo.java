package Obtevan;

/**
 * Delivery details of a customer's order, logged as JSON with the customer-account record.
 */
public class DeliveryInfo {
	public String sz_name;
	public String sz_lname;
	public String sz_email;
	public String sz_address;
	public String sz_time;
	public int paid_amount;
}
