/*
 * Stand-in for the JavaPOS CashDrawer device control (jpos.CashDrawer of org.javapos:javapos-controls,
 * which no registry here serves). A real control finds its service through jpos.xml; this one binds every
 * logical name to the simulated drawer of stubs/java (ditron.rtf.jpos.services.RtfCashDrawerService19:
 * StatusUpdateEvent 1 on openDrawer(), 0 when the cashier closes it a little later) and hands the events
 * to the registered listeners. Only the members jhim.Drawer calls are here.
 */
package jpos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ditron.rtf.jpos.services.RtfCashDrawerService19;
import ditron.rtf.jpos.services.RtfJposServiceSettings;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

public class CashDrawer implements EventCallbacks {
	private RtfCashDrawerService19 service;
	private final List<StatusUpdateListener> statusListeners = new CopyOnWriteArrayList<>();

	private RtfCashDrawerService19 s() throws JposException {
		if (service == null)
			throw new JposException(JposConst.JPOS_E_CLOSED, "control not open");
		return service;
	}

	public void open(String logicalDeviceName) throws JposException {
		if (service != null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "already open");
		RtfCashDrawerService19 s = new RtfCashDrawerService19();
		s.open("logicalName=" + logicalDeviceName, this, new RtfJposServiceSettings());
		service = s;
	}

	public void close() throws JposException {
		s().close();
		service = null;
	}

	public void claim(int timeout) throws JposException { s().claim(timeout); }
	public void setDeviceEnabled(boolean enabled) throws JposException { s().setDeviceEnabled(enabled); }
	public boolean getCapStatus() throws JposException { return s().getCapStatus(); }
	public void openDrawer() throws JposException { s().openDrawer(); }
	public boolean getDrawerOpened() throws JposException { return s().getDrawerOpened(); }

	public void addStatusUpdateListener(StatusUpdateListener l) {
		statusListeners.add(l);
	}

	@Override
	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		for (StatusUpdateListener l : statusListeners)
			l.statusUpdateOccurred(e);
	}

	/** A drawer fires status updates only. */
	@Override
	public void fireDataEvent(DataEvent e) {
	}

	@Override
	public void fireDirectIOEvent(DirectIOEvent e) {
	}

	@Override
	public void fireErrorEvent(ErrorEvent e) {
	}

	@Override
	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
	}

	@Override
	public BaseControl getEventSource() {
		return null;
	}
}
