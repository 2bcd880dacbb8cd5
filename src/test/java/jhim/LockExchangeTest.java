/*
 * Starts its own JhimRunner server on a free port with no fiscal printer and plays two clients
 * against it. The first client is greeted and is refused a device request while it lacks the lock.
 * It then gets the lock along with a status update. The second client's release leaves the lock
 * with the first, so the second client's own get is refused. Everything opened is closed in
 * finally, and the saved printer is put back there for other tests.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;

import java.net.ServerSocket;
import java.net.URI;

import jwebsocket.JsonFactory;
import jwebsocket.ParmVal;
import jwebsocket.WsClient;
import jwebsocket.WsServer;

import org.junit.jupiter.api.Test;

/**
 * SAM's side of the lock exchange with JHIM's web-socket server, through JhimRunner's dispatch
 * (no devices configured).
 */
class LockExchangeTest {

	private final JsonFactory jf = new JsonFactory();

	@Test
	void connectAnnouncesJhimThenLockGetIsGrantedAndOtherRequestsNeedIt() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a free port number for the server to use.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FiscPrinterIF printer = Jhim.jhim.fp; // no devices: the printer other tests opened is set aside
		Jhim.jhim.fp = null;
		WsServer server = new WsServer(Jhim.logger, port, "jhim.JhimRunner");
		server.start();
		WsClient sam = new WsClient(new URI("ws://127.0.0.1:" + port));
		WsClient other = new WsClient(new URI("ws://127.0.0.1:" + port));
		try {
			sam.connect();
			JsonRootNode hello = next(sam, "jhimConnected");
			assertEquals("Lock", hello.getStringValue("Object"));
			assertEquals("-1", hello.getNumberValue("parms", "TermId"));

			sam.send(jf.Build("SAM", "JHIM", "NONE", "Display", "DisplayAt", 1,
					jf.BuildParms(new ParmVal("Row", 0), new ParmVal("Col", 0), new ParmVal("Text", "x"))));
			// A device request made without the lock is answered with a NotLocked frame and does
			// not reach the display.
			assertEquals("Lock", next(sam, "NotLocked").getStringValue("Object"));

			sam.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "get", 1, jf.BuildParms(new ParmVal("Timeout", "5"))));
			JsonRootNode resp = next(sam, "LockResp");
			assertEquals("1", resp.getNumberValue("parms", "green"));
			assertEquals("9999", next(sam, "statusUpdate").getNumberValue("parms", "PrinterStatus"));

			other.connect();
			next(other, "jhimConnected");
			other.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "release", -1, null));
			other.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "get", 1, jf.BuildParms(new ParmVal("Timeout", "5"))));
			assertEquals("0", next(other, "LockResp").getNumberValue("parms", "green"), "a release by another client leaves the lock to its holder");

			sam.send(jf.Build("SAM", "JHIM", "NONE", "Lock", "release", 0, null));
		} finally {
			other.close();
			sam.close();
			server.stopAll();
			Jhim.jhim.fp = printer;
		}
	}

	/** The next frame whose Method is method, skipping others; fails after 5 s. */
	private static JsonRootNode next(WsClient c, String method) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			String f = c.receiveQ.poll();
			if (f == null) {
				Thread.sleep(20);
				continue;
			}
			JsonRootNode n = new JdomParser().parse(f);
			// Only Method is compared, so a frame of any Object with that Method matches. Every
			// frame skipped is dropped from the queue.
			if (method.equals(n.getStringValue("Method")))
				return n;
		}
		return fail("no " + method + " within 5 s");
	}
}
