/*
 * Stand-in for JHIM's two serial devices, on the far ends of the pseudo-terminals that scale-relay.sh
 * links to the paths JHIM opens (run with: java SerialResponder.java SCALE_END RELAY_END WEIGHT_FILE RELAY_FILE).
 * - The scale (jhim.scale.models.SHEKELSC500): to "Z\r" it answers "Z A\r" (zero done); to "W\r" the load
 *   on the plate, read from WEIGHT_FILE (grams; no file: 0): "W S" and the weight in 8 columns from
 *   byte 4, "W Z\r" for nothing on the plate, "W -\r" below zero.
 * - The 4-relay board (jhim.relay.KMTronicRelay): takes the frames FF <relay 1..4> <01 on | 00 off> and
 *   keeps the relays' state, written to RELAY_FILE as four 0/1 characters (relay 1 first) after each frame.
 * Both ends are reopened when they fail, so a restarted pseudo-terminal is picked up again.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SerialResponder {

	interface Device {
		void serve(InputStream in, OutputStream out) throws IOException;
	}

	public static void main(String[] a) {
		if (a.length != 4) {
			System.err.println("usage: java SerialResponder.java SCALE_END RELAY_END WEIGHT_FILE RELAY_FILE");
			System.exit(2);
		}
		Path weight = Path.of(a[2]), relays = Path.of(a[3]);
		start(a[0], (in, out) -> scale(in, out, weight));
		start(a[1], (in, out) -> relay(in, relays));
	}

	private static void start(String end, Device device) {
		new Thread(() -> {
			for (;;) {
				try (InputStream in = new FileInputStream(end); OutputStream out = new FileOutputStream(end)) {
					System.out.println("serving " + end);
					device.serve(in, out);
				} catch (IOException e) {
					System.out.println(end + ": " + e.getMessage());
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, end).start();
	}

	private static void scale(InputStream in, OutputStream out, Path weightFile) throws IOException {
		StringBuilder cmd = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c != '\r') {
				cmd.append((char) c);
				continue;
			}
			String answer;
			switch (cmd.toString().trim()) {
			case "Z":
				answer = "Z A\r";
				break;
			case "W":
				int w = load(weightFile);
				answer = w > 0 ? String.format("W S %8d\r", w) : w == 0 ? "W Z\r" : "W -\r";
				break;
			default:
				answer = null;
			}
			cmd.setLength(0);
			if (answer != null) {
				out.write(answer.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		}
	}

	private static int load(Path weightFile) {
		try {
			return Files.exists(weightFile) ? Integer.parseInt(Files.readString(weightFile).trim()) : 0;
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	private static void relay(InputStream in, Path stateFile) throws IOException {
		char[] state = "0000".toCharArray();
		int c;
		while ((c = in.read()) >= 0) {
			if (c != 0xFF)
				continue;
			int relay = in.read(), on = in.read();
			if (relay < 1 || relay > 4 || (on != 0 && on != 1))
				continue;
			state[relay - 1] = on == 1 ? '1' : '0';
			Files.writeString(stateFile, new String(state) + "\n");
			System.out.println("relay " + relay + (on == 1 ? " on" : " off") + " -> " + new String(state));
		}
	}
}
