package zenvifen;

/**
 * Hex dump of raw device bytes for the log.
 */
public class HexDump {

	/** The first length bytes, 16 a line: offset, hex bytes, printable characters. */
	public static String toString(byte[] data, int length) {
		StringBuilder sb = new StringBuilder();
		int n = Math.min(length, data == null ? 0 : data.length);
		for (int off = 0; off < n; off += 16) {
			sb.append(String.format("%04x  ", off));
			StringBuilder chars = new StringBuilder();
			for (int i = off; i < off + 16; i++) {
				if (i < n) {
					int b = data[i] & 0xff;
					sb.append(String.format("%02x ", b));
					chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(chars);
			if (off + 16 < n) {
				sb.append('\n');
			}
		}
		return sb.toString();
	}
}
