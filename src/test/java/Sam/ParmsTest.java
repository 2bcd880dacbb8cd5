/*
 * Checks that loading the SAM settings from the database and applying them to Parms by field name
 * overwrites each reset field with its seeded value.
 */
package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;
import zenvifen.LoadPropFromDb;

/** SamMain's settings load: the SAM rows of db/05_config_sam.sql land in Parms by field name. */
class ParmsTest {

	@Test
	void seededRowsFillParms() {
		// A logger is made only when no earlier test set one.
		if (BaseElvis.logger == null) {
			BaseElvis.logger = new ElvisLogger("TEST");
		}
		// Values unlike the seed's, so the asserts prove the load set them; a failed load leaves
		// these and the asserts fail.
		Parms.web_socket_port = 0;
		Parms.houseKeepingTime = null;
		Parms.useBeacon = true;
		LoadPropFromDb l = new LoadPropFromDb();
		if (l.LoadProperties("sam.properties", "SAM", null, 1, BaseElvis.logger)) {
			l.applyProperties(Parms.class);
		}
		assertEquals(8025, Parms.web_socket_port);
		assertEquals("03:00:00", Parms.houseKeepingTime);
		assertFalse(Parms.useBeacon);
		assertEquals("127.0.0.1", Parms.monitorAddress);
	}
}
