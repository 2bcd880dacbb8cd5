/*
 * Drives a two-line customer display, either by sending text commands to a fiscal printer through
 * directIO or by writing to a JavaPOS LineDisplay. The chosen path, the LineDisplay, the printer
 * handle and the exclusive client are static, so the static handlers DisplayAt and
 * DisplayDefaultMessage act on whatever the latest constructor set up. Clients reach the display
 * through DisplayAt with JSON requests, which SetExclusiveUse can restrict to one runner.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jpos.FiscalPrinter;
import jpos.JposException;
import jpos.LineDisplay;

public class Display extends PosDevice implements DisplayInterface {
	/**
	 * Shared by every instance and the static handlers; assigned only on the LineDisplay path.
	 */
	static LineDisplay ld;
	/**
	 * Picks the output path for DisplayDefaultMessage and DisplayAt; each construction sets it
	 * again.
	 */
	static boolean isPrintFDisp = false;
	FiscPrinterIF fp = null;
	static FiscalPrinter fpStatic = null;
	boolean isRCHPrintf = false;

	/**
	 * When set, DisplayAt drops requests from every other runner.
	 */
	private static JhimRunner exclusiveClient = null;

	String jposName;

	/**
	 * Volatile so the test-clock thread sees the flag that close() sets.
	 */
	private volatile boolean closed;

	public Display(String szJposName, FiscPrinterIF fp) {
		jposName = szJposName;
		this.fp = fp;
		constructDisplay(szJposName);
	}

	public Display(String szJposName) {
		jposName = szJposName;
		constructDisplay(szJposName);
	}

	// RCH fiscal printers drive the display through directIO; otherwise a JavaPOS LineDisplay is used
	void constructDisplay(String szJposName) {
		if ((fp != null) && (jposName != null) && (jposName.contains("RCH"))) {
			isPrintFDisp = true;
			fpStatic = fp.getFp();
			try {
				DisplayDefaultMessage();
			} catch (JposException e) {
				Jhim.logJposException(e);
			}
			return;
		} else {
			isPrintFDisp = false;

		}

		ld = new LineDisplay();
		if (ld == null)
			return;
		try {
			ld.open(szJposName);
			// A timeout of -1 waits without limit for exclusive access to the device.
			ld.claim(-1);
			ld.setDeviceEnabled(true);
			DisplayDefaultMessage();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}

		// In test mode a background thread rewrites row 0 with the current date and time every 100
		// ms until close() sets the flag.
		if (JhimConfig.testdisp) {
			new Thread() {
				public void run() {
					while (!closed) {

						String txt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss ").format(Calendar.getInstance()
								.getTime());
						try {
							ld.displayTextAt(0, 0, txt, 0);
						} catch (JposException ex) {
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ignore) {
						}
					}
				};
			}.start();
		}

	}

	private static void PrintFDisp(int line, String txt) {

		int i = 0;
		int[] j = new int[1];
		txt = txt.replace('(', '[').replace(')', ']');

		try {
			if ((line == 1) && (txt.length() > 20)) {
				try {
					fpStatic.directIO(i, j, "=D1/(" + (txt.substring(0, 20)) + ")");
					fpStatic.directIO(i, j, "=D2/(" + (txt.substring(20)) + ")");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else
				fpStatic.directIO(i, j, "=D" + line + "/(" + txt + ")");
		} catch (JposException je) {
			Jhim.logJposException(je);
		}
	}

	/**
	 * Missing default lines are written back into the config, so later reads see them too.
	 */
	public static void DisplayDefaultMessage() throws JposException {
		if (Jhim.jhimCfg.getSzCuLineDef1() == null)
			Jhim.jhimCfg.setSzCuLineDef1("BENVENUTI");
		if (Jhim.jhimCfg.getSzCuLineDef2() == null)
			Jhim.jhimCfg.setSzCuLineDef2("CASSA CHIUSA");

		if (isPrintFDisp) {
			PrintFDisp(1, Jhim.jhimCfg.getSzCuLineDef1());
			PrintFDisp(2, Jhim.jhimCfg.getSzCuLineDef2());
		} else {
			if (ld == null)
				return;
			ld.displayTextAt(0, 0, Jhim.jhimCfg.getSzCuLineDef1(), 0);
			ld.displayTextAt(1, 0, Jhim.jhimCfg.getSzCuLineDef2(), 0);
		}
	}

	public static void DisplayAt(JsonRootNode n, JhimRunner tsc) {
		JsonNode jsonParms = n.getNode("parms");

		if (exclusiveClient != null) {
			if (tsc != exclusiveClient) {
				return;
			}
		}

		Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
		int row = Integer.parseInt(jsonParms.getNumberValue("Row"));
		int col = Integer.parseInt(jsonParms.getNumberValue("Col"));
		String txt = jsonParms.getStringValue("Text");
		try {
			if (isPrintFDisp) {
				PrintFDisp(row + 1, txt);
				return;
			} else {
				if (ld == null)
					return;
				ld.displayTextAt(row, col, txt, 0);
			}
		} catch (JposException e) {
			Jhim.logJposException(e);
		}

	}

	/**
	 * The request node is not read; the calling runner simply becomes the only one DisplayAt
	 * accepts.
	 */
	public static void SetExclusiveUse(JsonRootNode n, JhimRunner tsc) {
		exclusiveClient = tsc;
		Jhim.logger.config("Exclusive use of Display 2x20 is active!");
	}

	/**
	 * Returns early when no LineDisplay exists, so the closed flag is only set when one was
	 * opened.
	 */
	@Override
	public void close() {
		if (ld == null)
			return;
		try {
			this.closed = true;
			ld.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}

	}

}
