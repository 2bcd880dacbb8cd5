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
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class RtfCashDrawerService19 implements CashDrawerConst, JposConst {
	private static final long CLOSE_MS = Long.getLong("stubs.drawer.closeMs", 2000);

	private String connInfo;
	private EventCallbacks callbacks;
	private boolean claimed, enabled;
	private volatile boolean opened;

	public void open(String connInfo, EventCallbacks callbacks, RtfJposServiceSettings settings) throws JposException {
		if (this.connInfo != null)
			throw new JposException(JPOS_E_ILLEGAL, "already open");
		this.connInfo = connInfo;
		this.callbacks = callbacks;
	}

	public void claim(int timeout) throws JposException {
		if (connInfo == null)
			throw new JposException(JPOS_E_CLOSED, "not open");
		claimed = true;
	}

	public void setDeviceEnabled(boolean on) throws JposException {
		if (!claimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "not claimed");
		enabled = on;
	}

	public void close() throws JposException {
		if (connInfo == null)
			throw new JposException(JPOS_E_CLOSED, "not open");
		connInfo = null;
		claimed = enabled = false;
	}

	public boolean getCapStatus() throws JposException {
		return true;
	}

	public boolean getDrawerOpened() throws JposException {
		if (!enabled)
			throw new JposException(JPOS_E_DISABLED, "not enabled");
		return opened;
	}

	/** Opens the drawer (no effect on one already open) and lets the cashier close it later. */
	public void openDrawer() throws JposException {
		if (!enabled)
			throw new JposException(JPOS_E_DISABLED, "not enabled");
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
