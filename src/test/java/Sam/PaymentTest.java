package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Subtotal and cash payment to the end of the transaction, whose log records reach YB (command 20000); the seed's
 * gift card, the customer's points and credit as tenders.
 */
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

	private static final String CARD = "9500000000016", CUSTOMER = "2000000000015";

	/** A gift card pays from its balance (10,00): more than that is refused and takes nothing, then the rest is paid in cash. */
	@Test
	void giftCardPaysFromItsBalance() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.price(1, "1500");
			int xact = s.tender("{\"TndId\":\"9\"}");
			s.next("GET_INPUT");
			s.answer("CALLBACK", "{\"Val\":\"" + CARD + "\"}");
			s.next("PAYMENT_DIALOG_UPDATE");
			assertEquals(0, s.sam.T_Manager.getTenderCount(), "refused");
			s.send("ID_SELECTED", "{\"TndId\":\"9\",\"TndAmt\":\"1000\"}");
			s.next("GET_INPUT");
			s.answer("CALLBACK", "{\"Val\":\"" + CARD + "\"}");
			s.next("PAYMENT_DIALOG_UPDATE");
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"500\"}");
			s.next("CLEAN");
			assertEquals("9,1", SamSession.logged("rdb_log_tender", xact, "N0_TENDER_NO"));
			assertEquals("1000,500", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
			assertEquals("0", SamSession.query("SELECT n2_balance FROM services.gift_cards WHERE sz_code = ?", CARD));
		} finally {
			SamSession.update("UPDATE services.gift_cards SET n2_balance = 1000 WHERE sz_code = ?", CARD);
		}
	}

	/** The customer's 1500 points pay what they are worth (0,15) on YES, cash the rest; without a customer they are refused. */
	@Test
	void pointsPayWhatTheyAreWorth() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			refusedWithoutCustomer(s, "10");
			s.yes = 1;
			int xact = s.tender("{\"TndId\":\"10\"}");
			assertTrue(s.next("YES_OR_NO").contains("0,15"));
			s.next("PAYMENT_DIALOG_UPDATE");
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"35\"}");
			s.next("CLEAN");
			assertEquals("10,1", SamSession.logged("rdb_log_tender", xact, "N0_TENDER_NO"));
			assertEquals("15,35", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
		}
	}

	/** Credit pays the whole sale within the customer's credit left (5,00) on YES; without a customer, or over it, it is refused. */
	@Test
	void creditPaysWithinTheCreditLeft() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			refusedWithoutCustomer(s, "11");
			s.price(1, "600");
			s.tender("{\"TndId\":\"11\"}");
			s.next("PAYMENT_DIALOG_UPDATE");
			assertFalse(s.sentSince("YES_OR_NO"), "over the credit left");
			s.send("ID_SELECTED", "{\"TndId\":\"-1\"}");
			s.price(1, "300");
			s.yes = 1;
			int xact = s.tender("{\"TndId\":\"11\"}");
			assertTrue(s.next("YES_OR_NO").contains("5,00"));
			s.next("CLEAN");
			assertFalse(s.sentSince("PAYMENT_DIALOG_UPDATE"), "the payment ends with the sale");
			assertEquals("11", SamSession.logged("rdb_log_tender", xact, "N0_TENDER_NO"));
			assertEquals("300", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
		}
	}

	/** A part of a sale over the credit left is paid on credit when it fits the credit left. */
	@Test
	void partWithinTheCreditLeftIsPaidOnCredit() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.gui("LOOKUP", "\"Val\":\"" + CUSTOMER + "\"");
			s.nextWith("Mario Rossi");
			s.price(1, "600");
			s.yes = 1;
			s.tender("{\"TndId\":\"11\",\"TndAmt\":\"300\"}");
			assertTrue(s.next("YES_OR_NO").contains("3,00"));
			assertTrue(s.next("PAYMENT_DIALOG_UPDATE").contains("3,00"), "the rest is left to pay");
		}
	}

	/** Water sold, the tender refused without a customer (nothing asked); back to the sale, the seed's customer looked up by card. */
	private static void refusedWithoutCustomer(SamSession s, String tender) throws Exception {
		s.sell("8000000000019");
		s.tender("{\"TndId\":\"" + tender + "\"}");
		s.next("PAYMENT_DIALOG_UPDATE");
		assertFalse(s.sentSince("YES_OR_NO"), "no customer");
		s.send("ID_SELECTED", "{\"TndId\":\"-1\"}");
		s.gui("LOOKUP", "\"Val\":\"" + CUSTOMER + "\"");
		s.nextWith("Mario Rossi");
	}
}
