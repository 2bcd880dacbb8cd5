package jhim;

import zenvifen.MainElvis;

import java.util.concurrent.TimeUnit;

/**
 * Pumps a session's inbound frames: each execute() takes the oldest frame of the session's queue
 * and hands it to the session's parse; with none, it waits up to 10 ms for one. JHIM's runner
 * calls it in its loop; SAM's session calls it while it waits for an answer.
 */
public class MessageSpooler {

	private static final long WAIT_MS = 10;

	private final MainElvis session;

	public MessageSpooler(MainElvis session) {
		this.session = session;
	}

	public void execute() {
		String frame;
		try {
			frame = session.myQ.poll(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return; // the caller's loop decides whether to go on
		}
		if (frame != null)
			session.parse(frame);
	}
}
