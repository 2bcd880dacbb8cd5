package zenvifen.helpers;

/** Asks the database's catalogue whether a table has a column, so code can run on databases of older versions. */
public class DBCheckColumn {

	public static boolean checkColumn(String schema, String table, String column) {
		return DBCheck.exists("SELECT 1 FROM information_schema.columns WHERE table_schema = ? AND table_name = ? AND column_name = ?",
				schema, table, column);
	}
}
