package Obtevan;

/**
 * Gift-item record of the transaction log (rdb_log_gift_item): a loyalty gift redeemed with points
 * and contribution.
 */
public class Rdb_log_gift_item extends Rdb_log_line_lower {
	public String n0_points;
	public String n0_contribution;
	public String sz_customer_no;
	public String sz_gift_item_code;
	public String sz_gift_item_descr;
	public String sz_action;
	public String n0_dept_id;
	public String n0_vat_id;
	public String n0_campaign_id;
	public String sz_host_campaign_id;
	public String n0_initiative_id;
}
