/*
 * Stand-in for the RT fiscal printer maker's JavaPOS cash-drawer service
 * (ditron.rtf.jpos.services.RtfCashDrawerService19, in the maker's jar, not served by any registry):
 * the drawer attached to the printer. The maker's protocol is not known here, so the drawer is
 * simulated: openDrawer() opens it and fires StatusUpdateEvent 1 (CASH_SUE_DRAWEROPEN); the cashier
 * closes it again after system property stubs.drawer.closeMs milliseconds (default 2000), which fires
 * StatusUpdateEvent 0 (CASH_SUE_DRAWERCLOSED). It also backs jpos.CashDrawer of stubs/java.
 * Only the members JHIM calls are here (jhim.ditron.DitronDrawer, jpos.CashDrawer).
 */
package ditron.rtf.jpos.services;

import jpos.CashDrawerConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class RtfCashDrawerService19 extends RtfService implements CashDrawerConst {
	private static final long CLOSE_MS = Long.getLong("stubs.drawer.closeMs", 2000);

	private volatile boolean opened;

	public boolean getCapStatus() throws JposException {
		return true;
	}

	public boolean getDrawerOpened() throws JposException {
		requireEnabled();
		return opened;
	}

	/** Opens the drawer (no effect on one already open) and lets the cashier close it later. */
	public void openDrawer() throws JposException {
		requireEnabled();
		if (opened)
			return;
		opened = true;
		EventCallbacks cb = callbacks;
		ServiceEvents.fire(() -> cb.fireStatusUpdateEvent(new StatusUpdateEvent(this, CASH_SUE_DRAWEROPEN)));
		ServiceEvents.later(CLOSE_MS, () -> {
			opened = false;
			cb.fireStatusUpdateEvent(new StatusUpdateEvent(this, CASH_SUE_DRAWERCLOSED));
		});
	}
}
