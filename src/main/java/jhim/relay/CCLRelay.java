/*
 * Drives the lamp through three static calls that share one port: init opens it once, setState
 * writes each state while it is open, and terminate closes it and clears it so a later init opens
 * it again. States given before init succeeds, or after terminate, are dropped without notice.
 */
package jhim.relay;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;

import java.nio.charset.StandardCharsets;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Status lamp on a serial line (szRelayName "CCL"): each state goes out as its name and CR, e.g.
 * "BUSY\r". The port comes from key "path" of ccl-relay.properties (application JHIM), 9600 8N1.
 */
public class CCLRelay {

	private static SerialPort serialPort = null;

	public static void init() {
		if (serialPort != null && serialPort.isOpened())
			return;
		// Used when the properties cannot be loaded or hold no non-null "path"; with several such
		// keys the last one wins.
		String path = "/dev/ttyUSB0";
		LoadPropFromDb lp = new LoadPropFromDb();
		if (lp.LoadProproperties("ccl-relay.properties", "JHIM", null, BaseElvis.logger)) {
			for (int i = 0; i < lp.properties.length; i++)
				if ("path".equals(lp.properties[i].sz_property_key) && lp.properties[i].sz_value != null)
					path = lp.properties[i].sz_value;
		}
		try {
			// The port is kept even when opening fails, so isOpened stays false and the next init
			// tries again.
			serialPort = new SerialPort(path);
			serialPort.openPort();
			serialPort.setParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			BaseElvis.logger.info("[Relay] CCL lamp opened on " + path);
		} catch (SerialPortException ex) {
			BaseElvis.logger.logException(ex);
		}
	}

	public static synchronized void setState(String state) {
		if (serialPort == null || !serialPort.isOpened())
			return;
		try {
			serialPort.writeBytes((state + "\r").getBytes(StandardCharsets.US_ASCII));
		} catch (SerialPortException ex) {
			BaseElvis.logger.logException(ex);
		}
	}

	public static void terminate() {
		if (serialPort == null)
			return;
		try {
			serialPort.closePort();
		} catch (SerialPortException ex) {
			BaseElvis.logger.logException(ex);
		}
		serialPort = null;
		BaseElvis.logger.info("[Relay] CCL lamp closed!");
	}
}
