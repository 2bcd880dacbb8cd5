package gloryBeacon;

import Sam.Glory;
import Sam.SamMain;

/** The other till sends no beacon: it holds the shared cash machine no longer, so this till may use it. */
public class MasterOfflineHandler {

	public void masterOffline() {
		if (SamMain.beaconStatus != null)
			SamMain.logger.warning("Beacon: the other till is offline");
		SamMain.beaconStatus = null;
		Glory.isBusy = false;
	}
}
