package zenvifen;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jwebsocket.JettyWebSocket;

/**
 * One web-socket session (a till's GUI for SAM, SAM for JHIM). WsServer builds the subclass named
 * to it for each connection, puts every text frame that arrives into myQ and starts the thread;
 * the subclass parses the frames (parse) and answers with sendMessageJs.
 */
public class MainElvis extends BaseElvis {

	/** Inbound frames, in arrival order; the socket, the scanner and the monitor add to it. */
	public final LinkedBlockingQueue<String> myQ = new LinkedBlockingQueue<String>();

	protected final JettyWebSocket socket;

	/**
	 * name is the session's thread name and the Source of what it sends ("SAM", "JHIM"); log is the
	 * program's logger, which its ElvisLogger constructor already made BaseElvis.logger.
	 */
	public MainElvis(String name, ElvisLogger log, JettyWebSocket socket) {
		super(name);
		this.myName = name;
		this.socket = socket;
	}

	/** Sends one text frame to the peer; returns when it is written. */
	@Override
	public void sendMessageJs(String json) throws IOException {
		if (socket == null) {
			throw new IOException("session " + getName() + " has no socket");
		}
		socket.send(json);
	}

	/** Handles one inbound frame; the subclasses do the work. */
	public void parse(String json) {
		logger.warning(getName() + ": no handler for " + json);
	}

	/** Parses the frames of myQ one by one until the session stops. */
	@Override
	public void run() {
		while (!isStopped()) {
			try {
				String s = myQ.poll(100, TimeUnit.MILLISECONDS);
				if (s != null) {
					parse(s);
				}
			} catch (InterruptedException e) {
				return;
			} catch (Throwable t) {
				logger.logThrowable(t);
			}
		}
	}

	/** Ends the work loop and closes the socket. */
	@Override
	public void _stop() {
		super._stop();
		if (socket != null) {
			socket.close();
		}
	}
}
