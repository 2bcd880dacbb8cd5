package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import gloryBeacon.BeaconClient;
import gloryBeacon.BeaconServer;
import gloryBeacon.MasterOfflineHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The cash machines' jobs: SAM's Glory and Gunnebo sides through JHIM's Glory and Gunnebo to the machines'
 * stand-ins (changerType and the machine's tender set as db/cash_machine.sql sets them).
 */
class CashMachineJobsTest {

	@AfterEach
	void offAgain() {
		Parms.changerType = "NONE";
		SamSession.update("UPDATE public.tender SET bl_active = false WHERE n0_id IN (5, 6)");
		Glory.setListeningAsyncStatus(false);
		Glory.setRechargeMode(false);
		Glory.setGloryChangeDenom(false);
	}

	/** Till 1 on the Glory machine: JHIM's machine stand-in, which then reports itself online. */
	private static JhimRelay glory() throws Exception {
		JhimRelay s = new JhimRelay();
		Parms.changerType = "GLORY";
		SamSession.update("UPDATE public.tender SET bl_active = true WHERE n0_id = 5");
		s.send("INIT_DECL", "{}"); // JHIM reports to the session it last granted its lock: the declaration's drawer takes it
		s.next("MAINTENANCE");
		s.nextWith("\"Object\":\"Drawer\",\"Method\":\"closed\""); // and closes again (its close releases the lock)
		s.idle();
		new jhim.Glory("127.0.0.1", "127.0.0.1");
		s.nextWith("\"Method\":\"OnlineStatus\"");
		return s;
	}

	private static JhimRelay gunnebo() throws Exception {
		jhim.Gunnebo.initialize("pro:arq;cha:rs232;addr", "/dev/ttyS0"); // as Jhim._init with gunnebo_connection set
		JhimRelay s = new JhimRelay();
		Parms.changerType = "GUNNEBO";
		SamSession.update("UPDATE public.tender SET bl_active = true WHERE n0_id = 6");
		return s;
	}

	/** A sale of water (0,50) paid with the machine's tender; the sale's number. */
	private static int pay(JhimRelay s, String tender) throws Exception {
		s.sell("8000000000019");
		return s.tender("{\"TndId\":\"" + tender + "\",\"TndAmt\":\"50\"}");
	}

	/** After a machine's slip SAM asks whether to print it again ("Vuoi ristampare lo scontrino"): NO. */
	private static void noReprint(JhimRelay s) throws Exception {
		s.next("YES_OR_NO");
		s.gui("GENERIC_INPUT", "\"Val\":\"NO\"");
	}

	@Test
	void gloryTakesThePaymentAndGivesTheChange() throws Exception {
		try (JhimRelay s = glory()) {
			int xact = pay(s, "5");
			s.nextWith("\"Method\":\"Change\"");
			assertTrue(s.nextWith("\"status\\\":\\\"21\\\"").contains("\\\"amount\\\":\\\"450\\\""), "4,50 given out of a 5-euro note");
			assertTrue(s.nextWith("\"Method\":\"Total\"").contains("Cash (Glory)"));
			s.next("CLEAN");
			s.idle();
			assertEquals("5:50", EftJobsTest.tender(xact, "N0_TENDER_NO") + ":" + EftJobsTest.tender(xact, "N2_AMOUNT"), "the sale paid on the machine's tender");
		}
	}

	@Test
	void gunneboTakesThePaymentAndGivesTheChange() throws Exception {
		try (JhimRelay s = gunnebo()) {
			int xact = pay(s, "6");
			assertTrue(s.nextWith("\"Method\":\"DepositResponse\"").contains("1000"), "a 10-euro note put in");
			assertTrue(s.nextWith("\"Method\":\"Dispense\"").contains("\"amt\":950"), "9,50 given out");
			assertTrue(s.nextWith("\"Method\":\"Total\"").contains("Cash (Gunnebo)"));
			s.next("CLEAN");
			s.idle();
			assertEquals("6,1:1000,-950", EftJobsTest.tender(xact, "N0_TENDER_NO") + ":" + EftJobsTest.tender(xact, "N2_AMOUNT"), "the note taken, the change in cash");
		}
	}

	/** The cashier cancels the payment from the machine's dialog while the customer has not paid yet. */
	@Test
	void gloryPaymentIsCancelledFromItsDialog() throws Exception {
		System.setProperty("stubs.glory.noteMs", "20000"); // the customer takes 20 s for each note
		try (JhimRelay s = glory()) {
			pay(s, "5");
			s.nextWith("\"Method\":\"Change\"");
			s.answer("ABORT_OR_CLOSE_CM", "\"parms\":{}");
			s.next("YES_OR_NO");
			s.gui("GENERIC_INPUT", "\"Val\":\"NO\"");
			s.nextWith("\"Method\":\"ChangeCancel\"");
			s.nextWith("\"Method\":\"VOID_TENDER\"");
			s.next("PAYMENT_DIALOG_UPDATE");
			assertEquals(50, s.sam.T_Manager.getBalanceDue(), "the sale is still to be paid");
		} finally {
			System.clearProperty("stubs.glory.noteMs");
		}
	}

	/**
	 * The cashier ends the recycler's payment from its dialog once the customer has put a note in, for another form
	 * of payment (YES): the note is kept as a tender, the payment dialog comes back with the rest due, and voiding
	 * that tender gives the note back.
	 */
	@Test
	void gunneboPaymentIsCancelledFromItsDialog() throws Exception {
		System.setProperty("stubs.gunnebo.noteMs", "3000"); // the customer puts a 10-euro note in every 3 s
		try (JhimRelay s = gunnebo()) {
			for (int i = 0; i < 9; i++)
				s.sell("8000000000026"); // 9 loaves, 10,80
			s.tender("{\"TndId\":\"6\",\"TndAmt\":\"1080\"}");
			s.nextWith("\\\"value\\\": 1000");
			s.answer("ABORT_OR_CLOSE_CM", "\"parms\":{}");
			s.next("YES_OR_NO");
			Thread.sleep(1500); // the cashier reads the question: the payment's next poll of the recycler is due
			s.gui("GENERIC_INPUT", "\"Val\":\"YES\"");
			assertTrue(s.nextWith("\"Method\":\"GetDeposit\"").contains("\"amt\":1000,"));
			assertTrue(s.next("PAYMENT_DIALOG_UPDATE").contains("\"n0BalanceDue\":80"), "the note kept, 0,80 still due");
			s.send("ID_SELECTED", "{\"TndId\":\"6\",\"Void\":true,\"Index\":\"0\"}");
			s.next("YES_OR_NO");
			s.gui("GENERIC_INPUT", "\"Val\":\"YES\"");
			assertTrue(s.nextWith("\"Method\":\"UndoDeposit\"").contains("\"amt\":1000"));
			assertTrue(s.nextWith("\"Method\":\"UndoDepositResponse\"").contains("\\\"rc\\\": 0"), "the note given back");
			s.idle();
			assertEquals(1080, s.sam.T_Manager.getBalanceDue());
		} finally {
			System.clearProperty("stubs.gunnebo.noteMs");
		}
	}

	/** The keypad opens on its function key and closes on its end key; its switch offers plain cash instead of the machine. */
	@Test
	void gloryKeypadOpensClosesAndSwitchesTheMachineOff() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_EXTRA_SALES", "{}");
			String keypad = s.next("OPEN_KEYBOARD");
			assertTrue(keypad.contains("CMD_CM_MANUAL_RECHARGE") && keypad.contains("REQUEST_END_KEYPAD"), keypad);
			s.send("REQUEST_END_KEYPAD", "{}");
			s.next("CLOSE_KEYBOARD");
			s.send("CMD_CM_EXTRA_SALES", "{}");
			s.next("OPEN_KEYBOARD");
			s.send("CMD_CM_TOGGLE_CASH_MNG", "{}");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("Cash Management OFF"));
			s.sell("8000000000019");
			s.send("TOTAL", "{}");
			String tenders = s.next("PAYMENT_DIALOG_OPEN");
			assertTrue(tenders.contains("\"Cash\"") && !tenders.contains("Cash (Glory)"), tenders);
		}
	}

	/** Cash out of the pieces chosen, then a change: what the operator puts in is given back in the pieces chosen. */
	@Test
	void gloryCashOutAndChange() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_CASH_OUT", "{}");
			assertTrue(s.next("MAINTENANCE").contains("CMD_CM_CASH_OUT_OK"));
			s.answer("CMD_CM_CASH_OUT_OK", "\"parms\":{\"InputData\":[{\"value\":\"2\",\"hiddenVal\":\"1000\"},{\"value\":\"0\",\"hiddenVal\":\"500\"}]}");
			assertTrue(s.nextWith("\"Method\":\"CashOut\"").contains("\"localFv\":\"1000\",\"localPiece\":\"2\""));
			s.nextWith("Prelievo CashManagment");
			noReprint(s);
			s.send("CMD_CM_CHANGE_DENOM", "{}");
			s.nextWith("\"Method\":\"ManualRecharge\"");
			assertTrue(s.nextWith("\"status\\\":\\\"4\\\"").contains("\\\"amount\\\":\\\"2000\\\""), "the operator's 20,00 counted");
			s.answer("RECHARGE_FOR_CHANGE_END", "\"parms\":{}");
			assertTrue(s.next("MAINTENANCE").contains("Prelievo Per Cambio"));
			s.answer("CMD_CM_CASH_OUT_OK", "\"parms\":{\"InputData\":[{\"value\":\"4\",\"hiddenVal\":\"500\"}]}");
			assertTrue(s.nextWith("\"Method\":\"CashOut\"").contains("\"localFv\":\"500\",\"localPiece\":\"4\""));
			noReprint(s);
			s.idle();
			assertFalse(Glory.isGloryChangeDenom(), "the change is over: the machine's next dialogs are no change's");
		}
	}

	/** Manual collect of the notes chosen into the cassette, then a manual recharge tops the stackers up again. */
	@Test
	void gloryManualCollectAndManualRecharge() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_MANUAL_COLLECT_BILL", "{}");
			String mask = s.next("MAINTENANCE");
			assertTrue(mask.contains("Scarico Banconote") && mask.contains("CMD_CM_MANUAL_COLLECT_OK") && !mask.contains("0,50"), "notes only: " + mask);
			s.answer("CMD_CM_MANUAL_COLLECT_OK", "\"parms\":{\"InputData\":[{\"value\":\"3\",\"hiddenVal\":\"500\"}]}");
			assertTrue(s.nextWith("\"Method\":\"ManualCollect\"").contains("\"localFv\":\"500\",\"localPiece\":\"3\""));
			s.nextWith("Scarico CashManagment");
			s.idle(); // the slip printed
			s.send("CMD_CM_MANUAL_RECHARGE", "{}");
			s.nextWith("\"Method\":\"ManualRecharge\"");
			s.nextWith("\"Callback\":\"MANUAL_RECHARGE_END\"");
			s.answer("MANUAL_RECHARGE_END", "\"parms\":{}");
			s.nextWith("\"Method\":\"ManualRechargeEnd\"");
			s.nextWith("Ricarica Manuale CashManagment");
			assertTrue(s.nextWith("\"Text\":\"  ").contains("5,00"), "the 5-euro notes put back first on the receipt");
		}
	}

	/**
	 * Release of the stackers into the cassette (all, or what is above the fill), then the automatic recharge from it:
	 * what the machine counts in is logged (header 31, cash tender) and printed.
	 */
	@Test
	void gloryReleaseAndAutomaticRecharge() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_WATERLEVEL_RELEASE", "{}");
			assertTrue(s.nextWith("\"Method\":\"ReleaseAll\"").contains("\"waterLevelVerification\":true"));
			s.nextWith("Scarico CashManagment");
			s.idle(); // the slip printed
			s.send("CMD_CM_RELEASE_ALL", "{}");
			assertTrue(s.nextWith("\"Method\":\"ReleaseAll\"").contains("\"waterLevelVerification\":false"));
			s.nextWith("Scarico CashManagment");
			s.idle(); // the slip printed
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("CMD_CM_AUTOMATIC_RECHARGE", "{}");
			s.nextWith("\"Method\":\"AutomaticRecharge\"");
			assertTrue(s.nextWith("\"status\\\":\\\"4\\\"").contains("\\\"amount\\\":\\\"177760\\\""), "20 pieces of each of the 12 denominations counted in");
			s.answer("AUTOMATIC_RECHARGE_END", "\"parms\":{}");
			s.nextWith("\"Method\":\"AutomaticRechargeEnd\"");
			assertTrue(s.nextWith("Ricarica Automatica Completata").contains("result =0"));
			s.nextWith("Ricarica Automatica CashManagment");
			assertTrue(s.nextWith("Versamento Totale").contains("1777,60"));
			noReprint(s);
			assertEquals("177760", EftJobsTest.tender(xact, "N2_AMOUNT"), "the recharge logged as a cash tender of its header 31");
			assertEquals("31", SamSession.logged(xact, 31, "N0_TRANS_TYPE"));
			s.send("CMD_CM_CASH_OUT", "{}");
			assertTrue(s.nextWith("\"Method\":\"InventoryResponse\"").contains("{\\\"fv\\\":5000,\\\"piece\\\":20"), "the stackers full again");
		}
	}

	/** The note and coin cassettes are unlocked, taken out, emptied and put back. */
	@Test
	void gloryUnlocksItsCassettes() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_UNLOCK_UNIT", "{}");
			assertTrue(s.nextWith("\"Method\":\"UnlockUnit\"").contains("\"Unit\":\"1\""));
			s.nextWith("RIMETTERE CASSETTO");
			s.nextWith("Cassetto Banconote Vuoto OK");
			s.send("CMD_CM_UNLOCK_UNIT_COIN", "{}");
			assertTrue(s.nextWith("\"Method\":\"UnlockUnit\"").contains("\"Unit\":\"2\""));
			s.nextWith("Cassetto Monete Vuoto OK");
		}
	}

	@Test
	void gloryRebootsAndRecounts() throws Exception {
		try (JhimRelay s = glory()) {
			s.send("CMD_CM_FCC_REBOOT", "{}");
			s.nextWith("\"Info1\":\"Errore di Comunicazione\""); // offline while it restarts: the cashier closes its dialog
			s.answer("INFO_DIALOG_CLOSE", "\"parms\":{}");
			s.nextWith("\"Info2\":\"result =0\""); // up again, the reboot's answer
			s.send("CMD_CM_RECOUNT", "{}");
			assertTrue(s.nextWith("\"Method\":\"ReCountBillAndCoinResponse\"").contains("\\\"rc\\\":0"));
			assertTrue(s.nextWith("Conteggio banconote e monete").contains("result =0"));
		}
	}

	/**
	 * Cash out of the recycler (changerType GUNNEBO): the mask shows the unit's inventory, the pieces chosen on it are
	 * dispensed and a receipt lists them.
	 */
	@Test
	void gunneboCashOutDispensesThePiecesChosen() throws Exception {
		try (JhimRelay s = gunnebo()) {
			s.send("CMD_CM_CASH_OUT", "{}");
			String mask = s.next("MAINTENANCE");
			assertTrue(mask.contains("CMD_CM_CASH_OUT_OK") && mask.contains("#["), "the mask shows the pieces in the unit: " + mask);
			s.answer("CMD_CM_CASH_OUT_OK", "\"parms\":{\"InputData\":[{\"value\":\"2\",\"hiddenVal\":\"1000\"},{\"value\":\"0\",\"hiddenVal\":\"500\"}]}");
			String dispense = s.nextWith("\"Method\":\"Dispense\"");
			assertTrue(dispense.contains("\"Destination\":\"JHIM\"") && dispense.contains("2000"), dispense);
			assertTrue(s.nextWith("\"Method\":\"DispenseResponse\"").contains("\\\"rc\\\": 0"));
			String line = s.nextWith("20,00");
			assertTrue(line.contains("\"Object\":\"Printer\"") && line.contains("10,00"), line);
			s.idle();
		}
	}

	/** Once the recycler's inventory has been read, the next sign-on still gets its declaration mask. */
	@Test
	void gunneboSignOnAfterAnInventoryShowsTheDeclaration() throws Exception {
		try (JhimRelay s = gunnebo()) {
			s.send("CMD_CM_CASH_OUT", "{}");
			s.next("MAINTENANCE");
		}
		gunnebo().close(); // its sign-on waits for the declaration mask
	}

	/** The notes inside go to the front cassette; the automatic recharge puts them back in. */
	@Test
	void gunneboCollectsItsNotesAndRechargesFromTheCassette() throws Exception {
		try (JhimRelay s = gunnebo()) {
			s.send("CMD_CM_MANUAL_COLLECT_BILL", "{}");
			s.nextWith("\"Method\":\"NoteTransferResponse\"");
			s.nextWith("Scarico Cassetto CashManagment");
			assertTrue(s.nextWith("\"Text\":\" 10     50,00").contains("500,00"), "the 10 notes of 50 euro collected");
			s.idle(); // the slip printed
			s.send("CMD_CM_AUTOMATIC_RECHARGE", "{}");
			String cassette = s.nextWith("\"Method\":\"DepositResponse\"").replaceAll(".*value\\\\\": (\\d+).*", "$1");
			s.answer("MANUAL_RECHARGE_END", "\"parms\":{}");
			assertTrue(s.nextWith("\"Method\":\"GetDeposit\"").contains("\"amt\":" + cassette + ","), "the cassette's notes taken back in");
			s.nextWith("Caricamento CashManagment");
			assertTrue(s.nextWith("\"Text\":\" 10     50,00").contains("500,00"));
		}
	}

	/** A manual recharge takes the note put in; a change gives it back in the pieces chosen. */
	@Test
	void gunneboRechargesAndChanges() throws Exception {
		try (JhimRelay s = gunnebo()) {
			s.send("CMD_CM_MANUAL_RECHARGE", "{}");
			s.nextWith("\"Method\":\"DepositResponse\"");
			s.answer("MANUAL_RECHARGE_END", "\"parms\":{}");
			assertTrue(s.nextWith("\"Method\":\"GetDeposit\"").contains("\"amt\":1000"));
			s.nextWith("Caricamento CashManagment");
			s.idle(); // the slip printed
			s.send("CMD_CM_CHANGE_DENOM", "{}");
			s.nextWith("\"Method\":\"DepositResponse\"");
			s.answer("RECHARGE_FOR_CHANGE_END", "\"parms\":{}");
			assertTrue(s.next("MAINTENANCE").contains("Prelievo Per Cambio"));
			s.answer("CMD_CM_CASH_OUT_OK", "\"parms\":{\"InputData\":[{\"value\":\"2\",\"hiddenVal\":\"500\"}]}");
			assertTrue(s.nextWith("\"Method\":\"Dispense\"").contains("\"currency\":[\"\",\"500:2\"]"), "the 10 euro given back as two 5-euro notes");
		}
	}

	@Test
	void gunneboUnlocksItsCassetteAndNoteReader() throws Exception {
		try (JhimRelay s = gunnebo()) {
			s.send("CMD_CM_EXTRA_SALES", "{}");
			assertTrue(s.next("OPEN_KEYBOARD").contains("CMD_CM_UNLOCK_BILL_HEADER"));
			s.send("CMD_CM_UNLOCK_UNIT", "{}");
			s.next("CLOSE_KEYBOARD");
			assertTrue(s.nextWith("\"Method\":\"UnlockBillCassetteResponse\"").contains("\\\"rc\\\": 0"));
			s.send("CMD_CM_UNLOCK_BILL_HEADER", "{}");
			assertTrue(s.nextWith("\"Method\":\"UnlockBillHeaderCoverResponse\"").contains("\\\"rc\\\": 0"));
		}
	}

	/**
	 * The beacon of the other till sharing the Glory machine (stubs/beacon/netns.sh up, as .ci/run does): while it
	 * is busy the payment meets "GLORY busy"; once it is free the payment goes on, and this till tells it it is busy.
	 */
	@Test
	@Timeout(120)
	void gloryPaymentWaitsForTheOtherTill() throws Exception {
		assumeTrue(new ProcessBuilder("ip", "netns", "exec", "glorypeer", "true").start().waitFor() == 0, "no network namespace glorypeer");
		Process peer = new ProcessBuilder("ip", "netns", "exec", "glorypeer", System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "gloryBeacon.BeaconPeerStandIn", "10.30.0.1").redirectErrorStream(true).start();
		PrintWriter typed = new PrintWriter(peer.getOutputStream(), true, StandardCharsets.UTF_8);
		BufferedReader printed = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
		Parms.useBeacon = true; // as SamMain starts the beacon with useBeacon and slaveAddress set
		Parms.slaveAddress = "10.30.0.2";
		SamMain.beaconClient = new BeaconClient(Parms.slaveAddress, 12030, 2000);
		BeaconServer server = new BeaconServer(12030, 4000, new MasterOfflineHandler());
		try (JhimRelay s = glory()) {
			printed.readLine(); // started
			typed.println("busy");
			while (!Glory.isBusy)
				Thread.sleep(50);
			pay(s, "5");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("GLORY occupato"));
			s.answer("ERR_MANAGER_ABORT", "\"parms\":{}");
			s.next("PAYMENT_DIALOG_UPDATE");
			typed.println("free");
			while (Glory.isBusy)
				Thread.sleep(50);
			s.send("ID_SELECTED", "{\"TndId\":\"5\",\"TndAmt\":\"50\"}");
			s.nextWith("\"Method\":\"Change\"");
			for (String line; !(line = printed.readLine()).equals("SAM 10.30.0.1: glory busy");)
				assertFalse(line.contains("not read"), line);
			s.next("CLEAN");
		} finally {
			peer.destroy();
			SamMain.beaconClient._stop();
			SamMain.beaconClient = null;
			server._stop();
			Parms.useBeacon = false;
			Parms.slaveAddress = "";
		}
	}
}
