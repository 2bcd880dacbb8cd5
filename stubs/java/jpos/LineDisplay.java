/*
 * Stand-in for the JavaPOS LineDisplay device control (jpos.LineDisplay of org.javapos:javapos-controls,
 * which no registry here serves). A real control finds its service through jpos.xml; this one binds every
 * logical name to the simulated 2 x 20 customer display of stubs/java
 * (ditron.rtf.jpos.services.RtfLineDisplayService19, which shows its rows in /tmp/jhim-display.txt).
 * A line display fires no events. Only the members jhim.Display calls are here.
 */
package jpos;

import ditron.rtf.jpos.services.RtfJposServiceSettings;
import ditron.rtf.jpos.services.RtfLineDisplayService19;

public class LineDisplay {
	private RtfLineDisplayService19 service;

	private RtfLineDisplayService19 s() throws JposException {
		if (service == null)
			throw new JposException(JposConst.JPOS_E_CLOSED, "control not open");
		return service;
	}

	public void open(String logicalDeviceName) throws JposException {
		if (service != null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "already open");
		RtfLineDisplayService19 s = new RtfLineDisplayService19();
		s.open("logicalName=" + logicalDeviceName, null, new RtfJposServiceSettings());
		service = s;
	}

	public void close() throws JposException {
		s().close();
		service = null;
	}

	public void claim(int timeout) throws JposException { s().claim(timeout); }
	public void setDeviceEnabled(boolean enabled) throws JposException { s().setDeviceEnabled(enabled); }
	public void displayTextAt(int row, int column, String data, int attribute) throws JposException { s().displayTextAt(row, column, data, attribute); }
}
