/*
 * Keeps JDBC connections to a PostgreSQL database in two lists: available connections and
 * connections handed out. Both constructors call connect, which tries to open INITIAL_POOL_SIZE
 * connections. getConnection moves one connection from the available list to the used list,
 * opening a new one when none is available and fewer than MAX_POOL_SIZE are in use. releaseConn
 * either puts a connection back or closes it, and close shuts down every connection in both lists.
 */
package dbconnpool;

import zenvifen.BaseElvis;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBConnectionPool {
	private String url = "jdbc:postgresql://database/Elvis?user=elvispos&password=<password>&ApplicationName=YBDatabasePool";
	private List<Connection> connectionPool;
	private List<Connection> usedConnections = new ArrayList<>(INITIAL_POOL_SIZE);
	private static int INITIAL_POOL_SIZE = 5;
	private static int MAX_POOL_SIZE = 10;

	public DBConnectionPool() {
		this.connect();
	}

	public DBConnectionPool(String xurl) {
		this.url = xurl + "&ApplicationName=YBDatabasePool";
		this.connect();
	}

	/**
	 * Replaces the available list and leaves usedConnections untouched. A connection that fails to
	 * open comes back as null and is skipped, so the pool can start with fewer than five
	 * connections.
	 */
	public void connect() {
		this.connectionPool = new ArrayList<>();
		for (int i = 0; i < INITIAL_POOL_SIZE; i++) {
			try {
				this.addConnection(this.url);
			} catch (Exception ex) {
				BaseElvis.logger.severe("Could not create connection to database: " + ex.getMessage());
			}
		}
		logConnections("CONNECT");
	}

	public Connection getConnection() {
		if (this.connectionPool.isEmpty()) {
			// With nothing available and 10 connections in use this returns null; with 3 in use a
			// fresh connection is opened instead.
			if (this.usedConnections.size() >= MAX_POOL_SIZE) {
				return null;
			}
			this.connectionPool.add(this.createConnection(this.url));
		}

		// Takes from the end of the list. If the taken entry is null, isClosed throws and the
		// catch makes one more attempt to open a connection.
		Connection connection = this.connectionPool.remove(this.connectionPool.size() - 1);
		try {
			if (connection.isClosed()) {
				connection = this.createConnection(this.url);
			}
		} catch (Exception e) {
			connection = this.createConnection(this.url);
		}

		if (connection != null)
			this.usedConnections.add(connection);
		logConnections("GET");
		return connection;
	}

	/**
	 * With 6 connections in use the released one is closed and dropped; with 5 or fewer it goes
	 * back to the available list.
	 */
	public void releaseConn(Connection connection) {
		if (this.usedConnections.size() > INITIAL_POOL_SIZE) {
			try {
				connection.close();
			} catch (SQLException e) {
			}
			this.usedConnections.remove(connection);
		} else {
			this.connectionPool.add(connection);
		}
		this.usedConnections.remove(connection);
		logConnections("RELEASE");
	}

	/**
	 * Close errors are ignored, and neither list is emptied.
	 */
	public void close() {
		for (Connection conn : this.connectionPool) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}

		for (Connection conn : this.usedConnections) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}

	}
	private Connection addConnection(String url) {
		try {
			Connection connection = this.createConnection(url);
			if (connection != null)
				this.connectionPool.add(connection);
			return connection;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Loads the driver by name on every call. Any failure gives null instead of an exception, so
	 * callers must check for null.
	 */
	private Connection createConnection(String url) {
		try {
			Class.forName("org.postgresql.Driver");
			Connection connection = DriverManager.getConnection(url);
			return connection;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Logs at finest level: T is the total, A the available count and U the in-use count.
	 */
	private void logConnections(String by) {
		BaseElvis.logger.finest("DBPOOL:" + by + ": T:" + this.getSize() + " A:" + this.connectionPool.size() + " U:" + this.usedConnections.size());
	}
	private int getSize(){
		return this.connectionPool.size() + this.usedConnections.size();
	}

}
