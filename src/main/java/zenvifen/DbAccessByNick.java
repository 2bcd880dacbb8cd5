package zenvifen;

import Sam.SamMain;

import dbconnpool.BoundStatement;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to run the statement stored under a nickname ("entity.operation", the
 * sz_entity_name / sz_op_name of system.db_operations), sent to YB with SendYB.execute(10001, this, ws).
 * YB looks the statement up and binds each :name in it to paramValuesMap.get(name); the rows come
 * back as a JSON array (e.g. read as Plu[]). Travels over RMI, hence Serializable.
 */
public class DbAccessByNick implements Serializable {

	private static final long serialVersionUID = 1L;

	public String szNickName;
	public Map<String, Object> paramValuesMap = new HashMap<String, Object>();

	/**
	 * Runs a statement with its values bound to the ? in it, on SAM's local pool, and gives the rows
	 * back as a JSON array as SendYB command 1003 does (read with gson into a record array); null when
	 * there is no row, "SQL ERROR" when the statement fails. For the services' own statements.
	 */
	public static String queryJson(String sql, Object... values) {
		try {
			return BoundStatement.run(SamMain.pgPool, conn -> {
				try (PreparedStatement ps = bind(conn.prepareStatement("SELECT array_to_json(array_agg(row_to_json(t))) FROM (" + sql + ") t"), values);
						ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			});
		} catch (Exception e) {
			BaseElvis.logger.severe("Query failed: " + e.getMessage() + " SQL: " + sql);
			return "SQL ERROR";
		}
	}

	/** First column of the first row of a query with one bound value, or "". */
	public static String firstValue(String sql, Object value) {
		String r = queryJson("SELECT (" + sql + ") AS v", value);
		if (!BaseElvis.isQueryResultOk(r) || r.equals("SQL ERROR")) {
			return "";
		}
		com.google.gson.JsonElement v = BaseElvis.gson.fromJson(r, com.google.gson.JsonArray.class).get(0).getAsJsonObject().get("v");
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	/** Runs an INSERT/UPDATE/DELETE with its values bound; returns the rows changed, -1 on failure. */
	public static int update(String sql, Object... values) {
		try {
			return BoundStatement.run(SamMain.pgPool, conn -> {
				try (PreparedStatement ps = bind(conn.prepareStatement(sql), values)) {
					return ps.executeUpdate();
				}
			});
		} catch (Exception e) {
			BaseElvis.logger.severe("Update failed: " + e.getMessage() + " SQL: " + sql);
			return -1;
		}
	}

	private static PreparedStatement bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	@Override
	public String toString() {
		return szNickName + " " + paramValuesMap;
	}
}
