package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Card payment and the terminal's functions: SAM through JHIM's Eft to the EFT terminal stand-in and back. */
class EftJobsTest {

	@Test
	void cardPaymentIsChargedOnTheTerminalAndEndsTheSale() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			s.gui("LOOKUP", "\"Val\":\"8000000000026\"");
			s.next("PLU");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("TOTAL", "{}");
			s.next("PAYMENT_DIALOG_OPEN");
			s.send("ID_SELECTED", "{\"TndId\":\"2\",\"TndAmt\":\"120\"}");
			assertTrue(s.next("XACTMESSAGES").contains("IMPORTO EUR 1,20"), "the terminal's slip shown");
			assertTrue(s.nextWith("\"Info2\":\"TRANSAZIONE ESEGUITA\"").contains("INFO_DIALOG_UPDATE"), "the terminal's answer shown");
			s.next("CLEAN");
			s.idle();
			assertEquals("120", SamSession.logged(xact, 0, "N2_AMOUNT_PRICE"));
			assertEquals("2,120,1", tender(xact, "N0_TENDER_NO") + "," + tender(xact, "N2_AMOUNT") + "," + tender(xact, "BL_CREDIT_CARD"));
		}
	}

	/** The cashier aborts the card payment: the terminal cancels it, the sale stays open and unpaid. */
	@Test
	void abortedCardPaymentLeavesTheSaleUnpaid() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			s.gui("LOOKUP", "\"Val\":\"8000000000026\"");
			s.next("PLU");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("TOTAL", "{}");
			s.next("PAYMENT_DIALOG_OPEN");
			s.send("ID_SELECTED", "{\"TndId\":\"2\",\"TndAmt\":\"120\"}");
			s.nextWith("EFT_PAYMENT");
			s.answer("EFT_ABORT", "\"parms\":{}");
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Abort\"");
			assertTrue(s.nextWith("\"Info2\":\"OPERAZIONE ANNULLATA\"").contains("INFO_DIALOG_UPDATE"), "the terminal's answer shown");
			s.answer("CALL_BACK_ABORT", "\"parms\":{}");
			s.next("PAYMENT_DIALOG_UPDATE");
			assertEquals(120, s.sam.T_Manager.getBalanceDue());
			assertEquals(null, tender(xact, "N0_TENDER_NO"));
		}
	}

	/** EFT totals: the terminal's totals slip comes back through JHIM, is shown and is printed on JHIM's printer. */
	@Test
	void eftTotalsPrintTheTerminalsTotalsSlip() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			s.send("EFT_TOTALS", "{}");
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Totals\"");
			assertTrue(s.next("XACTMESSAGES").contains("TOTALI"));
			String printed = s.nextWith("TOTALI");
			assertTrue(printed.contains("\"Destination\":\"JHIM\"") && printed.contains("\"Object\":\"Printer\""), printed);
			noReprint(s);
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Close\"");
		}
	}

	/** PIN-pad initialisation: the terminal closes its period and its closing slip is printed. */
	@Test
	void pinPadInitPrintsTheTerminalsClosingSlip() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			s.send("CMD_PPINIT", "{}");
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"PPinit\"");
			assertTrue(s.next("XACTMESSAGES").contains("CHIUSURA"));
			String printed = s.nextWith("CHIUSURA");
			assertTrue(printed.contains("\"Destination\":\"JHIM\"") && printed.contains("\"Object\":\"Printer\""), printed);
			noReprint(s);
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Close\"");
		}
	}

	/** JHIM has no fiscal printer here, so no print result comes: the reprint question gets NO. */
	private static void noReprint(JhimRelay s) throws Exception {
		s.next("YES_OR_NO");
		s.gui("GENERIC_INPUT", "\"Val\":\"NO\"");
	}

	/** The field of the sale's tender records (joined by ","), as the back end moved them into rdb_log_tender. */
	static String tender(int xact, String field) throws InterruptedException {
		return SamSession.logged("rdb_log_tender", xact, field);
	}
}
