/*
 * Receives the JavaPOS events forwarded by the callback adapters, and adds a query for the
 * device's drawer-open flag.
 */
package jhim.ditron;

import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public interface DitronDeviceInterface 
{
	public void statusUpdateOccurred(StatusUpdateEvent evt);
	public void outputCompleteOccurred(OutputCompleteEvent e);
	public void errorOccurred(ErrorEvent e);
	public void directIOOccurred(DirectIOEvent e);
	public boolean GetDrawerOpened();
	
}
