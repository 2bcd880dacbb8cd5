/*
 * Maps one row of a tender balance report and keeps the SQL that produces those rows; the SELECT
 * aliases match the field names.
 */
package reports;

import com.google.gson.annotations.Expose;

public class RepTenderBalance {
	public int xact_type;
	public int n0_tender_no;
	public String descr;
	public int n0_amount;
	public String sz_period_no;
	
	
	/**
	 * Sums n2_amount per period, tender number, description and transaction type, for types 0–4
	 * only. It leaves out suspended, voided, void-previous and refund transactions, and joins
	 * header and tender rows on transaction, terminal, operator and period. Each :<name> marker
	 * follows a column with no operator, so the text put in its place must supply its own
	 * comparison, such as = 3 or IN (1, 2).
	 */
	@Expose(serialize=false, deserialize=false)
	public static String query = " SELECT DISTINCT " + 
    		" n0_trans_type AS xact_type, " + 
 		    " n0_tender_no, " +
    		" tender.sz_description as descr, " +
    		" SUM(n2_amount) AS n0_amount, "+
    		" header.dt_period_no AS sz_period_no " +
    		" FROM rdb_log AS header INNER JOIN rdb_log_tender AS tender " + 
    		" ON (tender.n0_xact_no=header.n0_xact_no AND " + 
    		" tender.n0_terminal_no=header.n0_terminal_no AND " + 
    		" tender.n0_operator_no=header.n0_operator_no AND tender.dt_period_no  =header.dt_period_no)"+
        	" INNER JOIN system.store as store ON (header.n0_unique_str_no = store.n0_store_id)"+
    		" INNER JOIN system.logos as logo " +  
    		" ON (store.n0_logo_id = logo.n0_logo_id) " +  
    		" WHERE " +  
    		" header.n0_operator_no   :<operator> AND " + 
            " header.n0_unique_str_no :<store> AND " +    
            " header.dt_period_no :<period> AND "+
            " store.n0_logo_id :<logo> AND "+
            " logo.n0_company_id :<company> AND "+
            " header.bl_suspended = 0 AND " +
            " header.bl_voided = 0 AND " +
            " header.bl_void_prev = 0 AND " +
            " header.bl_refund = 0 "+
    		" and "+
    		" header.n0_trans_type between 0 AND 4 " +
    		" GROUP BY " + 
    		"         header.dt_period_no, " + 
    		"          n0_tender_no, " + 
    		"          descr, " + 
    		"          header.n0_trans_type "+ 
    		" ORDER BY n0_tender_no ";
}
