// Stand-in for the store monitor, a server that watches and commands the tills (another program): a console
// server on port 37777 to which SAM's monitor clients (monitor.NIOMonitorClient) connect. It prints each till
// state they send (a POSState: the till's device and its sessions) and each event datagram of
// monitor.MonitorNotificationClient (UDP, same port), and sends what is typed, one command a line,
// "<operator> <action> [<GUI frame>]" (POS.zRead, POS.unlock, POS.forceLogoff, POS.remoteCommand with the frame
// to run), to the till whose last state lists a session of that operator.
package monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

public class MonitorStandIn {

	public static final int PORT = 37777;

	private final ServerSocket server;
	private final DatagramSocket events;
	/** The connection of each till that reports, by device id. */
	private final Map<Integer, Socket> tills = new ConcurrentHashMap<>();
	/** The last state each till reported, by device id. */
	private final Map<Integer, JsonObject> states = new ConcurrentHashMap<>();

	public MonitorStandIn() throws IOException {
		server = new ServerSocket(PORT);
		events = new DatagramSocket(PORT);
		daemon(this::accept);
		daemon(this::printEvents);
		System.out.println("monitor listening on port " + PORT);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				daemon(() -> read(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Reads the states of one connection (JSON objects one after the other) until it closes. */
	private void read(Socket s) {
		try (JsonReader in = new JsonReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			while (true) {
				JsonObject state = JsonParser.parseReader(in).getAsJsonObject();
				int device = state.get("deviceId").getAsInt();
				tills.put(device, s);
				states.put(device, state);
				print(state);
			}
		} catch (IOException | RuntimeException e) {
			for (Map.Entry<Integer, Socket> till : tills.entrySet())
				if (till.getValue() == s && tills.remove(till.getKey(), s))
					states.remove(till.getKey());
			System.out.println("till at " + s.getRemoteSocketAddress() + " disconnected");
		}
	}

	private static void print(JsonObject state) {
		JsonObject sessions = state.getAsJsonObject("sessions");
		System.out.println("till " + state.get("deviceId") + " (" + state.get("ipAddress").getAsString() + "): "
				+ sessions.size() + " session(s)");
		for (String operator : sessions.keySet()) {
			JsonObject s = sessions.getAsJsonObject(operator);
			System.out.println("  " + operator + ": transaction " + s.get("transactionNumber") + ", " + s.get("numberOfItems")
					+ " item(s), total " + s.get("transactionTotal") + ", status " + s.get("status") + ", supervisor mode "
					+ s.get("supervisorMode"));
		}
	}

	private void printEvents() {
		byte[] b = new byte[65536];
		while (!events.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				events.receive(p);
				System.out.println("event " + new String(b, 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The last state of the till that lists a session of the operator, or null. */
	public JsonObject stateOf(String operator) {
		for (JsonObject state : states.values())
			if (state.getAsJsonObject("sessions").has(operator))
				return state;
		return null;
	}

	/** Sends one typed command to the operator's till; false when no till lists the operator or the line is no command. */
	public boolean type(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 3);
		JsonObject state = w.length < 2 ? null : stateOf(w[0]);
		Socket till = state == null ? null : tills.get(state.get("deviceId").getAsInt());
		if (till == null) {
			System.out.println(w.length < 2 ? "type: <operator> <action> [<GUI frame>]" : "no till lists a session of " + w[0]);
			return false;
		}
		JsonObject command = new JsonObject();
		command.addProperty("operatorId", w[0]);
		command.addProperty("action", w[1]);
		if (w.length > 2)
			command.addProperty("remoteCommand", w[2]);
		till.getOutputStream().write((command + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
		till.getOutputStream().flush();
		System.out.println("sent " + command);
		return true;
	}

	public void close() throws IOException {
		server.close();
		events.close();
		for (Socket s : tills.values())
			s.close();
	}

	public static void main(String[] args) throws IOException {
		MonitorStandIn monitor = new MonitorStandIn();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null)
			if (!line.isBlank())
				monitor.type(line);
		monitor.close();
	}
}
