/*
 * Holds a contingent promotion row and builds the SQL call that looks one up.
 */
package peldeTra;

public class ContingentInfo {
	public int n0_promo_id;
	public int n0_limit_value;
	public String sz_counter_type;
	public String sz_initiative_descr;
	
	public static String getInfoIntcode(String code, int company_id, int logo_id, int store_id)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM promodef.get_contingent_promo_id('");
		// Single quotes are doubled so the code stays inside the literal: code A'1 with ids 1, 2,
		// 3 gives get_contingent_promo_id('A''1',1,2,3).
		sb.append(code == null ? null : code.replace("'", "''")).append("',");
		sb.append(company_id).append(",");
		sb.append(logo_id).append(","); 
		sb.append(store_id).append(")");
		return sb.toString();
	}
	
}
