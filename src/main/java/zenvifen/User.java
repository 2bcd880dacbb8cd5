package zenvifen;

import com.google.gson.annotations.SerializedName;

/**
 * An operator: one row of system.users, with the language of its store and the description of
 * its function group. storeMan and superUser are set at sign-on from the functions granted.
 * Callers append their own WHERE clause to query.
 */
public class User {

	public static String query = "SELECT system.users.sz_user_id, system.users.sz_password, system.users.n0_language, "
			+ "system.users.n0_company_id, system.users.n0_logo_id, system.users.n0_store_id, system.users.n0_device_id, "
			+ "system.users.bl_allow_multi_login, system.users.n0_operator_no, system.users.sz_name, system.users.sz_fname, "
			+ "system.users.n0_group_id, "
			+ "(SELECT s.n0_language FROM system.store s WHERE s.n0_store_id = system.users.n0_store_id LIMIT 1) AS n0_store_language, "
			+ "(SELECT g.sz_description FROM system.function_groups g WHERE g.n0_func_group_id = system.users.n0_group_id LIMIT 1) AS sz_group_descr "
			+ "FROM system.users";

	/**
	 * Operators whose user id starts with NNNN, as (id, descr). Callers append "AND ..."
	 * conditions on company, logo and store.
	 */
	public static String query_like = "SELECT n0_operator_no::text AS id, concat_ws(' ', sz_user_id, sz_name, sz_fname) AS descr "
			+ "FROM system.users WHERE sz_user_id ILIKE 'NNNN%' ";

	@SerializedName("sz_user_id") public String user;
	@SerializedName("sz_password") public String pw;
	@SerializedName("n0_language") public String lang;
	@SerializedName("n0_company_id") public int company;
	@SerializedName("n0_logo_id") public int logo;
	@SerializedName("n0_store_id") public int storeid;
	@SerializedName("n0_device_id") public int deviceid;
	@SerializedName("bl_allow_multi_login") public boolean bAllowMultiLogin;
	@SerializedName("n0_operator_no") public String opid;
	@SerializedName("sz_name") public String name;
	@SerializedName("sz_fname") public String fname;
	@SerializedName("n0_group_id") public int groupid;
	@SerializedName("n0_store_language") public int storelanguage;
	@SerializedName("sz_group_descr") public String groupdescr;

	public boolean storeMan;
	public boolean superUser;
}
