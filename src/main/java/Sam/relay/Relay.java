package Sam.relay;

import Sam.Sam_2;

import jwebsocket.ParmVal;

/**
 * SAM's side of JHIM's relay (the self-checkout status lamp): asks JHIM's Relay.setState for one of
 * the RelayState values. JHIM ignores a repeated state itself; the last state sent is kept here so
 * that a repeat is not even sent, unless forced.
 */
public class Relay {

	private static String lastState = null;

	public static void setState(String state, Sam_2 ws) {
		setState(state, ws, false);
	}

	public static synchronized void setState(String state, Sam_2 ws, boolean force) {
		if (!force && state.equals(lastState)) {
			return;
		}
		lastState = state;
		ws.jsonFactory.sendJson("JHIM", " ", ws.jsonFactory.BuildParms(new ParmVal("state", state)), "Relay", "setState", 0, ws);
	}
}
