/*
 * Inserts two scheduler rows for owner SCHEDTEST that name this class and its static tick. One row
 * is due a minute ago and the other in an hour, and both are removed after each test. runDueTasks
 * is expected to run the due row once, mark it processed and leave the other untouched.
 */
package zenvifen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Sam.SamMain;

import dbconnpool.DBConnectionPool;

/** The scheduler runs the row that is due, once, and leaves the one that is not. */
class SchedulerTest {

	static int ticks = 0;

	public static void tick() {
		ticks++;
	}

	@BeforeEach
	void setUp() {
		if (BaseElvis.logger == null) {
			BaseElvis.logger = new ElvisLogger("TEST");
		}
		if (SamMain.pgPool == null) {
			SamMain.pgPool = new DBConnectionPool();
		}
		ticks = 0;
		String insert = "INSERT INTO system.scheduler (n0_device_id, sz_description, sz_class_name, sz_method_name, dt_next_run, sz_interval, sz_task_owner, bl_processed) "
				+ "VALUES (0, ?, 'zenvifen.SchedulerTest', 'tick', now() + CAST(? AS interval), ?, 'SCHEDTEST', 0)";
		// The offset is cast to an interval in SQL, so -1 minute puts dt_next_run in the past by
		// the database clock.
		DbAccessByNick.update(insert, "due", "-1 minute", "");
		DbAccessByNick.update(insert, "later", "1 hour", "");
	}

	@AfterEach
	void tearDown() {
		DbAccessByNick.update("DELETE FROM system.scheduler WHERE sz_task_owner = ?", "SCHEDTEST");
	}

	@Test
	void runsOnlyTheDueRow() {
		Scheduler s = new Scheduler("SCHEDTEST,OTHER");
		assertEquals(1, s.runDueTasks());
		assertEquals(1, ticks);
		// The second pass finds nothing due, because the first pass set bl_processed of the due
		// row to 1.
		assertEquals(0, s.runDueTasks());
		assertEquals(1, ticks);
		assertEquals("[{\"sz_description\":\"due\",\"bl_processed\":1},{\"sz_description\":\"later\",\"bl_processed\":0}]",
				DbAccessByNick.queryJson("SELECT sz_description, bl_processed FROM system.scheduler WHERE sz_task_owner = ? ORDER BY sz_description",
						"SCHEDTEST"));
	}
}
