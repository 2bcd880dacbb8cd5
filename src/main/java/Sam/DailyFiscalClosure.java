package Sam;

import java.util.Map;

import jwebsocket.JettyWebSocket;
import jwebsocket.WsServer;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

/**
 * The daily closure (Z read) asked from outside a cashier's session, e.g. by the monitor server
 * (POS.zRead): it runs TransactionManager.performDailyClosure without dialogs for a session of this
 * SAM and waits until the closure reports its end through quitLoop (every exit of performDailyClosure
 * calls it) or the session ends.
 */
public class DailyFiscalClosure {

	private static volatile boolean running = false;

	/** target: the session to close with, or null for the first open session. */
	public static void execute(Object target) {
		final Sam_2 ws = target instanceof Sam_2 ? (Sam_2) target : firstSession();
		if (ws == null) {
			BaseElvis.logger.warning("Daily closure requested, but no session is open");
			return;
		}
		running = true;
		// run by the session's own thread (the one reader of its queue), so the closure's waits get JHIM's answers
		ws.myQ.offer("{\"Source\":\"SAM\",\"Destination\":\"SAM\",\"Command\":\" \",\"Object\":\"DailyFiscalClosure\",\"Method\":\"close\",\"Sync\":0,\"parms\":{}}");
		while (running && !ws.isStopped()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
		BaseElvis.logger.info("Daily closure ended");
	}

	static void close(argo.jdom.JsonRootNode root, Sam_2 ws) {
		ws.T_Manager.performDailyClosure(false, ws);
	}

	public static void quitLoop() {
		running = false;
	}

	private static Sam_2 firstSession() {
		for (Map.Entry<JettyWebSocket, MainElvis> e : WsServer.MainElvisTable.entrySet()) {
			if (e.getValue() instanceof Sam_2) {
				return (Sam_2) e.getValue();
			}
		}
		return null;
	}
}
