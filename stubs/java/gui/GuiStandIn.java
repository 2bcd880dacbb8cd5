// Stand-in for the till's front end (the GUI), which is another program: a console client that connects to
// SAM, to JHIM and to the promotion engine (PIM), hands each frame on to the program its "Destination" names,
// prints the frames meant for the GUI, and sends what the cashier types (one JSON frame a line; a frame without a
// Destination goes to SAM; once SAM has closed the link, at a sign-off, the next such frame opens it again, and
// JHIM's too). As a GUI's links are up before an operator signs on, a frame typed for SAM once JHIM has joined
// waits, 15 s at most, until the hand-shake is over (SAM's greeting relayed to JHIM). With
// -Dgui.jhimAfterSignOn=true it joins JHIM only once SAM has signed the operator on (SET_FUNC), so that JHIM
// greets a session whose till is known: a self-checkout then takes its lock for good.
package gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;

import jwebsocket.WsClient;

public class GuiStandIn {

	private final WsClient sam;
	private final WsClient jhim;
	private final WsClient pim;
	private final JdomParser parser = new JdomParser();
	private volatile boolean greeting; // JHIM has greeted the session on the current links (Lock.jhimConnected)
	private volatile boolean greeted; // and SAM has answered, at the end of the hand-shake

	public GuiStandIn(String samUri, String jhimUri, String pimUri) throws Exception {
		sam = new WsClient(URI.create(samUri));
		jhim = new WsClient(URI.create(jhimUri));
		pim = new WsClient(URI.create(pimUri));
		sam.connect();
		if (!Boolean.getBoolean("gui.jhimAfterSignOn"))
			connect(jhim);
		pim.connect();
	}

	/** Sends one frame to the program its Destination names; frames for the GUI are printed. */
	public void route(String frame) throws IOException, InterruptedException {
		String destination;
		String source;
		try {
			JsonRootNode node = parser.parse(frame);
			destination = node.isStringValue("Destination") ? node.getStringValue("Destination") : "SAM";
			source = node.isStringValue("Source") ? node.getStringValue("Source") : "GUI";
		} catch (Exception e) {
			System.out.println("not a JSON frame: " + frame);
			return;
		}
		if ("JHIM".equalsIgnoreCase(destination) && !jhim.isOpen())
			System.out.println("not sent, JHIM not joined yet: " + frame);
		else if ("JHIM".equalsIgnoreCase(destination)) {
			jhim.send(frame);
			if (greeting && frame.contains("\"Object\":\"Display\",\"Method\":\"DisplayAt\""))
				greeted = true; // SAM's greeting, the hand-shake's last request but the lock's release
		}
		else if ("PIM".equalsIgnoreCase(destination))
			pim.send(frame);
		else if ("GUI".equalsIgnoreCase(destination)) {
			System.out.println("GUI <- " + frame);
			if (!jhim.isOpen() && frame.contains("\"Command\":\"SET_FUNC\""))
				connect(jhim);
		}
		else {
			if (!sam.isOpen()) { // SAM closes the link at a sign-off: the next operator's frame opens a new one
				connect(sam);
				if (jhim.isOpen()) { // and JHIM joins again, to greet the new session
					jhim.close();
					if (!Boolean.getBoolean("gui.jhimAfterSignOn"))
						connect(jhim);
				}
			}
			greeting |= frame.contains("\"Method\":\"jhimConnected\"");
			if ("GUI".equalsIgnoreCase(source)) { // what the cashier types, not JHIM's or the engine's frames
				for (long end = System.currentTimeMillis() + 15000; jhim.isOpen() && !greeted
						&& System.currentTimeMillis() < end;)
					Thread.sleep(20);
				greeted = true; // waited once for each link to JHIM
			}
			sam.send(frame);
		}
	}

	private void connect(WsClient c) throws IOException {
		greeting = greeted = false;
		try {
			c.connect();
		} catch (java.util.concurrent.TimeoutException e) {
			throw new IOException("no answer", e);
		}
	}

	/** Relays what arrives from SAM, JHIM and the promotion engine until all are closed. */
	public void relay() throws InterruptedException, IOException {
		while (sam.isOpen() || jhim.isOpen() || pim.isOpen()) {
			boolean idle = true;
			for (WsClient c : new WsClient[] { sam, jhim, pim }) {
				String frame = c.receiveQ.poll();
				if (frame != null) {
					route(frame);
					idle = false;
				}
			}
			if (idle)
				Thread.sleep(20);
		}
	}

	public static void main(String[] args) throws Exception {
		GuiStandIn gui = new GuiStandIn(args.length > 0 ? args[0] : "ws://localhost:8025/",
				args.length > 1 ? args[1] : "ws://localhost:2004/", args.length > 2 ? args[2] : "ws://localhost:2005/");
		Thread relay = new Thread(() -> {
			try {
				gui.relay();
			} catch (Exception e) {
				System.out.println("relay stopped: " + e);
			}
		});
		relay.setDaemon(true);
		relay.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
			if (!line.isBlank())
				gui.route(line.trim());
		System.exit(0);
	}
}
