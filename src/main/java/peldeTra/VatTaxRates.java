/*
 * Holds one VAT rate and three SQL texts that read rates from elvispos.vat_tax_rates, aliasing
 * columns to the field names.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class VatTaxRates {
	public int n0_id;
	public int n0_tax_code;
	public String sz_descr;
	public int n3_vat_percentage;
	public boolean bl_vatrates_exempt;
	public int sz_host_vat_code;
	public int n0_rt_department_id;
	
	/**
	 * COALESCE gives the system.msg text for :<language> when one exists, else sz_default_descr.
	 * sz_host_vat_code is always selected as null. The :<exporter> token sits right after
	 * dt_deleted IS NULL and before ORDER BY, so its replacement must be empty or a further
	 * condition starting with AND.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query =
			"SELECT  n0_id, sz_tax_code AS n0_tax_code, COALESCE ( (SELECT sz_message FROM system.msg WHERE system.msg.n0_id = n0_msg_id AND n0_language = :<language>), sz_default_descr)  AS sz_descr," +   
					" n0_vat_percentage AS n3_vat_percentage," +
					" bl_vatrates_exempt," +
					" null as sz_host_vat_code," +
					" n0_rt_department_id" + 
					" FROM elvispos.vat_tax_rates WHERE bl_active = true AND n0_company_id = :<company> AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) " +
					"AND (n0_store_id = :<store> OR n0_store_id IS NULL) AND dt_deleted IS NULL :<exporter> ORDER BY n0_tax_code";

	/**
	 * Looks up one rate by :<id> with no company, logo or store scoping and no language token
	 * besides the description lookup.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String queryById =
			"SELECT  n0_id, sz_tax_code AS n0_tax_code, COALESCE ( (SELECT sz_message FROM system.msg WHERE system.msg.n0_id = n0_msg_id AND n0_language = :<language>), sz_default_descr)  AS sz_descr," +   
					" n0_vat_percentage AS n3_vat_percentage," +
					" bl_vatrates_exempt," +
					" null as sz_host_vat_code," +
					" n0_rt_department_id" + 
					" FROM elvispos.vat_tax_rates WHERE bl_active = true AND n0_id = :<id> AND dt_deleted IS NULL ORDER BY n0_tax_code";
	
	/**
	 * Every active rate across all companies, with the untranslated description, no dt_deleted
	 * test and no ordering.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query4Elvisdc =
		"SELECT  n0_id, sz_tax_code AS n0_tax_code, sz_default_descr AS sz_descr," +   
				" n0_vat_percentage AS n3_vat_percentage," +
				" bl_vatrates_exempt," +
				" null as sz_host_vat_code," +
				" n0_rt_department_id" + 
				" FROM elvispos.vat_tax_rates WHERE bl_active = true";
	
}
