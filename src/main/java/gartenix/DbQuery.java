package gartenix;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL text on DbStatement's connection with a time limit in seconds. The result is written as
 * dbconnpool.DbManager.freeQuery writes it ("DONE", " NO RECORD FOUND", or name=value columns with rows
 * on lines); on failure it is "SQL ERROR" and the response holds the SQL state and message.
 */
public class DbQuery {

	public static String freeQuery(String text, int timeoutSeconds, DbQueryResponse response) {
		StringBuilder sb = new StringBuilder();
		int row = 0;
		try (Statement stmt = DbStatement.connection.createStatement()) {
			stmt.setQueryTimeout(timeoutSeconds);
			if (!stmt.execute(text)) {
				setResponse(response, "00000", "OK");
				return "DONE";
			}
			ResultSet rs = stmt.getResultSet();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				if (row++ > 0)
					sb.append("\n");
				for (int i = 1; i <= rsmd.getColumnCount(); i++)
					sb.append(rsmd.getColumnName(i)).append("=").append(rs.getString(i));
			}
		} catch (SQLException e) {
			DbStatement.logger.severe("QUERY with error is: " + text + " (" + e.getMessage() + ")");
			setResponse(response, e.getSQLState(), e.getMessage());
			return "SQL ERROR";
		}
		setResponse(response, "00000", "OK");
		return (row < 1) ? " NO RECORD FOUND" : sb.toString();
	}

	private static void setResponse(DbQueryResponse response, String code, String msg) {
		response.code = code;
		response.msg = msg;
	}
}
