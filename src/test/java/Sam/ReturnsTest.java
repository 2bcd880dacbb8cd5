package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Returns: items of an earlier receipt refunded one by one (RETURN_ITEM), and the void of a previous
 * sale (VOID_PREV_XACT), both found by the barcode of the receipt in the transaction log.
 */
class ReturnsTest {

	/** A paid sale of store 1, till 1, as the back end moved it into rdb_log: bread 120 and water 50. */
	private static final int XACT = 900101;
	private static final String RECEIPT = String.format("%05d%05d%d", 1, 1, XACT) + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));

	@BeforeEach
	void loggedSale() {
		SamSession.update("INSERT INTO public.rdb_log (n0_unique_str_no, n0_terminal_no, n0_xact_no, n0_operator_no, dt_time_stamp_st, "
				+ "n0_trans_type, n2_amount_price, bl_voided, bl_suspended, master_sequence) "
				+ "VALUES (1, 1, ?, 4, date_trunc('second', now()), 0, 170, 0, 0, ?)", XACT, XACT);
		SamSession.update("INSERT INTO public.rdb_log_item (n0_unique_str_no, n0_terminal_no, n0_xact_no, dt_time_stamp, n0_item_id, "
				+ "sz_item_ref_no, sz_description, n2_amount_price, n0_quantity, n0_department_no, n0_tax_rate, n0_tax_code) "
				+ "SELECT 1, 1, n0_xact_no, dt_time_stamp_st, i, c, d, p, 1, 1, 1000, 2 FROM public.rdb_log, "
				+ "(VALUES (1, '8000000000026', 'Bread 500g', 120), (2, '8000000000019', 'Water 1.5l', 50)) AS v(i, c, d, p) "
				+ "WHERE n0_xact_no = ?", XACT);
	}

	@AfterEach
	void deleteSale() {
		SamSession.update("DELETE FROM public.rdb_log_item WHERE n0_xact_no = ?", XACT);
		SamSession.update("DELETE FROM public.rdb_log WHERE n0_xact_no = ? OR n0_original_xact = ?", XACT, XACT);
	}

	/**
	 * RETURN_ITEM, the receipt scanned, two lines chosen from its list (one selected, one with the list's refund
	 * button): each goes into the sale as a refund.
	 */
	@Test
	void returnItemsOfAReceiptRefundsTheChosenLines() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("RETURN_ITEM");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + RECEIPT + "\"");
			assertTrue(s.nextWith("\"Command\":\"SEARCH_UPDATE\"").length() > 0);
			s.drain();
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
			s.gui("LOOKUP", "\"Val\":\"" + RECEIPT + "\"");
			s.next("YES_OR_NO");
			assertTrue(s.nextWith("\"Object\":\"Printer\"").contains("\"Destination\":\"JHIM\""));
			s.idle();
			int xact = s.sam.T_Manager.getTransactionNumber();
			assertEquals("" + XACT, SamSession.logged(xact, 25, "N0_ORIGINAL_XACT"));
			assertEquals("-170", SamSession.logged(xact, 25, "N2_AMOUNT_PRICE"));
		}
	}

	/** A sale with a line already refunded cannot be voided: SAM says why and logs nothing. */
	@Test
	void voidPreviousOfAPartlyRefundedSaleIsRefused() throws Exception {
		SamSession.update("INSERT INTO public.rdb_log (n0_unique_str_no, n0_terminal_no, n0_xact_no, dt_time_stamp_st, n0_trans_type, "
				+ "n2_amount_price, bl_refund, n0_original_xact) VALUES (1, 1, ?, now(), 0, -50, 1, ?)", XACT + 1, XACT);
		try (SamSession s = SamSession.cashier()) {
			s.send("VOID_PREV_XACT");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + RECEIPT + "\"");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("con articoli resi"));
			assertFalse(s.sentSince("YES_OR_NO"));
			assertNull(SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 25, "N0_ORIGINAL_XACT"));
		}
	}
}
