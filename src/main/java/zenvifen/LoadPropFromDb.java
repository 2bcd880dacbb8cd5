package zenvifen;

import dbconnpool.DBConnectionPool;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of SAM and JHIM: the rows of swdist.application_config for one application and
 * "file" (swdist.application_file, e.g. SAM / sam.properties, JHIM / jhim.properties) that apply to
 * a device (swdist.get_application_config: global, company, logo, store and device rows, the most
 * specific winning). applyProperties writes them into the static fields of the same name of a
 * settings class. Runs before the pool of the program exists, over JDBC with the pool's URL.
 */
public class LoadPropFromDb {

	private static final String QUERY = "SELECT c.sz_property_key, c.sz_value, c.sz_type FROM swdist.get_application_config(?) c "
			+ "WHERE c.sz_application_name = ? AND c.n0_file_path_id = "
			+ "(SELECT f.n0_id FROM swdist.application_file f WHERE f.sz_file_name = ? AND f.sz_application_id = ?) "
			+ "AND (CAST(? AS text) IS NULL OR c.sz_property_key = ?) "
			+ "ORDER BY c.n0_company_id NULLS FIRST, c.n0_logo_id NULLS FIRST, c.n0_store_id NULLS FIRST, c.n0_device_id NULLS FIRST, c.n0_id";

	/** One setting. */
	public static class Property {
		public String sz_property_key;
		public String sz_value;
		public String sz_type;
	}

	/** The settings loaded last, one per key. */
	public Property[] properties = new Property[0];

	private ElvisLogger logger = BaseElvis.logger;

	/**
	 * Loads the settings of file path for application app as they apply to the device
	 * (0: global rows only); only the key given, if one is. True when at least one was found.
	 */
	public boolean LoadProperties(String path, String app, Object key, int deviceId, ElvisLogger logger) {
		if (logger != null) {
			this.logger = logger;
		}
		Map<String, Property> byKey = new LinkedHashMap<String, Property>();
		DBConnectionPool pool = new DBConnectionPool();
		Connection conn = pool.getConnection();
		try {
			if (conn == null) {
				this.logger.severe("LoadPropFromDb: no database connection, " + app + "/" + path + " not loaded");
				return false;
			}
			try (PreparedStatement ps = conn.prepareStatement(QUERY)) {
				String k = key == null ? null : key.toString();
				ps.setInt(1, deviceId);
				ps.setString(2, app);
				ps.setString(3, path);
				ps.setString(4, app);
				ps.setString(5, k);
				ps.setString(6, k);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Property p = new Property();
						p.sz_property_key = rs.getString(1);
						p.sz_value = rs.getString(2);
						p.sz_type = rs.getString(3);
						byKey.remove(p.sz_property_key);
						byKey.put(p.sz_property_key, p);
					}
				}
			}
		} catch (SQLException e) {
			this.logger.severe("LoadPropFromDb: cannot read " + app + "/" + path + ": " + e.getMessage());
			return false;
		} finally {
			pool.close();
		}
		properties = byKey.values().toArray(new Property[0]);
		this.logger.info("LoadPropFromDb: " + properties.length + " properties of " + app + "/" + path + " for device " + deviceId);
		return properties.length > 0;
	}

	/**
	 * As LoadProperties, for the device named by the environment variable ELVIS_DEVICE_ID (global
	 * rows only when it is not set).
	 */
	public boolean LoadProproperties(String path, String app, String key, ElvisLogger logger) {
		int deviceId = 0;
		String env = System.getenv("ELVIS_DEVICE_ID");
		if (env != null && !env.isEmpty()) {
			try {
				deviceId = Integer.parseInt(env.trim());
			} catch (NumberFormatException e) {
				(logger != null ? logger : this.logger).warning("ELVIS_DEVICE_ID is no number: " + env);
			}
		}
		return LoadProperties(path, app, key, deviceId, logger);
	}

	/**
	 * Sets each static field of c named like a loaded key (private ones too) to its value, converted
	 * to the field's type; keys without a field and values that do not convert are logged and skipped.
	 */
	public void applyProperties(Class<?> c) {
		for (Property p : properties) {
			Field f;
			try {
				f = c.getDeclaredField(p.sz_property_key);
			} catch (NoSuchFieldException e) {
				logger.fine("Property " + p.sz_property_key + " has no field in " + c.getName());
				continue;
			}
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
				continue;
			}
			try {
				f.setAccessible(true);
				f.set(null, convert(p.sz_value, f.getType()));
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.warning("Property " + p.sz_property_key + "=" + p.sz_value + " not applied to " + c.getName() + ": " + e);
			}
		}
	}

	private static Object convert(String v, Class<?> t) {
		if (t == String.class) {
			return v;
		}
		if (v == null) {
			if (t.isPrimitive()) {
				throw new IllegalArgumentException("null value");
			}
			return null;
		}
		String s = v.trim();
		if (t == int.class || t == Integer.class) {
			return Integer.valueOf(s);
		}
		if (t == long.class || t == Long.class) {
			return Long.valueOf(s);
		}
		if (t == short.class || t == Short.class) {
			return Short.valueOf(s);
		}
		if (t == double.class || t == Double.class) {
			return Double.valueOf(s);
		}
		if (t == float.class || t == Float.class) {
			return Float.valueOf(s);
		}
		if (t == boolean.class || t == Boolean.class) {
			return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equals("1") || s.equalsIgnoreCase("yes");
		}
		if (t == char.class || t == Character.class) {
			return s.isEmpty() ? ' ' : s.charAt(0);
		}
		throw new IllegalArgumentException("unsupported type " + t.getName());
	}

	/** Logs the name and value of every static field of c. */
	public void logProperties(Class<?> c) {
		List<String> lines = new ArrayList<String>();
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
				continue;
			}
			try {
				f.setAccessible(true);
				lines.add("  " + f.getName() + " = " + f.get(null));
			} catch (RuntimeException | IllegalAccessException e) {
				lines.add("  " + f.getName() + " = ?");
			}
		}
		logger.config(c.getName() + ":\n" + String.join("\n", lines));
	}
}
