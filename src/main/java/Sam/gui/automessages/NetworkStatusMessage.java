package Sam.gui.automessages;

import Sam.Sam_2;

import jwebsocket.ParmVal;

import zenvifen.SendYB;

/**
 * Sent every Parms.networkStatusInterval ms by ScheduleHandler: whether the back end answers
 * (SendYB command 1005, "ONLINE"/"OFFLINE"), shown in the GUI's information line as the printer state
 * is (XACTINFO with its own Type).
 */
public class NetworkStatusMessage {

	public static void send(Sam_2 sam) {
		String ns = SendYB.execute(1005, null, sam);
		if (ns == null) {
			ns = "OFFLINE";
		}
		sam.jsonFactory.sendJson("GUI", "XACTINFO",
				sam.jsonFactory.BuildParms(new ParmVal("Val", ns), new ParmVal("Type", "_netStatus")), null, null, 0, sam);
	}
}
