/*
 * Stand-in for the JavaPOS Scanner device control (jpos.Scanner of org.javapos:javapos-controls, which no
 * registry here serves; jhim.Barcode needs it to compile, and uses it when bScannerConfigured is set).
 * No service is behind it: it is itself a simulated scanner. Each line appended to the file named by
 * system property stubs.scanner.file (default /tmp/jhim-scanner.txt) is a label read; while the scanner
 * is enabled with data events on, it becomes ScanDataLabel (type EAN-13, EAN-8 or Code 128 by its
 * form) and a DataEvent goes to the listeners, which switches data events off until re-enabled.
 * Only the members jhim.Barcode calls are here.
 */
package jpos;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.events.DataEvent;
import jpos.events.DataListener;

public class Scanner implements ScannerConst {
	private static final String labels = System.getProperty("stubs.scanner.file", "/tmp/jhim-scanner.txt");

	private final List<DataListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean open, claimed, enabled, dataEventEnabled;
	private byte[] label = new byte[0];
	private int type = SCAN_SDT_UNKNOWN;
	private Thread reader;

	public void open(String logicalDeviceName) throws JposException {
		if (open)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "already open");
		open = true;
		long end = new java.io.File(labels).length(); // labels appended from now on are read
		reader = new Thread(() -> read(end), "scanner");
		reader.setDaemon(true);
		reader.start();
	}

	public void claim(int timeout) throws JposException {
		if (!open)
			throw new JposException(JposConst.JPOS_E_CLOSED, "not open");
		claimed = true;
	}

	public void setDeviceEnabled(boolean on) throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "not claimed");
		enabled = on;
	}

	/** Labels are always given decoded. */
	public void setDecodeData(boolean decode) throws JposException {
	}

	public void setDataEventEnabled(boolean on) throws JposException {
		dataEventEnabled = on;
	}

	public void addDataListener(DataListener l) {
		listeners.add(l);
	}

	public synchronized byte[] getScanDataLabel() throws JposException {
		return label;
	}

	public synchronized int getScanDataType() throws JposException {
		return type;
	}

	public void close() throws JposException {
		open = claimed = enabled = false;
		if (reader != null)
			reader.interrupt();
	}

	/** Follows the labels file from its end; a label read while data events are off is lost, as on a scanner. */
	private void read(long pos) {
		StringBuilder line = new StringBuilder();
		while (open) {
			try (RandomAccessFile f = new RandomAccessFile(labels, "r")) {
				if (f.length() < pos)
					pos = 0;
				f.seek(pos);
				int c;
				while ((c = f.read()) >= 0) {
					pos++;
					if (c != '\n')
						line.append((char) c);
					else if (line.length() > 0) {
						scanned(line.toString().trim());
						line.setLength(0);
					}
				}
			} catch (IOException e) {
				// no labels file yet
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void scanned(String text) {
		if (!enabled || !dataEventEnabled || text.isEmpty())
			return;
		synchronized (this) {
			label = text.getBytes(StandardCharsets.US_ASCII);
			type = text.matches("\\d{13}") ? SCAN_SDT_EAN13 : text.matches("\\d{8}") ? SCAN_SDT_EAN8 : SCAN_SDT_Code128;
		}
		dataEventEnabled = false;
		for (DataListener l : listeners)
			l.dataOccurred(new DataEvent(this, 0));
	}
}
