package Sam;

import zenvifen.DeviceId;

/** Maintenance of the tills (system.devices); the device search rows carry the key as deviceid. */
public class DevicesMnt extends MaintBase {

	public DevicesMnt() {
		super("devices", "system.devices", "n0_device_id", "deviceid", "device", "CMD_DEVICE_MAINT_OK", "ADD_RECORD_DEVICE", "Dispositivi");
	}

	/** All devices of the operator's logo (the search template with an empty search text). */
	@Override
	String listAll(Sam_2 ws) {
		return runQuery(DeviceId.query_like.replace("NNNN", "").replace("BBBB", "" + ws.operatorLogIn.getLogo()), ws);
	}

	public void showDevices(String query, boolean search, Sam_2 ws) {
		show(query, search, ws);
	}

	public void deleteDevice(boolean dialog, int row, Sam_2 ws) {
		delete(dialog, row, ws);
	}
}
