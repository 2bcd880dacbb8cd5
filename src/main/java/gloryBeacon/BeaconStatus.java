package gloryBeacon;

/** What one till tells the other in each beacon packet: the state of the cash machine they share. */
public class BeaconStatus {

	/** State of a shared device: "busy" while a payment of this till uses it, else "free". */
	public static class DeviceState {
		private String state = "free";

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}
	}

	public DeviceState glory = new DeviceState();
}
