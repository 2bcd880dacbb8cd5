package zenvifen;

/**
 * Logos (system.logos) for the maintenance search.
 */
public class Logo {

	/**
	 * Logos whose description starts with NNNN, as (id, descr); the caller appends the
	 * operator's logo id.
	 */
	public static String query_like = "SELECT n0_logo_id::text AS id, sz_description AS descr FROM system.logos "
			+ "WHERE sz_description ILIKE 'NNNN%' AND n0_logo_id = ";
}
