/*
 * Checks SuspendResume.parse on three receipt barcode layouts against a fixed TODAY, so the date
 * it picks does not depend on the clock. Each code is built here from its fields. The short layout
 * carries an EAN-13 check digit, so those codes are completed with EANManager, and any field
 * change needs the digit worked out again.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Refund, void and resume find a transaction by the barcode its receipt carries (TransactionManager prints it). */
class SuspendResumeTest {

	private static final LocalDate TODAY = LocalDate.of(2026, 12, 17);

	@Test
	void receiptCodeGivesStoreDeviceXactAndDay() {
		// %04d only sets a minimum width, so 123456 keeps all six digits. The last six digits read
		// as year, month and day: 261216 gives 2026-12-16.
		SuspendResume.ReceiptCode rc = SuspendResume.parse(String.format("%05d%05d%04d%s", 12, 3, 123456, "261216"), TODAY);
		assertEquals(12, rc.store);
		assertEquals(3, rc.device);
		assertEquals(123456, rc.xact);
		assertEquals(LocalDate.of(2026, 12, 16), rc.date);
	}

	@Test
	void suspendedReceiptCodeHasNoStore() {
		SuspendResume.ReceiptCode rc = SuspendResume.parse(String.format("67%04d%06d%s", 7, 42, "261217"), TODAY);
		assertTrue(rc.suspended);
		assertNull(rc.store);
		assertEquals(7, rc.device);
		assertEquals(42, rc.xact);
	}

	@Test
	void shortCodeTakesTheLatestDayThatFitsAndNeedsItsCheckDigit() throws Exception {
		// Store 5 and xact 2345 are what the short code keeps of 105 and 12345. Day 32 counted
		// from 1 January 2026 is 1 February.
		String code = "050723456032"; // store 105, device 7, xact 12345, year ending in 6, day 32
		code += new EANManager().getEAN13CheckDigit(code);
		SuspendResume.ReceiptCode rc = SuspendResume.parse(code, TODAY);
		assertTrue(rc.isShort);
		assertEquals(5, rc.store);
		assertEquals(2345, rc.xact);
		assertEquals(LocalDate.of(2026, 2, 1), rc.date);
		assertEquals(LocalDate.of(2017, 2, 1), SuspendResume.parse(sevenAsYear(code), TODAY).date);
		// Adding one to the last digit, mod 10, always changes the check digit, so parse must
		// reject the code with null.
		assertNull(SuspendResume.parse(code.substring(0, 12) + ((code.charAt(12) - '0' + 1) % 10), TODAY));
		assertNull(SuspendResume.parse("12345", TODAY));
	}

	private static String sevenAsYear(String code) throws Exception {
		String body = code.substring(0, 8) + "7" + code.substring(9, 12);
		return body + new EANManager().getEAN13CheckDigit(body);
	}
}
