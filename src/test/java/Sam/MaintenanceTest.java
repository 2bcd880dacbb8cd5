/*
 * Each test signs a manager on, answers a maintenance mask with an InputData array built by field,
 * and checks the outcome. The check is either a cashier's next sale of the barcode or a row count
 * in the database. The tests that change seed prices put them back in a finally block, so later
 * tests and runs see the seed's data again.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Master data kept on the till: an item added through the maintenance mask is sold at its price. */
class MaintenanceTest {

	/**
	 * The added item's barcode; the finally block deletes its price row by this code, so the test
	 * can be run again.
	 */
	private static final String CODE = "8000000000057";

	@Test
	void itemAddedByTheManagerIsSoldAtItsPrice() throws Exception {
		// The outer try makes the cleanup run even when a session or an assertion fails.
		try {
			try (SamSession m = SamSession.signedOn("manager", "manager1")) {
				m.send("MNT_ITEM");
				assertTrue(m.next("SEARCH_DIALOG_OPEN").contains("\"CallbackAction\":\"ADD_RECORD_ITEM\""));
				m.send("ADD_RECORD_ITEM");
				assertTrue(m.next("MAINTENANCE").contains("\"Callbackconfirm\":\"CMD_ITEM_MAINT_OK\""));
				m.answer("CMD_ITEM_MAINT_OK", "{\"InputData\":[" + field("sz_barcode", CODE) + "," + field("sz_code", "1005") + ","
						+ field("sz_default_descr", "Olive oil") + "," + field("n0_price", "199") + "," + field("n0_dept_id", "1") + ","
						+ field("n0_company_id", "1") + "," + field("n0_logo_id", "1") + "," + field("n0_store_id", "") + "]}");
				assertTrue(m.next("INFO_DIALOG_OPEN").contains("congrats.png"), "stored");
			}
			try (SamSession s = SamSession.cashier()) {
				s.gui("LOOKUP", "\"Val\":\"" + CODE + "\"");
				String plu = s.next("PLU");
				// n0_price was sent as 199 and the PLU frame shows it as "1,99": the price is in
				// cents and printed with a decimal comma.
				assertTrue(plu.contains("Olive oil") && plu.contains("\"Price\":\"1,99\""), plu);
			}
		} finally {
			SamSession.update("DELETE FROM elvispos.barcode_price_new WHERE sz_barcode = ?", CODE);
		}
	}

	/** The manager's hot price update sets a barcode's price in the store chosen; a price that is no number changes nothing. */
	@Test
	void hotPriceUpdateSetsTheNextSalesPrice() throws Exception {
		try {
			try (SamSession m = SamSession.signedOn("manager", "manager1")) {
				m.send("HOT_PRICE_UPDATE");
				m.nextWith("\"Callbackconfirm\":\"CMD_HOT_PRICE_UPDATE\""); // the mask hotprice
				m.answer("CMD_HOT_PRICE_UPDATE", price("75"));
				assertTrue(m.next("INFO_DIALOG_OPEN").contains("congrats.png"), "stored");
				// The second answer is refused, so the price a cashier sees afterwards is still
				// the first one stored.
				m.answer("CMD_HOT_PRICE_UPDATE", price("7,5x"));
				assertTrue(m.next("INFO_DIALOG_OPEN").contains("notfound.png"), "refused");
			}
			try (SamSession s = SamSession.cashier()) {
				s.gui("LOOKUP", "\"Val\":\"8000000000019\"");
				String plu = s.next("PLU");
				// The stored "75" shows as 0,75, which proves the refused "7,5x" left it
				// unchanged.
				assertTrue(plu.contains("\"Price\":\"0,75\""), plu);
			}
		} finally {
			// Puts back the seed's price of 50 cents for the barcode that other tests sell.
			SamSession.update("UPDATE elvispos.barcode_price_new SET n0_price = 50 WHERE sz_barcode = '8000000000019'");
		}
	}

	/** The accountability parameters: a save that the database refuses keeps the stored ones; a good one replaces them. */
	@Test
	void accountabilityParametersAreKeptWhenTheirSaveFails() throws Exception {
		String count = "SELECT count(*) FROM system.accountability_parms WHERE n0_store_id = 1";
		try (SamSession m = SamSession.signedOn("manager", "manager1")) {
			m.send("CMD_SET_ACC_PARM");
			m.nextWith("\"Callbackconfirm\":\"CMD_ACC_PARM_MAINT_OK\"");
			m.answer("CMD_ACC_PARM_MAINT_OK", accountParms("2x"));
			assertTrue(m.next("INFO_DIALOG_OPEN").contains("notfound.png"), "refused");
			// The count is 1 both after the refused save and after the good one, so a save
			// replaces the store's row rather than adding one.
			assertEquals("1", SamSession.query(count), "the stored parameters kept");
			m.answer("CMD_ACC_PARM_MAINT_OK", accountParms("23"));
			assertTrue(m.next("INFO_DIALOG_OPEN").contains("congrats.png"), "stored");
			assertEquals("1", SamSession.query(count), "the stored parameters replaced");
		}
	}

	/** The seed's parameters of store 1, with the closing hour given. */
	private static String accountParms(String hour) {
		return "{\"InputData\":[" + field("n0_company_id", "1") + "," + field("n0_logo_id", "1") + "," + field("n0_store_id", "1") + ","
				+ field("n0_mode_id", "1") + "," + field("bl_24h", "0") + "," + field("n0_hour", hour) + "," + field("n0_minutes", "59") + ","
				+ field("bl_auto_id", "0") + "," + field("bl_auto_cd", "0") + "," + field("n2_auto_id_value", "30000") + "]}";
	}

	private static String price(String price) {
		return "{\"InputData\":[" + field("n0_store_id", "1") + "," + field("sz_item_code", "8000000000019") + "," + field("sz_price", price) + "]}";
	}

	private static String field(String name, String value) {
		// Only names starting with n0_ are sent as NUMERIC; n2_auto_id_value, bl_24h and sz_price
		// all go as TEXTFIELD.
		return "{\"dbField\":\"" + name + "\",\"fieldType\":\"" + (name.startsWith("n0_") ? "NUMERIC" : "TEXTFIELD") + "\",\"value\":\"" + value + "\"}";
	}
}
