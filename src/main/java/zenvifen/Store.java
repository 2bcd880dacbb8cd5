package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * The store a session works in: one row of system.store. Its text form is the store id.
 */
public class Store {

	/**
	 * Stores whose description starts with NNNN, as (id, descr); the caller appends the
	 * operator's store id.
	 */
	public static String query_like = "SELECT n0_store_id::text AS id, sz_description AS descr FROM system.store "
			+ "WHERE sz_description ILIKE 'NNNN%' AND n0_store_id = ";

	@SerializedName("n0_store_id") public String n0storeid;
	@SerializedName("sz_description") public String szdescription;
	@SerializedName("n0_language") public String n0language;
	@SerializedName("n0_log_store_number") public String n0logstorenumber;
	@SerializedName("n0_lookup_store_number") public String n0lkstorenumber;
	@SerializedName("n0_plu_query_nick") public String n0nick;

	@Override
	public String toString() {
		return n0storeid;
	}
}
