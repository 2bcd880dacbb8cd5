package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The customer's documents of a sale: the tax code or lottery code on the receipt (CMD_SC_PARLANTE,
 * CMD_LOTTERY), the invoice or DDT of the current sale and the invoice of a receipt already printed.
 */
class InvoiceTest {

	private static final String CF = "RSSMRA80A01H501U";

	/** The field of the transaction's invoice record, as the back end moved it into rdb_log_invoice. */
	private static String invoiceRecord(int xact, String field) throws InterruptedException {
		return SamSession.logged("rdb_log_invoice", xact, field);
	}

	/** A tax code typed in goes on the receipt sent to the printer and is logged as a "talking receipt" invoice record. */
	@Test
	void taxCodeIsPrintedOnTheReceiptAndLogged() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.withJhim();
			s.sell("8000000000019");
			int xact = s.sam.T_Manager.getTransactionNumber();
			s.send("CMD_SC_PARLANTE");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CMD_CUSTOMER_ID\",\"Val\":\"" + CF + "\"");
			assertTrue(s.next("XACTINFO").contains("\"Val\":\"" + CF + "\""));
			s.tender("{\"TndId\":\"1\",\"TndAmt\":\"50\"}");
			String line = s.nextWith("\"Method\":\"SetPersonalTaxCode\"");
			assertTrue(line.contains(CF) && line.contains("\"Destination\":\"JHIM\""), line);
			s.next("CLEAN");
			s.idle();
			assertEquals(CF, invoiceRecord(xact, "sz_cf"));
			assertEquals("true", invoiceRecord(xact, "bl_scontrino_parlante"));
		}
	}

	/** A code that is neither a tax code (wrong check letter) nor a VAT number is refused; a VAT number is taken. */
	@Test
	void taxCodeWithAWrongCheckLetterIsRefusedAndAVatNumberTaken() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("CMD_SC_PARLANTE");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CMD_CUSTOMER_ID\",\"Val\":\"RSSMRA80A01H501V\"");
			s.next("INFO_DIALOG_OPEN");
			s.idle();
			assertNull(s.sam.nsf.getScontrinoParlanteData());

			s.send("CMD_SC_PARLANTE");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CMD_CUSTOMER_ID\",\"Val\":\"12345678903\"");
			s.next("XACTINFO");
			assertEquals("12345678903", s.sam.nsf.getScontrinoParlanteData());
		}
	}

	/** The lottery code is refused while a tax code is set (they exclude each other), and taken once it is reset. */
	@Test
	void lotteryCodeExcludesTheTaxCode() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.send("CMD_SC_PARLANTE");
			s.next("GET_INPUT");
			s.gui("LOOKUP", "\"Val\":\"" + CF + "\"");
			s.next("XACTINFO");
			s.send("CMD_LOTTERY");
			s.next("INFO_DIALOG_OPEN");
			s.idle();
			assertNull(s.sam.nsf.getLotteryCode());

			s.gui("CMD_SC_PARLANTE", "\"Val\":\"-1\"");
			s.next("XACTINFO");
			s.send("CMD_LOTTERY");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CMD_CUSTOMER_ID\",\"Val\":\"ab12cd34\"");
			assertTrue(s.next("XACTINFO").contains("\"Val\":\"AB12CD34\""));
			assertEquals("AB12CD34", s.sam.nsf.getLotteryCode());
		}
	}

	/** The invoice key opens the customer search for an invoice; the seed's customer is in it. */
	private static void openCustomerSearch(SamSession s) throws Exception {
		s.drain();
		s.send("CMD_INVOICE");
		assertTrue(s.nextWith("Rossi").contains("SEARCH_UPDATE"));
	}

	/**
	 * The customer chosen for an invoice ("immediate invoice") before the sale: at the end of the paid sale SAM
	 * logs the invoice record that the back end prints (bl_toprint), with the customer's tax code; the receipt then
	 * gets no invoice again.
	 */
	@Test
	void invoiceOfTheCurrentSaleIsLoggedForPrintingAndNotGivenAgain() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			openCustomerSearch(s);
			s.gui("ADD_RECORD_CUSTOMER", "\"Val\":\"1\"");
			assertTrue(s.next("FUNCTION_DIALOG_OPEN").contains("FATTURA IMMEDIATA"));
			s.gui("ID_SELECTED", "\"Val\":\"1\"");
			assertTrue(s.next("XACTINFO").contains("CMD_VOID_INVOICE"));
			s.sell("8000000000019");
			int xact = s.tender("{\"TndId\":\"1\",\"TndAmt\":\"50\"}");
			s.nextWith("wait.png"); // SAM gives the log 5 s before it writes the invoice record
			s.next("SEARCH_DIALOG_CLOSE");
			s.idle();
			assertEquals(CF, invoiceRecord(xact, "sz_cf"));
			assertEquals("true", invoiceRecord(xact, "bl_toprint"));
			assertEquals("1", invoiceRecord(xact, "n0_customer_id"));

			openCustomerSearch(s);
			s.gui("MAINT_SELECT", "\"Val\":\"1\"");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CALLBACK\",\"Val\":\"" + receipt(xact) + "\"");
			assertTrue(s.next("INFO_DIALOG_OPEN").contains("MSG 50049"), "already invoiced");
			assertFalse(s.sentSince("SEARCH_DIALOG_OPEN"));
		}
	}

	/** A DDT without amounts: its record names the DDT and hides the amounts. */
	@Test
	void ddtWithoutAmountsIsLoggedWithTheAmountsHidden() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			openCustomerSearch(s);
			s.gui("ADD_RECORD_CUSTOMER", "\"Val\":\"1\"");
			s.next("FUNCTION_DIALOG_OPEN");
			s.gui("ID_SELECTED", "\"Val\":\"3\"");
			assertTrue(s.next("XACTINFO").contains("DDT"));
			s.sell("8000000000019");
			int xact = s.tender("{\"TndId\":\"1\",\"TndAmt\":\"50\"}");
			s.nextWith("wait.png");
			s.next("SEARCH_DIALOG_CLOSE");
			s.idle();
			assertEquals("DDT", invoiceRecord(xact, "sz_filename"));
			assertEquals("true", invoiceRecord(xact, "bl_hide_amounts"));
		}
	}

	/** The barcode of the receipt of a sale of store 1, till 1: "0" + store (3) + till (4) + xact (4) + a date SAM does not read. */
	private static String receipt(int xact) {
		return String.format("0%03d%04d%04d1217", 1, 1, xact % 10000);
	}

	/**
	 * Invoice of a printed receipt: the receipt is found in the log, its lines are shown with the "print invoice"
	 * action, and that action logs the invoice record of the receipt for the customer.
	 */
	@Test
	void invoiceOfAPrintedReceiptShowsItsLinesAndPrintsItsInvoice() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			int xact = s.paidSale("200", "8000000000026");
			openCustomerSearch(s);
			s.gui("MAINT_SELECT", "\"Val\":\"1\"");
			assertTrue(s.next("GET_INPUT").contains("\"Maxlen\":\"19\""), "a receipt's code fits the input");
			s.gui("GENERIC_INPUT", "\"Callback\":\"CALLBACK\",\"Val\":\"" + receipt(xact) + "\"");
			assertTrue(s.next("SEARCH_DIALOG_OPEN").contains("\"CallbackAction\":\"PRINT_INVOICE\""));
			assertTrue(s.nextWith("8000000000026").contains("Bread 500g"));
			assertEquals(xact, s.sam.invoice_xact);
			s.send("PRINT_INVOICE");
			s.next("SEARCH_DIALOG_CLOSE");
			s.idle();
			assertEquals(CF, invoiceRecord(xact, "sz_cf"));
			assertEquals(SamSession.logged(xact, 0, "DT_TIME_STAMP_ST"), invoiceRecord(xact, "dt_time_stamp"), "dated as the receipt");
		}
	}
}
