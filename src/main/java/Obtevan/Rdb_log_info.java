package Obtevan;

/**
 * Info record of the transaction log (rdb_log_info): a piece of extra data attached to an item line.
 */
public class Rdb_log_info extends Rdb_log_line {
	public String N0_ITEM_ID;
	public String N0_INFO_DATA_TYPE;
	public String SZ_INFO_DATA;
}
