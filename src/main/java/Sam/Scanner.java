package Sam;

import zenvifen.BoolObj;

import json.JsonMessage;

public class Scanner {
	/**
	 * Shared by every Sam_2. A call with the state already sent does nothing.
	 */
	static boolean lastState = false;

	public static void enable(Sam_2 ws, boolean en) {
		if (lastState != en) {

			// GetLock must return 1 before JHIM gets a command.
			if (Lock.GetLock(false, ws) != 1) { // Guarantee only the GUI that
												// has focus can send a command
												// to JHIM
				SamMain.logger.warning("GetLock failed! scanner.enable(" + en + " message NOT sent to JHIM");
				return;
			}

			BoolObj value = new BoolObj();
			value.val = en;

			new JsonMessage("JHIM", null, null, null, "Barcode", "Enable", 1, value, ws);
			Lock.release("Scanner.enable(" + en + ")", ws);

			// Updated only after the message is sent, so a call whose lock failed is tried again
			// next time.
			lastState = en;
		}
	}

	public static void setExclusiveUse(Sam_2 ws) {

		if (Lock.GetLock(false, ws) != 1) { // Guarantee only the GUI that has
											// focus can send a command
			SamMain.logger.warning("GetLock failed! scanner.setExclusiveUse message NOT sent to JHIM");
			return;
		}

		new JsonMessage("JHIM", null, null, null, "Barcode", "SetExclusiveUse", 1, null, ws);
		Lock.release("Scanner.setExclusiveUse()", ws);
	}
}
