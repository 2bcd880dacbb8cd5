/*
 * Stand-in for the driver options of the RT fiscal printer maker's JavaPOS services
 * (ditron.rtf.jpos.services.RtfJposServiceSettings, in the maker's jar, not served by any registry).
 * It only holds the two options JHIM sets; the simulated printer notes them on its Z reports.
 */
package ditron.rtf.jpos.services;

public class RtfJposServiceSettings {
	boolean sendZAE;
	boolean sendLotteriaAEOnClosure;

	public void setSendZAE(boolean sendZAE) {
		this.sendZAE = sendZAE;
	}

	public void setSendLotteriaAEOnClosure(boolean sendLotteriaAEOnClosure) {
		this.sendLotteriaAEOnClosure = sendLotteriaAEOnClosure;
	}
}
