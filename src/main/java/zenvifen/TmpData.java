package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * A generic (id, descr) pair read from any query that selects those two aliases: lists of
 * select fields, function groups, a VAT rate, the theoretic cash of a period.
 */
public class TmpData {

	/**
	 * Function groups (system.function_groups) whose description starts with NNNN. Callers append
	 * "and ..." conditions on company, logo and store.
	 */
	public static String query_func_group_like = "SELECT n0_func_group_id::text AS id, sz_description AS descr FROM system.function_groups "
			+ "WHERE sz_description ILIKE 'NNNN%' ";

	@SerializedName("id") public String id;
	@SerializedName("descr") public String descr;
}
