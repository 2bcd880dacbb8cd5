package Sam;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jwebsocket.WsClient;

/**
 * Test helper base of SamSession and JhimRelay: one Sam_2 driven by GUI frames through its own queue, and the
 * frames it sends, read in order. As the GUI does, it joins the session to the promotion engine: the engine's
 * stand-in (pim.PimStandIn, started once in the test JVM as the README starts it) gets SAM's frames for PIM,
 * and its answers go to the session's queue; both are collected too.
 */
abstract class GuiSession {
	private static String engineUri;

	final List<String> frames = new CopyOnWriteArrayList<>();
	/** Set once by the subclass's constructor. */
	Sam_2 sam;
	/** Frames before this index have been returned or skipped. */
	int seen = 0;
	private final WsClient engine;

	GuiSession() throws Exception {
		synchronized (GuiSession.class) {
			if (engineUri == null) {
				int port;
				try (ServerSocket s = new ServerSocket(0)) {
					port = s.getLocalPort();
				}
				pim.PimStandIn.start(port);
				engineUri = "ws://127.0.0.1:" + port;
			}
		}
		engine = new WsClient(new URI(engineUri));
		engine.connect();
		Thread relay = new Thread(() -> {
			while (engine.isOpen()) {
				String f = engine.receiveQ.poll();
				if (f == null) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				} else {
					frames.add(f);
					sam.myQ.offer(f);
				}
			}
		}, "engine-relay");
		relay.setDaemon(true);
		relay.start();
	}

	/** Hands a frame SAM sends for the promotion engine on to it. */
	void toEngine(String json) throws IOException {
		if (json.contains("\"Destination\":\"PIM\""))
			engine.send(json);
	}

	/** Ends the link to the engine. */
	void closeEngine() {
		engine.close();
	}

	/** A GUI frame with this command and parms (a JSON object). */
	void send(String command, String parms) {
		gui(command, "\"parms\":" + parms);
	}

	void gui(String command, String rest) {
		sam.myQ.offer("{\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"" + command + "\",\"Object\":\"\",\"Method\":\"\",\"Sync\":0,"
				+ rest + "}");
	}

	/** Sells the code and waits for its PLU frame. */
	void sell(String code) throws Exception {
		gui("LOOKUP", "\"Val\":\"" + code + "\"");
		next("PLU");
	}

	/** PRICE on the cart line (1-based), answered with the new price in cents. */
	void price(int line, String cents) throws Exception {
		send("PRICE", "{\"itemInd\":\"" + line + "\"}");
		next("GET_INPUT");
		gui("GENERIC_INPUT", "\"Callback\":\"SET_ITEM_PRICE\",\"parms\":{\"usrInp\":\"" + cents + "\"}");
		next("PRICE");
	}

	/** TOTAL, then the tender of the parms (ID_SELECTED) in the payment dialog; the sale's transaction number. */
	int tender(String parms) throws Exception {
		int xact = sam.T_Manager.getTransactionNumber();
		send("TOTAL", "{}");
		next("PAYMENT_DIALOG_OPEN");
		send("ID_SELECTED", parms);
		return xact;
	}

	String next(String command) throws Exception {
		return nextWith("\"Command\":\"" + command + "\"");
	}

	/** The next frame (after the last one returned) that contains the text; fails after 20 s. */
	synchronized String nextWith(String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			for (int i = seen; i < frames.size(); i++)
				if (frames.get(i).contains(text)) {
					seen = i + 1;
					return frames.get(i);
				}
			Thread.sleep(20);
		}
		return fail("no frame with " + text + " within 20 s; sent: " + frames.subList(seen, frames.size()));
	}

	/** Waits (at most 5 s) until the session has run every frame of its queue and waits for the next. */
	void idle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20))
			quiet = sam.myQ.isEmpty() && java.util.Arrays.stream(sam.getStackTrace()).noneMatch(e -> e.getMethodName().equals("parse")) ? quiet + 1 : 0;
	}
}
