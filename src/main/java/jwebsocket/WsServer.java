package jwebsocket;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import zenvifen.ElvisLogger;
import zenvifen.MainElvis;

/**
 * Web-socket server on one port (any path). For each connection it builds a session of the
 * handler class named to it through its (JettyWebSocket) constructor, lists it in MainElvisTable,
 * starts it, and puts every text frame of the connection into the session's inbound queue myQ.
 */
public class WsServer {

	/** The open sessions of all servers of this program, by connection. */
	public static Map<JettyWebSocket, MainElvis> MainElvisTable = new ConcurrentHashMap<JettyWebSocket, MainElvis>();

	private static ElvisLogger logger;

	private final int port;
	private final Constructor<?> handler;
	private final Server server = new Server();
	private final Map<JettyWebSocket, MainElvis> mine = new ConcurrentHashMap<JettyWebSocket, MainElvis>();

	public WsServer(ElvisLogger logger, int port, String handlerClassName) {
		WsServer.logger = logger;
		this.port = port;
		Constructor<?> c = null;
		try {
			c = Class.forName(handlerClassName).getConstructor(JettyWebSocket.class);
		} catch (ReflectiveOperationException e) {
			logger.severe("Web socket handler " + handlerClassName + " has no (JettyWebSocket) constructor: " + e);
		}
		handler = c;
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(WebSocketUpgradeHandler.from(server, container -> {
			container.setIdleTimeout(java.time.Duration.ZERO);
			container.setMaxTextMessageSize(16 * 1024 * 1024);
			container.addMapping("/*", (request, response, callback) -> new JettyWebSocket(this));
		}));
	}

	static void log(String msg) {
		if (logger != null) {
			logger.warning(msg);
		}
	}

	/** Listens on the port; a failure is logged. */
	public void start() {
		try {
			server.start();
			logger.info("Web socket server listening on port " + port);
		} catch (Exception e) {
			logger.severe("Web socket server cannot start on port " + port + ": " + e);
			logger.logException(e);
		}
	}

	/** Stops every session of this server and the server itself, freeing the port. */
	public void stopAll() {
		for (Map.Entry<JettyWebSocket, MainElvis> e : mine.entrySet()) {
			mine.remove(e.getKey());
			MainElvisTable.remove(e.getKey());
			e.getValue()._stop();
			e.getKey().close();
		}
		try {
			server.stop();
		} catch (Exception e) {
			logger.logException(e);
		}
	}

	void opened(JettyWebSocket socket) {
		if (handler == null) {
			socket.close();
			return;
		}
		try {
			MainElvis session = (MainElvis) handler.newInstance(socket);
			mine.put(socket, session);
			MainElvisTable.put(socket, session);
			logger.info("New connection from " + socket.getRemoteAddress() + " -> " + session.getName());
			session.start();
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.severe("Cannot create the session for " + socket.getRemoteAddress() + ": " + e);
			logger.logThrowable(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
			socket.close();
		}
	}

	void received(JettyWebSocket socket, String text) {
		MainElvis session = mine.get(socket);
		if (session != null) {
			session.myQ.offer(text);
		}
	}

	void closed(JettyWebSocket socket) {
		MainElvis session = mine.remove(socket);
		MainElvisTable.remove(socket);
		if (session != null) {
			logger.info("Connection closed: " + session.getName());
			session._stop();
		}
	}
}
