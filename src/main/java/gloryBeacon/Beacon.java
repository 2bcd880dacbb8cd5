package gloryBeacon;

/** This till's own beacon status, sent to the other till by BeaconClient. */
public class Beacon {

	public static BeaconStatus status = new BeaconStatus();

	public static void initialize() {
		status = new BeaconStatus();
	}
}
