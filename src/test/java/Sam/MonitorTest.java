package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;
import monitor.MonitorStandIn;
import monitor.NIOMonitorClient;

/**
 * Remote monitor commands: SAM's monitor client (NIOMonitorClient, made for Parms.monitorAddress as SamMain makes
 * it) reports to the monitor stand-in, started here as the service SAM talks to, and the test types the stand-in's
 * commands. The client reports each open session in its state and runs the POS.* commands on the sessions listed
 * by the web-socket server (the test lists its session there).
 */
class MonitorTest {

	private static MonitorStandIn monitor;

	@BeforeAll
	static void startMonitor() throws Exception {
		monitor = new MonitorStandIn();
	}

	@AfterAll
	static void stopMonitor() throws Exception {
		monitor.close();
	}

	/** SAM's monitor client, connected once the session is listed as the web-socket server lists it. */
	private static final class Till implements AutoCloseable {
		final NIOMonitorClient client;
		final JettyWebSocket key;

		Till(SamSession s) throws Exception {
			Constructor<JettyWebSocket> c = JettyWebSocket.class.getDeclaredConstructor(WsServer.class);
			c.setAccessible(true);
			key = c.newInstance((Object) null);
			WsServer.MainElvisTable.put(key, s.sam);
			client = new NIOMonitorClient(Parms.monitorAddress, MonitorStandIn.PORT);
			state();
		}

		/** The cashier's till state as the monitor received it, once it has. */
		JsonObject state() throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				JsonObject state = monitor.stateOf("cassa1");
				if (state != null)
					return state;
				Thread.sleep(50);
			}
			throw new AssertionError("no state reported to the monitor");
		}

		/** Types a command into the monitor's console. */
		void type(String line) throws Exception {
			assertTrue(monitor.type(line), line);
		}

		@Override
		public void close() throws Exception {
			WsServer.MainElvisTable.remove(key);
			client._stop();
			client.join(5000);
			for (int i = 0; i < 100 && monitor.stateOf("cassa1") != null; i++)
				Thread.sleep(50);
		}
	}

	@Test
	void forceLogoffVoidsTheOpenSaleAndSignsTheOperatorOff() throws Exception {
		try (SamSession s = SamSession.cashier(); Till m = new Till(s)) {
			s.sell("8000000000019");
			int xact = s.sam.T_Manager.getTransactionNumber();
			m.type("cassa1 POS.forceLogoff");
			s.next("CLEAN");
			s.next("LOGOFF");
			s.sam.join(10000);
			assertFalse(s.sam.isAlive());
			assertEquals("1", SamSession.logged(xact, 0, "BL_VOIDED"), "sale logged voided");
			assertEquals("4", SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 8, "N0_OPERATOR_NO"), "sign-off logged");
		}
	}

	@Test
	void beaconReportsTheSessionAndItsCart() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000026");
			try (Till m = new Till(s)) {
				JsonObject pos = m.state();
				assertEquals(1, pos.get("deviceId").getAsInt());
				JsonObject session = pos.getAsJsonObject("sessions").getAsJsonObject("cassa1");
				assertEquals(s.sam.T_Manager.getTransactionNumber(), session.get("transactionNumber").getAsInt());
				assertEquals(1, session.getAsJsonArray("cart").size(), session.toString());
				assertEquals(120, session.get("transactionTotal").getAsInt(), session.toString());
			}
		}
	}

	@Test
	void remoteCommandRunsOnTheOperatorsSession() throws Exception {
		try (SamSession s = SamSession.cashier(); Till m = new Till(s)) {
			s.drain();
			m.type("cassa1 POS.remoteCommand {\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"LOOKUP\",\"Val\":\"8000000000019\"}");
			assertTrue(s.next("PLU").contains("\"Price\":\"0,50\""));
			s.idle();
			assertEquals(1, s.sam.T_Manager.getItemLines());
		}
	}

	/**
	 * Z read asked by the monitor: the till's closure runs without asking for confirmation (a question would get NO
	 * here) on a printer that is not fiscal and keeps no hard totals.
	 */
	@Test
	void zReadRunsTheDailyClosureOfTheOpenSession() throws Exception {
		try (SamSession s = SamSession.cashier(); Till m = new Till(s)) {
			s.withJhim().sam.deviceOptions.bl_print_hard_totals = false;
			m.type("cassa1 POS.zRead");
			assertTrue(s.nextWith("TOTAL ").contains("\"Object\":\"Printer\""));
			s.idle();
			assertEquals("4", SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 61, "N0_OPERATOR_NO"), "closure header logged");
		}
	}

	@Test
	void unlockPutsTheOperatorsTillInSupervisorMode() throws Exception {
		try (SamSession s = SamSession.cashier(); Till m = new Till(s)) {
			s.drain();
			m.type("cassa1 POS.unlock");
			assertTrue(s.next("SET_SUPERVISOR_MODE").contains("\"Enable\":true"));
			assertTrue(s.sam.supervisor.supervisorMode);
			assertEquals("cassa1", s.sam.supervisor.getSupervisorCode());
		}
	}
}
