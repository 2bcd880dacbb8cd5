/*
 * Shared part of the stand-ins for the JavaPOS device controls of javapos-controls (not served by any
 * registry here) that are bound to a simulated service of stubs/java: the service an open control holds,
 * the life cycle calls it passes on, and the status events it hands to the registered listeners (a control
 * registers itself as the service's callbacks; the other events are dropped unless a control takes them).
 */
package jpos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ditron.rtf.jpos.services.RtfJposServiceSettings;
import ditron.rtf.jpos.services.RtfService;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

abstract class ServiceControl<S extends RtfService> implements EventCallbacks {
	private S service;
	protected final List<StatusUpdateListener> statusListeners = new CopyOnWriteArrayList<>();

	/** A new simulated service for this kind of device. */
	protected abstract S newService();

	protected S s() throws JposException {
		if (service == null)
			throw new JposException(JposConst.JPOS_E_CLOSED, "control not open");
		return service;
	}

	public void open(String logicalDeviceName) throws JposException {
		if (service != null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "already open");
		S s = newService();
		s.open("logicalName=" + logicalDeviceName, this, new RtfJposServiceSettings());
		service = s;
	}

	public void close() throws JposException {
		s().close();
		service = null;
	}

	public void claim(int timeout) throws JposException { s().claim(timeout); }
	public void setDeviceEnabled(boolean enabled) throws JposException { s().setDeviceEnabled(enabled); }

	@Override
	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		for (StatusUpdateListener l : statusListeners)
			l.statusUpdateOccurred(e);
	}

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
