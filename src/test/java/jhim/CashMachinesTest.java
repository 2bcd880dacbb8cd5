/*
 * Drives Glory and Gunnebo through a JhimSession whose next() drops every frame it skips, so the
 * frames must also arrive in the order they are awaited. The Glory test pays 1250 and waits for
 * the status that reports the change. The Gunnebo test makes a deposit, collects the counted value
 * once, and expects a second collection to fail.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import argo.jdom.JsonNode;

import jwebsocket.ParmVal;

import org.junit.jupiter.api.Test;

/** Cash payments through JHIM's Glory and Gunnebo on the simulated cash machines (stubs/java). */
class CashMachinesTest {

	@Test
	void gloryChangeTakesThePaymentAndGivesTheChange() throws Exception {
		new Glory("127.0.0.1", "127.0.0.1");
		try (JhimSession s = new JhimSession()) {
			s.send("Glory", "Change", new ParmVal("amt", 1250));
			assertEquals("0", JhimSession.parms(s.next("Glory", "ChangeResponse")).getNumberValue("rc"));
			JsonNode status;
			do
				status = JhimSession.parms(s.next("Glory", "AsyncStatus"));
			while (!"21".equals(status.getStringValue("status")));
			// 1250 rounded up to whole 5-euro notes is 1500, so 250 is the change given back.
			assertEquals("250", status.getStringValue("amount"));
			assertEquals("0", JhimSession.parms(s.next("Glory", "ChangeResponse")).getNumberValue("rc"));
		}
	}

	@Test
	void gunneboDepositCountsTheNotesAndGetDepositTakesThemIn() throws Exception {
		Gunnebo.initialize("pro:arq;cha:rs232;addr", "/dev/ttyS0");
		try (JhimSession s = new JhimSession()) {
			s.send("Gunnebo", "Deposit", new ParmVal("recharge", 1));
			JsonNode d = JhimSession.parms(s.next("Gunnebo", "DepositResponse"));
			assertEquals("0", d.getNumberValue("rc"));
			int deposited = Integer.parseInt(d.getNumberValue("value"));
			s.send("Gunnebo", "GetDeposit", new ParmVal("amt", 800), new ParmVal("xactType", 0));
			JsonNode g = JhimSession.parms(s.next("Gunnebo", "GetDepositResponse"));
			assertEquals("0", g.getNumberValue("rc"));
			assertEquals(Integer.toString(deposited), g.getNumberValue("value"));
			// The same request again is expected to fail with rc -1, because the deposit was
			// already taken.
			s.send("Gunnebo", "GetDeposit", new ParmVal("amt", 800), new ParmVal("xactType", 0));
			assertEquals("-1", JhimSession.parms(s.next("Gunnebo", "GetDepositResponse")).getNumberValue("rc"));
		}
	}
}
