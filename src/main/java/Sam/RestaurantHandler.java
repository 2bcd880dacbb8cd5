package Sam;

import argo.jdom.JsonNode;

import zenvifen.LoadPropFromDb;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import jwebsocket.ParmVal;

/**
 * The restaurant till (device type 17, also 24): the table and the seats of a sale, the note (variant)
 * of a line, the internal-code keyboard, and the codes of its special items. The codes and options are
 * the device's settings of file restaurant.properties (application SAM) in swdist.application_config:
 * szSeatItemCode (the cover charge sold per seat), szConventionCode, szEmplDiscCode, szVoucherDiscount,
 * szCateringTray, bComandaWithRTLayout (the order is printed in the receipt's layout),
 * combinedSellCategory (the item category that is only sold combined); read when first needed, once the
 * device is known. A code without a setting is "", which no item has.
 */
public class RestaurantHandler {

	private final Sam_2 ws;
	/** the settings, read when first needed (null before). */
	private Map<String, String> settings;
	private boolean keyboardOpen = false;

	public RestaurantHandler(Sam_2 ws) {
		this.ws = ws;
	}

	/** Setting key of the device, "" when it has none (or while the device is not known yet). */
	private synchronized String setting(String key) {
		if (settings == null && ws.device_id != null) {
			settings = new HashMap<String, String>();
			LoadPropFromDb lp = new LoadPropFromDb();
			lp.LoadProperties("restaurant.properties", "SAM", null, ws.device_id.deviceid, Sam_2.logger);
			for (LoadPropFromDb.Property p : lp.properties)
				settings.put(p.sz_property_key, p.sz_value == null ? "" : p.sz_value.trim());
		}
		return settings == null ? "" : settings.getOrDefault(key, "");
	}

	public String getSzSeatItemCode() {
		return setting("szSeatItemCode");
	}

	public String getSzConventionCode() {
		return setting("szConventionCode");
	}

	public String getSzEmplDiscCode() {
		return setting("szEmplDiscCode");
	}

	public String getSzVoucherDiscount() {
		return setting("szVoucherDiscount");
	}

	public String getSzCateringTray() {
		return setting("szCateringTray");
	}

	public boolean isbComandaWithRTLayout() {
		return Boolean.parseBoolean(setting("bComandaWithRTLayout"));
	}

	/** The category sold only combined, -1 without the setting. */
	public int getCombinedSellCategory() {
		String v = setting("combinedSellCategory");
		try {
			return v.isEmpty() ? -1 : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			Sam_2.logger.warning("combinedSellCategory is no number: " + v);
			return -1;
		}
	}

	/**
	 * Asks the table of the new sale (message: a line above the question, "" for none), shows it with the
	 * sale and asks its seats next.
	 */
	public void askTable(String message) {
		String table = GetInput.ask(ws, "Tavolo", message == null || message.isEmpty() ? "Numero tavolo" : message, "NUMERIC", 3, "SET_TABLES", false);
		if (table == null)
			return;
		ws.jsonFactory.sendJson("GUI", "COMMENT", ws.jsonFactory.BuildParms(new ParmVal("Val", "T. " + table)), null, null, 0, ws);
		askSeats(null);
	}

	/** After the sale is voided the till goes back to choosing a table. */
	public void goToAskTable() {
		ws.jsonFactory.sendJson("GUI", "CMD_GO_TO", ws.jsonFactory.BuildParms(new ParmVal("view", "TableView")), null, null, 0, ws);
	}

	/** Asks how many seats; the answer comes back as CMD_SELL_SEATS. */
	public void askSeats(JsonNode parms) {
		GetInput.open(ws, "Coperti", ws.lh.getMsg(35, 0), "NUMERIC", 2, "CMD_SELL_SEATS");
	}

	/** Sells the seat item once per seat answered (parms.Val, else the message's Val). */
	public void sellSeats(JsonNode parms) {
		String val = parms != null && parms.isStringValue("Val") ? parms.getStringValue("Val") : ws.jsonFactory.getVal();
		int seats;
		try {
			seats = Integer.parseInt(val.trim());
		} catch (RuntimeException e) {
			Sam_2.logger.warning("Seats not a number: " + val);
			return;
		}
		if (seats <= 0 || getSzSeatItemCode().isEmpty())
			return;
		try {
			ws.sellItem.execute(getSzSeatItemCode(), seats, false, false, false, false, ws);
		} catch (RemoteException e) {
			Sam_2.logger.logException(e);
		}
	}

	/**
	 * The note (variant) of the selected line (parms.itemInd): asked first (function VARIANTE), stored on
	 * the line when the answer comes back (CMD_CREATE_VARIANT).
	 */
	public void handleVariant() {
		if ("CMD_CREATE_VARIANT".equals(ws.jsonFactory.getCallBack())) {
			int id = line();
			String text = ws.jsonFactory.getVal();
			if (id <= 0 || text == null || text.equals("-1"))
				return;
			ws.T_Manager.pluArray[id - 1].szVariantText = text;
			ws.jsonFactory.sendJson("GUI", "CMD_VARIANT_APPLIED", ws.jsonFactory.BuildParms(new ParmVal("Id", id), new ParmVal("Applied", true)),
					null, null, 0, ws);
			return;
		}
		if (line() <= 0) {
			ws.dialogMsg(ws.lh.getMsg(31, 0), "Selezionare un articolo", "stop.png");
			return;
		}
		GetInput.open(ws, "Variante", "", "ALPHANUMERIC", 40, "CMD_CREATE_VARIANT");
	}

	/** The selected line (1-based), the last one when none is selected. */
	private int line() {
		try {
			return ws.itemInd != null ? Integer.parseInt(ws.itemInd.trim()) : ws.T_Manager.getItemLines();
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The note of line itemInd (1-based), " " when it has none. */
	public String checkIfVariantExists(int itemInd) {
		Plu p = itemInd > 0 ? ws.T_Manager.pluArray[itemInd - 1] : null;
		return p == null || p.szVariantText == null || p.szVariantText.isEmpty() ? " " : p.szVariantText;
	}

	/** The keyboard vk; VK_INTERNAL_CODE_LOOKUP sells the item of the internal code typed. */
	public void handleVirtualKeyboard(String vk, Object parms) {
		if (!"VK_INTERNAL_CODE_LOOKUP".equals(vk)) {
			Sam_2.logger.warning("Unknown virtual keyboard " + vk);
			return;
		}
		keyboardOpen = true;
		String code = GetInput.ask(ws, "Codice interno", "Codice", "NUMERIC", 13, "CALLBACK", false);
		keyboardOpen = false;
		if (code == null)
			return;
		try {
			ws.sellItem.execute(code, 1, false, false, false, true, ws);
		} catch (RemoteException e) {
			Sam_2.logger.logException(e);
		}
	}

	/** Closes the keyboard when a function is pressed while it is open. */
	public void closeVirtualKeyboard() {
		if (keyboardOpen)
			ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);
		keyboardOpen = false;
	}
}
