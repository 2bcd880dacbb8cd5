// Stand-in for the prepaid "cash mobile" card server (another program), reached by Sam.Payment.sendPrePaidRequest: a
// web-socket server on port 2011 that keeps a balance in cents by nick (the customer's middle name, which SAM sends),
// read at its start from a file of lines "nick=cents" (its argument, default stubs/prepaid/balances.properties).
// Each SAM_PREP_PAY debits the nick's balance by its amount and is answered SAM_PREP_RESPONSE_OK, or
// SAM_PREP_RESPONSE_KO (nothing debited) for an unknown nick or a balance below the amount.
package prepaid;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import jwebsocket.JettyWebSocket;
import jwebsocket.ParmVal;
import jwebsocket.WsServer;
import zenvifen.MainElvis;

public class PrePaidStandIn extends MainElvis {

	public static final int PORT = 2011;
	/** Balances in cents by nick. */
	private static final Properties balances = new Properties();

	/** One connection of SAM, made by WsServer. */
	public PrePaidStandIn(JettyWebSocket socket) {
		super("PRE_PAID_CARD_SERVER", logger, socket);
	}

	@Override
	public void parse(String json) {
		if (!jsonFactory.isJsonString(json) || !"SAM_PREP_PAY".equals(jsonFactory.getCommand())) {
			logger.warning("prepaid server: not a payment request " + json);
			return;
		}
		String nick = jsonFactory.getParmsString("nick");
		int amount = Integer.parseInt(jsonFactory.getParmsString("amount"));
		String answer;
		long balance;
		synchronized (balances) {
			balance = Long.parseLong(balances.getProperty(String.valueOf(nick), "-1"));
			answer = balance < amount ? "SAM_PREP_RESPONSE_KO" : "SAM_PREP_RESPONSE_OK";
			if (balance >= amount) {
				balance -= amount;
				balances.setProperty(nick, Long.toString(balance));
			}
		}
		logger.info("prepaid server: " + nick + " pays " + amount + ": " + answer + ", balance " + balance);
		jsonFactory.sendJson("SAM", answer, jsonFactory.BuildParms(new ParmVal("nick", nick), new ParmVal("amount", amount),
				new ParmVal("balance", balance)), " ", " ", 0, this);
	}

	/** The balance of the nick in cents, or -1 when it has none. */
	public static long balance(String nick) {
		synchronized (balances) {
			return Long.parseLong(balances.getProperty(nick, "-1"));
		}
	}

	/** Loads the balances from the file and serves on the port. */
	public static WsServer start(String file) throws IOException {
		try (FileReader in = new FileReader(file)) {
			synchronized (balances) {
				balances.clear();
				balances.load(in);
			}
		}
		WsServer server = new WsServer(logger, PORT, PrePaidStandIn.class.getName());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/prepaid/balances.properties");
	}
}
