package jhim;

import jpos.FiscalPrinter;

/**
 *
 *  The <code>FiscPrinterIF</code> interface describe the basic functions for
 *  all the printer drivers.
 */
public interface FiscPrinterIF {
	
	/**
	 * @return the current state of the POS.
	 */
	public int getPrinterState();
	
	/**
	 * Return the current state of the printer
	 * @return the current state of the printer.
	 */
	public int getPrtStatus();
	
	/**
	 * Return true if the check on the POS is open.
	 * @return true if the check on the POS is open.
	 */
	boolean checkOpen();
	/**
	 * Close the POS connection.
	 */
	public void close();
	
	/**
	 * @return the fiscal printer.
	 */
	public FiscalPrinter getFp();

}
