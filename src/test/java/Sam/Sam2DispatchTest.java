package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import dbconnpool.DBConnectionPool;
import monitor.MonitorNotificationClient;
import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

/**
 * One session driven as the GUI drives it, through its own queue and dispatch: the seeded cashier signs
 * on, then a LOOKUP of a seeded barcode must add a cart line and send the item to the GUI (PLU).
 * Needs the database of db/create.sh; the back end is the YB stand-in on it.
 */
class Sam2DispatchTest {

	@Test
	void lookupOfSeededItemAddsCartLineAndSendsItToTheGui() throws Exception {
		SamMain.logger = new ElvisLogger("SAM");
		SamMain.loadSamConfig("sam.properties", null);
		SamMain.pgPool = new DBConnectionPool();
		BaseElvis.yb_i = new yb.YbStandIn();
		SamMain.monitorNotification = new MonitorNotificationClient();

		List<String> toGui = new CopyOnWriteArrayList<>();
		Sam_2 s = new Sam_2(null) {
			@Override
			public void sendMessageJs(String json) {
				toGui.add(json);
				// the GUI's answers to the dialogs of the sign-on (yes/no, information)
				if (json.contains("\"Command\":\"YES_OR_NO\""))
					myQ.offer("{\"Source\":\"GUI\",\"Command\":\"GENERIC_INPUT\",\"Val\":\"NO\"}");
				else if (json.contains("\"Command\":\"INFO_DIALOG_OPEN\""))
					myQ.offer("{\"Source\":\"GUI\",\"Command\":\"GENERIC_INPUT\",\"Callback\":\"INFO_DIALOG_CLOSE\"}");
			}
		};
		s.myQ.offer("{\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"LOGIN\",\"Object\":\"\",\"Method\":\"\",\"Sync\":0,"
				+ "\"parms\":{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}}");
		s.myQ.offer("{\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"LOOKUP\",\"Val\":\"8000000000019\",\"Object\":\"\",\"Method\":\"\",\"Sync\":0,\"parms\":{}}");
		s.start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && toGui.stream().noneMatch(f -> f.contains("\"Command\":\"PLU\"")))
			Thread.sleep(100);
		TransactionManager cart = s.T_Manager; // the session resets its sale when it ends
		s._stop();
		s.join(10000);

		assertTrue(toGui.stream().anyMatch(f -> f.contains("\"Command\":\"SET_FUNC\"")), "function list sent at sign-on");
		assertTrue(toGui.stream().anyMatch(f -> f.contains("\"Command\":\"PLU\"") && f.contains("Mineral water")), "item sent to the GUI");
		assertEquals(1, cart.getItemLines());
		assertEquals(50, cart.pluArray[0].price);
	}
}
