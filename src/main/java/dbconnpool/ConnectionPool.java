package dbconnpool;

import java.sql.Connection;

/**
 * Generic interface for a pool of connection
 * 
 * @see ConnectionPool
 * 
 *
 */
public interface ConnectionPool {
	/**
     * Specifies the method that actually should be implemented 
     * to get the connection from the pool.
     */
	public Connection getConnection();

	/**
     * The method that actually should be implemented to release the
     * connection.
     */
	public boolean releaseConnection(Connection con);

	/**
     * @return the URL for the resource.
     */
	public String getUrl();

	/**
     * @return the User name.
     */
	public String getUser();

	/**
     *  @return the password for access to the resoure.
     */
	public String getPassword();

}
