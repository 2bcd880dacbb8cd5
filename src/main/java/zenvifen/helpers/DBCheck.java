package zenvifen.helpers;

import Sam.SamMain;
import zenvifen.BaseElvis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Asks the database's catalogue whether a table exists, so code can run on databases of older versions. */
public class DBCheck {

	public static boolean tableExists(String schema, String table) {
		return exists("SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", schema, table);
	}

	static boolean exists(String sql, String... values) {
		Connection conn = SamMain.pgPool.getConnection();
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				stmt.setString(i + 1, values[i]);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			BaseElvis.logger.logException(e);
			return false;
		} finally {
			SamMain.pgPool.releaseConn(conn);
		}
	}
}
