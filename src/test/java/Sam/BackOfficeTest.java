package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/** The back-office jobs on the till: cash office (pickup, paid in), reports and journal, operator maintenance. */
class BackOfficeTest {

	@Test
	void cashPickupLogsTheCountedCashTakenOut() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.drain();
			s.send("CASH_PICKUP");
			assertTrue(s.next("MAINTENANCE").contains("\"Callbackconfirm\":\"CMD_CASH_COUNT_OK\""));
			s.nextWith("\"Object\":\"Drawer\",\"Method\":\"Open\"");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.answer("CMD_CASH_COUNT_OK", "{\"InputData\":[{\"dbField\":\"tender_val_1\",\"value\":\"3\",\"hiddenVal\":\"500\"},"
					+ "{\"dbField\":\"tender_val_1\",\"value\":\"2\",\"hiddenVal\":\"200\"}]}");
			s.next("MAINTENANCE_CLOSE");
			s.idle();
			assertEquals("-1900", SamSession.logged(xact, 4, "N2_AMOUNT_PRICE"), "pickup header");
			assertEquals("-1900", SamSession.query("SELECT js_log_record::jsonb ->> 'N2_AMOUNT' FROM public.db_offlog WHERE "
					+ "js_log_record::jsonb ->> 'N0_XACT_NO' = ? AND js_log_record::jsonb ->> 'N0_TENDER_NO' = '1'", "" + xact), "cash tender row");
		}
	}

	@Test
	void paidInIsSoldOnItsAccountAndPaidAsATransactionOfItsOwnType() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("PAID_IN");
			s.next("SEARCH_DIALOG_OPEN");
			assertTrue(s.nextWith("\"data2\":\"Suppliers\"").contains("\"index\":1"), "receipt account listed");
			s.gui("ADD_RECORD_PAIDINOUT", "\"Val\":\"1\"");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"500\"");
			assertTrue(s.next("PLU").contains("\"Price\":\"5,00\""));
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("TOTAL");
			s.next("PAYMENT_DIALOG_OPEN");
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"500\"}");
			s.next("PAYMENT_DIALOG_CLOSE");
			s.idle();
			assertFalse(s.sam.T_Manager.isTransInProgress());
			assertEquals("500", SamSession.logged(xact, 12, "N2_AMOUNT_PRICE"), "paid-in header");
		}
	}

	@Test
	void electronicJournalShowsTheTillsReceiptLines() throws Exception {
		SamSession.update("INSERT INTO public.rdb_log_receipt (j_receipt_line, dt_time_stamp, n0_operator_no, n0_terminal_no, n0_xact_no, "
				+ "n0_unique_str_no) VALUES (?, now(), 4, 1, 900201, 1)", "[{\"id\":1,\"val\":\"<b>EJ TEST LINE</b>\"}]");
		String pdf = null;
		try (SamSession s = SamSession.cashier()) {
			s.send("CMD_EJ_REPORT", "{\"from\":\"" + today() + "\",\"to\":\"" + today() + "\"}");
			pdf = filename(s.next("PDF_VIEWER_OPEN"));
			String text = text(pdf);
			assertTrue(text.contains("#900201") && text.contains("EJ TEST LINE") && !text.contains("<b>"), text);
		} finally {
			SamSession.update("DELETE FROM public.rdb_log_receipt WHERE n0_xact_no = 900201");
			removeReport(pdf);
		}
	}

	@Test
	void balanceReportTotalsTheTillsTakingsByTender() throws Exception {
		SamSession.update("INSERT INTO public.rdb_log (n0_terminal_no, n0_unique_str_no, n0_xact_no, dt_time_stamp_st, n0_trans_type, "
				+ "n2_amount_price, bl_voided, bl_suspended) VALUES (1, 1, 900202, now(), 0, 777, 0, 0)");
		SamSession.update("INSERT INTO public.rdb_log_tender (n2_amount, n0_terminal_no, n0_xact_no, n0_unique_str_no, n0_operator_no, "
				+ "sz_tender_type, dt_time_stamp, sz_description, n0_tender_no, n0_sequence_no) VALUES (777, 1, 900202, 1, 4, 'CASH', now(), 'Test tender', 99, 1)");
		String pdf = null;
		try (SamSession s = SamSession.cashier()) {
			s.send("CMD_BALANCE_REPORT", "{\"from\":\"" + today() + "\",\"to\":\"" + today() + "\"}");
			pdf = filename(s.next("PDF_VIEWER_OPEN"));
			String text = text(pdf);
			assertTrue(text.matches("(?s).*Test tender\\s+7,77\\s+1\\s.*"), text);
		} finally {
			SamSession.update("DELETE FROM public.rdb_log_tender WHERE n0_xact_no = 900202");
			SamSession.update("DELETE FROM public.rdb_log WHERE n0_xact_no = 900202");
			removeReport(pdf);
		}
	}

	/** A logo manager signed on without a store works at level 3 (company and logo only). */
	@Test
	void balanceReportIsRefusedToALevel3Operator() throws Exception {
		try (SamSession m = new SamSession()) {
			m.send("LOGIN", "{\"operator\":\"manager\",\"operator_pw\":\"manager1\",\"mode\":\"production\",\"deviceId\":\"1\",\"storeId\":\"-1\",\"deviceType\":\"3\"}");
			m.next("SET_FUNC");
			m.idle();
			assertEquals(3, m.sam.operatorLogIn.getOperatorLevel());
			m.send("CMD_BALANCE_REPORT", "{}");
			m.next("INFO_DIALOG_OPEN");
			assertFalse(m.sentSince("PDF_VIEWER_OPEN"));
		}
	}

	@Test
	void operatorAddedByTheManagerSignsOnAndIsDeletedAgain() throws Exception {
		try {
			try (SamSession m = SamSession.signedOn("manager", "manager1")) {
				m.send("CMD_LOGIN_MANAGER");
				assertTrue(m.next("SEARCH_DIALOG_OPEN").contains("\"CallbackAction\":\"ADD_RECORD_OPER\""));
				m.send("ADD_RECORD_OPER");
				assertTrue(m.next("MAINTENANCE").contains("\"Callbackconfirm\":\"CMD_OPERATOR_MAINT_OK\""));
				m.answer("CMD_OPERATOR_MAINT_OK", "{\"InputData\":[" + field("n0_operator_no", "9") + "," + field("sz_user_id", "cassa9") + ","
						+ field("sz_password", "9999") + "," + field("sz_name", "Test") + "," + field("n0_group_id", "4") + ","
						+ field("n0_language", "44") + "," + field("n0_company_id", "1") + "," + field("n0_logo_id", "1") + ","
						+ field("n0_store_id", "1") + "]}");
				assertTrue(m.next("INFO_DIALOG_OPEN").contains("congrats.png"), "stored");
			}
			try (SamSession c = SamSession.signedOn("cassa9", "9999")) {
				assertEquals("cassa9", c.sam.userId);
			}
			try (SamSession m = SamSession.signedOn("manager", "manager1")) {
				m.send("CMD_LOGIN_MANAGER");
				m.next("SEARCH_DIALOG_OPEN");
				m.send("SEARCH_CENTER_MAINT", "{\"Datum\":\"cassa9\"}");
				assertTrue(m.nextWith("\"index\":1").contains("\"data1\":\"9\""), "found");
				m.gui("MAINT_SELECT", "\"Val\":\"1\"");
				assertTrue(m.next("MAINTENANCE").contains("cassa9"), "mask of the operator");
				m.yes = 1;
				m.send("DELETE_RECORD_OPER");
				m.next("YES_OR_NO");
				assertTrue(m.next("INFO_DIALOG_OPEN").contains("9 deleted"));
				assertNull(SamSession.query("SELECT sz_user_id FROM system.users WHERE n0_operator_no = 9"));
			}
		} finally {
			SamSession.update("DELETE FROM system.users WHERE n0_operator_no = 9");
		}
	}

	private static String field(String name, String value) {
		return "{\"dbField\":\"" + name + "\",\"fieldType\":\"" + (name.startsWith("n0_") ? "NUMERIC" : "TEXTFIELD") + "\",\"value\":\"" + value + "\"}";
	}

	private static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	private static String filename(String frame) {
		return com.google.gson.JsonParser.parseString(frame).getAsJsonObject().getAsJsonObject("parms").get("Filename").getAsString();
	}

	private static String text(String pdf) throws Exception {
		try (PDDocument d = PDDocument.load(new File(pdf))) {
			return new PDFTextStripper().getText(d);
		}
	}

	/** ReportManager writes under reports/ in the working folder. */
	private static void removeReport(String pdf) {
		if (pdf != null)
			new File(pdf).delete();
		new File("reports").delete(); // only when empty
	}
}
