/*
 * Stand-in for the JavaPOS CashDrawer device control (jpos.CashDrawer of org.javapos:javapos-controls,
 * which no registry here serves). A real control finds its service through jpos.xml; this one binds every
 * logical name to the simulated drawer of stubs/java (ditron.rtf.jpos.services.RtfCashDrawerService19:
 * StatusUpdateEvent 1 on openDrawer(), 0 when the cashier closes it a little later) and hands the events
 * to the registered listeners. Only the members jhim.Drawer calls are here.
 */
package jpos;

import ditron.rtf.jpos.services.RtfCashDrawerService19;
import jpos.events.StatusUpdateListener;

public class CashDrawer extends ServiceControl<RtfCashDrawerService19> {

	@Override
	protected RtfCashDrawerService19 newService() {
		return new RtfCashDrawerService19();
	}

	public boolean getCapStatus() throws JposException { return s().getCapStatus(); }
	public void openDrawer() throws JposException { s().openDrawer(); }
	public boolean getDrawerOpened() throws JposException { return s().getDrawerOpened(); }

	public void addStatusUpdateListener(StatusUpdateListener l) {
		statusListeners.add(l);
	}
}
