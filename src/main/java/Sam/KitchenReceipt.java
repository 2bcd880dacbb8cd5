package Sam;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The kitchen tickets of a restaurant sale (device types 17, 24, 26; Payment.endOfTransaction): the
 * lines of the transaction that belong to a kitchen (Plu.n0Kitchen > 0, not voided), one non-fiscal
 * ticket per kitchen, with till/transaction and quantity x description, the courses parted where the
 * sale has a course separator line.
 */
public class KitchenReceipt {

	/** Item type of the line that separates the courses (TransactionManager.getCourseSeparatorIndex). */
	static final int COURSE_SEPARATOR = 6;

	private final Sam_2 ws;

	public KitchenReceipt(Sam_2 ws) {
		this.ws = ws;
	}

	public void sendItemsToKitchen() {
		TreeMap<Integer, ArrayList<String>> byKitchen = new TreeMap<Integer, ArrayList<String>>();
		for (int i = 0; i < ws.T_Manager.getItemLines(); i++) {
			Plu p = ws.T_Manager.pluArray[i];
			if (p == null || p.voided) {
				continue;
			}
			if (p.itemType == COURSE_SEPARATOR) {
				// the next course: marked on every ticket that has lines before it
				for (ArrayList<String> lines : byKitchen.values()) {
					lines.add("---- " + text(p) + " ----");
				}
			} else if (p.n0Kitchen > 0) {
				byKitchen.computeIfAbsent(p.n0Kitchen, k -> new ArrayList<String>()).add(String.format("%3d x %s", p.qty, text(p)));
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
			r.cleanReceiptDetails(ws);
			r.startNF(ws);
			r.printNF("******** COMANDA - CUCINA " + kitchen + " ********", ws);
			r.printNF("POS " + ws.Pos_id + "  XACT " + ws.T_Manager.getTransactionNumber(), ws);
			for (String line : byKitchen.get(kitchen)) {
				r.printNF(line, ws);
			}
			r.endNF(ws);
			r.printReceipt(false, true, true, ws);
		}
		Lock.release(this.getClass().getCanonicalName(), ws);
	}

	private static String text(Plu p) {
		return p.descr == null ? p.code : p.descr.trim();
	}
}
