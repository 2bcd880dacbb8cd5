package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

import jhim.Barcode;
import jhim.Jhim;
import zenvifen.LoadPropFromDb;

/**
 * Codes scanned (LOOKUP) that are no items, each sent by Sam_2's dispatch to its job: the cashier's badge
 * signs on, an e-commerce order is sold from the order service (its stand-in runs in the test), a
 * sales-bridge order from the bridge's tables, a fixed menu with the courses chosen.
 */
class ScannedCodesTest {

	@Test
	void cashiersBadgeSignsTheCashierOnWithThePasswordTyped() throws Exception {
		try (SamSession s = new SamSession()) {
			s.gui("LOOKUP", "\"Val\":\"2300000000047\"");
			assertTrue(s.next("GET_INPUT").contains("\"Title\":\"cassa1\""));
			s.gui("GENERIC_INPUT", "\"Val\":\"1234\"");
			s.next("SET_FUNC");
			s.idle();
			assertTrue(s.sam.operatorLogIn.isLoggedIn());
			assertEquals(4, s.sam.operator_id);
		}
	}

	/** Order 0001800 was paid on line by card: its lines are sold and the sale ends on the card tender; the service learns the receipt. */
	@Test
	void ecommerceOrderPaidOnLineIsSoldAndClosedOnItsTender() throws Exception {
		ecommerce.EcommerceStandIn service = new ecommerce.EcommerceStandIn(8018, Path.of("stubs/ecommerce/orders.json"));
		service.start();
		try (SamSession s = SamSession.cashier()) {
			s.gui("LOOKUP", "\"Val\":\"2400001800001\"");
			assertTrue(s.next("PLU").contains("Bread 500g"));
			int xact = s.sam.T_Manager.getTransactionNumber();
			assertTrue(s.next("PLU").contains("Pasta 1kg"));
			s.idle();
			assertFalse(s.sam.T_Manager.isTransInProgress());
			assertEquals("" + xact, service.paidBy("0001800"));
			assertEquals("2", SamSession.logged("rdb_log_tender", xact, "N0_TENDER_NO"));
			assertEquals("219", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"));
		} finally {
			service.stop();
		}
	}

	@Test
	void salesBridgeOrderIsSoldFromTheBridgesLines() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.gui("LOOKUP", "\"Val\":\"2500000018008\"");
			s.nextWith("Bread 500g");
			s.nextWith("Pasta 1kg");
			s.idle();
			assertEquals(219, s.sam.T_Manager.getBalanceDue());
		}
	}

	@Test
	void fixedMenuIsSoldWithTheCoursesChosenAtTheirMenuPrices() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.gui("LOOKUP", "\"Val\":\"M1800\"");
			assertTrue(s.next("FUNCTION_DIALOG_OPEN").contains("Pasta"));
			s.gui("ID_SELECTED", "\"Val\":\"0\"");
			assertTrue(s.next("FUNCTION_DIALOG_OPEN").contains("Water"));
			s.gui("ID_SELECTED", "\"Val\":\"0\"");
			s.idle();
			assertEquals(750, s.sam.T_Manager.getBalanceDue());
		}
	}

	/** JHIM's hand scanner (its stand-in reads the labels appended to its file): a label sells its item, one shorter than 8 characters nothing. */
	@Test
	void labelReadByJhimsScannerSellsItsItem() throws Exception {
		try (JhimRelay s = new JhimRelay(true)) { // the whole hand-shake: JHIM knows SAM's link
			LoadPropFromDb settings = new LoadPropFromDb(); // JHIM's settings of till 1
			settings.LoadProperties("jhim.properties", "JHIM", "bScannerConfigured", 1, null);
			settings.applyProperties(jhim.JhimConfig.class);
			assertTrue(Jhim.jhimCfg.isScannerConfigured());
			new Barcode(Jhim.jhimCfg.getSzScannerJposName()); // as Jhim._init builds it (and keeps it)
			Path labels = Path.of(System.getProperty("stubs.scanner.file", "/tmp/jhim-scanner.txt"));
			Files.writeString(labels, "123\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			s.nextWith("\"Data\":\"123\"");
			Files.writeString(labels, "8000000000019\n", StandardOpenOption.APPEND);
			assertTrue(s.next("PLU").contains("Mineral water"));
			s.idle();
			assertEquals(50, s.sam.T_Manager.getBalanceDue());
		}
	}
}
