package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Coupons sold as items: the discount card (CARTOLINASCONTI) goes into the sale as a line of its own at no
 * price (the item of its elvis_barcode definition in the seed), and its code is handed to the promotion engine.
 * (The other voucher and gift-card sales, SellItem.sellVoucher / sellTriggerVoucher, have no caller; the gift
 * catalogue needs the fidelity service.)
 */
class VoucherGiftTest {

	@Test
	void discountCardIsSoldAsAFreeLineAndSentToThePromotionEngine() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.gui("CARTOLINASCONTI", "\"Val\":\"123456789\"");
			String pim = s.nextWith("\"Destination\":\"PIM\"");
			assertTrue(pim.contains("123456789"), pim);
			String plu = s.next("PLU");
			assertTrue(plu.contains("\"Code\":\"9900000000017\"") && plu.contains("\"Price\":\"0,00\""), plu);
			s.idle();
			assertEquals(2, s.sam.T_Manager.getItemLines());
			assertEquals(50, s.sam.T_Manager.getBalanceDue());
		}
	}

	/** Without a sale the card is refused and nothing is sold. */
	@Test
	void discountCardWithoutASaleIsRefused() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.drain();
			s.gui("CARTOLINASCONTI", "\"Val\":\"123456789\"");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("ERRORE SAM 0024"));
			assertFalse(s.sentSince("\"Command\":\"PLU\""));
			assertEquals(0, s.sam.T_Manager.getItemLines());
		}
	}
}
