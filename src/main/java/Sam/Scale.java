package Sam;

import java.util.HashMap;
import java.util.Map;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;
import zenvifen.states.CurrentScaleState;

/**
 * SAM's side of JHIM's scale (self-checkout and sale by weight). SAM sets the scale's state with
 * JHIM's Scale.setState {state, price, descr, mode, tare} ("plu:get:weight" hands the item to the scale,
 * which then sends every reading) and asks for a reading with Scale.askWeight; JHIM answers with
 * Scale.onScaleWeightUpdate / onScannerWeightUpdate {weight} (grams, -1000 = scale offline).
 * The state is static: one scale per till. While muted, readings only mark the scale online.
 * States used by the code: idle, tare, empty:scale, plu:get:weight, plu:weight:inspect,
 * plu:weight:error.
 */
public class Scale {

	/** Device type of the self-checkout till. */
	static final int SCO = 20;

	public static boolean initialized = false;
	public static boolean online = false;
	public static String state = "idle";
	/** Last reading, grams (-1: none). */
	public static int currentWeight = -1;
	/** What the scale should show once the items so far are on it, grams. */
	public static int expectedWeight = 0;
	public static Plu currentPLU = null;
	public static boolean checkWeightLabelUndo = false;
	public static boolean checkWeightLabelOverride = false;
	/** Voiding on the self-checkout takes the whole line instead of one unit. */
	public static boolean voidItemLine = false;

	private static boolean mute = true;
	private static boolean waitingForReceiptPrinting = false;
	private static boolean zeroScaleInProgress = false;
	private static boolean calibrationScaleInProgress = false;
	private static boolean flintecWeightTest = false;
	/** Set by each reading that arrives, cleared when a wait for the weight begins. */
	private static volatile boolean weightReceived = false;

	public static void setMute(boolean m) {
		mute = m;
	}

	public static void setWaitingForReceiptPrinting(boolean waiting) {
		waitingForReceiptPrinting = waiting;
	}

	/** First call on a self-checkout till: asks the scale's weight and waits for goods. */
	public static void prepareForSale(Sam_2 ws) {
		initialized = true;
		expectedWeight = 0;
		setState("idle", ws);
		askWeightToJhim(ws);
	}

	/** New transaction: nothing is expected on the scale any more. */
	public static void resetScale(String newState, Sam_2 ws) {
		expectedWeight = 0;
		currentPLU = null;
		checkWeightLabelUndo = false;
		checkWeightLabelOverride = false;
		setState(newState, ws);
	}

	public static void setCurrentPLU(Plu p) {
		currentPLU = p;
	}

	public static void setState(String newState, Sam_2 ws) {
		setState(newState, ws, null);
	}

	private static void setState(String newState, Sam_2 ws, Map<String, String> extra) {
		state = newState;
		String price = currentPLU == null ? null : String.valueOf(currentPLU.price);
		String descr = currentPLU == null ? null : currentPLU.descr;
		String mode = null;
		String tare = null;
		if (extra != null) {
			price = extra.getOrDefault("price", price);
			descr = extra.getOrDefault("description", descr);
			mode = extra.get("mode");
			tare = extra.get("tare");
		}
		ws.jsonFactory.sendJson("JHIM", " ", ws.jsonFactory.BuildParms(new ParmVal("state", newState), new ParmVal("price", price),
				new ParmVal("descr", descr), new ParmVal("mode", mode), new ParmVal("tare", tare)), "Scale", "setState", 0, ws);
	}

	public static void askWeightToJhim(Sam_2 ws) {
		ws.jsonFactory.sendJson("JHIM", " ", null, "Scale", "askWeight", 0, ws);
	}

	/** Reading of the scale (JHIM); called with null to re-check the waits after an undo or override. */
	public static void onScaleWeightUpdate(JsonRootNode n, Sam_2 ws) {
		if (n == null) {
			return;
		}
		int w = weight(n);
		if (w == -1000) {
			online = false;
			BaseElvis.logger.warning("[SCALE] offline");
			return;
		}
		online = true;
		if (mute && !waitingForReceiptPrinting && !"plu:get:weight".equals(state)) {
			return;
		}
		currentWeight = w;
		weightReceived = true;
		sendWeightToGUI(ws);
	}

	/** Reading of the scanner-scale (JHIM); the same as the scale's. */
	public static void onScannerWeightUpdate(JsonRootNode n, Sam_2 ws) {
		onScaleWeightUpdate(n, ws);
	}

