/*
 * Runs card payments against the EFT terminal class chosen by name before Eft is built. Each test
 * opens its own JhimSession and sends Init, then Payment. It reads the EftResp frames in the order
 * it expects, since frames skipped by next() are lost.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import argo.jdom.JsonRootNode;

import jwebsocket.ParmVal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Card payments through JHIM's Eft and MyCallback on the EFT terminal stand-in eft.EftTerm88 (stubs/java). */
class EftTest {

	@BeforeAll
	static void terminal() throws Exception {
		JhimSession.config("eftType", "eft.EftTerm88");
		new Eft();
	}

	@Test
	void paymentIsApprovedWithItsSlipAndTheAmountPaid() throws Exception {
		try (JhimSession s = new JhimSession()) {
			s.send("Eft", "Init");
			s.send("Eft", "Payment", new ParmVal("Amount", 1250));
			s.next("EftResp", "Message");
			s.next("EftResp", "StartBilling");
			s.next("EftResp", "BillingLine");
			s.next("EftResp", "EndBilling");
			JsonRootNode r = s.next("EftResp", "Response");
			assertEquals("0", r.getNumberValue("parms", "ReturnCode"));
			assertEquals("1250", r.getNumberValue("parms", "AmtPaid"));
			assertEquals("************0019", r.getStringValue("parms", "PAN"));
		}
	}

	@Test
	void cardTheTillRejectsAtThePanCheckIsNotCharged() throws Exception {
		try (JhimSession s = new JhimSession()) {
			s.send("Eft", "Init");
			s.send("Eft", "Payment", new ParmVal("Amount", 900), new ParmVal("CardType", 3), new ParmVal("DiscountableAmt", 0),
					new ParmVal("TransactionNumber", 77));
			JsonRootNode check = s.next("EftResp", "CheckPAN");
			assertEquals("3", check.getNumberValue("parms", "acquirerID"));
			// With result 1 the till refuses the card, and the Response is then expected to show
			// ReturnCode 1 with nothing paid.
			s.send("Eft", "PanChecked", new ParmVal("result", 1), new ParmVal("currency", 69), new ParmVal("amount", "000000900"));
			JsonRootNode r = s.next("EftResp", "Response");
			assertEquals("1", r.getNumberValue("parms", "ReturnCode"));
			assertEquals("0", r.getNumberValue("parms", "AmtPaid"));
		}
	}
}
