package Sam;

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

	/** Z read on a till whose printer is not fiscal and keeps no hard totals: ZReadNonFiscal prints the day's sales. */
	@Test
	void zReadWithoutFiscalPrinterPrintsAndLogsTheDaysSales() throws Exception {
		SamSession.update("INSERT INTO public.rdb_log (n0_terminal_no, n0_unique_str_no, n0_xact_no, dt_time_stamp_st, n0_trans_type, "
				+ "n2_amount_price, bl_voided, bl_suspended) VALUES (1, 1, 900001, now(), 0, 350, 0, 0)");
		try (SamSession s = SamSession.cashier()) {
			s.withJhim().sam.deviceOptions.bl_print_hard_totals = false;
			s.yes = 1;
			s.send("ZREAD");
			s.next("YES_OR_NO");
			String total = s.nextWith("TOTAL ");
			assertTrue(total.contains("\"Destination\":\"JHIM\"") && total.contains("\"Object\":\"Printer\"") && total.contains("3,50"), total);
			s.idle();
			int xact = s.sam.T_Manager.getTransactionNumber();
			assertEquals("4", SamSession.logged(xact, 61, "N0_OPERATOR_NO"), "closure header logged");
			assertEquals("350", SamSession.query("SELECT js_log_record::jsonb ->> 'n2_fiscal_total' FROM public.db_offlog "
					+ "WHERE js_log_record::jsonb ->> 'dt_fiscal_close' IS NOT NULL ORDER BY js_log_record::jsonb ->> 'dt_fiscal_close' DESC LIMIT 1"));
		} finally {
			SamSession.update("DELETE FROM public.rdb_log WHERE n0_xact_no = 900001");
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

	@Test
	void salesTotalReportIsShownAsPdf() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("CMD_SALES_TOTAL", "{\"from\":\"2026-12-01\",\"to\":\"2026-12-31\"}");
			String pdf = s.next("PDF_VIEWER_OPEN");
			assertTrue(pdf.contains("SALES_TOTAL_"), pdf);
		} finally { // ReportManager writes it under reports/ in the working folder
			java.io.File dir = new java.io.File("reports");
			java.io.File[] made = dir.listFiles((d, n) -> n.startsWith("SALES_TOTAL_"));
			for (java.io.File f : made == null ? new java.io.File[0] : made)
				f.delete();
			dir.delete(); // only when empty
		}
	}
}
