/*
 * Maps one department row to public fields and keeps two SQL texts whose :<name> markers a caller
 * replaces before running them.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class ElvisDepartment {
	public int n0_dept_id;
	public int n0_company_id;
	public int n0_logo_id;
	public int n0_store_id;
	public String sz_host_dept_no;
	public String sz_default_descr;
	public int n0_level;
	public int n0_parent_dept;
	public int n0_dept_type;
	public int n0_msg_id;
	public int n0_prevalent_vat;
	public boolean bl_ticket_payable;
	public boolean bl_discountable;
	public String sz_external_dept_id;
	public String sz_scale_dept_id;
	
	@Expose(serialize=false, deserialize=false)
	public static String queryGetAllDept = "SELECT n0_dept_id, n0_company_id, n0_logo_id, n0_store_id, " + 
											"sz_host_dept_no, sz_default_descr, n0_level, n0_parent_dept, " +
											"n0_dept_type, n0_msg_id, n0_prevalent_vat, bl_ticket_payable, " +
											"bl_discountable, "+
											" sz_external_dept_id, sz_scale_dept_id "+
											"FROM elvispos.departments "+
											"WHERE n0_company_id = :<companyId> AND " +
											" (n0_logo_id = :<logoId> OR n0_logo_id IS NULL) "+
											"AND bl_active = true ORDER BY sz_default_descr";
											
	/**
	 * Reshapes the active departments of one logo into button rows. The label comes from
	 * system.msg for :<msgnum> and :<language>, while code type 2, callback 'DEPT_PLU' and the
	 * zero colours are constants. Unlike the query above, it does not filter by company.
	 */
	@Expose(serialize=false, deserialize=false)
	public static String queryGetDeptAsVelocityCode = "SELECT n0_dept_id AS n0_id, " +
													  "(SELECT sz_message FROM system.msg where n0_id = :<msgnum> AND n0_language = :<language>) AS btn_label, " +
													  "2 AS n0_code_type, " +
													  "n0_dept_id AS sz_code, "+
													  "sz_default_descr,'DEPT_PLU' AS sz_callback, "+
													  "false AS bl_quantity_allowed, " +
													  "0 AS n0_border_color, " +
													  "0 AS n0_background_color, " +
													  "'' AS sz_image_path " +
													  "FROM elvispos.departments "+
													  "WHERE n0_logo_id = :<logoId> "+
													  "AND bl_active = true ORDER BY sz_default_descr";
}
