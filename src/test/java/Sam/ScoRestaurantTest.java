package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Sam.relay.RelayState;

import org.junit.jupiter.api.Test;

/**
 * J12 table service on a restaurant till (device type 17) and J13 self-checkout (device type 20):
 * sessions signed on with that device type, driven by the GUI's frames and JHIM's answers.
 */
class ScoRestaurantTest {

	/** The cashier signed on at till 1 as a till of that device type. */
	private static SamSession signedOn(int deviceType) throws Exception {
		SamSession s = new SamSession();
		s.send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\""
				+ deviceType + "\"}");
		s.next("SET_FUNC");
		s.drain();
		return s;
	}

	/** A GENERIC_INPUT answer with callback and Val. */
	private static void input(SamSession s, String callback, String val) {
		s.gui("GENERIC_INPUT", "\"Callback\":\"" + callback + "\",\"Val\":\"" + val + "\",\"parms\":{}");
	}

	/** The restaurant settings of till 1 (restaurant.properties): bread is the cover charge sold per seat. */
	private static void seatItem(String code) {
		if (code == null) {
			SamSession.update("DELETE FROM swdist.application_config WHERE n0_file_path_id IN "
					+ "(SELECT n0_id FROM swdist.application_file WHERE sz_file_name = ? AND sz_application_id = ?)", "restaurant.properties", "SAM");
			SamSession.update("DELETE FROM swdist.application_file WHERE sz_file_name = ? AND sz_application_id = ?", "restaurant.properties", "SAM");
			return;
		}
		SamSession.update("INSERT INTO swdist.application_file (sz_file_name, sz_application_id) VALUES (?, ?)", "restaurant.properties", "SAM");
		SamSession.update("INSERT INTO swdist.application_config (n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type) "
				+ "SELECT 1, 'SAM', n0_id, 'szSeatItemCode', ?, 'string' FROM swdist.application_file WHERE sz_file_name = ? AND sz_application_id = ?",
				code, "restaurant.properties", "SAM");
	}

	/** JHIM's frame for SAM (Object.Method with parms). */
	private static void jhim(SamSession s, String object, String method, String parms) {
		s.sam.myQ.offer("{\"Source\":\"JHIM\",\"Destination\":\"SAM\",\"Command\":\"NONE\",\"Object\":\"" + object + "\",\"Method\":\""
				+ method + "\",\"Sync\":1,\"parms\":" + parms + "}");
	}

	/** JHIM announces itself to a self-checkout till: the lock stays taken for good, the lamp and the scale start. */
	@Test
	void scoHandshakeTakesAPersistentLockAndStartsRelayAndScale() throws Exception {
		try (SamSession s = signedOn(20)) {
			try {
				jhim(s, "Lock", "jhimConnected", "{\"IPAddr\":\"127.0.0.1\",\"TermId\":-1,\"StoreId\":-1,\"BrandId\":-1}");
				assertTrue(s.nextWith("\"Object\":\"Lock\",\"Method\":\"get\"").contains("\"Timeout\":\"-1\""));
				s.nextWith("\"Object\":\"Printer\",\"Method\":\"IsFiscal\"");
				jhim(s, "PrinterEvent", "isFiscal", "{\"fiscal\":false,\"rt\":false}");
				s.nextWith("\"Method\":\"DisplayAt\"");
				assertTrue(s.nextWith("\"Object\":\"Relay\",\"Method\":\"setState\"").contains("\"state\":\"" + RelayState.OFF + "\""));
				assertTrue(s.nextWith("\"Object\":\"Scale\",\"Method\":\"setState\"").contains("\"state\":\"idle\""));
				assertFalse(s.sentSince("\"Object\":\"Lock\",\"Method\":\"release\""), "the self-checkout keeps its lock");
				assertTrue(Lock.isPersistent() && Lock.isLocked());
				assertEquals("9999", s.sam.getSzFiscalSerialNumber());
				assertFalse(s.sam.isFiscalPrinter());
				assertTrue(Scale.online);
			} finally {
				Lock.setPersistent(false);
				Lock.forceRelease(s.sam);
			}
		}
	}

	/** The customer calls for help: the sale waits with the lamp red; cancelled unanswered, the payment will need the supervisor. */
	@Test
	void supervisorCallTurnsTheLampRedAndCancellingItLeavesThePaymentToTheSupervisor() throws Exception {
		try (SamSession s = signedOn(20)) {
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
		try (SamSession s = signedOn(20)) {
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

	/** On a self-checkout with a scale an item is sold once the bagging scale has its weight: the increase. */
	@Test
	void scoItemIsSoldWithTheWeightItAddsToTheBaggingScale() throws Exception {
		boolean withScale = Parms.bSCOWithScale;
		Parms.bSCOWithScale = true;
		try (SamSession s = signedOn(20)) {
			s.gui("LOOKUP", "\"Val\":\"8000000000019\"");
			assertTrue(s.nextWith("\"Object\":\"Scale\",\"Method\":\"setState\"").contains("\"state\":\"plu:get:weight\""));
			jhim(s, "Scale", "onScaleWeightUpdate", "{\"weight\":500}");
			assertTrue(s.next("PLU").contains("\"ItemWeight\":500"));
			s.gui("LOOKUP", "\"Val\":\"8000000000026\"");
			s.nextWith("\"state\":\"plu:get:weight\"");
			jhim(s, "Scale", "onScaleWeightUpdate", "{\"weight\":800}");
			assertTrue(s.next("PLU").contains("\"ItemWeight\":300"));
			assertFalse(s.sam.supervisor.waitingForSupervisor);
		} finally {
			Parms.bSCOWithScale = withScale;
		}
	}

	@Test
	void tableThenSeatsSellTheCoverChargePerSeatAndVoidingReturnsToTheTables() throws Exception {
		seatItem("8000000000026");
		try (SamSession s = signedOn(17)) {
			s.answer("CMD_ASK_TABLE", "{}");
			assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"SET_TABLES\""));
			input(s, "SET_TABLES", "12");
			assertTrue(s.next("COMMENT").contains("T. 12"));
			assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"CMD_SELL_SEATS\""));
			input(s, "CMD_SELL_SEATS", "3");
			String plu = s.next("PLU");
			assertTrue(plu.contains("8000000000026"), plu);
			s.idle();
			assertEquals(3, s.sam.T_Manager.pluArray[0].qty);
			assertEquals(1, s.sam.T_Manager.getItemLines());

			s.send("VOID_ALL", "{\"Confirm\":true,\"force\":true}");
			assertTrue(s.next("CMD_GO_TO").contains("TableView"));
		} finally {
			seatItem(null);
		}
	}

	@Test
	void variantIsStoredOnTheSelectedLine() throws Exception {
		try (SamSession s = signedOn(17)) {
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
