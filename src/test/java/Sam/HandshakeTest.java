package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jhim.Jhim;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

import org.junit.jupiter.api.Test;

/**
 * The hand-shake between a SAM session and JHIM: JHIM's real web-socket server (JhimRunner's
 * dispatch, the fiscal printer stand-in) runs in the test JVM, and the test relays the frames between
 * the two by Destination, as the GUI does.
 */
class HandshakeTest {

	/** The GUI's link to JHIM: JHIM's frames for SAM go to the session's queue, SAM's for JHIM to JHIM. */
	static final class GuiLink implements AutoCloseable {
		final List<String> toGui = new CopyOnWriteArrayList<>();
		final URI uri;
		private final WsServer server;
		private final WsClient jhim;
		private final Thread thread;
		private volatile boolean on = true;

		/** JHIM's device stand-ins as its own tests set them up (journal folder, printer built once). */
		static void printer() throws ReflectiveOperationException {
			java.lang.reflect.Method printer = Class.forName("jhim.JhimSession").getDeclaredMethod("printer");
			printer.setAccessible(true);
			printer.invoke(null);
		}

		GuiLink(SamSession s) throws Exception {
			printer();
			int port;
			try (ServerSocket p = new ServerSocket(0)) {
				port = p.getLocalPort();
			}
			server = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
			server.start();
			uri = new URI("ws://127.0.0.1:" + port);
			jhim = new WsClient(uri);
			int from = s.frames.size();
			thread = new Thread(() -> {
				int i = from;
				while (on) {
					try {
						for (; i < s.frames.size(); i++)
							if (s.frames.get(i).contains("\"Destination\":\"JHIM\""))
								jhim.send(s.frames.get(i));
						for (String f; (f = jhim.receiveQ.poll()) != null;)
							if (f.contains("\"Destination\":\"GUI\""))
								toGui.add(f);
							else
								s.sam.myQ.offer(f);
						Thread.sleep(10);
					} catch (IOException | InterruptedException e) {
						return;
					}
				}
			}, "gui-relay");
			thread.start();
		}

		/** The GUI joins JHIM, which announces itself to SAM: Lock.jhimConnected. */
		GuiLink connect() throws Exception {
			jhim.connect();
			return this;
		}

		@Override
		public void close() throws InterruptedException {
			on = false;
			thread.join(2000);
			jhim.close();
			server.stopAll();
		}
	}

	@Test
	void jhimConnectedTakesTheLockLearnsTheFiscalPrinterGreetsAndReleases() throws Exception {
		try (SamSession s = new SamSession(); GuiLink gui = new GuiLink(s).connect()) {
			String get = s.nextWith("\"Object\":\"Lock\",\"Method\":\"get\"");
			assertTrue(get.contains("\"Sync\":1"), get);
			s.nextWith("\"Object\":\"Printer\",\"Method\":\"IsFiscal\"");
			s.nextWith("\"Object\":\"Printer\",\"Method\":\"ReadSerialNumber\"");
			String greeting = s.nextWith("\"Object\":\"Display\",\"Method\":\"DisplayAt\"");
			assertTrue(greeting.contains("\"Text\":\"" + s.sam.lh.getMsg(50188, 0) + "\""), greeting);
			s.idle();
			assertFalse(s.sam.getNoJhim());
			assertTrue(s.sam.isFiscalPrinter());
			assertFalse(s.sam.isRTConfigured());
			assertFalse("nn".equals(s.sam.getSzFiscalSerialNumber()) || "9999".equals(s.sam.getSzFiscalSerialNumber()),
					s.sam.getSzFiscalSerialNumber());
			assertFalse(Lock.isLocked(), "lock released after the hand-shake");
			assertEquals(null, jhim.Lock.getActiveClient(), "JHIM holds no lock");
		}
	}

	/** JHIM's lock is held by another client: SAM says JHIM is busy, retries once and goes on without the printer's answer. */
	@Test
	void busyJhimIsRetriedOnceAndTheSessionGoesOnWithoutFiscalPrinter() throws Exception {
		JsonFactory jf = new JsonFactory();
		try (SamSession s = new SamSession(); GuiLink gui = new GuiLink(s)) {
			WsClient other = new WsClient(gui.uri);
			other.connect();
			try {
				other.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "get", 1, jf.BuildParms(new ParmVal("Timeout", "30"))));
				long end = System.currentTimeMillis() + 5000;
				while (other.receiveQ.stream().noneMatch(f -> f.contains("LockResp")) && System.currentTimeMillis() < end)
					Thread.sleep(20);
				gui.connect();
				s.nextWith("\"Object\":\"Lock\",\"Method\":\"get\"");
				assertTrue(s.next("INFO_DIALOG_OPEN").contains("\"Method\":\"LockFail\""));
				s.nextWith("\"Object\":\"Lock\",\"Method\":\"get\"");
				s.nextWith("\"Method\":\"IsFiscal\"");
				s.nextWith("\"Method\":\"DisplayAt\""); // after the 5 s wait for IsFiscal's answer
				s.idle();
				assertTrue(gui.toGui.stream().anyMatch(f -> f.contains("\"Method\":\"NotLocked\"")));
				assertFalse(s.sam.getNoJhim());
				assertFalse(s.sam.isFiscalPrinter());
				assertEquals("nn", s.sam.getSzFiscalSerialNumber());
				assertFalse(Lock.isLocked());
			} finally {
				other.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "release", 0, null));
				other.close();
			}
		}
	}

	/** While a payment runs on a station of this SAM, JHIM's greeting only switches JHIM on: no lock is taken. */
	@Test
	void greetingDuringAPaymentTakesNoLock() throws Exception {
		try (SamSession s = new SamSession()) {
			s.drain();
			Sam_2.samPaymentInProgress = true;
			try {
				s.sam.myQ.offer("{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"NONE\",\"Object\":\"Lock\",\"Method\":\"jhimConnected\","
						+ "\"Sync\":0,\"parms\":{\"IPAddr\":\"127.0.0.1\",\"TermId\":-1,\"StoreId\":-1,\"BrandId\":-1}}");
				s.idle();
				assertFalse(s.sam.getNoJhim());
				assertFalse(s.sentSince("\"Destination\":\"JHIM\""));
			} finally {
				Sam_2.samPaymentInProgress = false;
			}
		}
	}
}
