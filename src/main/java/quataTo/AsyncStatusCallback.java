/*
 * Callbacks through which a cash device layer reports async status, errors, heartbeats, change and
 * collect results, cassette events, recounts and status changes.
 */
package quataTo;

public interface AsyncStatusCallback {

	void sendAsyncStatus(AsyncStatusData asyncStatusData);

	void sendErrorEvent(ErrorEventData errorEventData);

	void heartBeat();

	void ChangeResult(int ret);

	void ChangeResult(int ret, java.lang.Exception e);

	void CollectResult(int ret);

	void CollectResult(int ret, java.lang.Exception e);

	void sendEventCassetteInserted(String event);

	void sendEventRemoved(String event);

	void sendRecountMessage();

	void sendStatusChange(String tag);
}
