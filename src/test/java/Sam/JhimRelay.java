package Sam;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;

import jhim.Eft;
import jhim.Jhim;
import jhim.JhimConfig;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

/**
 * Test helper: a Sam_2 joined to JHIM's own web-socket server (JhimRunner's dispatch, the device stand-ins of
 * stubs/java, JHIM's settings of till 1 from db/04_config_jhim.sql) as the GUI joins them: what SAM sends to
 * JHIM goes to JHIM, what JHIM sends to SAM goes to the session's queue; every frame is collected. JHIM's
 * greeting only switches SAM to JHIM (setNoJhim(false), its first step), once the cashier has signed on: the
 * rest of that hand-shake and the sign-on's Z-read check ask the fiscal printer, which JHIM has not built here.
 * Unlike SamSession it answers no dialog by itself (a payment's EFT dialog stays open while the terminal
 * works); the test answers. SAM's settings, database and YB stand-in are SamSession's.
 */
final class JhimRelay extends GuiSession implements AutoCloseable {
	static {
		SamSession.query("SELECT 1");
		if (Jhim.jhimCfg == null)
			Jhim.jhimCfg = new JhimConfig();
		new Eft(); // as Jhim._init builds it when the EFT terminal is configured
	}

	private final WsServer server;
	private final WsClient jhim;
	private volatile boolean open = true;

	JhimRelay() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
		server.start();
		jhim = new WsClient(new URI("ws://127.0.0.1:" + port));
		jhim.connect();
		sam = new Sam_2(null) {
			@Override
			public void sendMessageJs(String json) throws IOException {
				frames.add(json);
				if (json.contains("\"Destination\":\"JHIM\""))
					jhim.send(json);
				toEngine(json);
			}
		};
		Thread relay = new Thread(this::fromJhim, "jhim-relay");
		relay.setDaemon(true);
		relay.start();
		sam.start();
		send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}");
		next("MAINTENANCE"); // the cashier's initial declaration, left open
		idle();
		sam.setNoJhim(false);
	}

	private void fromJhim() {
		while (open) {
			String f = jhim.receiveQ.poll();
			if (f == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			} else if (f.contains("\"Method\":\"jhimConnected\""))
				continue; // see the class comment
			else {
				frames.add(f);
				if (f.contains("\"Destination\":\"SAM\""))
					sam.myQ.offer(f);
			}
		}
	}

	/** A GUI answer to a dialog: GENERIC_INPUT with the callback and the rest of the frame. */
	void answer(String callback, String rest) {
		gui("GENERIC_INPUT", "\"Callback\":\"" + callback + "\"," + rest);
	}

	@Override
	public void close() throws InterruptedException {
		sam._stop();
		sam.join(10000);
		open = false;
		jhim.close();
		server.stopAll();
		closeEngine();
	}
}
