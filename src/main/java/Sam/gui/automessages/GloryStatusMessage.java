package Sam.gui.automessages;

import Sam.Glory;
import Sam.Gunnebo;
import Sam.Parms;
import Sam.Sam_2;

import json.JsonMessage;

import peldeTra.BoolStatus;

/**
 * Sent every 10 s by ScheduleHandler: the online state of the till's cash machine (Glory or Gunnebo,
 * after Parms.changerType) as the header indicator SET_GLORY_STATUS, as the machines' own status
 * handlers send it; nothing while a payment runs or when the till has no such machine.
 */
public class GloryStatusMessage {

	public static void send(Sam_2 sam) {
		BoolStatus s = new BoolStatus();
		if ("GLORY".equalsIgnoreCase(Parms.changerType)) {
			s.status = Glory.isOnlineStatus();
		} else if ("GUNNEBO".equalsIgnoreCase(Parms.changerType)) {
			s.status = Gunnebo.isOnline();
		} else {
			return;
		}
		if (!sam.isPaymentRunning()) {
			new JsonMessage("GUI", "SET_GLORY_STATUS", null, null, null, null, 0, s, sam);
		}
	}
}
