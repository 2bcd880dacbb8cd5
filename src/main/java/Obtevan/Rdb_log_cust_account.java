package Obtevan;

/**
 * Customer-account record of the transaction log (rdb_log_cust_account): a loyalty action on the
 * customer's account, with the delivery details of the sale.
 */
public class Rdb_log_cust_account extends Rdb_log_line_lower {
	public String sz_customer_no;
	public String sz_action;
	public String sz_entity;
	public String sz_entity_descr;
	public int n0_entity_value;
	public String sz_reason;
	public int n0_campaign_id;
	public int n0_initiative_id;
	public DeliveryInfo j_delivery_info;
}
