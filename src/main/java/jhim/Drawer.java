/*
 * Opens and claims a JavaPOS cash drawer and reports its state to clients as JSON messages built
 * by a runner's jsonFactory. The drawer and its status capability are static, so the static
 * request handlers Open and GetDrawerOpened use the drawer from the latest constructor. Driver
 * status events arrive in statusUpdateOccurred, which pushes "opened" or "closed" to
 * jLock.lastClient and, on close, can reset the customer display through Display.DisplayAt.
 */
package jhim;

import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import jwebsocket.ParmVal;

public class Drawer extends PosDevice implements StatusUpdateListener, CashDrawerConst, DrawerInterface {
	static CashDrawer cd;
	/**
	 * False when the driver cannot report drawer state; Open then sends "noStatus" because no
	 * status events should be expected.
	 */
	static boolean canGetStatus;

	public Drawer(String szJposName) {
		cd = new CashDrawer();
		if (cd == null)
			return;
		try {
			cd.open(szJposName);
			cd.claim(-1);
			cd.setDeviceEnabled(true);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		try {
			canGetStatus = cd.getCapStatus();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		// Registered last so events go to statusUpdateOccurred only after the device is enabled.
		cd.addStatusUpdateListener(this);
	}

	/**
	 * Without a drawer, the caller gets "closed" after a one-second pause; if openDrawer fails it
	 * gets "closed" at once. After a successful open, "opened" and "closed" arrive later from
	 * status events, while "noStatus" goes to the active client rather than the caller.
	 */
	public static void Open(JsonRootNode n, JhimRunner tsc) {
		Jhim.logger.info(tsc.getId(n) + ">" + tsc.getObj(n) + "." + tsc.getMethod(n));
		if (cd == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, null);
			Jhim.logger.info(jsonString);
			tsc.sendData(jsonString);
			return;
		}

		try {
			cd.openDrawer();
		} catch (JposException e) {
			Jhim.logJposException(e);
			String jsonString = tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, null);
			Jhim.logger.info(jsonString);
			tsc.sendData(jsonString);
			return;
		}

		if (!canGetStatus) {
			String jsonString = tsc.jsonFactory
					.Build("JHIM", "SAM", "NONE", "Drawer", "noStatus", 0, null);
			Jhim.logger.info(jsonString);
			if (jLock.getActiveClient() != null)
				jLock.getActiveClient().sendData(jsonString);
		}

	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent se) {
		JhimRunner t = jLock.lastClient;
		if (se.getStatus() == 0) {
			if (t != null) {
				String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
				int prtState;
				FiscPrinterIF fp = null;
				try {
					Jhim tmpJhim = Jhim.getJhim();
					fp = tmpJhim.fp;
				} catch (Exception ex) {
					Jhim.logger.logException(ex);
				}
				try { // May throw if no FP is present
					prtState = fp.getPrinterState();
				} catch (Exception e) {
					// Treating a missing printer as state 1 means the welcome text is still shown
					// when no printer answers.
					prtState = 1;
				}

				// Show the welcome text only when the printer is in state 4 or 1
				if (Jhim.jhimCfg.isCuLineDisplayConfigured()
						&& ((prtState == 4) || (prtState == 1))) {
					JsonObjectNodeBuilder parm = t.jsonFactory.BuildParms(
							new ParmVal("Row", 1),
							new ParmVal("Col", 1),
							new ParmVal("Text", "  *** BENVENUTI ***                    "));
					JsonRootNode json = JsonNodeBuilders.anObjectBuilder()
							.withField("Source", JsonNodeBuilders.aStringBuilder("SAM"))
							.withField("Destination", JsonNodeBuilders.aStringBuilder("JHIM"))
							.withField("Command", JsonNodeBuilders.aStringBuilder("NONE"))
							.withField("Object", JsonNodeBuilders.aStringBuilder("Display"))
							.withField("Method", JsonNodeBuilders.aStringBuilder("DisplayAt"))
							.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(0)))
							.withField("parms", parm).build();
					// Passing t as the runner means an exclusive client set on Display can block
					// this update.
					Display.DisplayAt(json, t);
				}
			} else {
				Jhim.logger.severe("MISSING LAST CLIENT! Drawer CLOSED event NOT sent!");
			}

		} else if (se.getStatus() == 1) {
			if (t != null) {
				String jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "opened", 0, null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
			}
		}
	}

	public static void GetDrawerOpened(JsonRootNode n, JhimRunner tsc) {
		// The reply goes to jLock.lastClient, not to the requesting runner tsc.
		JhimRunner t = jLock.lastClient;
		boolean isDrawerOpened = false;
		if (cd == null) { // Se per qualche motivo non riesco ad accedere al
							// drawer faccio finta che sia chiuso
			isDrawerOpened = false;
		} else {
			try {
				isDrawerOpened = cd.getDrawerOpened();
			} catch (JposException e) {
				Jhim.logger.warning("Error getting cash drawer status from driver. Assume CLOSED!!!");
				isDrawerOpened = false;
			}

		}

		String jsonString;
		if (isDrawerOpened)
			jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "opened", 0, null);
		else
			jsonString = t.jsonFactory.Build("JHIM", "SAM", "NONE", "Drawer", "closed", 0, null);

		Jhim.logger.info(jsonString);
		t.sendData(jsonString);

	}

	@Override
	public void close() {
		if (cd == null)
			return;
		try {
			cd.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}

	}

}