	/**
	 * Waits (pumping the session's messages) until the scale has weighed the current item: returns
	 * the item with its weight, the item as it is when the operator undoes or overrides, or null when
	 * the session ends or timeoutMs (0 = none) runs out without a weight above minWeight grams.
	 */
	public static Plu waitForWeightAlignment(String waitState, Sam_2 ws, int minWeight, int timeoutMs, HashMap<String, String> parms) {
		weightReceived = false;
		setState(waitState, ws, parms);
		askWeightToJhim(ws);
		long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
		while (!ws.isStopped() && System.currentTimeMillis() < end) {
			if (checkWeightLabelUndo || checkWeightLabelOverride) {
				return currentPLU;
			}
			if (weightReceived && currentWeight > minWeight && currentPLU != null) {
				// on the self-checkout the bagging scale holds the whole sale: the item weighs the increase
				int base = ws.getDeviceType() == SCO ? weightOfSale(ws) : 0;
				currentPLU.weight = currentWeight - base;
				expectedWeight = currentWeight;
				Plu sold = currentPLU;
				setState("idle", ws);
				return sold;
			}
			ws.messageSpooler.execute();
		}
		return null;
	}

	public static Plu waitForWeightAlignment(String waitState, Sam_2 ws, int minWeight, int timeoutMs) {
		return waitForWeightAlignment(waitState, ws, minWeight, timeoutMs, null);
	}

	/**
	 * Bound of the weight accepted as the expected one, which on the self-checkout is the weight of
	 * the lines of the sale not voided: heavy loads get the heavy tolerance.
	 */
	public static int getExpectedWeight(boolean upper, Sam_2 ws) {
		if (ws.getDeviceType() == SCO) {
			expectedWeight = weightOfSale(ws);
		}
		int tolerance = expectedWeight >= ws.deviceOptions.scaleCheckoutHeavyWeight ? ws.deviceOptions.scaleCheckoutHeavyTolerance
				: ws.deviceOptions.scaleCheckoutLightTolerance;
		return upper ? expectedWeight + tolerance : expectedWeight - tolerance;
	}

	public static void sendWeightToGUI(Sam_2 ws) {
		ws.jsonFactory.sendJson("GUI", "SCALE_WEIGHT", ws.jsonFactory.BuildParms(new ParmVal("Weight", currentWeight),
				new ParmVal("Expected", expectedWeight), new ParmVal("State", state)), null, null, 0, ws);
	}

	/** Reference-weight definition (maintenance): scanned items show their reference weights. */
	public static void setWeightDefinitionMode(boolean on) {
		state = on ? "plu:weight:inspect" : "idle";
	}

	public static void sendZeroScale(Sam_2 ws) {
		zeroScaleInProgress = true;
		setState("zero", ws);
	}

	public static void sendCalibrationAndSettings(Sam_2 ws) {
		calibrationScaleInProgress = true;
		setState("calibration", ws);
	}

	public static void resetZeroScaleInProgress() {
		zeroScaleInProgress = false;
	}

	public static void resetCalibrationScaleInProgress() {
		calibrationScaleInProgress = false;
	}

	public static void resetFlintecWeightTest() {
		flintecWeightTest = false;
	}

	/** The scale's state for the monitor server (fields filled by name). */
	public static CurrentScaleState getCurrentState() {
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("state", state);
		s.put("online", online);
		s.put("currentWeight", currentWeight);
		s.put("expectedWeight", expectedWeight);
		s.put("mute", mute);
		s.put("zeroScaleInProgress", zeroScaleInProgress);
		s.put("calibrationScaleInProgress", calibrationScaleInProgress);
		s.put("flintecWeightTest", flintecWeightTest);
		return BaseElvis.gson.fromJson(BaseElvis.gson.toJson(s), CurrentScaleState.class);
	}

	private static int weightOfSale(Sam_2 ws) {
		int sum = 0;
		for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
			Plu p = ws.T_Manager.pluArray[i];
			if (p != null && !p.voided) {
				sum += p.weight;
			}
		}
		return sum;
	}

	private static int weight(JsonRootNode n) {
		JsonNode p = n.getNode("parms");
		return Integer.parseInt(p.isStringValue("weight") ? p.getStringValue("weight") : p.getNumberValue("weight"));
	}
}
