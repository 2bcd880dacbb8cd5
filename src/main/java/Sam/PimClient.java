package Sam;

/**
 * The session's link to the promotion engine (PIM): hp sends it the sale (items, customer, tenders ...)
 * and keeps the rewards it answers. The answers come back as frames to the session like any other and are
 * run by its dispatch; a job waiting for one (bWaitPimMsg, set before a tender is sent and cleared by the
 * answer) lets them through with processPimMsg.
 */
public class PimClient {

	public HandlePromo hp;
	public boolean bWaitPimMsg = false;

	private final Sam_2 ws;

	public PimClient(Sam_2 ws) {
		this.ws = ws;
		hp = new HandlePromo(ws);
	}

	/** Runs the next frame waiting for the session (waits up to 10 ms for one). */
	public void processPimMsg() {
		ws.messageSpooler.execute();
	}
}
