/*
 * Checks that a drawer Open yields an opened event and then a closed one, and that DisplayAt text
 * reaches the display file named in JhimSession's static setup. The drawer closes by itself
 * because that setup sets the close delay to 300 ms.
 */
package jhim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;

import jwebsocket.ParmVal;

import org.junit.jupiter.api.Test;

/** The cash drawer and the customer display through JHIM's Drawer and Display on their stand-ins (stubs/java). */
class DrawerDisplayTest {

	@Test
	void openedDrawerIsReportedOpenThenClosedWhenTheCashierClosesIt() throws Exception {
		new Drawer("defaultDrawer");
		try (JhimSession s = new JhimSession()) {
			s.send("Drawer", "Open");
			s.next("Drawer", "opened");
			s.next("Drawer", "closed");
			s.send("Drawer", "GetDrawerOpened");
			s.next("Drawer", "closed");
		}
	}

	@Test
	void displayAtWritesTheTextOnTheDisplayRow() throws Exception {
		new Display("defaultLineDisplay", null);
		try (JhimSession s = new JhimSession()) {
			s.send("Display", "DisplayAt", new ParmVal("Row", 1), new ParmVal("Col", 0), new ParmVal("Text", "TOTALE   12,50"));
			Path glass = JhimSession.DIR.resolve("display.txt");
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				// Line index 1 of the file is the second display row. The file may not exist or
				// hold the text yet, so it is polled for 5 s in 50 ms steps, and the row is
				// expected to be padded to 20 characters.
				if (Files.exists(glass) && Files.readAllLines(glass).get(1).startsWith("TOTALE   12,50")) {
					assertEquals(20, Files.readAllLines(glass).get(1).length());
					return;
				}
				Thread.sleep(50);
			}
			fail("display row 2 not written: " + (Files.exists(glass) ? Files.readString(glass) : "no display file"));
		}
	}
}
