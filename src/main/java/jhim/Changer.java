/*
 * The constructor opens, claims and enables the cash changer and stores it in a shared static that
 * deposit and endDeposit use, so a deposit must be begun before endDeposit fixes it. Device errors
 * are only logged.
 */
package jhim;

import argo.jdom.JsonNode;
import argo.jdom.JsonRootNode;

import jpos.CashChanger;
import jpos.CashChangerConst;
import jpos.JposException;

import jwebsocket.ParmVal;

/**
 * The JavaPOS cash changer. Changer.deposit starts taking cash; Changer.endDeposit {Success}
 * fixes and ends it (1 = keep the cash, 0 = give it back) and answers Changer.endDepositResult
 * {amount} with the amount kept, in cents.
 */
public class Changer {

	private static CashChanger cc;

	public Changer(String szJposName) {
		cc = new CashChanger();
		try {
			cc.open(szJposName);
			cc.claim(JhimConfig.claimTimeout);
			cc.setDeviceEnabled(true);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void deposit(JsonRootNode n, JhimRunner tsc) {
		try {
			cc.beginDeposit();
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
	}

	public static void endDeposit(JsonRootNode n, JhimRunner tsc) {
		JsonNode p = n.getNode("parms");
		// A missing Success means keep; otherwise the value must read "1", whether sent as text or
		// as a number. For example, Success 0 repays the cash and reports amount 0.
		boolean keep = !p.isNode("Success")
				|| "1".equals(p.isStringValue("Success") ? p.getStringValue("Success") : p.getNumberValue("Success"));
		int amount = 0;
		try {
			cc.fixDeposit();
			amount = cc.getDepositAmount();
			cc.endDeposit(keep ? CashChangerConst.CHAN_DEPOSIT_NOCHANGE : CashChangerConst.CHAN_DEPOSIT_REPAY);
		} catch (JposException e) {
			Jhim.logJposException(e);
		}
		// The reply goes out even after a device error, with amount 0 if the error came before
		// getDepositAmount.
		tsc.sendData(tsc.jsonFactory.Build("JHIM", "SAM", "NONE", "Changer", "endDepositResult", tsc.getSync(n),
				tsc.jsonFactory.BuildParms(new ParmVal("amount", keep ? amount : 0))));
	}

	public void close() {
		try {
			cc.close();
		} catch (JposException e) {
			Jhim.logger.logException(e);
		}
	}
}
