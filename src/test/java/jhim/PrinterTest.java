/*
 * Prints receipts on the fiscal printer that JhimSession.printer() makes only once, so its receipt
 * counter and daily total carry over between tests. Each test therefore reads the current receipt
 * number, and the total where needed, and checks only the change. header() and pay() send the
 * receipt lines and then close it, and pay() returns the endTransResult frame.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import argo.jdom.JsonRootNode;

import java.nio.file.Files;

import jwebsocket.ParmVal;

import org.junit.jupiter.api.Test;

/** Fiscal receipts through JHIM's Printer on the simulated fiscal printer (stubs/java). */
class PrinterTest {

	private static int receiptNumber(JhimSession s) throws Exception {
		s.send("Printer", "ReadFiscalReceiptNumber");
		// The receipt number comes back as a JSON number in a PrinterEvent fiscReceiptNum frame,
		// read as text and parsed.
		return Integer.parseInt(s.next("PrinterEvent", "fiscReceiptNum").getNumberValue("parms", "receiptNum"));
	}

	/** Header and two items, 4,30 in all. */
	private static void header(JhimSession s) throws Exception {
		s.send("Printer", "Header", new ParmVal("Type", 1), new ParmVal("Text", ""));
		s.send("Printer", "Item", new ParmVal("Descr", "ACQUA"), new ParmVal("Qty", 2000), new ParmVal("Price", 180),
				new ParmVal("Vat", 22), new ParmVal("Unit", "PZ"));
		s.send("Printer", "Item", new ParmVal("Descr", "PANE"), new ParmVal("Qty", 1000), new ParmVal("Price", 250),
				new ParmVal("Vat", 4), new ParmVal("Unit", ""));
	}

	/** Total {430, payment} and EndTrans: the endTransResult parms. */
	private static JsonRootNode pay(JhimSession s, int payment) throws Exception {
		// 430 is the sum of the two Price values, 180 and 250, that header() sends.
		s.send("Printer", "Total", new ParmVal("Total", 430), new ParmVal("Payment", payment), new ParmVal("Descr", "CONTANTI"),
				new ParmVal("Val", 0));
		s.send("Printer", "EndTrans");
		return s.next("PrinterEvent", "endTransResult");
	}

	@Test
	void saleIsPrintedOnTheJournalAndEndTransGivesItsNumberAndTheNewDailyTotal() throws Exception {
		JhimSession.printer();
		try (JhimSession s = new JhimSession()) {
			int before = receiptNumber(s);
			s.send("Printer", "ReadFiscalTotal");
			int totBefore = Integer.parseInt(s.next("PrinterEvent", "fiscalTotal").getNumberValue("parms", "FiscTot"));
			header(s);
			JsonRootNode r = pay(s, 500);
			assertEquals("0", r.getNumberValue("parms", "FiscErr"));
			assertEquals(Integer.toString(before + 1), r.getNumberValue("parms", "ReceiptNum"));
			// Paying 500 against 430 leaves change, so the journal is expected to show RESTO, and
			// the daily total grows by the 430 sold.
			assertEquals(Integer.toString(totBefore + 430), r.getNumberValue("parms", "FiscTot"));
			String journal = Files.readString(JhimSession.DIR.resolve("journal.txt"));
			assertTrue(journal.contains("ACQUA x2 PZ"), journal);
			assertTrue(journal.contains("RESTO"), journal);
		}
	}

	@Test
	void receiptNotFullyPaidIsNotClosedAndTheNextOneIs() throws Exception {
		JhimSession.printer();
		try (JhimSession s = new JhimSession()) {
			int before = receiptNumber(s);
			header(s);
			JsonRootNode r = pay(s, 100);
			// A payment of 100 falls short of 430, so the close is expected to fail and keep the
			// receipt number. The full payment that follows takes the next number.
			assertNotEquals("0", r.getNumberValue("parms", "FiscErr"));
			assertEquals(Integer.toString(before), r.getNumberValue("parms", "ReceiptNum"));

			header(s);
			r = pay(s, 430);
			assertEquals("0", r.getNumberValue("parms", "FiscErr"));
			assertEquals(Integer.toString(before + 1), r.getNumberValue("parms", "ReceiptNum"));
		}
	}
}
