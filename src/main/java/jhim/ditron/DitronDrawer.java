/*
 * Operates a cash drawer attached through the printer's connection and reports its state to
 * clients as JSON messages for the Drawer object. The constructor opens the shared drawer service
 * with a DitronCallbacks sink that points back at this instance, so drawer status events arrive in
 * statusUpdateOccurred. Open and the static GetDrawerOpened answer client requests. The cached
 * drawerOpen flag is set by Open and by status events, while the static query asks the device
 * directly. Status-change messages go to the last client granted the lock, not to the client that
 * opened the drawer.
 */
package jhim.ditron;

import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;

import ditron.rtf.jpos.services.RtfCashDrawerService19;

import jhim.Display;
import jhim.DrawerInterface;
import jhim.FiscPrinterIF;
import jhim.Jhim;
import jhim.JhimRunner;
import jhim.PosDevice;
import jhim.jLock;

import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

import jwebsocket.ParmVal;

public class DitronDrawer extends PosDevice implements  StatusUpdateListener, CashDrawerConst, DrawerInterface, DitronDeviceInterface
{
	/**
	 * Static, so all instances and the static request handlers share the service from the latest
	 * construction.
	 */
	static RtfCashDrawerService19 cashDrawerService;
	/**
	 * Whether the device can report drawer status; it stays unchanged if the capability query
	 * fails.
	 */
	static boolean canGetStatus;
	/**
	 * Cached open state, updated by Open and by status events; reading it never queries the
	 * device.
	 */
	static boolean drawerOpen = false;
	static EventCallbacks callbacks = null;

	public DitronDrawer(String szJposName)
	{
		cashDrawerService = new RtfCashDrawerService19();
		if (cashDrawerService == null) return;

		try
		{
			// The callback sink has to exist before open, because the service delivers its events
			// through it.
			callbacks = new DitronCallbacks(this);

			cashDrawerService.open(
					DitronPrinter.getConnInfo(),
					callbacks, DitronPrinter.settings);

			cashDrawerService.claim(-1);
			cashDrawerService.setDeviceEnabled(true);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}

		// Queried even when opening failed; in that case the error is logged and canGetStatus
		// keeps its previous value.
		try {
			canGetStatus = cashDrawerService.getCapStatus();
		}  catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void Open(JsonRootNode n, JhimRunner tsc)
	{
		Jhim.logger.info(tsc.getId(n)+">"+tsc.getObj(n)+"."+tsc.getMethod(n));
		// With no service, the request waits one second and then reports the drawer as closed.
		if (cashDrawerService == null) { // Caso in cui porta scollegata
			try { Thread.sleep(1000); } catch (InterruptedException e) {
				e.printStackTrace();
			}
			String jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","Drawer","closed",0,(JsonObjectNodeBuilder) null);
			Jhim.logger.info(jsonString);
			tsc.sendData(jsonString);
			return;
		}
		try
		{

			cashDrawerService.openDrawer();
		} catch (JposException e) {
			// A failed open is also reported to the requester as closed, and drawerOpen is left
			// unchanged.
			Jhim.logJposException(e);
			String jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","Drawer","closed",0,(JsonObjectNodeBuilder) null);
			Jhim.logger.info(jsonString);
			tsc.sendData(jsonString);
			return;
		}
		// Set as soon as the command succeeds, before any status event confirms it.
		drawerOpen = true;

		// Without status capability, noStatus goes to the current lock owner, who is not
		// necessarily the requester. When the device can report status, nothing is sent here, and
		// the state is reported later by statusUpdateOccurred.
		if (!canGetStatus)	
		{
			String jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","Drawer","noStatus",0,(JsonObjectNodeBuilder)null);
			Jhim.logger.info(jsonString);
			if (jLock.getActiveClient() != null) 
				jLock.getActiveClient().sendData(jsonString);
		}		
	}

	@Override
	public void statusUpdateOccurred(StatusUpdateEvent evt)
	{
		// Replies go to the last client granted the lock, which is null if no lock has been
		// granted yet.
		JhimRunner t = jLock.lastClient;
		// Status 0 and 1 are the JavaPOS drawer-closed and drawer-open codes.
		if (evt.getStatus()==0) //cassa chiusa
		{
			FiscPrinterIF fp = null;

			drawerOpen = false;

			try {  
				Jhim tmpJhim = Jhim.getJhim();
				fp = tmpJhim.getFp();
			} catch (Exception e1) {
				Jhim.logger.logException(e1);
			}

			int prtState;
			try {
				// If the fiscal printer could not be obtained, fp stays null; the resulting
				// exception, like any other failure here, falls back to state 1.
				prtState = fp.getPrinterState();
			} catch (Exception e) {
				prtState = 1;
			}
			

			if (Jhim.jhimCfg.isCuLineDisplayConfigured() && t != null) //display attivo	
			{							
				// Only printer states 1 and 4 lead to the welcome text; other states leave the
				// display as it is.
				if ( (prtState == 1) 
						|| (prtState == 4 ) )
				{	

					// The request is built in the same shape a client would send, so it can go
					// through the ordinary Display.DisplayAt handler on behalf of t.
					JsonObjectNodeBuilder parm = t.jsonFactory.BuildParms
					(
							new ParmVal("Row", 1),
							new ParmVal("Col",	1),
							new ParmVal("Text","  *** BENVENUTI ***                    ")		
					); 	
					JsonObjectNodeBuilder builder = JsonNodeBuilders.anObjectBuilder()
							.withField("Source", JsonNodeBuilders.aStringBuilder("SAM"))
							.withField("Destination", JsonNodeBuilders.aStringBuilder("JHIM"))
							.withField("Command", JsonNodeBuilders.aStringBuilder("NONE"))
							.withField("Object", JsonNodeBuilders.aStringBuilder("Display"))
							.withField("Method", JsonNodeBuilders.aStringBuilder("DisplayAt"))
							.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(0)))
							.withField("parms", parm);
					JsonRootNode json = builder.build();
					Display.DisplayAt(json, t);
				}					

			}	
			// The closed message is sent whether or not the display was updated.
			if (t != null)
			{	
				drawerOpen = false;
				String jsonString = t.jsonFactory.Build("JHIM","SAM","NONE","Drawer","closed",0,(JsonObjectNodeBuilder)null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
			}
		} 
		else if (evt.getStatus()==1) 
		{
			drawerOpen = true;
			if (t != null)
			{	
				String jsonString = t.jsonFactory.Build("JHIM","SAM","NONE","Drawer","opened",0,(JsonObjectNodeBuilder)null);
				Jhim.logger.info(jsonString);
				t.sendData(jsonString);
			}
		}
	}

