package jwebsocket;

import java.io.IOException;
import java.net.URI;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Web-socket client: connects to one URI, sends text frames and collects the frames it receives
 * in receiveQ.
 */
@WebSocket
public class WsClient {

	/** Text frames received, oldest first. */
	public Queue<String> receiveQ = new ConcurrentLinkedQueue<String>();

	private final URI uri;
	private final WebSocketClient client = new WebSocketClient();
	private volatile Session session;

	public WsClient(URI uri) {
		this.uri = uri;
	}

	/** Opens the connection; waits at most 5 s. */
	public void connect() throws IOException, TimeoutException {
		try {
			// As the server's sessions: a connection is not closed for being idle.
			client.setIdleTimeout(java.time.Duration.ZERO);
			client.start();
			session = client.connect(this, uri).get(5, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			stopClient();
			throw e;
		} catch (ExecutionException e) {
			stopClient();
			throw new IOException("cannot connect to " + uri + ": " + e.getCause(), e.getCause());
		} catch (Exception e) {
			stopClient();
			throw new IOException("cannot connect to " + uri + ": " + e, e);
		}
	}

	@OnWebSocketMessage
	public void onMessage(String text) {
		receiveQ.offer(text);
	}

	public boolean isOpen() {
		Session s = session;
		return s != null && s.isOpen();
	}

	/** Sends one text frame and waits until it is written. */
	public synchronized void send(String text) throws IOException {
		Session s = session;
		if (s == null || !s.isOpen()) {
			throw new IOException("not connected to " + uri);
		}
		Callback.Completable done = new Callback.Completable();
		s.sendText(text, done);
		try {
			done.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IOException("send to " + uri + " failed: " + e, e);
		}
	}

	public void close() {
		Session s = session;
		if (s != null && s.isOpen()) {
			s.close();
		}
		stopClient();
	}

	private void stopClient() {
		try {
			client.stop();
		} catch (Exception e) {
			// already stopped
		}
	}
}
