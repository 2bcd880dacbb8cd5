/*
 * Stand-in for the RT fiscal printer maker's JavaPOS line-display service
 * (ditron.rtf.jpos.services.RtfLineDisplayService19, in the maker's jar, not served by any registry):
 * the 2 x 20 customer display attached to the printer. The maker's protocol is not known here, so the
 * display is simulated: its two rows are kept in memory and written, after every change, to the file
 * named by system property stubs.display.file (default /tmp/jhim-display.txt), one row per line.
 * It also backs jpos.LineDisplay of stubs/java and the printer's "=D<n>/(text)" display command.
 * Only the members JHIM calls are here (jhim.ditron.DitronDisplay, jpos.LineDisplay).
 */
package ditron.rtf.jpos.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jpos.JposException;

public class RtfLineDisplayService19 extends RtfService {
	static final int ROWS = 2, COLUMNS = 20;
	private static final File glass = new File(System.getProperty("stubs.display.file", "/tmp/jhim-display.txt"));
	private static final char[][] rows = { blank(), blank() };

	/** Writes text from row/column on; what passes the row's end is cut. */
	public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
		requireEnabled();
		show(row, column, data, false);
	}

	/** Command 0 with "=D<n>/(text)": text on row n (1 or 2), the row cleared first. */
	public void directIO(int command, int[] data, Object object) throws JposException {
		requireEnabled();
		String s = object instanceof String ? (String) object : "";
		if (command != 0 || !s.startsWith("=D") || s.indexOf('/') < 0 || s.indexOf('(') < 0 || !s.endsWith(")"))
			throw new JposException(JPOS_E_ILLEGAL, "directIO " + command + " " + object + " not supported");
		show(Integer.parseInt(s.substring(2, s.indexOf('/'))) - 1, 0, s.substring(s.indexOf('(') + 1, s.length() - 1), true);
	}

	static void show(int row, int column, String text, boolean clearRow) throws JposException {
		if (row < 0 || row >= ROWS || column < 0 || column >= COLUMNS)
			throw new JposException(JPOS_E_ILLEGAL, "position " + row + "," + column + " outside the display");
		synchronized (rows) {
			if (clearRow)
				rows[row] = blank();
			for (int i = 0; i < text.length() && column + i < COLUMNS; i++)
				rows[row][column + i] = text.charAt(i);
			try {
				Files.writeString(glass.toPath(), new String(rows[0]) + "\n" + new String(rows[1]) + "\n");
			} catch (IOException e) {
				throw new JposException(JPOS_E_FAILURE, "display file " + glass + " not writable", e);
			}
		}
	}

	private static char[] blank() {
		return " ".repeat(COLUMNS).toCharArray();
	}
}
