/*
 * Holds one row of system.paid_in_out_acc as parsed from JSON, including the default item sold for
 * that account.
 */
package peldeTra;

public class PaidInOutRecord {
    public int n0_id;
    public String sz_descr;
    public String sz_account;

    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_id;

    public int n0_record_type;
    public String sz_default_item_descr;
    public String sz_default_item_code;
    public int n0_vat_id;
    public int n0_dept_id;

}
