package dbconnpool;

import java.sql.Connection;

/**
 * Runs work with bound statements on a pool connection under DbManager's semaphore, the lock that every
 * user of a pool takes (the pool's lists are not safe for threads of their own).
 */
public class BoundStatement {

	public interface Work<T> {
		T run(Connection connection) throws Exception;
	}

	public static <T> T run(DBConnectionPool pool, Work<T> work) throws Exception {
		DbManager.sem.acquireUninterruptibly();
		Connection connection = null;
		try {
			connection = pool.getConnection();
			return work.run(connection);
		} finally {
			if (connection != null) {
				pool.releaseConn(connection);
			}
			DbManager.sem.release();
		}
	}
}
