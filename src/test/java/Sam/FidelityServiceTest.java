package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import ditech.DiTechStandIn;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;

/**
 * The jobs on the fidelity and digital-coupon service (its stand-in runs in the test JVM on the port of the
 * seed's settings), with logo 1 switched to the service's card lookup as the README does. The coupons a job
 * needs are emitted through SAM's own client, as the end of an earlier sale asks for them.
 */
class FidelityServiceTest {

	static final String CARD = "2000000000015";
	static DiTechStandIn service;

	@BeforeAll
	static void start() throws Exception {
		SamSession.update("UPDATE system.logos SET n0_cust_query_nick = 2200 WHERE n0_logo_id = 1");
		service = new DiTechStandIn(DiTechStandIn.PORT).start();
		SamMain.wakeUpDigitalCouponService();
	}

	@AfterAll
	static void stop() {
		SamSession.update("UPDATE system.logos SET n0_cust_query_nick = 4 WHERE n0_logo_id = 1");
		service.stop();
	}

	/** A new coupon of the promotion for the card. */
	static String coupon(String promo) {
		String answer = SamMain.fidClient.onEmitFixValueDigitalCoupons(promo, 1, CARD, 1, 1, 4, 1);
		return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("Coupons").get(0).getAsJsonObject().get("Codice").getAsString();
	}

	static SamSession saleWithCard(String item) throws Exception {
		SamSession s = SamSession.cashier();
		s.sell(item);
		s.gui("LOOKUP", "\"Val\":\"" + CARD + "\"");
		s.next("CUSTOMER");
		s.idle();
		return s;
	}

	/** Pays with the tender and answers its code prompt with the code. */
	static void payWithCode(SamSession s, String tender, String code) throws Exception {
		s.tender("{\"TndId\":\"" + tender + "\",\"TndAmt\":\"0\"}");
		s.next("GET_INPUT");
		s.gui("GENERIC_INPUT", "\"Val\":\"" + code + "\"");
		s.idle();
	}

	@Test
	void cardIsLookedUpOnTheServiceWithItsPoints() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.gui("LOOKUP", "\"Val\":\"" + CARD + "\"");
			assertTrue(s.next("CUSTOMER").contains("Mario R."));
			assertTrue(s.nextWith("\"Type\":\"points_2200\"").contains(" 1500"));
			s.idle();
			assertTrue(s.sam.customerLookup.isFidelityModeDitech());
			assertEquals(CARD, s.sam.T_Manager.customerArray.get(0).loyalty[0].sz_code);
		}
	}

	/** The coupon is held by the sale and taken at the value of its promotion (50 cents off pasta). */
	@Test
	void refundVoucherOfTheServiceIsTakenAtTheReturnVoucherTender() throws Exception {
		String code = coupon("DC2203");
		try (SamSession s = saleWithCard("8000000000033")) {
			payWithCode(s, "3", code);
			assertEquals(49, s.sam.T_Manager.getBalanceDue());
			assertEquals("1", checkElsewhere(code).ReturnCode, "held by the sale");
		}
	}

	/** A code the service does not know, and a coupon already burned, book no tender. */
	@Test
	void refundVoucherTheServiceRefusesBooksNoTender() throws Exception {
		String burned = coupon("DC2203");
		SamMain.fidClient.onBurnFixValueDigitalCoupon(burned, CARD, 1, 1, 4, 1);
		for (String code : new String[] { "9800000000017", burned }) {
			try (SamSession s = saleWithCard("8000000000033")) {
				payWithCode(s, "3", code);
				assertEquals(99, s.sam.T_Manager.getBalanceDue(), code);
			}
		}
	}

	/** The coupon is held by the sale and pays the value of the promotion engine's redemption (1 euro). */
	@Test
	void digitalCouponPaysItsValueAtItsTender() throws Exception {
		String code = coupon("DC2201");
		try (SamSession s = saleWithCard("8000000000033")) {
			s.sell("8000000000019");
			payWithCode(s, "8", code);
			assertEquals(49, s.sam.T_Manager.getBalanceDue());
			assertEquals("1", checkElsewhere(code).ReturnCode, "held by the sale");
		}
	}

	/**
	 * In the receipt mode of PrintScontrinoChiaro, at the end of the sale: the coupon paid at its tender is
	 * burned, the card's coupon messages are printed and notified, and the coupons of the promotions the
	 * engine rewarded with 319 (pasta sold) are emitted and printed.
	 */
	@Test
	void endOfSaleInReceiptModeBurnsNotifiesAndEmitsCoupons() throws Exception {
		String paid = coupon("DC2201"), shown = coupon("DC2203");
		Parms.scontrinoInChiaro = true;
		try (SamSession s = saleWithCard("8000000000033")) {
			s.withJhim();
			s.sell("8000000000019");
			payWithCode(s, "8", paid);
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"100\"}");
			assertTrue(s.nextWith("\"Text\":\"" + shown + "\"").contains("\"Method\":\"PrintBarcode\""));
			s.nextWith("\"Text\":\"COUPON DC2203\"");
			s.idle();
			assertEquals(2, s.frames.stream().filter(f -> f.contains("\"Object\":\"Printer\",\"Method\":\"Total\"")).count(), "each tender printed once");
		} finally {
			Parms.scontrinoInChiaro = false;
		}
		assertTrue(checkElsewhere(paid).PosMessage.contains("utilizzato"), "burned");
		assertTrue(Arrays.stream(card().Messaggi).noneMatch(m -> shown.equals(m.CODICE)), "notified");
	}

	/** A gift withdrawn against the card's points is sold at no price; voiding the sale gives the points back. */
	@Test
	void giftWithdrawalTakesTheCardsPoints() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.yes = 2;
			s.send("CMD_GIFT_WITHDRAWAL");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"" + CARD + "\"");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"8000000022001\"");
			assertTrue(s.next("PLU").contains("8000000022001"));
			s.idle();
			assertEquals(1000, spent());
			s.send("VOID_ALL", "{\"Confirm\":true,\"force\":true}");
			s.idle();
			assertEquals(0, spent());
		}
	}

	static DiTechCard card() {
		return SamMain.fidClient.onGetCard(CARD, "00001", null);
	}

	static int spent() {
		return card().Saldi[0].SPESO;
	}

	/** The service's answer to the check of the coupon by another sale. */
	static DitechDigitalCouponCheckAnswer checkElsewhere(String code) {
		return SamMain.fidClient.processResponse(SamMain.fidClient.onCheckFixValueDigitalCoupons(code, CARD, 1, 999999, 4, 1));
	}
}
