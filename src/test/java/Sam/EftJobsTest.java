package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Card payment and the terminal's functions: SAM through JHIM's Eft to the EFT terminal stand-in and back. */
class EftJobsTest {

	@Test
	void cardPaymentIsChargedOnTheTerminalAndEndsTheSale() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			int xact = sellBread(s, "{\"TndId\":\"2\",\"TndAmt\":\"120\"}");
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
			int xact = sellBread(s, "{\"TndId\":\"2\",\"TndAmt\":\"120\"}");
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
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Close\"");
		}
	}

	/** A cash sale, then EFT totals on the fiscal printer: the sale is one fiscal document, the totals slip holds only the terminal's lines. */
	@Test
	void eftTotalsAfterASalePrintOnlyTheTotalsSlip() throws Exception {
		try (JhimRelay s = new JhimRelay(true)) {
			Path journal = Path.of(System.getProperty("stubs.fiscal.journal")); // JHIM's test folder
			sellBread(s, "{\"TndId\":\"1\",\"TndAmt\":\"200\"}");
			s.next("CLEAN");
			s.idle();
			int sold = Files.readString(journal).length();
			s.send("EFT_TOTALS", "{}");
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Close\"");
			String totals = Files.readString(journal).substring(sold);
			assertTrue(totals.contains("TOTALI") && !totals.contains("Bread") && !totals.contains("DOCUMENTO COMMERCIALE"), totals);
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
			s.nextWith("\"Object\":\"Eft\",\"Method\":\"Close\"");
		}
	}

	/** Sells the bread (1,20) and pays it with the tender of the parms; the sale's transaction number. */
	private static int sellBread(JhimRelay s, String tender) throws Exception {
		s.sell("8000000000026");
		return s.tender(tender);
	}

	/** The field of the sale's tender records (joined by ","), as the back end moved them into rdb_log_tender. */
	static String tender(int xact, String field) throws InterruptedException {
		return SamSession.logged("rdb_log_tender", xact, field);
	}
}
