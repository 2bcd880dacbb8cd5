package Sam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The jobs around the sale: sign-off, drawer, cash declaration, customer card, report. */
class OperatorJobsTest {

	@Test
	void logoffLogsTheSignOffAndEndsTheSession() throws Exception {
		SamSession s = SamSession.cashier();
		s.send("LOGOFF");
		s.next("LOGOFF");
		s.sam.join(10000);
		assertFalse(s.sam.isAlive());
		assertEquals("4", SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 8, "N0_OPERATOR_NO"), "sign-off logged");
	}

	@Test
	void logoffWithASaleOpenIsRefusedUnlessForced() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.sell("8000000000019");
			s.send("LOGOFF");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("transazione in corso"));
			s.idle();
			assertTrue(s.sam.isAlive());
			s.send("LOGOFF", "{\"force\":true}");
			s.next("LOGOFF");
		}
	}

	/** An operator bound to another till is not signed on at this one. */
	@Test
	void operatorBoundToAnotherTillIsNotSignedOn() throws Exception {
		SamSession.update("UPDATE system.users SET n0_device_id = 2 WHERE sz_user_id = 'cassa1'");
		try (SamSession s = new SamSession()) {
			s.send("LOGIN", "{\"operator\":\"cassa1\",\"operator_pw\":\"1234\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"1\",\"deviceType\":\"3\"}");
			assertFalse(s.sentSince("SET_FUNC"));
		} finally {
			SamSession.update("UPDATE system.users SET n0_device_id = NULL WHERE sz_user_id = 'cassa1'");
		}
	}

	/** A manager of every store (no store of his own) authorizes a function the cashier's profile lacks. */
	@Test
	void managerOfEveryStoreAuthorizesTheCashier() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.drain();
			s.send("SALE_MANAGER");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"manager\"");
			assertTrue(s.next("GET_INPUT").contains("password.png"), "the manager is found and asked his password");
			s.gui("GENERIC_INPUT", "\"Val\":\"manager1\"");
			assertFalse(s.sentSince("INFO_DIALOG_OPEN"), "no refusal");
		}
	}

	@Test
	void openDrawerAsksJhimToOpenIt() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.drain(); // the sign-on opened it for the initial declaration
			s.send("OPEN_DRAWER");
			assertTrue(s.nextWith("\"Object\":\"Drawer\"").contains("\"Destination\":\"JHIM\",\"Command\":\" \",\"Object\":\"Drawer\",\"Method\":\"Open\""));
		}
	}

	@Test
	void initialDeclarationConfirmedIsLogged() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			assertTrue(s.next("MAINTENANCE").contains("\"Callbackconfirm\":\"CMD_INIT_DECL_OK\""));
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.answer("CMD_INIT_DECL_OK", "{}");
			s.next("MAINTENANCE_CLOSE");
			s.idle();
			assertEquals("4", SamSession.logged(xact, 1, "N0_OPERATOR_NO"), "declaration logged");
		}
	}

	/**
	 * Z read on a till whose printer is not fiscal and keeps no hard totals: ZReadNonFiscal prints the total of the
	 * day's sales in the log, a sale run here among them, and logs it as the closure's total.
	 */
	@Test
	void zReadWithoutFiscalPrinterPrintsAndLogsTheDaysSales() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.paidSale("350", "8000000000040");
			String day = SamSession.query("SELECT sum(n2_amount_price)::int::text FROM public.rdb_log WHERE n0_terminal_no = 1 AND n0_trans_type = 0 "
					+ "AND bl_voided = 0 AND bl_suspended = 0 AND dt_time_stamp_st >= current_date");
			java.sql.Timestamp start = new java.sql.Timestamp(System.currentTimeMillis() / 1000 * 1000);
			s.withJhim().sam.deviceOptions.bl_print_hard_totals = false;
			s.yes = 1;
			s.send("ZREAD");
			s.next("YES_OR_NO");
			String total = s.nextWith("TOTAL ");
			String printed = new zenvifen.FormatCurrency().getFormatted(Integer.parseInt(day));
			assertTrue(total.contains("\"Destination\":\"JHIM\"") && total.contains("\"Object\":\"Printer\"") && total.contains(" " + printed), total);
			s.idle();
			int xact = s.sam.T_Manager.getTransactionNumber();
			assertEquals("4", SamSession.logged(xact, 61, "N0_OPERATOR_NO"), "closure header logged");
			assertEquals(day, SamSession.moved("SELECT n2_fiscal_total::text FROM public.rdb_log_fisc WHERE n0_device_id = 1 AND dt_fiscal_close >= ?", start));
		}
	}

	/** Z read on till 1's fiscal printer through JHIM: the printer prints the closure of a new Z number, which SAM logs. */
	@Test
	void zReadOnTheFiscalPrinterPrintsTheClosureAndMovesItsZCounter() throws Exception {
		try (JhimRelay s = new JhimRelay(true)) {
			Path journal = Path.of(System.getProperty("stubs.fiscal.journal")); // JHIM's test folder
			String before = Files.exists(journal) ? Files.readString(journal) : "";
			s.send("ZREAD", "{}");
			s.next("YES_OR_NO");
			s.gui("GENERIC_INPUT", "\"Val\":\"YES\"");
			s.nextWith("\"Method\":\"DailyClos\"");
			String end = s.nextWith("\"Callback\":\"INFO_DIALOG_CLOSE\"");
			assertTrue(end.contains("Result OK"), end);
			s.idle();
			String z = SamSession.logged(s.sam.T_Manager.getTransactionNumber(), 61, "N0_FISCAL_CLOSE_NO");
			String closure = String.format("CHIUSURA GIORNALIERA N. %04d", Integer.parseInt(z));
			assertFalse(before.contains(closure), before);
			assertTrue(Files.readString(journal).contains(closure), closure);
		}
	}

	@Test
	void loyaltyCardScannedBecomesTheCustomerOfTheSale() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.gui("LOOKUP", "\"Val\":\"2000000000015\"");
			assertTrue(s.nextWith("2000000000015 Mario Rossi").contains("\"Command\":\"CUSTOMER\""));
			assertEquals(0, s.sam.T_Manager.getItemLines());
		}
	}

	/** The sales total of today gains the sale run here: its amount, one receipt, its pieces. */
	@Test
	void salesTotalReportListsTodaysSales() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
			int[] before = BackOfficeTest.row(BackOfficeTest.report(s, "CMD_SALES_TOTAL"), today);
			s.paidSale("500", "8000000000019", "8000000000026");
			assertArrayEquals(new int[] { before[0] + 170, before[1] + 1, before[2] + 2 }, BackOfficeTest.row(BackOfficeTest.report(s, "CMD_SALES_TOTAL"), today));
		}
	}
}
