/*
 * Accepts TCP connections and relays each one to JHIM's own WebSocket server on 127.0.0.1. Every
 * connection gets its own WsClient and a reader thread that sends each non-empty input line as one
 * frame. The connection's thread writes each received frame back, followed by a newline. run()
 * accepts connections until _stop() sets the stopped flag and closes the server socket.
 */
package jhim;

import zenvifen.BaseElvis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import jwebsocket.WsClient;

/**
 * Plain TCP access to JHIM for clients without a WebSocket: each connection gets its own
 * WebSocket session on JHIM's own server, and frames travel one per line both ways.
 */
public class TCPSocketBridge extends Thread {

	private final String bindAddr;
	private final int port;
	private volatile boolean stopped = false;
	private ServerSocket server;

	public TCPSocketBridge(String bindAddr, int port) {
		super("TCPSocketBridge-" + port);
		this.bindAddr = bindAddr;
		this.port = port;
	}

	@Override
	public void run() {
		// Uses a backlog of 50 and binds to the configured address only; the try statement closes
		// the socket when the loop ends.
		try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(bindAddr))) {
			server = ss;
			while (!stopped) {
				Socket s = ss.accept();
				new Thread(() -> bridge(s), "TCPSocketBridge-client").start();
			}
		} catch (IOException e) {
			// Closing the socket from _stop() makes accept throw; that exception is not logged
			// once stopped is set.
			if (!stopped)
				BaseElvis.logger.logException(e);
		}
	}

	private void bridge(Socket s) {
		WsClient ws = null;
		try (Socket sock = s) {
			ws = new WsClient(new URI("ws://127.0.0.1:" + Jhim.jhimCfg.getPort()));
			ws.connect();
			final WsClient client = ws;
			Thread up = new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null)
						if (!line.isEmpty())
							client.send(line);
				} catch (IOException e) {
					BaseElvis.logger.info("TCP bridge client gone: " + e.getMessage());
				}
				client.close();
			});
			up.start();
			OutputStream out = sock.getOutputStream();
			// Polls the receive queue every 10 ms. The relay ends when the reader thread finishes,
			// the WebSocket closes or the bridge stops.
			while (!stopped && up.isAlive() && ws.isOpen()) {
				if (ws.receiveQ.size() > 0) {
					out.write((ws.receiveQ.remove() + "\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
				} else
					Thread.sleep(10);
			}
		} catch (Exception e) {
			BaseElvis.logger.logException(e);
		}
		// Closed here as well, because the relay loop can end while the reader thread has not yet
		// closed the WebSocket.
		if (ws != null)
			ws.close();
	}

	public void _stop() {
		stopped = true;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}
}
