package quataTo;

/**
 * deviceStatus has one entry per unit (id 1 = bills, 2 = coins); it is null until assigned.
 */
public class StatusResponseData {
	public int rc;
	public String ex;
	public DeviceStatus[] deviceStatus;

	/**
	 * State of one unit of the cash machine.
	 */
	public static class DeviceStatus {
		public int id;
		public int status;
	}
}