	@Override
	public void close() {
		if (cashDrawerService == null) return;
		try { 
			cashDrawerService.close();
		} catch (JposException e) {//errors on close are only logged
			Jhim.logger.logException(e);
		}
	}

	/**
	 * Returns the cached flag without asking the device.
	 */
	@Override
	public boolean GetDrawerOpened() {
		return drawerOpen;
	}

	//richiede se la cassa è aperta o chiusa

	public static void GetDrawerOpened(JsonRootNode n, JhimRunner tsc) 
	{
		JhimRunner t = jLock.lastClient;
		boolean isDrawerOpened = false;
		// Unlike the instance method, this asks the driver. A missing service or a driver error
		// both count as closed, and the answer goes to the requester, not the lock owner.
		if (cashDrawerService == null) 
			isDrawerOpened = false; // Caso in cui porta scollegata
		else {
			try {
				isDrawerOpened = 
						cashDrawerService.getDrawerOpened();
			} catch (JposException e1) {
				Jhim.logger.warning("Error getting cash drawer status from driver. Assume CLOSED!!!");
				isDrawerOpened = false;
			}
		}
		String jsonString;
		if(isDrawerOpened) 
			jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","Drawer","opened",0,(JsonObjectNodeBuilder)null);
		else 
			jsonString = tsc.jsonFactory.Build("JHIM","SAM","NONE","Drawer","closed",0,(JsonObjectNodeBuilder)null);
		Jhim.logger.info(jsonString);
		tsc.sendData(jsonString);
	}


	@Override
	public void outputCompleteOccurred(OutputCompleteEvent e) {
		// TODO To be defined
		throw new UnsupportedOperationException("Unimplemented method 'outputCompleteOccurred'");
	}

	@Override
	public void errorOccurred(ErrorEvent e) {
		// TODO To be defined
		throw new UnsupportedOperationException("Unimplemented method 'errorOccurred'");
	}

	@Override
	public void directIOOccurred(DirectIOEvent e) {
		// TODO To be defined
		throw new UnsupportedOperationException("Unimplemented method 'directIOOccurred'");
	}
}
