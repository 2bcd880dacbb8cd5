/*
 * Carries invoice data between parts of the program as public fields with no logic of its own.
 * Dates and timestamps are kept as strings, and callers read and write the fields directly.
 */
package beldeZo;

//##################################################################################
//INVOICE ATTRIBUTES
//##################################################################################
public class InvoiceAttributes  {

public int n0_company_id;
public int n0_logo_id;

public int n0_store_id;
public String dt_time_stamp;

public int n0_operator_no;
public int n0_terminal_no;
public int n0_xact_no;

public String sz_payment_condition;
public String dt_start_shipment;
public String sz_carrier;
public String sz_vector;
public String sz_port;
public String sz_goods;
public String sz_reason;
public String sz_comment;
public int n0_packages;
public String sz_dy_state;
public String sz_dy_postal_code;
public String sz_dy_province;
public String sz_dy_locality;
public String sz_dy_house_number;
public String sz_dy_address;
public int n0_rif_count;
public String dt_invoice_date;
public String dt_credit_note;
/**
 * This is the only field given an explicit start value. The empty constructor leaves every other
 * field at Java's default, 0 or null, until a caller assigns it.
 */
public boolean bl_export_to_ts=false;


public InvoiceAttributes() {
}

}
