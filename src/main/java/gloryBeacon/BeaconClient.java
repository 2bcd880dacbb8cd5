/*
 * Daemon thread that starts itself from its constructor and, until _stop, sends Beacon.status as
 * UTF-8 JSON over UDP to address:port, then sleeps interval milliseconds. Other threads may call
 * sendBeaconPacket for an immediate packet, and it is synchronized so that send and the timed one
 * never overlap on the socket.
 */
package gloryBeacon;

import Sam.SamMain;
import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends this till's Beacon.status as a JSON UDP packet to the other till every interval milliseconds, and at
 * once on sendBeaconPacket (after a state change).
 */
public class BeaconClient extends Thread {

	private final String address;
	private final int port;
	private final int interval;
	private final DatagramSocket socket;
	private volatile boolean stopped = false;

	public BeaconClient(String address, int port, int interval) {
		this.address = address;
		this.port = port;
		this.interval = interval;
		// A socket creation failure is only logged; socket then stays null, and each send fails
		// with a NullPointerException that sendBeaconPacket logs as a warning.
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
		} catch (IOException e) {
			SamMain.logger.logException(e);
		}
		socket = s;
		setDaemon(true);
		start();
	}

	public synchronized void sendBeaconPacket() {
		byte[] data = BaseElvis.gson.toJson(Beacon.status).getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
		} catch (IOException | NullPointerException e) {
			SamMain.logger.warning("Beacon packet not sent to " + address + ": " + e.getMessage());
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			sendBeaconPacket();
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				// The interrupt from _stop wakes the sleep and ends the thread.
				return;
			}
		}
	}

	public void _stop() {
		stopped = true;
		interrupt();
		if (socket != null)
			socket.close();
	}
}
