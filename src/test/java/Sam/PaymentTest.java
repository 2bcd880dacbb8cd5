package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Subtotal and cash payment to the end of the transaction, whose log records reach YB (command 20000). */
class PaymentTest {

	@Test
	void cashPaymentEndsTheSaleAndLogsHeaderItemTenderAndChange() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("TOTAL");
			assertTrue(s.next("PAYMENT_DIALOG_OPEN").contains("0,50"));
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"1000\"}");
			s.next("PAYMENT_DIALOG_CLOSE");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("9,50"), "change shown");
			s.idle();
			assertFalse(s.sam.T_Manager.isTransInProgress());
			assertEquals("50", SamSession.logged(xact, 0, "N2_AMOUNT_PRICE"));
			assertEquals("0", SamSession.logged(xact, 0, "BL_VOIDED"));
			assertEquals("8000000000019", SamSession.logged("rdb_log_item", xact, "SZ_ITEM_REF_NO"));
			assertEquals("1000,-950", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
			assertEquals("5", SamSession.logged("rdb_log_vat", xact, "N2_VAT_AMOUNT"));
		}
	}

	/** With JHIM present the receipt goes to its printer (no printer result comes back here: the reprint question gets NO). */
	@Test
	void cashPaymentPrintsTheReceiptOnJhimsPrinter() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.withJhim();
			s.sell("8000000000026");
			int xact = s.tender("{\"TndId\":\"1\",\"TndAmt\":\"200\"}");
			String line = s.nextWith("\"Object\":\"Printer\",\"Method\":\"Item\"");
			assertTrue(line.contains("\"Destination\":\"JHIM\"") && line.contains("\"Descr\":\"Bread 500g\"") && line.contains("\"Price\":120"), line);
			s.next("CLEAN");
			s.idle();
			assertEquals("120", SamSession.logged(xact, 0, "N2_AMOUNT_PRICE"));
		}
	}

	@Test
	void totalWithoutSaleOpensNoPayment() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("TOTAL");
			assertFalse(s.sentSince("PAYMENT_DIALOG_OPEN"));
		}
	}
}
