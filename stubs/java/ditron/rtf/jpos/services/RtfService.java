/*
 * Shared part of the stand-ins for the RT fiscal printer maker's JavaPOS services (printer, line display,
 * cash drawer; the maker's jar is not served by any registry): the open / claim / enable / close life
 * cycle of a JavaPOS service and the callbacks given to open, which the service fires its events through.
 */
package ditron.rtf.jpos.services;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

public abstract class RtfService implements JposConst {
	protected String connInfo;
	protected EventCallbacks callbacks;
	protected boolean claimed, enabled;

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

	protected void requireEnabled() throws JposException {
		if (!enabled)
			throw new JposException(JPOS_E_DISABLED, "not enabled");
	}
}
