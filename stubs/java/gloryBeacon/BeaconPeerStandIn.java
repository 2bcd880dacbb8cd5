// Stand-in for the other till that shares the Glory cash machine with this one: its SAM's beacon
// (gloryBeacon.BeaconClient and BeaconServer of that till), UDP port 12030 at both ends. It sends its own use of
// the machine, a BeaconStatus, to this till's SAM every 2 s and at once when it changes, prints the beacon packets
// this till's SAM sends it, and takes its state from the lines typed on its input: "busy" while it pays through
// the machine, "free" afterwards. Both tills use the same port, so it runs in its own network namespace
// (stubs/beacon/netns.sh). Argument: SAM's address (10.30.0.1 from that namespace).
package gloryBeacon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

public class BeaconPeerStandIn {

	static final int PORT = 12030;

	private final DatagramSocket socket;
	private final InetSocketAddress sam;
	private final BeaconStatus status = new BeaconStatus();
	private final Gson gson = new Gson();

	public BeaconPeerStandIn(String samAddress) throws IOException {
		socket = new DatagramSocket(PORT);
		sam = new InetSocketAddress(samAddress, PORT);
	}

	/** This till's use of the machine ("busy" or "free"), told to SAM at once. */
	public void setState(String state) throws IOException {
		status.glory.setState(state);
		send();
	}

	private synchronized void send() throws IOException {
		byte[] data = gson.toJson(status).getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, sam));
	}

	/** Prints each packet of SAM's beacon until the socket closes. */
	private void receive() {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				BeaconStatus s = gson.fromJson(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), BeaconStatus.class);
				System.out.println("SAM " + p.getAddress().getHostAddress() + ": glory " + s.glory.getState());
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed())
					System.out.println("beacon packet not read: " + e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		BeaconPeerStandIn peer = new BeaconPeerStandIn(args[0]);
		Thread receiver = new Thread(peer::receive, "beacon-receiver");
		receiver.setDaemon(true);
		receiver.start();
		Thread sender = new Thread(() -> {
			while (true) {
				try {
					peer.send();
					Thread.sleep(2000);
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		}, "beacon-sender");
		sender.setDaemon(true);
		sender.start();
		System.out.println("beacon peer on port " + PORT + ", SAM at " + peer.sam + "; type busy or free");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.equals("busy") || line.equals("free")) {
				peer.setState(line);
				System.out.println("glory " + line);
			} else if (!line.isEmpty())
				System.out.println("type busy or free");
		}
		peer.socket.close();
	}
}
