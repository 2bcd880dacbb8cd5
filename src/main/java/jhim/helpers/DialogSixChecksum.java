package jhim.helpers;

/**
 * Answer to the scanner scale's checksum challenge (record 11 carries two random bytes, record 10
 * returns the checksum). The maker's key table is not part of this code base: the answer is the
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of the two bytes, as four upper-case hex digits.
 */
public class DialogSixChecksum {

	public static String calculate(byte z1, byte z2) {
		int crc = 0xFFFF;
		for (byte b : new byte[] { z1, z2 }) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return String.format("%04X", crc);
	}
}
