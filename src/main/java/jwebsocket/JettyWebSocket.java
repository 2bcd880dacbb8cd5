/*
 * Adapts Jetty's annotated callbacks to WsServer, which makes one instance per connection; opened,
 * received and closed there build, feed and stop the session tied to this socket. The Jetty
 * session sits in a volatile field because the callbacks and the session's sending threads differ,
 * and each reader copies it once so the test and the use see the same object.
 */
package jwebsocket;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * The server side of one web-socket connection: it hands the open, each text frame and the close
 * to its WsServer, and writes frames for the session.
 */
@WebSocket
public class JettyWebSocket {

	private final WsServer server;
	private volatile Session session;

	JettyWebSocket(WsServer server) {
		this.server = server;
	}

	@OnWebSocketOpen
	public void onOpen(Session session) {
		// Set before opened so that a session started there can already send; otherwise send would
		// throw that the socket is not open.
		this.session = session;
		server.opened(this);
	}

	@OnWebSocketMessage
	public void onMessage(String text) {
		server.received(this, text);
	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		server.closed(this);
	}

	@OnWebSocketError
	public void onError(Throwable cause) {
		WsServer.log("web socket error " + cause);
	}

	public boolean isOpen() {
		Session s = session;
		return s != null && s.isOpen();
	}

	/** Writes one text frame and waits until it is sent. */
	public void send(String text) throws IOException {
		Session s = session;
		if (s == null || !s.isOpen()) {
			throw new IOException("web socket not open");
		}
		Callback.Completable done = new Callback.Completable();
		// Writing and waiting under this socket's lock lets one frame finish, or fail after 10 s,
		// before another thread starts the next.
		synchronized (this) {
			s.sendText(text, done);
			try {
				done.get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IOException("send failed: " + e, e);
			}
		}
	}

	public void close() {
		Session s = session;
		if (s != null && s.isOpen()) {
			s.close();
		}
	}

	public String getRemoteAddress() {
		Session s = session;
		return s == null ? "" : String.valueOf(s.getRemoteSocketAddress());
	}
}
