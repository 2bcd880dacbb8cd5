package Sam;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.jupiter.api.Test;

import jwebsocket.WsClient;
import yb.YbStandIn;
import zenvifen.BaseElvis;

/**
 * SAM started as its service starts (SamMain.start) on the test database, with the YB stand-in as back end:
 * a web-socket client on SAM's port signs the seeded cashier on and gets the function list SET_FUNC.
 */
class SamStartTest {

	@Test
	void samStartsAndSignsAnOperatorOnOverTheWebSocket() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			BaseElvis.ybPort = s.getLocalPort();
		}
		YbStandIn.start(BaseElvis.ybPort);
		SamMain sam = new SamMain();
		sam.start();
		WsClient gui = new WsClient(URI.create("ws://localhost:" + Parms.web_socket_port + "/"));
		boolean signedOn = false;
		try {
			gui.connect();
			gui.send("{\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"LOGIN\",\"Object\":\"\",\"Method\":\"\",\"Sync\":0,"
					+ "\"parms\":{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}}");
			long end = System.currentTimeMillis() + 60000;
			while (!signedOn && System.currentTimeMillis() < end) {
				String frame = gui.receiveQ.poll();
				if (frame == null) {
					Thread.sleep(50);
					continue;
				}
				signedOn = frame.contains("\"Command\":\"SET_FUNC\"");
				// the cashier's answers to the dialogs of the sign-on
				if (frame.contains("\"Command\":\"YES_OR_NO\""))
					gui.send("{\"Source\":\"GUI\",\"Command\":\"GENERIC_INPUT\",\"Val\":\"NO\"}");
				else if (frame.contains("\"Command\":\"INFO_DIALOG_OPEN\""))
					gui.send("{\"Source\":\"GUI\",\"Command\":\"GENERIC_INPUT\",\"Callback\":\"INFO_DIALOG_CLOSE\"}");
			}
		} finally {
			gui.close();
			sam.stop();
		}
		assertTrue(signedOn, "SET_FUNC reached the GUI after the sign-on");
	}
}
