/*
 * Stand-in for the JavaPOS CashChanger device control (jpos.CashChanger of org.javapos:javapos-controls,
 * which no registry here serves; jhim.Changer needs it to compile, and uses it when bCashChangerConfigured
 * is set). No service is behind it: it is itself a simulated changer. Between beginDeposit and fixDeposit
 * the customer puts cash in; the amount put in (cents) is what the file named by system property
 * stubs.changer.file (default /tmp/jhim-changer.txt) holds when the deposit is fixed (none: 0).
 * endDeposit then closes the deposit (the cash kept or given back is the customer's business).
 * Only the members jhim.Changer calls are here.
 */
package jpos;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CashChanger implements CashChangerConst {
	private static final Path inserted = Path.of(System.getProperty("stubs.changer.file", "/tmp/jhim-changer.txt"));

	private boolean open, claimed, enabled;
	private int depositStatus = CHAN_STATUS_DEPOSIT_NONE;
	private int depositAmount;

	public void open(String logicalDeviceName) throws JposException {
		if (open)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "already open");
		open = true;
	}

	public void claim(int timeout) throws JposException {
		if (!open)
			throw new JposException(JposConst.JPOS_E_CLOSED, "not open");
		claimed = true;
	}

	public void setDeviceEnabled(boolean on) throws JposException {
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "not claimed");
		enabled = on;
	}

	public void close() throws JposException {
		open = claimed = enabled = false;
	}

	public void beginDeposit() throws JposException {
		if (!enabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "not enabled");
		if (depositStatus == CHAN_STATUS_DEPOSIT_START)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "deposit already running");
		depositAmount = 0;
		depositStatus = CHAN_STATUS_DEPOSIT_START;
	}

	public void fixDeposit() throws JposException {
		if (depositStatus != CHAN_STATUS_DEPOSIT_START)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "no deposit running");
		try {
			depositAmount = Files.exists(inserted) ? Integer.parseInt(Files.readString(inserted).trim()) : 0;
		} catch (IOException | NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "cash put in not readable from " + inserted, e);
		}
		depositStatus = CHAN_STATUS_DEPOSIT_COUNT;
	}

	public int getDepositAmount() throws JposException {
		return depositAmount;
	}

	public void endDeposit(int success) throws JposException {
		if (depositStatus != CHAN_STATUS_DEPOSIT_COUNT)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "deposit not fixed");
		depositStatus = CHAN_STATUS_DEPOSIT_END;
	}
}
