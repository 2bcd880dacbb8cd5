package Sam;

import jhim.HardTot;

/**
 * One line of the till's hard totals (TransactionManager.writeHardTotals): amount amt added to line
 * descr of category cat ("_HTINFO" carries the till/store line with amount 0). The totals are the
 * htotals.json that JHIM's Printer.printHardTotals prints, kept by jhim.HardTot in the working folder.
 */
public class HardTotals {

	public HardTotals(String cat, String descr, Integer amt, Sam_2 ws) {
		HardTot.load();
		HardTot.add(cat, descr, amt == null ? 0 : amt);
	}
}
