package Sam;

import zenvifen.WeightRefDetails;

/**
 * The reference weights of an item (three slots, Plu.hasWeightReferences) that the operator looks
 * through while inspecting weights on the scale.
 */
public class WeightManager {

	private final Sam_2 ws;

	public WeightManager(Sam_2 ws) {
		this.ws = ws;
	}

	/**
	 * The references the item carries, or three empty slots for an item without any (no table of this
	 * code base holds reference weights).
	 */
	public WeightRefDetails[] getReferenceWeights(Plu p) {
		if (p.weightReferences != null)
			return p.weightReferences;
		Sam_2.logger.fine("No reference weights for item " + p.code + " of device " + (ws.device_id == null ? "?" : ws.device_id.deviceid));
		return new WeightRefDetails[3];
	}
}
