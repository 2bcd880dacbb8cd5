package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;
import monitor.NIOMonitorClient;

/**
 * Remote monitor commands: SAM's monitor client (NIOMonitorClient) connected to a monitor server played by
 * the test on a local port. The client reports each open session in its beacon and runs the server's
 * POS.* commands on the sessions listed by the web-socket server (the test lists its session there).
 */
class MonitorTest {

	/** The monitor server's end of one connection from SAM's monitor client. */
	private static final class Monitor implements AutoCloseable {
		final ServerSocket server = new ServerSocket(0);
		final NIOMonitorClient client;
		final Socket socket;
		final JettyWebSocket key;

		/** Lists the session as the web-socket server does, then waits for the client to connect. */
		Monitor(SamSession s) throws Exception {
			Constructor<JettyWebSocket> c = JettyWebSocket.class.getDeclaredConstructor(WsServer.class);
			c.setAccessible(true);
			key = c.newInstance((Object) null);
			WsServer.MainElvisTable.put(key, s.sam);
			client = new NIOMonitorClient("127.0.0.1", server.getLocalPort());
			server.setSoTimeout(10000);
			socket = server.accept();
			socket.setSoTimeout(10000);
		}

		/** The first beacon (POSState) the client sends. */
		JsonObject beacon() throws Exception {
			InputStream in = socket.getInputStream();
			StringBuilder text = new StringBuilder();
			byte[] b = new byte[65536];
			while (true) {
				text.append(new String(b, 0, in.read(b), StandardCharsets.UTF_8));
				try {
					return JsonParser.parseString(text.toString()).getAsJsonObject();
				} catch (RuntimeException incomplete) {
					// read on
				}
			}
		}

		/** A POSRemoteCommand line. */
		void command(String operatorId, String action, String remoteCommand) throws Exception {
			JsonObject cmd = new JsonObject();
			cmd.addProperty("operatorId", operatorId);
			cmd.addProperty("action", action);
			cmd.addProperty("remoteCommand", remoteCommand);
			socket.getOutputStream().write((cmd + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
		}

		@Override
		public void close() throws Exception {
			WsServer.MainElvisTable.remove(key);
			client._stop();
			client.join(5000);
			socket.close();
			server.close();
		}
	}

	@Test
	void forceLogoffVoidsTheOpenSaleAndSignsTheOperatorOff() throws Exception {
		try (SamSession s = SamSession.cashier(); Monitor m = new Monitor(s)) {
			s.sell("8000000000019");
			int xact = s.sam.T_Manager.getTransactionNumber();
			m.beacon();
			m.command("cassa1", "POS.forceLogoff", null);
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
			try (Monitor m = new Monitor(s)) {
				JsonObject pos = m.beacon();
				assertEquals(1, pos.get("deviceId").getAsInt());
				JsonObject session = pos.getAsJsonObject("sessions").getAsJsonObject("cassa1");
				assertEquals(s.sam.T_Manager.getTransactionNumber(), session.get("transactionNumber").getAsInt());
				assertEquals(1, session.getAsJsonArray("cart").size(), session.toString());
				assertEquals(120, session.get("transactionTotal").getAsInt(), session.toString());
			}
		}
	}

	@Test
	void remoteCommandReachesOnlyTheNamedOperator() throws Exception {
		try (SamSession s = SamSession.cashier(); Monitor m = new Monitor(s)) {
			s.drain();
			m.beacon();
			String lookup = "{\"Source\":\"GUI\",\"Destination\":\"SAM\",\"Command\":\"LOOKUP\",\"Object\":\"\",\"Method\":\"\",\"Sync\":0,\"Val\":\"%s\"}";
			m.command("manager", "POS.remoteCommand", String.format(lookup, "8000000000026"));
			m.command("cassa1", "POS.remoteCommand", String.format(lookup, "8000000000019"));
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
		try (SamSession s = SamSession.cashier(); Monitor m = new Monitor(s)) {
			s.withJhim().sam.deviceOptions.bl_print_hard_totals = false;
			m.beacon();
			m.command(null, "POS.zRead", null);
			assertTrue(s.nextWith("TOTAL ").contains("\"Object\":\"Printer\""));
			s.idle();
			assertEquals("4", SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 61, "N0_OPERATOR_NO"), "closure header logged");
		}
	}

	@Test
	void unlockPutsTheOperatorsTillInSupervisorMode() throws Exception {
		try (SamSession s = SamSession.cashier(); Monitor m = new Monitor(s)) {
			s.drain();
			m.beacon();
			m.command("cassa1", "POS.unlock", null);
			assertTrue(s.next("SET_SUPERVISOR_MODE").contains("\"Enable\":true"));
			assertTrue(s.sam.supervisor.supervisorMode);
			assertEquals("cassa1", s.sam.supervisor.getSupervisorCode());
		}
	}
}
