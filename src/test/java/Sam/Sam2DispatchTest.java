package Sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * One session driven as the GUI drives it, through its own queue and dispatch: the seeded cashier signs
 * on, then a LOOKUP of a seeded barcode must add a cart line and send the item to the GUI (PLU).
 * Needs the database of db/create.sh; the back end is the YB stand-in on it.
 */
class Sam2DispatchTest {

	@Test
	void lookupOfSeededItemAddsCartLineAndSendsItToTheGui() throws Exception {
		try (SamSession s = SamSession.cashier()) {
			s.gui("LOOKUP", "\"Val\":\"8000000000019\"");
			assertTrue(s.next("PLU").contains("Mineral water"), "item sent to the GUI");
			assertEquals(1, s.sam.T_Manager.getItemLines());
			assertEquals(50, s.sam.T_Manager.pluArray[0].price);
		}
	}
}
