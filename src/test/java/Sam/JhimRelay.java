package Sam;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;

import jhim.Eft;
import jhim.Jhim;
import jhim.JhimConfig;
import jhim.jLock;
import jwebsocket.WsClient;
import jwebsocket.WsServer;
import zenvifen.LoadPropFromDb;

/**
 * Test helper: a Sam_2 joined to JHIM's own web-socket server (JhimRunner's dispatch, the device stand-ins of
 * stubs/java, JHIM's settings of till 1 from db/04_config_jhim.sql) as the GUI joins them: what SAM sends to
 * JHIM goes to JHIM, what JHIM sends to SAM goes to the session's queue; every frame is collected. JHIM's
 * greeting only switches SAM to JHIM (setNoJhim(false), its first step), once the cashier has signed on: the
 * rest of that hand-shake and the sign-on's Z-read check ask the fiscal printer, which JHIM has not built here.
 * Unlike SamSession it answers no dialog by itself (a payment's EFT dialog stays open while the terminal
 * works); the test answers. SAM's settings, database and YB stand-in are SamSession's. With the fiscal printer
 * ({@link #JhimRelay(boolean)}) JHIM has its printer stand-in, SAM reads till 1's JHIM settings as SamMain does
 * for ELVIS_DEVICE_ID 1, and JHIM joins after the sign-on: the whole hand-shake runs (on a self-checkout it takes
 * the lock for good, which close gives back as a restart of SAM and JHIM would).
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
	private final boolean printer;

	JhimRelay() throws Exception {
		this(false, 1, 3);
	}

	JhimRelay(boolean fiscalPrinter) throws Exception {
		this(fiscalPrinter, 1, 3);
	}

	/** The cashier signed on at that till as a till of that device type (till 1 is a POS, type 3). */
	JhimRelay(boolean fiscalPrinter, int till, int deviceType) throws Exception {
		printer = fiscalPrinter;
		if (printer) {
			HandshakeTest.GuiLink.printer();
			LoadPropFromDb settings = new LoadPropFromDb();
			settings.LoadProperties("jhim.properties", "JHIM", "bFiscalPrinterConfigured", 1, null);
			settings.applyProperties(zenvifen.JhimConfig.class);
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
		server.start();
		jhim = new WsClient(new URI("ws://127.0.0.1:" + port));
		if (!printer)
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
		send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"" + till
				+ "\",\"storeId\":\"1\",\"deviceType\":\"" + deviceType + "\"}");
		next("MAINTENANCE"); // the cashier's initial declaration, left open
		idle();
		if (!printer) {
			sam.setNoJhim(false);
			return;
		}
		jhim.connect();
		nextWith("\"Method\":\"DisplayAt\""); // the hand-shake's greeting, after the printer's IsFiscal
		idle();
	}

	private void fromJhim() {
		while (open) {
			String f = jhim.isOpen() ? jhim.receiveQ.poll() : null; // SAM answers JHIM's greeting once the link is up
			if (f == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			} else if (!printer && f.contains("\"Method\":\"jhimConnected\""))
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
	public void close() throws Exception {
		sam._stop();
		sam.join(10000);
		if (Lock.isPersistent()) { // a self-checkout's lock, which SAM and JHIM keep until they restart
			Lock.setPersistent(false);
			Lock.forceRelease(sam);
			Field persistent = jLock.class.getDeclaredField("persistent"), active = jLock.class.getDeclaredField("ActiveClient");
			persistent.setAccessible(true);
			active.setAccessible(true);
			persistent.set(null, false);
			active.set(null, null);
		}
		open = false;
		jhim.close();
		server.stopAll();
		closeEngine();
		zenvifen.JhimConfig.bFiscalPrinterConfigured = false;
	}
}
