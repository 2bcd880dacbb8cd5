package zenvifen;

import jwebsocket.WsServer;

/**
 * The sessions open on this server, looked up by the device they run on.
 */
public class UserList {

	/** The session signed on at the device, or null when none is. */
	public BaseElvis FindDeviceUser(int deviceid) {
		for (MainElvis session : WsServer.MainElvisTable.values()) {
			if (session.device_id != null && session.device_id.deviceid == deviceid && session.operatorName != null)
				return session;
		}
		return null;
	}
}
