package Sam;

import jwebsocket.JettyWebSocket;

import zenvifen.MainElvis;

/**
 * The handler SamMain serves on the web-socket port while SAM starts (before the session handler
 * Sam.Sam takes the port over): it answers every client that connects, and every frame it sends, with
 * SamMain.InitStatus in an information dialog, and sends the dialog again each time the status moves
 * on. SamMain stops these sessions once the status is "Ready".
 */
public class SamStartup extends MainElvis {

	private String shownStatus = null;

	public SamStartup(JettyWebSocket socket) {
		super("SAM startup", SamMain.logger, socket);
	}

	@Override
	public void parse(String json) {
		logger.info("SAM is starting (" + SamMain.InitStatus + "); frame not served: " + json);
		showStatus();
	}

	/** Shows the status on connection and on each change, and parses the frames that arrive meanwhile. */
	@Override
	public void run() {
		while (!isStopped()) {
			if (!SamMain.InitStatus.equals(shownStatus)) {
				showStatus();
			}
			String frame = null;
			try {
				frame = myQ.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (frame != null) {
				parse(frame);
			}
		}
	}

	private void showStatus() {
		shownStatus = SamMain.InitStatus;
		dialogMsg("SAM", shownStatus, null);
	}
}
