package Obtevan;

/**
 * Header of a scale transaction (a row of public.rdb_scale_hdr, read with gson): the label a scale
 * prints carries its number and total; bl_record_exploded is 1 once the label was sold at a till.
 */
public class Rdb_scale_hdr {
	public int n0_xact_no;
	public int n2_sold_amount;
	public int bl_record_exploded;
	public String dt_time_stamp;
}
