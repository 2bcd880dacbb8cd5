package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Returns: items of an earlier receipt refunded one by one (RETURN_ITEM), and the void of a previous
 * sale (VOID_PREV_XACT), both found by the barcode of the receipt in the transaction log.
 */
class ReturnsTest {

	/** A cash sale of store 1, till 1, run through SAM: bread 120 and water 50. */
	private int sale;

	@BeforeEach
	void paidSale() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			sale = s.paidSale("200", "8000000000026", "8000000000019");
		}
	}

	/** The barcode printed on the sale's receipt. */
	/** RETURN_ITEM with the sale's receipt scanned: the list of its lines. */
	private void receiptLines(SamSession s) throws Exception {
		s.send("RETURN_ITEM");
		s.next("GET_INPUT");
		s.gui("LOOKUP", "\"Val\":\"" + receipt() + "\"");
		s.nextWith("\"Command\":\"SEARCH_UPDATE\"");
		s.drain();
	}

	private String receipt() {
		return String.format("%05d%05d%04d", 1, 1, sale) + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
	}

	/**
	 * RETURN_ITEM, the receipt scanned, two lines chosen from its list (one selected, one with the list's refund
	 * button): each goes into the sale as a refund.
	 */
	@Test
	void returnItemsOfAReceiptRefundsTheChosenLines() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			receiptLines(s);
			s.gui("MAINT_SELECT", "\"Val\":\"1\"");
			String plu = s.next("PLU");
			assertTrue(plu.contains("\"Code\":\"8000000000026\"") && plu.contains("-1,20"), plu);
			s.gui("REFUND_ITEM", "\"Val\":\"2\"");
			s.next("PLU");
			s.idle();
			assertEquals(-170, s.sam.T_Manager.getBalanceDue());
		}
	}

	/** VOID_PREV_XACT, the receipt scanned and the void confirmed: a void-previous header for the sale's amount, and a void receipt. */
	@Test
	void voidPreviousSaleLogsItsReversalAndPrintsAVoidReceipt() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.withJhim();
			s.yes = 1;
			s.send("VOID_PREV_XACT");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + receipt() + "\"");
			s.next("YES_OR_NO");
			assertTrue(s.nextWith("\"Object\":\"Printer\"").contains("\"Destination\":\"JHIM\""));
			s.idle();
			int xact = s.sam.T_Manager.getTransactionNumber();
			assertEquals(SamSession.logged(sale, 0, "MASTER_SEQUENCE"), SamSession.logged(xact, 25, "N0_ORIGINAL_XACT"));
			assertEquals("-170", SamSession.logged(xact, 25, "N2_AMOUNT_PRICE"));
		}
	}

	/** A sale with a line already refunded (and the refund paid out) cannot be voided: SAM says why. */
	@Test
	void voidPreviousOfAPartlyRefundedSaleIsRefused() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			receiptLines(s);
			s.gui("MAINT_SELECT", "\"Val\":\"1\"");
			s.next("PLU");
			assertEquals("1", SamSession.logged(s.payCash("-120"), 0, "BL_REFUND"));

			s.send("VOID_PREV_XACT");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + receipt() + "\"");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("con articoli resi"));
			assertFalse(s.sentSince("YES_OR_NO"));
		}
	}
}
