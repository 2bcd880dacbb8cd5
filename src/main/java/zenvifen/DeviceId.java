package zenvifen;

/**
 * One till (a row of system.devices with its store, logo and company), read with gson from the
 * JSON rows of the queries below. The queries are templates: the callers put the values in place
 * of :<deviceId>, SSSS (store), :<filterDev> (an extra "AND ..." condition), NNNN (search text,
 * quotes doubled) and BBBB (logo).
 */
public class DeviceId {

	private static final String SELECT = "SELECT system.devices.n0_device_id AS deviceid, system.devices.n0_device_number AS devicenumber, "
			+ "system.devices.n0_store_dev_type AS devicetype, COALESCE(system.devices.sz_serial_number, '') AS szserialnumber, "
			+ "s.n0_company_id AS company, system.devices.n0_store_id AS storeid, s.n0_logo_id AS logo, "
			+ "COALESCE(system.devices.sz_jhim_ip, '') AS \"szJhimIp\", COALESCE(system.devices.n0_jhim_port, 2004)::text AS \"n0JhimPort\", "
			+ "COALESCE(system.devices.n0_xact_number, 0) AS xact, COALESCE(system.devices.sz_image, '') AS image, s.sz_image AS storeimage, "
			+ "COALESCE(system.devices.sz_description, COALESCE(t.sz_device_name, 'POS') || ' ' || system.devices.n0_device_number) AS descr "
			+ "FROM system.devices JOIN system.store s ON s.n0_store_id = system.devices.n0_store_id "
			+ "LEFT JOIN system.store_device_types t ON t.n0_store_dev_type = system.devices.n0_store_dev_type ";

	/** The device :<deviceId>. */
	public static String queryById = SELECT + "WHERE system.devices.n0_device_id = :<deviceId>";
	/** The devices of store SSSS, narrowed by :<filterDev>. */
	public static String query2 = SELECT + "WHERE system.devices.n0_store_id = SSSS :<filterDev>ORDER BY system.devices.n0_device_number";
	/** The devices of logo BBBB whose number or type name starts with NNNN. */
	public static String query_like = SELECT + "WHERE s.n0_logo_id = BBBB AND (system.devices.n0_device_number::text LIKE 'NNNN%' "
			+ "OR t.sz_device_name ILIKE 'NNNN%') ORDER BY system.devices.n0_device_number";
	/** The store of device :<deviceId> (one value). */
	public static String queryGetStoreFromDeviceId = "SELECT n0_store_id FROM system.devices WHERE n0_device_id = :<deviceId>";

	public int deviceid;
	public int devicenumber;
	public int devicetype;
	public String szserialnumber;
	public int company;
	public int storeid;
	public int logo;
	public String szJhimIp;
	public String n0JhimPort;
	public int xact;
	public String image;
	public String storeimage;
	public String descr;
}
