package gloryBeacon;

import Sam.Glory;
import Sam.SamMain;
import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Receives the other till's beacon packets: its status is kept in SamMain.beaconStatus, and while it uses the
 * shared cash machine Glory.isBusy is true. When no packet comes for timeout milliseconds the other till is
 * offline and the handler is told.
 */
public class BeaconServer extends Thread {

	private final DatagramSocket socket;
	private final MasterOfflineHandler offlineHandler;
	private volatile boolean stopped = false;

	public BeaconServer(int port, int timeout, MasterOfflineHandler offlineHandler) {
		this.offlineHandler = offlineHandler;
		DatagramSocket s = null;
		try {
			s = new DatagramSocket(port);
			s.setSoTimeout(timeout);
		} catch (SocketException e) {
			SamMain.logger.logException(e);
		}
		socket = s;
		setDaemon(true);
		if (socket != null)
			start();
	}

	@Override
	public void run() {
		byte[] buf = new byte[2048];
		while (!stopped) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				BeaconStatus peer = BaseElvis.gson.fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), BeaconStatus.class);
				SamMain.beaconStatus = peer;
				Glory.isBusy = "busy".equals(peer.glory.getState());
			} catch (SocketTimeoutException e) {
				offlineHandler.masterOffline();
			} catch (IOException | RuntimeException e) {
				if (!stopped)
					SamMain.logger.warning("Beacon packet not read: " + e.getMessage());
			}
		}
	}

	public void _stop() {
		stopped = true;
		if (socket != null)
			socket.close();
	}
}
