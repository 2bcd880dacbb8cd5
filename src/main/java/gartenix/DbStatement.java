/*
 * Holds the single static connection and logger that DbQuery uses; setLogger must run before
 * performDbConnect, which reports its success through logger.
 */
package gartenix;

import zenvifen.ElvisLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The one database connection that DbQuery runs its statements on. */
public class DbStatement {

	static ElvisLogger logger;
	static Connection connection;

	public static void setLogger(ElvisLogger elvisLogger) {
		logger = elvisLogger;
	}

	public static void performDbConnect(String appName, String caller, String connectUrl) throws ClassNotFoundException, SQLException {
		// Loads the PostgreSQL JDBC driver so DriverManager can resolve the connect URL.
		Class.forName("org.postgresql.Driver");
		connection = DriverManager.getConnection(connectUrl);
		logger.info(caller + ": " + appName + " connected to the database");
	}
}
