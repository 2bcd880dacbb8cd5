package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The services around the sale: meal vouchers on the EFT terminal (UPB), the help-desk ticket about an error. */
class ServicesJobsTest {

	/**
	 * Electronic meal vouchers pay what they cover (one 7-euro voucher of 7.20), cash the rest; at the end of the
	 * sale SAM confirms the voucher operation on the terminal.
	 */
	@Test
	void mealVouchersPayOnTheTerminalAndAreConfirmedAtTheEnd() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			for (int i = 0; i < 6; i++) {
				s.sell("8000000000026");
			}
			int xact = s.tender("{\"TndId\":\"4\",\"TndAmt\":\"720\"}");
			assertTrue(s.nextWith("\"Method\":\"UPBElectronicMealService\"").contains("720"));
			s.idle();
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"20\"}");
			String confirm = s.nextWith("\"Method\":\"UPBConfirm\"");
			assertTrue(confirm.contains("\"Destination\":\"JHIM\""), confirm);
			s.next("CLEAN");
			s.idle();
			assertEquals("4,1", EftJobsTest.tender(xact, "N0_TENDER_NO"));
			assertEquals("700,20", EftJobsTest.tender(xact, "N2_AMOUNT"));
		}
	}

	/** Paper meal vouchers: the terminal values each code (its last 4 digits, 1,00), cash pays the rest, and the voucher is confirmed at the end. */
	@Test
	void paperMealVoucherIsValuedByTheTerminal() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			s.sell("8000000000026");
			int xact = s.tender("{\"TndId\":\"12\"}");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"40000000100\"");
			assertTrue(s.nextWith("\"Method\":\"UPBPaperMealService\"").contains("40000000100"));
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"\""); // the empty confirm ends the vouchers
			s.next("PAYMENT_DIALOG_UPDATE");
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"20\"}");
			assertTrue(s.nextWith("\"Method\":\"UPBConfirm\"").contains("\"confirm\":true"));
			s.next("CLEAN");
			s.idle();
			assertEquals("12,1", EftJobsTest.tender(xact, "N0_TENDER_NO"));
			assertEquals("100,20", EftJobsTest.tender(xact, "N2_AMOUNT"));
		}
	}

	/** A paper voucher and then electronic ones: each is confirmed at the end under its own terminal operation. */
	@Test
	void paperThenElectronicMealVouchersAreConfirmedUnderTheirOwnOperation() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			for (int i = 0; i < 8; i++) {
				s.sell("8000000000026");
			}
			s.tender("{\"TndId\":\"12\"}");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"40000000100\"");
			s.next("GET_INPUT");
			s.gui("GENERIC_INPUT", "\"Val\":\"\"");
			s.next("PAYMENT_DIALOG_UPDATE");
			s.send("ID_SELECTED", "{\"TndId\":\"4\",\"TndAmt\":\"800\"}");
			String operation = s.nextWith("\"Method\":\"ResponseEMV\"").replaceAll(".*\"OperationID\":\"([^\"]*)\".*", "$1");
			s.idle();
			s.send("ID_SELECTED", "{\"TndId\":\"1\",\"TndAmt\":\"160\"}");
			s.nextWith("\"Method\":\"UPBConfirm\"");
			assertTrue(s.nextWith("\"Method\":\"UPBConfirm\"").contains("\"opid\":\"" + operation + "\""), operation);
			s.next("CLEAN");
		}
	}

	/**
	 * A support ticket from the error dialog's ticket button, recorded with the back end as a TICKET alert. JHIM is
	 * joined: the ticket's end enables the scanner through JHIM before it reads the fields typed.
	 */
	@Test
	void errorTicketIsSentToTheHelpDesk() throws Exception {
		try (JhimRelay s = new JhimRelay()) {
			Scanner.lastState = false; // as a dialog leaves it
			s.answer("CMD_OPENTICKET", "\"parms\":{}");
			s.next("OPEN_INPUT_DIALOG");
			s.answer("CMD_CREATE_TICKET", "\"parms\":{\"InputData\":[{\"dbField\":\"sz_title\",\"value\":\"Sign-on refused\"},"
					+ "{\"dbField\":\"sz_text\",\"value\":\"till 1\"}]}");
			s.nextWith("\"Method\":\"Enable\"");
			s.next("INPUT_DIALOG_CLOSE");
			s.idle();
			String ticket = "FROM public.db_offlog WHERE js_log_record::jsonb ->> 'sz_type' = 'TICKET' AND js_log_record::jsonb ->> 'sz_message' = ?";
			try {
				assertEquals("1", SamSession.query("SELECT count(*) " + ticket, "Sign-on refused | till 1"));
			} finally {
				SamSession.update("DELETE " + ticket, "Sign-on refused | till 1");
			}
		}
	}
}
