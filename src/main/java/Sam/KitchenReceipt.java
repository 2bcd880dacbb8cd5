package Sam;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The kitchen tickets of a restaurant sale (device types 17, 24, 26; Payment.endOfTransaction): the
 * lines of the transaction that belong to a kitchen (Plu.n0Kitchen > 0, not voided), one non-fiscal
 * ticket per kitchen, with table/transaction and quantity x description.
 */
public class KitchenReceipt {

	private final Sam_2 ws;

	public KitchenReceipt(Sam_2 ws) {
		this.ws = ws;
	}

	public void sendItemsToKitchen() {
		TreeMap<Integer, ArrayList<Plu>> byKitchen = new TreeMap<Integer, ArrayList<Plu>>();
		for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
			Plu p = ws.T_Manager.pluArray[i];
			if (p != null && !p.voided && p.n0Kitchen > 0) {
				byKitchen.computeIfAbsent(p.n0Kitchen, k -> new ArrayList<Plu>()).add(p);
			}
		}
		if (byKitchen.isEmpty()) {
			return;
		}
		if (Lock.GetLock(ws) != 1) {
			SamMain.logger.warning("Kitchen tickets not printed: JHIM lock not obtained");
			return;
		}
		for (Integer kitchen : byKitchen.keySet()) {
			Receipt r = new Receipt();
			r.startNF(ws);
			r.printNF("******** COMANDA - CUCINA " + kitchen + " ********", ws);
			r.printNF("POS " + ws.Pos_id + "  XACT " + ws.T_Manager.getTransactionNumber(), ws);
			for (Plu p : byKitchen.get(kitchen)) {
				r.printNF(String.format("%3d x %s", p.qty, p.descr == null ? p.code : p.descr.trim()), ws);
			}
			r.endNF(ws);
		}
		Lock.release(this.getClass().getCanonicalName(), ws);
	}
}
