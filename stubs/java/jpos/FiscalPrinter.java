/*
 * Stand-in for the JavaPOS FiscalPrinter device control (jpos.FiscalPrinter of org.javapos:javapos-controls,
 * which no registry here serves). A real control finds its service through jpos.xml; this one binds every
 * logical name to the simulated fiscal printer of stubs/java (ditron.rtf.jpos.services.RtfFiscalPrinterService19,
 * which keeps the fiscal memory and the journal), and hands its events to the registered listeners.
 * JavaPOS currency amounts (four implied decimals) are passed on in cents, the unit of that printer, whose
 * getData amounts come back with getAmountDecimalPlaces (2) decimals.
 * Only the members JHIM calls are here (jhim.Printer, jhim.Display, jhim.ditron.DitronPrinter).
 */
package jpos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ditron.rtf.jpos.services.RtfFiscalPrinterService19;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateListener;

/**
 * Every call is passed through s(), which throws JPOS_E_CLOSED until open() has bound a service,
 * and events the service fires come back through the listener lists kept here and in
 * ServiceControl.
 */
public class FiscalPrinter extends ServiceControl<RtfFiscalPrinterService19> {
	/**
	 * Unlike the public control, which hands its four-decimal currency amounts to the service as
	 * they are, this stub divides each by 100 with long division, which truncates toward zero:
	 * 12345 (1.2345) reaches the service as 123, and 99 as 0.
	 */
	private static final long CENT = 100;

	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
	private final List<OutputCompleteListener> outputListeners = new CopyOnWriteArrayList<>();

	@Override
	protected RtfFiscalPrinterService19 newService() {
		return new RtfFiscalPrinterService19();
	}
	public int getCapPowerReporting() throws JposException { return s().getCapPowerReporting(); }
	public void setPowerNotify(int notify) throws JposException { s().setPowerNotify(notify); }
	public int getAmountDecimalPlaces() throws JposException { return s().getAmountDecimalPlaces(); }
	public int getDescriptionLength() throws JposException { return s().getDescriptionLength(); }
	public int getMessageLength() throws JposException { return s().getMessageLength(); }
	public String getPhysicalDeviceName() throws JposException { return s().getPhysicalDeviceName(); }
	public String getPhysicalDeviceDescription() throws JposException { return s().getPhysicalDeviceDescription(); }
	public int getPrinterState() throws JposException { return s().getPrinterState(); }
	public boolean getDayOpened() throws JposException { return s().getDayOpened(); }
	public boolean getCoverOpen() throws JposException { return s().getCoverOpen(); }
	public boolean getRecEmpty() throws JposException { return s().getRecEmpty(); }
	public boolean getRecNearEnd() throws JposException { return s().getRecNearEnd(); }
	public boolean getTrainingModeActive() throws JposException { return s().getTrainingModeActive(); }
	public void resetPrinter() throws JposException { s().resetPrinter(); }
	public void getData(int dataItem, int[] optArgs, String[] data) throws JposException { s().getData(dataItem, optArgs, data); }
	public void setDateType(int type) throws JposException { s().setDateType(type); }
	public void getDate(String[] date) throws JposException { s().getDate(date); }
	public void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException { s().setHeaderLine(lineNumber, text, doubleWidth); }
	public void directIO(int command, int[] data, Object object) throws JposException { s().directIO(command, data, object); }

	public void beginFiscalReceipt(boolean printHeader) throws JposException { s().beginFiscalReceipt(printHeader); }
	public void setAdditionalHeader(String text) throws JposException { s().setAdditionalHeader(text); }
	public void setPreLine(String text) throws JposException { s().setPreLine(text); }
	public void setPostLine(String text) throws JposException { s().setPostLine(text); }
	public void printRecMessage(String message) throws JposException { s().printRecMessage(message); }
	public void printRecVoid(String description) throws JposException { s().printRecVoid(description); }
	public void endFiscalReceipt(boolean printHeader) throws JposException { s().endFiscalReceipt(printHeader); }
	public void beginNonFiscal() throws JposException { s().beginNonFiscal(); }
	public void printNormal(int station, String data) throws JposException { s().printNormal(station, data); }
	public void endNonFiscal() throws JposException { s().endNonFiscal(); }
	public void printDuplicateReceipt() throws JposException { s().printDuplicateReceipt(); }
	public void printZReport() throws JposException { s().printZReport(); }

	public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName) throws JposException {
		s().printRecItem(description, price / CENT, quantity, vatInfo, unitPrice / CENT, unitName);
	}

	public void printRecVoidItem(String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo)
			throws JposException {
		s().printRecVoidItem(description, amount / CENT, quantity, adjustmentType, adjustment / CENT, vatInfo);
	}

	public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo) throws JposException {
		s().printRecItemAdjustment(adjustmentType, description, amount / CENT, vatInfo);
	}

	public void printRecRefund(String description, long amount, int vatInfo) throws JposException {
		s().printRecRefund(description, amount / CENT, vatInfo);
	}

	public void printRecSubtotal(long amount) throws JposException {
		s().printRecSubtotal(amount / CENT);
	}

	public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount) throws JposException {
		s().printRecSubtotalAdjustment(adjustmentType, description, amount / CENT);
	}

	public void printRecTotal(long total, long payment, String description) throws JposException {
		s().printRecTotal(total / CENT, payment / CENT, description);
	}

	public void printRecNotPaid(String description, long amount) throws JposException {
		s().printRecNotPaid(description, amount / CENT);
	}

	public void addStatusUpdateListener(StatusUpdateListener l) { statusListeners.add(l); }
	public void addErrorListener(ErrorListener l) { errorListeners.add(l); }
	public void addOutputCompleteListener(OutputCompleteListener l) { outputListeners.add(l); }

	@Override
	public void fireErrorEvent(ErrorEvent e) {
		for (ErrorListener l : errorListeners)
			l.errorOccurred(e);
	}

	@Override
	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
		for (OutputCompleteListener l : outputListeners)
			l.outputCompleteOccurred(e);
	}
}
