/*
 * Plain record of public fields for one invoice log row, with no methods or checks of its own; its
 * values are set and read directly by the code that holds an instance.
 */
package Obtevan;

public class Rdb_log_invoice {
	  public int     n0_company_id;                      
	  public int     n0_logo_id;                         
	  public int     n0_store_id;                        
	  /**
	   * Timestamps here and in dt_created_when are kept as plain String values, so this class does
	   * no parsing or format checking of them.
	   */
	  public String dt_time_stamp;                      
	  public int     n0_operator_no;                     
	  public int     n0_terminal_no;                     
	  public int     n0_xact_no;                         
	  public int     n0_invoice;                         
	  public int     n0_year;                            
	  public boolean bl_toprint;                         
	  public String sz_filename;                        
	  public String sz_cf;                              
	  public String sz_piva;                            
	  public String sz_cust_id;                         
	  public boolean bl_scontrino_parlante;
	  public int     n0_customer_id;                     
	  public String dt_created_when;                    
	  public String sz_invoice_number;                  
	  public int     n0_document_type;                   
	  public String sz_cig;                             
	  public String sz_cup;                             
	  public String sz_td;                              
	  public int     n0_reason;                          
	  public boolean bl_hide_amounts;

}
