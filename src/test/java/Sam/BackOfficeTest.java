/*
 * Drives a till session through back-office jobs (cash pickup, paid in, operator maintenance) and
 * reads the effects back, either from rows logged in the database or from the text of a generated
 * PDF report. Each test sends commands, waits for the frames the till sends back in order, and
 * answers its dialogs with the input a user would give. report sends a command for today's date
 * range, loads the PDF named in the viewer frame with PDFBox and returns its text, and row pulls a
 * labelled line's cents and counts out of that text. The operator test deletes its operator row in
 * a finally block, so a run that fails partway does not leave it behind.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
			// The number is read before the pickup is confirmed because the pickup's rows are
			// looked up under it afterwards.
			int xact = s.sam.T_Manager.getTransactionNumber();
			// Each row is a count (value) of a face value in cents (hiddenVal): 3 × 500 + 2 × 200
			// = 1900, which the asserts below expect logged as -1900, since the cash is taken out.
			s.answer("CMD_CASH_COUNT_OK", "{\"InputData\":[{\"dbField\":\"tender_val_1\",\"value\":\"3\",\"hiddenVal\":\"500\"},"
					+ "{\"dbField\":\"tender_val_1\",\"value\":\"2\",\"hiddenVal\":\"200\"}]}");
			s.next("MAINTENANCE_CLOSE");
			s.idle();
			assertEquals("-1900", SamSession.logged(xact, 4, "N2_AMOUNT_PRICE"), "pickup header");
			assertEquals("-1900", SamSession.logged("rdb_log_tender", xact, "N2_AMOUNT"), "cash tender row");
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
			// The 500 typed into the input is in cents, so the sold line shows 5,00.
			assertTrue(s.next("PLU").contains("\"Price\":\"5,00\""));
			int xact = s.tender("{\"TndId\":\"1\",\"TndAmt\":\"500\"}");
			s.next("PAYMENT_DIALOG_CLOSE");
			s.idle();
			assertFalse(s.sam.T_Manager.isTransInProgress());
			assertEquals("500", SamSession.logged(xact, 12, "N2_AMOUNT_PRICE"), "paid-in header");
		}
	}

	@Test
	void electronicJournalShowsTheTillsReceiptLines() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			int xact = s.paidSale("200", "8000000000026");
			assertNotNull(SamSession.logged("rdb_log_receipt", xact, "N0_XACT_NO"), "receipt lines logged");
			String text = report(s, "CMD_EJ_REPORT");
			// (?s) lets . match line breaks, so the receipt line may sit anywhere in the journal's
			// text; it must carry the transaction number, the item and its price.
			assertTrue(text.matches("(?s).*#" + xact + " Bread 500g +1,20\\s.*") && !text.contains("<tt>"), text);
		}
	}

	@Test
	void balanceReportTotalsTheTillsTakingsByTender() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			int[] before = row(report(s, "CMD_BALANCE_REPORT"), "Cash");
			s.paidSale("200", "8000000000026");
			// The baseline is read first so that earlier sales of the day don't matter. The bread
			// costs 1,20 and is paid with 2,00 with 0,80 change, so the Cash amount grows by 120
			// and its first count grows by 1.
			assertArrayEquals(new int[] { before[0] + 120, before[1] + 1 }, row(report(s, "CMD_BALANCE_REPORT"), "Cash"), "2,00 given, 0,80 change");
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
		// The outer try exists only for its finally, so operator 9 is removed even when an
		// assertion fails, and later runs can add it again.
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
		// Names starting with n0_ are sent as NUMERIC and all others as TEXTFIELD; for example,
		// field("n0_group_id", "4") gives
		// {"dbField":"n0_group_id","fieldType":"NUMERIC","value":"4"}.
		return "{\"dbField\":\"" + name + "\",\"fieldType\":\"" + (name.startsWith("n0_") ? "NUMERIC" : "TEXTFIELD") + "\",\"value\":\"" + value + "\"}";
	}

	private static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
	}

	/** The text of the report that the command makes for today; its PDF (under reports/ in the working folder) is removed. */
	static String report(SamSession s, String command) throws Exception {
		// The same day is sent as both from and to, so the report covers only today's business.
		s.send(command, "{\"from\":\"" + today() + "\",\"to\":\"" + today() + "\"}");
		String frame = s.next("PDF_VIEWER_OPEN");
		File pdf = new File(com.google.gson.JsonParser.parseString(frame).getAsJsonObject().getAsJsonObject("parms").get("Filename").getAsString());
		try (PDDocument d = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(d);
		} finally {
			// The cleanup is in finally, so the PDF is removed even when loading or text
			// extraction throws.
			pdf.delete();
			pdf.getParentFile().delete(); // only when empty
		}
	}

	/** The figures of the report's row with that label: an amount in cents, then counts; zeros without the row. */
	static int[] row(String report, String label) {
		// This matches the label, an amount with dots between thousands and a comma before two
		// decimals, then any number of space-separated counts. For example, "Cash 1.234,50 3 1"
		// gives the groups "1.234", "50" and " 3 1".
		Matcher m = Pattern.compile(Pattern.quote(label) + " ([0-9.]+),(\\d\\d)((?: \\d+)*)").matcher(report);
		if (!m.find())
			return new int[3];
		String[] counts = m.group(3).trim().split(" ");
		int[] r = new int[counts.length + 1];
		// The dots are dropped and the decimals appended, so "1.234" and "50" become 123450 cents.
		r[0] = Integer.parseInt(m.group(1).replace(".", "") + m.group(2));
		for (int i = 0; i < counts.length; i++)
			r[i + 1] = Integer.parseInt(counts[i]);
		return r;
	}
}
