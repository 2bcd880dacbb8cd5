/*
 * Stand-in for the JavaPOS LineDisplay device control (jpos.LineDisplay of org.javapos:javapos-controls,
 * which no registry here serves). A real control finds its service through jpos.xml; this one binds every
 * logical name to the simulated 2 x 20 customer display of stubs/java
 * (ditron.rtf.jpos.services.RtfLineDisplayService19, which shows its rows in /tmp/jhim-display.txt).
 * A line display fires no events. Only the members jhim.Display calls are here.
 */
package jpos;

import ditron.rtf.jpos.services.RtfLineDisplayService19;

public class LineDisplay extends ServiceControl<RtfLineDisplayService19> {

	@Override
	protected RtfLineDisplayService19 newService() {
		return new RtfLineDisplayService19();
	}

	public void displayTextAt(int row, int column, String data, int attribute) throws JposException { s().displayTextAt(row, column, data, attribute); }
}
