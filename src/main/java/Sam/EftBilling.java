/*
 * Collects receipt lines in order through add, then print replays them to a Receipt, framed by
 * startNF and endNF when NFiscal is set. getSpecifiedLine returns the first stored text starting
 * with a tag, or null.
 */
package Sam;

import zenvifen.BaseElvis;

import java.util.ArrayList;

public class EftBilling {
	
	ArrayList<BillingLine> billLines;
	
	public EftBilling() {
		billLines = new ArrayList<BillingLine>();
	}
	
	
	public BillingLine add(String s, int bold, int dh, int dw, int barcode) {
		BillingLine bl = new BillingLine(s, bold, dh, dw, barcode);
		billLines.add(bl);
		return bl;
	}
	
	public boolean print(Receipt printer, boolean NFiscal, Sam_2 ws) {
    	boolean ret = true; 
    	
    	BaseElvis.logger.info("billLines size is " + billLines.size()); 
    	if (billLines.size() == 0) {
    		BaseElvis.logger.warning("No lines found for requested receipt, operation aborted!");
    		return false;
    	}
    	if (NFiscal)
    		printer.startNF(ws);
    	
    	for (BillingLine b : billLines) {
    		if (b.barcode > 0)
    			printer.printBarcode(2, b.s, ws);
    		else if ("----CUT".equalsIgnoreCase(b.s)) {
    			if (NFiscal)
    				printer.printNF("\n\n\n\n\033m", ws);
    			else
    				printer.printNF("               ----------", ws);
    		} else
    			printer.printNF(b.s, ws);
    	}
    	
    	if (NFiscal)
    		printer.endNF(ws);

    	return ret;
	}

	//	method to get the requested line
	
	public String getSpecifiedLine(String tag) {
		for (BillingLine b : billLines) {
			if (b.s.startsWith(tag))
				return b.s;
		}
		return null;
	}
	
}
