package jhim.scale;

import zenvifen.BaseElvis;

import java.util.Properties;

import jhim.JhimRunner;
import jhim.jLock;

import jwebsocket.ParmVal;

/**
 * Base of the scale models: the scale's properties, the item (unit price and description) waiting
 * to be shown on the scale, and the weight pushed to SAM as Object "Scale", Method callbackMethod
 * (property "callbackMethod", default onScaleWeightUpdate), parms {weight}; -1000 means offline.
 */
public abstract class ScaleModel {

	private static volatile boolean performInitScale = false;

	private Properties props = new Properties();

	protected boolean offlineNoticeSent = false;
	protected String currentPLUUnitPrice;
	protected String currentPLUDescription;
	protected String callbackMethod = "onScaleWeightUpdate";

	public void setProperties(Properties props) {
		this.props = props;
		callbackMethod = props.getProperty("callbackMethod", callbackMethod);
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	/**
	 * The item whose weight SAM waits for; cleanPLUData drops it once the scale has it.
	 */
	public void setPLUData(String unitPrice, String description) {
		currentPLUUnitPrice = unitPrice;
		currentPLUDescription = description;
		offlineNoticeSent = false;
	}

	public void cleanPLUData() {
		currentPLUUnitPrice = null;
		currentPLUDescription = null;
	}

	public void sendWeight(int weight) {
		sendWeight(weight, "Scale", callbackMethod);
	}

	/**
	 * Goes to the client holding the lock, else to the last one that held it; dropped when there
	 * is none.
	 */
	public void sendWeight(int weight, String object, String method) {
		JhimRunner t = jLock.getActiveClient();
		if (t == null)
			t = jLock.lastClient;
		if (t == null) {
			BaseElvis.logger.info("[Scale] no client for weight " + weight);
			return;
		}
		t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", object, method, 0,
				t.jsonFactory.BuildParms(new ParmVal("weight", weight))));
	}

	public static boolean isPerformInitScale() {
		return performInitScale;
	}

	public static void setPerformInitScale(boolean performInitScale) {
		ScaleModel.performInitScale = performInitScale;
	}
}
