package Obtevan;

/**
 * Fiscal-closure record (rdb_log_fisc): the totals the fiscal printer reports at its daily closure
 * next to the system's own total.
 */
public class Rdb_log_fisc {
	public String n0_company_id;
	public String n0_logo_id;
	public String n0_store_id;
	public String n0_device_id;
	public String dt_fiscal_close;
	public String dt_period_no;
	public String n2_fiscal_total;
	public String n2_system_total;
	public String n0_fiscal_close_no;
	public String n2_fiscal_gran_tot;
	public String n0_fiscal_receipts;
	public String n0_non_fiscal_receipts;
	public String sz_serial_number;
}
