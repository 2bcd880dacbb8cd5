/*
 * Sends text to the 2x20 customer display as Display commands over JHIM. Each send first takes
 * Lock.GetLock and gives up unless it returns 1, then releases the lock afterwards. Device type 22
 * skips display output entirely.
 */
package Sam;

import argo.jdom.JsonObjectNodeBuilder;

import json.JsonMessage;

import jwebsocket.ParmVal;

/**
 * Manages the display 2x20 LCD
 *
 */
public class Display2x20 {
	
	/**
	 * Reused by both Out methods and overwritten on every call.
	 */
	JsonObjectNodeBuilder parm;

	/**
	 * Sends a message to the display at position (1,1)
	 */
	public void Out(String text, Sam_2 ws) {
		// Device type 22 gets no display output, and no lock is taken.
		if (ws.getDeviceType() == 22) {
			return;
		}
		if (Lock.GetLock(false, ws) != 1) {
			SamMain.logger.warning("GetLock failed! Display.Out message NOT sent to JHIM");
			return;
		}
		SamMain.logger.info(" Request for Display "+text);
		parm = ws.jsonFactory.BuildParms(new ParmVal("Row", 1), new ParmVal("Col", 1), new ParmVal("Text", text));
		ws.jsonFactory.sendJson("JHIM", " ", parm, "Display", "DisplayAt", 0, ws);
		// The lock is released under this class's canonical name.
		Lock.release(this.getClass().getCanonicalName(), ws);
	}
	/**
	 * Sends a message to the display at position (col, row)
	 */
	public void Out(String text, int col, int row, Sam_2 ws) {
		if (ws.getDeviceType() == 22) {
			return;
		}
		if (Lock.GetLock(false, ws) != 1) {
			SamMain.logger.warning("GetLock failed! Display.Out message NOT sent to JHIM");
			return;
		}
		SamMain.logger.info(" Request for Display "+text);
		parm = ws.jsonFactory.BuildParms(new ParmVal("Row", row), new ParmVal("Col", col), new ParmVal("Text", text));
		ws.jsonFactory.sendJson("JHIM", " ", parm, "Display", "DisplayAt", 0, ws);
		Lock.release(this.getClass().getCanonicalName(), ws);
	}

	public static void setExclusiveUse(Sam_2 ws) {
		if (Lock.GetLock(false, ws) != 1) {
			SamMain.logger.warning("GetLock failed! setExclusiveUse message NOT sent to JHIM");
			return;
		}
		// Constructing the message is the whole send step here; the object is not kept.
		new JsonMessage("JHIM", null, null, null, "Display", "SetExclusiveUse", 1, null, ws);
		Lock.release("Display.setExclusiveUse()",ws);
	}
}
