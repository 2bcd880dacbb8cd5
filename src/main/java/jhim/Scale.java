package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import zenvifen.BaseElvis;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jhim.scale.ScaleModel;

import jwebsocket.ParmVal;

/**
 * One serial scale: its model (class jhim.scale.models.&lt;property model&gt;), the threads the
 * model runs, and its online state. The static methods are the entries of Object "Scale".
 */
public class Scale {

	/** Last weight read, in grams. */
	public static int lastWeight = 0;
	/** While SAM waits for the weight of an item, every reading goes to SAM. */
	public static boolean sendWeightToSam = false;

	private static final List<Scale> scales = new CopyOnWriteArrayList<>();

	public Thread connectionThread;
	public Thread listenThread;
	public Thread askThread;

	private volatile boolean online = false;
	private volatile int currentWeight = -1;
	private final ScaleModel model;

	public Scale(Properties props) throws ReflectiveOperationException {
		String name = props.getProperty("model");
		BaseElvis.logger.info("[Scale] model " + name);
		model = (ScaleModel) Class.forName("jhim.scale.models." + name)
				.getConstructor(Properties.class, Scale.class).newInstance(props, this);
		scales.add(this);
	}

	/**
	 * Scale.setState {state, price, descr}: "plu:get:weight" hands the item to the scale and sends
	 * every reading to SAM; any other state (e.g. "idle", "empty:scale") drops the item and sends
	 * only changes.
	 */
	public static void setState(JsonRootNode n, JhimRunner tsc) {
		JsonNode p = n.getNode("parms");
		String state = p.getStringValue("state");
		BaseElvis.logger.info("[Scale] state " + state);
		boolean waitWeight = "plu:get:weight".equals(state);
		for (Scale s : scales) {
			if (waitWeight)
				s.model.setPLUData(text(p, "price"), text(p, "descr"));
			else
				s.model.cleanPLUData();
		}
		sendWeightToSam = waitWeight;
	}

	/**
	 * Scale.askWeight: answers the asking client at once with the current weight (-1000 when no
	 * scale is online).
	 */
	public static void askWeight(JsonRootNode n, JhimRunner tsc) {
		int w = -1000;
		for (Scale s : scales)
			if (s.isOnline() && s.currentWeight >= 0)
				w = s.currentWeight;
		String method = scales.isEmpty() ? "onScaleWeightUpdate" : scales.get(0).model.getProperty("callbackMethod");
		tsc.sendData(tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Scale", method == null ? "onScaleWeightUpdate" : method,
				tsc.getSync(n), tsc.jsonFactory.BuildParms(new ParmVal("weight", w))));
	}

	private static String text(JsonNode p, String key) {
		if (!p.isNode(key) || p.isNullNode(key))
			return null;
		return p.isStringValue(key) ? p.getStringValue(key) : p.getNumberValue(key);
	}

	/**
	 * Takes the scale offline, which ends the model's listen and ask loops, and waits for them
	 * (not for the calling thread itself, when a loop re-initialises the model).
	 */
	public void stop() {
		online = false;
		listenThread = end(listenThread);
		askThread = end(askThread);
	}

	public void stopConnectionThread() {
		online = false;
		connectionThread = end(connectionThread);
	}

	private static Thread end(Thread t) {
		if (t == null || t == Thread.currentThread())
			return t;
		t.interrupt();
		try {
			t.join(3000);
		} catch (InterruptedException e) {
			BaseElvis.logger.logException(e);
		}
		return t.isAlive() ? t : null;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnlineState(boolean online) {
		this.online = online;
	}

	public void setCurrentWeight(int weight) {
		currentWeight = weight;
	}
}
