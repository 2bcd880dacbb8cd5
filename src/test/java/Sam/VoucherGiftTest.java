package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Coupons sold as items: the discount card (CARTOLINASCONTI) goes into the sale as a line of its own at no
 * price (the item of its elvis_barcode definition in the seed), and its code is handed to the promotion engine,
 * which grants the card's promotion (promodef.action 1701 of the seed).
 * (The other voucher and gift-card sales, SellItem.sellVoucher / sellTriggerVoucher, have no caller; the gift
 * catalogue needs the fidelity service.)
 */
class VoucherGiftTest {

	@Test
	void discountCardIsSoldAsAFreeLineAndGetsItsPromotion() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000026");
			s.gui("CARTOLINASCONTI", "\"Val\":\"9900000000017\"");
			String pim = s.nextWith("\"Destination\":\"PIM\"");
			assertTrue(pim.contains("9900000000017"), pim);
			String plu = s.next("PLU");
			assertTrue(plu.contains("\"Code\":\"9900000000017\"") && plu.contains("\"Price\":\"0,00\""), plu);
			assertTrue(s.nextWith("\"Method\":\"Reward\"").contains("\"promoId\":1701"), "the seed's discount-card promotion");
			s.nextWith("\"Method\":\"ApplyRwdDone\"");
			s.idle();
			assertEquals(2, s.sam.T_Manager.getItemLines());
			assertEquals(114, s.sam.T_Manager.getBalanceDue(), "5 % off 1,20");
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
