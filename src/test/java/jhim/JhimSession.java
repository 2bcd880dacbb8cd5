package jhim;

import static org.junit.jupiter.api.Assertions.fail;

import argo.jdom.JdomParser;
import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

/**
 * Test helper for the device jobs: JHIM's web-socket server (JhimRunner's dispatch) with one SAM-side
 * client that holds the lock, sends requests and collects the frames JHIM sends. The device stand-ins
 * of stubs/java keep their files (fiscal journal, display) in a temporary folder; each device is built
 * once per run, as Jhim._init does.
 */
final class JhimSession implements AutoCloseable {
	static final Path DIR;
	static {
		try {
			DIR = Files.createTempDirectory("jhim-devices");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("stubs.fiscal.journal", DIR.resolve("journal.txt").toString());
		System.setProperty("stubs.display.file", DIR.resolve("display.txt").toString());
		System.setProperty("stubs.drawer.closeMs", "300");
		Jhim.jhimCfg = new JhimConfig();
	}

	private final JsonFactory jf = new JsonFactory();
	private final WsServer server;
	private final WsClient sam;

	JhimSession() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
		server.start();
		sam = new WsClient(new URI("ws://127.0.0.1:" + port));
		sam.connect();
		next("Lock", "jhimConnected");
		send("Lock", "get", new ParmVal("Timeout", "30"));
		next("Lock", "LockResp");
	}

	/** Sets a JhimConfig setting as LoadPropFromDb.applyProperties does. */
	static void config(String key, Object value) throws ReflectiveOperationException {
		Field f = JhimConfig.class.getDeclaredField(key);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The configured fiscal printer, as Jhim._init makes it (once: its state is static). */
	static synchronized FiscPrinterIF printer() {
		if (Jhim.jhim.fp == null)
			Jhim.jhim.fp = new Printer(Jhim.jhimCfg.getSzFiscalPrinterJposName());
		return Jhim.jhim.fp;
	}

	void send(String object, String method, ParmVal... parms) throws IOException {
		sam.send(jf.Build("SAM", "JHIM", "NONE", object, method, 1, parms.length == 0 ? null : jf.BuildParms(parms)));
	}

	/** The next frame of object.method, skipping others; fails after 10 s. */
	JsonRootNode next(String object, String method) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			String f = sam.receiveQ.poll();
			if (f == null) {
				Thread.sleep(20);
				continue;
			}
			JsonRootNode n = new JdomParser().parse(f);
			if (object.equals(n.getStringValue("Object")) && method.equals(n.getStringValue("Method")))
				return n;
		}
		return fail("no " + object + "." + method + " within 10 s");
	}

	/** The parms of a frame JHIM built with JsonMessage from gson text: an object, or that text. */
	static JsonNode parms(JsonRootNode frame) throws Exception {
		return frame.isStringValue("parms") ? new JdomParser().parse(frame.getStringValue("parms")) : frame.getNode("parms");
	}

	@Override
	public void close() throws IOException {
		send("Lock", "release");
		sam.close();
		server.stopAll();
	}
}
