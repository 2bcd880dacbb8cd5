package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Sam.relay.RelayState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Table service on the restaurant till 2 (device type 17) and the self-checkout till 3 (device type 20)
 * of the seed (db/06_till_modes.sql, with their settings): sessions signed on there, driven by the GUI's frames
 * and JHIM's answers.
 */
class ScoRestaurantTest {

	static final int RESTAURANT = 17, SCO = 20;

	/** The cashier signed on at the seed's till of that device type: the restaurant till 2 or the self-checkout 3. */
	private static SamSession signedOn(int deviceType) throws Exception {
		SamSession s = new SamSession();
		s.send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\""
				+ (deviceType == RESTAURANT ? 2 : 3) + "\",\"storeId\":\"1\",\"deviceType\":\"" + deviceType + "\"}");
		s.next("SET_FUNC");
		s.drain();
		return s;
	}

	/** A GENERIC_INPUT answer with callback and Val. */
	private static void input(GuiSession s, String callback, String val) {
		s.gui("GENERIC_INPUT", "\"Callback\":\"" + callback + "\",\"Val\":\"" + val + "\",\"parms\":{}");
	}

	/** JHIM's frame for SAM (Object.Method with parms). */
	private static void jhim(SamSession s, String object, String method, String parms) {
		s.sam.myQ.offer("{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"NONE\",\"Object\":\"" + object + "\",\"Method\":\""
				+ method + "\",\"Sync\":1,\"parms\":" + parms + "}");
	}

	/** JHIM announces itself to a self-checkout till: the lock stays taken for good, the lamp and the bagging scale start. */
	@Test
	void scoHandshakeTakesAPersistentLockAndStartsRelayAndScale() throws Exception {
		try (SamSession s = signedOn(SCO)) {
			try {
				jhim(s, "Lock", "jhimConnected", "{\"IPAddr\":\"127.0.0.1\",\"TermId\":-1,\"StoreId\":-1,\"BrandId\":-1}");
				assertTrue(s.nextWith("\"Object\":\"Lock\",\"Method\":\"get\"").contains("\"Timeout\":\"-1\""));
				s.nextWith("\"Object\":\"Printer\",\"Method\":\"IsFiscal\"");
				jhim(s, "PrinterEvent", "isFiscal", "{\"fiscal\":false,\"rt\":false}");
				s.nextWith("\"Method\":\"DisplayAt\"");
				assertTrue(s.nextWith("\"Object\":\"Relay\",\"Method\":\"setState\"").contains("\"state\":\"" + RelayState.OFF + "\""));
				s.nextWith("\"Object\":\"Scale\",\"Method\":\"askWeight\""); // bSCOWithScale of the seed
				assertFalse(s.sentSince("\"Object\":\"Lock\",\"Method\":\"release\""), "the self-checkout keeps its lock");
				assertTrue(Lock.isPersistent() && Lock.isLocked());
				assertEquals("9999", s.sam.getSzFiscalSerialNumber());
				assertFalse(s.sam.isFiscalPrinter());
			} finally {
				Lock.setPersistent(false);
				Lock.forceRelease(s.sam);
			}
		}
	}

	/** The customer calls for help: the sale waits with the lamp red; cancelled unanswered, the payment will need the supervisor. */
	@Test
	void supervisorCallTurnsTheLampRedAndCancellingItLeavesThePaymentToTheSupervisor() throws Exception {
		try (SamSession s = signedOn(SCO)) {
			s.answer("CMD_ASK_SUPERVISOR_MODE", "{}");
			String overlay = s.next("OVERLAY_DIALOG_UPDATE");
			assertTrue(overlay.contains("\"Reason\":\"help:requested\"") && overlay.contains("\"Callback\":\"CMD_CANCEL_SUPERVISOR_REQUEST\""), overlay);
			s.nextWith("\"state\":\"" + RelayState.DANGER + "\"");
			assertTrue(s.sam.supervisor.waitingForSupervisor);

			s.answer("CMD_CANCEL_SUPERVISOR_REQUEST", "{}");
			s.nextWith("\"state\":\"" + RelayState.WARNING + "\"");
			s.idle();
			assertFalse(s.sam.supervisor.waitingForSupervisor);
			assertTrue(s.sam.supervisor.requireSupervisorForPayment);
		}
	}

	/** A code not found twice in a row calls the supervisor, and the sale waits for one. */
	@Test
	void codeNotFoundTwiceCallsTheSupervisorAndTheSaleWaits() throws Exception {
		try (SamSession s = signedOn(SCO)) {
			s.gui("LOOKUP", "\"Val\":\"8000000000996\"");
			assertTrue(s.next("OVERLAY_DIALOG_UPDATE").contains("feeling-blue"));
			s.idle(); // the message stays up 5 s
			assertFalse(s.sam.supervisor.waitingForSupervisor);
			s.gui("LOOKUP", "\"Val\":\"8000000000996\"");
			assertTrue(s.next("OVERLAY_DIALOG_UPDATE").contains("\"Reason\":\"plu:not:found\""));
			s.idle();
			assertTrue(s.sam.supervisor.waitingForSupervisor);
			s.gui("LOOKUP", "\"Val\":\"8000000000019\"");
			assertFalse(s.sentSince("\"Command\":\"PLU\""));
		}
	}

	/**
	 * On the self-checkout an item is sold once JHIM's bagging scale (the scale stand-in, in the test JVM) has
	 * its weight: the increase of the load.
	 */
	@Test
	void scoItemIsSoldWithTheWeightItAddsToTheBaggingScale() throws Exception {
		try (jhim.ScaleTest.StandIn scale = new jhim.ScaleTest.StandIn(); JhimRelay s = new JhimRelay(true, 3, SCO)) {
			scale.load(500);
			s.gui("LOOKUP", "\"Val\":\"8000000000019\"");
			assertTrue(s.nextWith("\"Object\":\"Scale\",\"Method\":\"setState\"").contains("\"state\":\"plu:get:weight\""));
			assertTrue(s.next("PLU").contains("\"ItemWeight\":500"));
			scale.load(800);
			s.gui("LOOKUP", "\"Val\":\"8000000000026\"");
			assertTrue(s.next("PLU").contains("\"ItemWeight\":300"));
			assertFalse(s.sam.supervisor.waitingForSupervisor);
		}
	}

	/** Table 12 and 3 seats: the seed's restaurant settings of till 2 make bread the cover charge sold per seat. */
	private static void tableAndSeats(GuiSession s) throws Exception {
		input(s, "CMD_ASK_TABLE", "");
		assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"SET_TABLES\""));
		input(s, "SET_TABLES", "12");
		assertTrue(s.next("COMMENT").contains("T. 12"));
		assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"CMD_SELL_SEATS\""));
		input(s, "CMD_SELL_SEATS", "3");
		String plu = s.next("PLU");
		assertTrue(plu.contains("8000000000026"), plu);
	}

	@Test
	void tableThenSeatsSellTheCoverChargePerSeatAndVoidingReturnsToTheTables() throws Exception {
		try (SamSession s = signedOn(RESTAURANT)) {
			tableAndSeats(s);
			s.idle();
			assertEquals(3, s.sam.T_Manager.pluArray[0].qty);
			assertEquals(1, s.sam.T_Manager.getItemLines());

			s.send("VOID_ALL", "{\"Confirm\":true,\"force\":true}");
			assertTrue(s.next("CMD_GO_TO").contains("TableView"));
		}
	}

	/** The seats paid: the fiscal printer stand-in prints the cover charge line at 3 x 1,20, the sale's total. */
	@Test
	void seatsArePrintedOnTheFiscalReceiptAtTheirAmount() throws Exception {
		try (JhimRelay s = new JhimRelay(true, 2, RESTAURANT)) {
			Path journal = Path.of(System.getProperty("stubs.fiscal.journal")); // JHIM's test folder
			int before = Files.exists(journal) ? Files.readString(journal).length() : 0;
			tableAndSeats(s);
			s.tender("{\"TndId\":\"1\",\"TndAmt\":\"500\"}");
			s.next("GET_INPUT"); // the amount given
			s.gui("GENERIC_INPUT", "\"Val\":\"500\",\"parms\":{}");
			s.next("CLEAN");
			String receipt = Files.readString(journal).substring(before);
			assertTrue(receipt.matches("(?s).*Bread 500g x3 +3,60 .*TOTALE COMPLESSIVO +3,60\n.*"), receipt);
		}
	}

	@Test
	void variantIsStoredOnTheSelectedLine() throws Exception {
		try (SamSession s = signedOn(RESTAURANT)) {
			s.sell("8000000000019");
			s.sell("8000000000033");
			input(s, "CMD_CREATE_VARIANT", "senza sale");
			assertTrue(s.next("CMD_VARIANT_APPLIED").contains("\"Id\":2"));
			s.idle();
			assertEquals("senza sale", s.sam.rgh.checkIfVariantExists(2));
			assertEquals(" ", s.sam.rgh.checkIfVariantExists(1));
		}
	}
}
