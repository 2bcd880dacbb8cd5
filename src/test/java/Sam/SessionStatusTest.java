/*
 * Checks the GUI status a signed-on session sends on its own and the kiosk tokens kept in
 * SamMain.kioskMap. The first test shortens the static status interval and seeds an update trigger
 * row, then restores both in finally because every session in the JVM reads them. Each kiosk
 * session signs on with device type 10 and reads its token from an ITEMCNT frame.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The periodic GUI status of a signed-on session (ScheduleHandler) and kiosk mode (device
 * type 10: a token per transaction in SamMain.kioskMap).
 */
class SessionStatusTest {

	@Test
	void signedOnSessionGetsNetworkAndUpdateStatusAndFollowsTheSaleUntilSignOff() throws Exception {
		// With bl_update_trigger true for device 1, the session must announce POS_UPDATE_AVAILABLE
		// with shouldUpdate true.
		SamSession.update("INSERT INTO swdist.device_release (n0_device_id, bl_update_trigger) VALUES (1, true)");
		long interval = Parms.networkStatusInterval;
		// At 200 ms the second _netStatus arrives within the test's waits.
		Parms.networkStatusInterval = 200;
		try (SamSession s = SamSession.cashier()) {
			String net = s.nextWith("\"Type\":\"_netStatus\"");
			assertTrue(net.contains("\"Command\":\"XACTINFO\"") && net.contains("\"Val\":\"ONLINE\""), net);
			assertTrue(s.next("POS_UPDATE_AVAILABLE").contains("\"shouldUpdate\":true"));
			s.nextWith("\"Type\":\"_netStatus\""); // again after the interval
			assertEquals("IDLE", s.sam.T_Manager.getSamStatus());
			s.sell("8000000000019");
			// The status changes on SAM's own thread, so it is polled for up to 3 s.
			for (long end = System.currentTimeMillis() + 3000; !"SELLING".equals(s.sam.T_Manager.getSamStatus()) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("SELLING", s.sam.T_Manager.getSamStatus());

			s.send("LOGOFF", "{\"force\":true}");
			s.next("LOGOFF");
			s.sam.join(5000);
			s.drain();
			// 700 ms covers three 200 ms intervals, so a status timer still running would have
			// sent a frame.
			Thread.sleep(700);
			assertFalse(s.sentSince("_netStatus"), "no status after the sign-off");
		} finally {
			Parms.networkStatusInterval = interval;
			SamSession.update("DELETE FROM swdist.device_release WHERE n0_device_id = 1");
		}
	}

	/**
	 * Group 1 captures the six-character token of capitals and digits.
	 */
	private static final Pattern TOKEN = Pattern.compile("\"Command\":\"ITEMCNT\".*\"Val\":\"([A-Z0-9]{6})\"");

	private static SamSession kiosk() throws Exception {
		SamSession s = new SamSession();
		s.send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"10\"}");
		s.next("SET_FUNC");
		return s;
	}

	/** The kiosk's token shown on the GUI (ITEMCNT), checked against kioskMap. */
	private static String token(SamSession s) throws Exception {
		Matcher m = TOKEN.matcher(s.next("ITEMCNT"));
		assertTrue(m.find());
		String t = m.group(1);
		assertSame(s.sam, SamMain.kioskMap.get(t).getKiosk());
		assertEquals(t, s.sam.kioskid);
		return t;
	}

	@Test
	void kioskDrawsANewTokenForEachTransactionAndDropsThoseOfEndedKiosks() throws Exception {
		String last;
		try (SamSession s = kiosk()) {
			String first = token(s);
			s.sell("8000000000019");
			s.send("VOID_ALL", "{\"Confirm\":true,\"force\":true}");
			// Voiding ends the transaction, so a new token is drawn and the first must leave the
			// map.
			last = token(s);
			assertNotEquals(first, last);
			assertFalse(SamMain.kioskMap.containsKey(first));
		}
		// The next kiosk's sign-on must have dropped the token left by the closed session.
		try (SamSession s = kiosk()) {
			token(s);
			assertFalse(SamMain.kioskMap.containsKey(last), "token of the ended kiosk dropped");
		}
	}
}
