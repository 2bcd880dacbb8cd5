package zenvifen.helpers;

import zenvifen.DbAccessByNick;

/** Asks the database's catalogue whether a table exists, so code can run on databases of older versions. */
public class DBCheck {

	public static boolean tableExists(String schema, String table) {
		return exists("SELECT 1 FROM information_schema.tables WHERE table_schema = ? AND table_name = ?", schema, table);
	}

	static boolean exists(String sql, String... values) {
		String rows = DbAccessByNick.queryJson(sql, (Object[]) values);
		return rows != null && !rows.equals("SQL ERROR");
	}
}
