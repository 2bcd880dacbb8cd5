package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jwebsocket.WsServer;
import prepaid.PrePaidStandIn;

/**
 * Cash mobile (tender 7, group CASHMOBILE): the sale is paid from the prepaid account of the customer's nick (the
 * seed's loyalty card customer) on the prepaid server's stand-in, started here as the service SAM talks to with the
 * balances of its file.
 */
class CashMobileTest {

	private static WsServer server;

	@BeforeAll
	static void startPrePaidServer() throws Exception {
		server = PrePaidStandIn.start("stubs/prepaid/balances.properties");
	}

	@AfterAll
	static void stopPrePaidServer() {
		server.stopAll();
	}

	/** A customer's sale of one line at the price, paid with cash mobile; returns its transaction number. */
	private static int customersSaleAt(SamSession s, String price) throws Exception {
		s.gui("LOOKUP", "\"Val\":\"2000000000015\"");
		s.nextWith("Mario Rossi");
		s.sell("8000000000019");
		s.price(1, price);
		int xact = s.tender("{\"TndId\":\"7\"}");
		return xact;
	}

	@Test
	void paymentDebitsTheNickAndEndsTheSale() throws Exception {
		long balance = PrePaidStandIn.balance("mario.rossi");
		try (SamSession s = SamSession.cashier()) {
			int xact = customersSaleAt(s, "120");
			s.next("CLEAN");
			assertFalse(s.sentSince("VOID_TENDER"), "the tender stands");
			assertEquals(balance - 120, PrePaidStandIn.balance("mario.rossi"));
			assertEquals("7", SamSession.logged("rdb_log_tender", xact, "N0_TENDER_NO"));
			assertEquals("120", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
		}
	}

	@Test
	void shortBalanceIsRefusedAndTheSaleWaitsForAnotherTender() throws Exception {
		long balance = PrePaidStandIn.balance("mario.rossi");
		try (SamSession s = SamSession.cashier()) {
			customersSaleAt(s, "999900");
			assertTrue(s.next("PAYMENT_DIALOG_UPDATE").contains("9999,00"), "the tenders offered again");
			assertTrue(s.sam.T_Manager.isTransInProgress());
			assertEquals(0, s.sam.T_Manager.getTenderCount());
			assertEquals(balance, PrePaidStandIn.balance("mario.rossi"));
		}
	}
}
