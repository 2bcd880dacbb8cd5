package jhim;

import argo.jdom.JsonRootNode;

import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;

import jwebsocket.ParmVal;

/**
 * The JavaPOS scanner. Each label goes to SAM as ScannerEvent.barcode {Data, Type} (to the client
 * that asked for exclusive use, else to the lock holder or the last one).
 */
public class Barcode implements DataListener {

	private static Scanner sc;
	private static JhimRunner exclusiveClient = null;

	public Barcode(String szJposName) {
		sc = new Scanner();
		try {
			sc.open(szJposName);
			sc.claim(JhimConfig.claimTimeout);
			sc.addDataListener(this);
			sc.setDecodeData(true);
			sc.setDeviceEnabled(true);
			sc.setDataEventEnabled(true);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	@Override
	public void dataOccurred(DataEvent e) {
		try {
			String data = new String(sc.getScanDataLabel());
			int type = sc.getScanDataType();
			JhimRunner t = exclusiveClient != null && exclusiveClient.isAlive() ? exclusiveClient : jLock.getActiveClient(); // unless its link has closed
			if (t == null)
				t = jLock.lastClient;
			if (t != null)
				t.sendData(t.jsonFactory.Build("JHIM", "SAM", "NONE", "ScannerEvent", "barcode", 0,
						t.jsonFactory.BuildParms(new ParmVal("Data", data), new ParmVal("Type", Integer.toString(type)))));
			else
				Jhim.logger.warning("Barcode " + data + " dropped: no client");
			sc.setDataEventEnabled(true);
		} catch (JposException ex) {
			Jhim.logJposException(ex);
		}
	}

	/**
	 * Barcode.Enable {val}: switches reading on or off.
	 */
	public static void Enable(JsonRootNode n, JhimRunner tsc) {
		boolean en = n.getNode("parms").getBooleanValue("val");
		try {
			sc.setDeviceEnabled(en);
			if (en)
				sc.setDataEventEnabled(true);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void SetExclusiveUse(JsonRootNode n, JhimRunner tsc) {
		exclusiveClient = tsc;
		Jhim.logger.config("Exclusive use of the scanner is active!");
	}

	public void close() {
		try {
			sc.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}
	}
}
