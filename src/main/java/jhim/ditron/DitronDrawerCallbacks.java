/*
 * Forwards the JavaPOS events a drawer service raises to the DitronDrawer it was built with, using
 * the same one-to-one mapping as DitronCallbacks but accepting only a drawer. The constructor is
 * package-private, so only code in this package can create one.
 */
package jhim.ditron;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class DitronDrawerCallbacks implements  EventCallbacks
{
	private DitronDeviceInterface device;

	DitronDrawerCallbacks(DitronDrawer dw) 
	{
		device = (DitronDeviceInterface)dw;
	}

	public void fireDataEvent(DataEvent e) {
		
		// TODO To be defined
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
		device.directIOOccurred(e);
	}

	public void fireErrorEvent(ErrorEvent e) {
		device.errorOccurred(e);
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		device.outputCompleteOccurred(e);

	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		device.statusUpdateOccurred(e);
	}

	public BaseControl getEventSource() {
		// TODO To be defined
		return null;
	}

}
