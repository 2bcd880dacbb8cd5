package Sam;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import zenvifen.BaseElvis;
import zenvifen.DbAccessByNick;

/**
 * A prepaid gift card, kept in services.gift_cards (sz_code, n2_balance in cents, bl_active). A
 * card whose balance is null has never been loaded; getBalance then gives -1.
 */
public class GiftCard {

	private String code;
	private int balance = -1;

	/** Asks the operator for the card number; null when nothing was entered. */
	public String getGiftCardNumber(Sam_2 ws) {
		String number = null;
		try {
			ws.guiHandler.kbdHandler.open("alphanumeric", "Gift Card");
			ws.guiHandler.kbdHandler.awaitResponse();
			number = ws.guiHandler.kbdHandler.getResponse();
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		ws.guiHandler.kbdHandler.close();
		if (number == null || number.trim().isEmpty())
			return null;
		return number.trim();
	}

	/**
	 * Reads the card: 0 when it exists and is active (its balance is then known), -1 otherwise.
	 * With create, a card not yet known is added, active and never loaded.
	 */
	public int isValid(boolean create, String cardCode, Sam_2 ws) {
		code = cardCode;
		String rows = DbAccessByNick.queryJson("SELECT n2_balance, bl_active FROM services.gift_cards WHERE sz_code = ?", cardCode);
		if (!BaseElvis.isQueryResultOk(rows)) {
			if (!create || DbAccessByNick.update("INSERT INTO services.gift_cards (sz_code, bl_active) VALUES (?, true)", cardCode) != 1)
				return -1;
			balance = -1;
			return 0;
		}
		JsonElement row = JsonParser.parseString(rows).getAsJsonArray().get(0);
		if (!row.getAsJsonObject().get("bl_active").getAsBoolean())
			return -1;
		JsonElement amount = row.getAsJsonObject().get("n2_balance");
		balance = amount.isJsonNull() ? -1 : amount.getAsInt();
		return 0;
	}

	public int getBalance() {
		return balance;
	}

	/** Adds the amount (cents) to the card read by isValid. */
	public void loadCard(int amount, Sam_2 ws) {
		if (DbAccessByNick.update("UPDATE services.gift_cards SET n2_balance = COALESCE(n2_balance, 0) + ? WHERE sz_code = ?", amount, code) == 1)
			balance = Math.max(balance, 0) + amount;
		else
			BaseElvis.logger.warning("Gift card " + code + " not loaded");
	}

	/**
	 * Takes the amount (cents) from an active card that holds enough: "Payment Successful",
	 * otherwise "Payment Refused".
	 */
	public String payment(String cardCode, int amount, Sam_2 ws) {
		if (DbAccessByNick.update("UPDATE services.gift_cards SET n2_balance = n2_balance - ? "
				+ "WHERE sz_code = ? AND bl_active AND n2_balance >= ?", amount, cardCode, amount) != 1) {
			BaseElvis.logger.warning("Gift card " + cardCode + ": payment of " + amount + " refused");
			return "Payment Refused";
		}
		isValid(false, cardCode, ws);
		return "Payment Successful";
	}
}
