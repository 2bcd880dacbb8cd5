package Sam;

import zenvifen.models.SessionLog;

import java.util.ArrayList;

/**
 * The events of the sale in progress (an item not found twice ...) that the monitor shows with the
 * till's state (SAMState.logs); cleared when a new sale starts. The monitor reads it from its own thread.
 */
public class SessionLogManager {

	private final ArrayList<SessionLog> logs = new ArrayList<SessionLog>();

	public synchronized void put(SessionLog log) {
		logs.add(log);
	}

	public synchronized void clear() {
		logs.clear();
	}

	/** A copy of the events, oldest first. */
	public synchronized ArrayList<SessionLog> getAll() {
		return new ArrayList<SessionLog>(logs);
	}
}
