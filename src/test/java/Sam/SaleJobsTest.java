package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** The cart jobs of a cashier's sale (price, discounts, voids, suspension), as the GUI drives them. */
class SaleJobsTest {

	@Test
	void priceChangeRepricesTheSelectedLine() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.send("PRICE", "{\"itemInd\":\"1\"}");
			assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"SET_ITEM_PRICE\""));
			s.answer("SET_ITEM_PRICE", "{\"usrInp\":\"250\"}");
			assertTrue(s.next("PRICE").contains("\"PRICE\":\"2,50\""));
			assertEquals(250, s.sam.T_Manager.pluArray[0].price);
		}
	}

	@Test
	void priceChangeWithoutSelectedLineAsksNothing() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.send("PRICE");
			assertFalse(s.sentSince("\"Command\":\"GET_INPUT\""));
		}
	}

	/**
	 * A price change, a line discount, then DISCOUNT without a line: the total discount, booked as a manual
	 * promotion of the sale that the promotion engine grants; the sale is paid at its discounted total, with the
	 * discounts on the receipt and in the log, and the tender is answered by the engine at once.
	 */
	@Test
	void lineAndTotalDiscountsArePaidAtTheDiscountedTotal() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.withJhim();
			s.sell("8000000000019");
			s.sell("8000000000026");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.price(1, "250");
			try {
				discountLine2AndTotal(s);
				assertEquals(322, s.sam.T_Manager.getBalanceDue(), "3,58 less 10 %");
				s.send("TOTAL");
				s.next("PAYMENT_DIALOG_OPEN");
				s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"322\"}");
				assertTrue(s.nextWith("\"Method\":\"NegItem\"").contains("\"Price\":12"));
				assertTrue(s.nextWith("\"Method\":\"DiscTotal\"").contains("\"Price\":-36"));
				s.next("CLEAN");
				s.idle();
				assertFalse(s.sam.T_Manager.isTransInProgress());
				assertTrue(s.frames.stream().noneMatch(f -> f.contains("\"Image\":\"spinner\"")), "the tender waited for the engine");
				assertEquals("322", SamSession.logged(xact, 0, "N2_AMOUNT_PRICE"));
				assertEquals("36", SamSession.logged(xact, 0, "N2_TOT_DISC_AMT"));
				assertEquals("-12", SamSession.moved("SELECT n2_allowance::int::text FROM public.rdb_log_discount "
						+ "WHERE n0_terminal_no = 1 AND n0_xact_no = ? AND n0_item_id_from = 2", xact));
			} finally {
				SamSession.update("DELETE FROM promodef.action WHERE sz_host_id = ?", "1-" + xact + "-MANINJ");
			}
		}
	}

	/**
	 * The void of a discounted line takes it out of the total with its discounts, and the engine withdraws the
	 * total discount (the 0,50 left is under the 1,00 of its condition).
	 */
	@Test
	void voidOfADiscountedLineTakesItsDiscountsOut() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.sell("8000000000026");
			String host = "1-" + s.sam.T_Manager.getTransactionNumber() + "-MANINJ";
			try {
				discountLine2AndTotal(s);
				assertEquals(142, s.sam.T_Manager.getBalanceDue());
				s.send("VOID_PLU", "{\"itemInd\":\"2\"}");
				s.nextWith("\"Method\":\"VoidRewards\"");
				s.nextWith("\"Method\":\"ApplyRwdDone\"");
				s.idle();
				assertEquals(50, s.sam.T_Manager.getBalanceDue());
			} finally {
				SamSession.update("DELETE FROM promodef.action WHERE sz_host_id = ?", host);
			}
		}
	}

	/** 10 % off line 2 (bread, DISCOUNT with the line), then 10 % off the total (DISCOUNT without), granted by the engine. */
	private static void discountLine2AndTotal(SamSession s) throws Exception {
		s.send("DISCOUNT", "{\"itemInd\":\"2\"}");
		assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"MANUAL_DISC_PERC\""));
		s.answer("MANUAL_DISC_PERC", "{\"usrInp\":\"10\"}");
		assertTrue(s.next("DISCOUNT").contains("{\"Id\":2,\"Discount\":\"0,12\"}"));
		s.send("DISCOUNT");
		assertTrue(s.next("GET_INPUT").contains("\"Callbackconfirm\":\"SET_MANUAL_TOT_DISC_PERC\""), "no line named: total discount");
		s.answer("SET_MANUAL_TOT_DISC_PERC", "{\"usrInp\":\"10\"}");
		s.nextWith("\"Method\":\"SyncTotalDone\"");
		s.idle();
	}

	@Test
	void voidLineTakesTheLineOutOfTheTotal() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.sell("8000000000026");
			s.send("VOID_PLU", "{\"itemInd\":\"1\"}");
			assertTrue(s.next("VOID_PLU").contains("{\"Id\":1}"));
			s.idle();
			assertEquals(120, s.sam.T_Manager.getBalanceDue());
		}
	}

	@Test
	void voidAllConfirmedLogsTheSaleVoidedAndEmptiesTheCart() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.yes = 1;
			s.send("VOID_ALL");
			s.next("YES_OR_NO");
			s.next("CLEAN");
			assertFalse(s.sam.T_Manager.isTransInProgress());
			assertEquals("1", SamSession.logged(xact, 0, "BL_VOIDED"));
		}
	}

	@Test
	void voidAllAnsweredNoKeepsTheSale() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.send("VOID_ALL");
			s.next("CLOSE_YN_DIALOG");
			s.idle();
			assertTrue(s.sam.T_Manager.isTransInProgress());
			assertEquals(1, s.sam.T_Manager.getItemLines());
		}
	}

	/**
	 * PRE_BILL suspends the sale (logged as suspended, the till freed); RESUME with the barcode of its slip sells
	 * its lines again at their logged prices.
	 */
	@Test
	void preBillSuspendsTheSaleAndResumeSellsItsLinesAgain() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.sell("8000000000026");
			s.price(2, "110");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("PRE_BILL");
			s.next("CLEAN");
			assertEquals("1", SamSession.logged(xact, 0, "BL_SUSPENDED"));
			assertEquals("160", SamSession.logged(xact, 0, "N2_AMOUNT_PRICE"));
			assertEquals(0, s.sam.T_Manager.getItemLines());
			assertTrue(s.sam.T_Manager.getTransactionNumber() > xact);

			s.send("RESUME");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + String.format("67%04d%06d", 1, xact) + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + "\"");
			assertTrue(s.next("PLU").contains("\"Code\":\"8000000000019\""));
			String plu = s.next("PLU");
			assertTrue(plu.contains("\"Code\":\"8000000000026\"") && plu.contains("\"Price\":\"1,10\""), plu);
			assertEquals(2, s.sam.T_Manager.getItemLines());
		}
	}
}
