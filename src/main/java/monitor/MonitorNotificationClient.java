/*
 * Sends each event as one UDP datagram from a socket opened in the constructor and closed by
 * _stop; nothing waits for a reply, and a failed send is only logged, so events can be lost
 * without the caller knowing.
 */
package monitor;

import Sam.Parms;
import Sam.Sam_2;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import argo.format.CompactJsonFormatter;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;

/**
 * Tells the store monitor (Parms.monitorAddress, the host NIOMonitorClient reports to) what happens at this
 * till, one JSON datagram a event: {"Type", "Device", "Operator", "parms"}. With no monitor set nothing is sent.
 */
public class MonitorNotificationClient {

	private static final int MONITOR_PORT = 37777;
	/**
	 * Stays null when the constructor cannot open it, and sendNotification then sends nothing.
	 */
	private DatagramSocket socket;

	public MonitorNotificationClient() {
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}

	public void sendNotification(String type, JsonObjectNodeBuilder parms, Sam_2 ws) {
		if (socket == null || Parms.monitorAddress == null || Parms.monitorAddress.isEmpty())
			return;
		// Device and Operator are written as numbers from their text, e.g. deviceid 12 and
		// operator_id 305 give "Device":12,"Operator":305.
		String text = new CompactJsonFormatter().format(JsonNodeBuilders.anObjectBuilder()
				.withField("Type", JsonNodeBuilders.aStringBuilder(type))
				.withField("Device", JsonNodeBuilders.aNumberBuilder("" + ws.device_id.deviceid))
				.withField("Operator", JsonNodeBuilders.aNumberBuilder("" + ws.operator_id))
				.withField("parms", parms).build());
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try {
			// The monitor's name is looked up on every send, so a changed Parms.monitorAddress
			// takes effect at the next event.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Parms.monitorAddress), MONITOR_PORT));
		} catch (IOException e) {
			BaseElvis.logger.warning("Monitor notification not sent: " + e.getMessage());
		}
	}

	public void _stop() {
		if (socket != null)
			socket.close();
	}
}
