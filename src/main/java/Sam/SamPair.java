package Sam;

/**
 * One entry of SamMain.kioskMap: the kiosk session that drew a token and the session that later
 * takes its transaction over by that token (null until then). TransactionManager drops the entries
 * whose kiosk session has ended (getKiosk().isAlive()).
 */
public class SamPair {

	private final Sam_2 kiosk;
	public final Sam_2 pos;

	public SamPair(Sam_2 kiosk, Sam_2 pos) {
		this.kiosk = kiosk;
		this.pos = pos;
	}

	public Sam_2 getKiosk() {
		return kiosk;
	}
}
