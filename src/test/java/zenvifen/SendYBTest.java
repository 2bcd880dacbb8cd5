/*
 * Starts YbStandIn once for the class on a free port and connects BaseElvis to it, then checks
 * what SendYB.execute returns against the seeded database. The log record one test stores is
 * deleted after all tests, matched by its exact text.
 */
package zenvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Sam.Plu;

import yb.YbStandIn;

/** SendYB reaches the back end over RMI (the YB stand-in, in this JVM) and gets its answers from the seeded database. */
class SendYBTest {

	/**
	 * SZ_TEST makes the record text unique, so cleanUp deletes only the row this class stored.
	 */
	static final String RECORD = "{\"N0_TERMINAL_NO\":\"1\",\"N0_XACT_NO\":\"987654\",\"SZ_TEST\":\"SendYBTest\"}";

	@BeforeAll
	static void startYb() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			BaseElvis.ybPort = s.getLocalPort();
		}
		YbStandIn.start(BaseElvis.ybPort);
		BaseElvis.connectToYb(null);
	}

	@AfterAll
	static void cleanUp() {
		DbAccessByNick.update("DELETE FROM public.db_offlog WHERE js_log_record = ?", RECORD);
	}

	@Test
	void fastQueryGivesTheFirstValue() {
		assertEquals("Store 1", SendYB.execute(1002, "SELECT sz_description FROM system.store WHERE n0_store_id = 1", null));
	}

	/** A failing query gives its connection back to the pool, so later queries still get one. */
	@Test
	void failingQueriesLeaveThePoolItsConnections() {
		// After eleven failures in a row, each answered with SQL ERROR, the working query that
		// follows must still get a connection.
		for (int i = 0; i < 11; i++)
			assertEquals("SQL ERROR", SendYB.execute(1001, "SELECT * FROM no_such_table", null));
		fastQueryGivesTheFirstValue();
	}

	@Test
	void logRecordIsStoredForItsTerminal() {
		assertEquals("done", SendYB.execute(20000, RECORD, null));
		// n0_client_id is expected to equal the record's N0_TERMINAL_NO of 1.
		assertEquals("[{\"n0_client_id\":1}]",
				DbAccessByNick.queryJson("SELECT n0_client_id FROM public.db_offlog WHERE js_log_record = ?", RECORD));
	}

	@Test
	void itemIsFoundByItsNickStatement() {
		DbAccessByNick dbn = new DbAccessByNick();
		dbn.szNickName = "Plu.NewPriceLookup";
		dbn.paramValuesMap.put("sz_item_ref_no", "8000000000019");
		dbn.paramValuesMap.put("n0_logo_id", 1);
		dbn.paramValuesMap.put("n0_store_number", 1);
		dbn.paramValuesMap.put("dt_date_from", "2026-01-01 10:00:00");
		// The reply is the JSON text of a Plu array, read with the shared gson instance, and only
		// its first row is checked.
		Plu[] plu = BaseElvis.gson.fromJson(SendYB.execute(10001, dbn, null), Plu[].class);
		assertEquals(50, plu[0].price);
		assertEquals("Mineral water 1.5l", plu[0].descr);
	}
}
