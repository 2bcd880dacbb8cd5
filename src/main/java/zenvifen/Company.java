package zenvifen;

/**
 * Companies (system.companies) for the maintenance search.
 */
public class Company {

	/** Companies whose description starts with NNNN, as (id, descr). */
	public static String query_like = "SELECT n0_company_id::text AS id, sz_description AS descr FROM system.companies "
			+ "WHERE sz_description ILIKE 'NNNN%'";
}
