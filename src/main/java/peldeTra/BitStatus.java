/*
 * Decodes a 32-bit status word into set bit positions and Italian status texts. The constructor
 * stores the word and fills a per-instance map from bit index 0–31 to a message. isBitSet tests
 * one position, while getSetBits and getStatusMessages scan all 32 positions in ascending order.
 * isErrorBits takes the list from getSetBits and checks whether any position from a fixed group is
 * present. The word is fixed at construction, so each new reading needs a new instance.
 */
package peldeTra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitStatus {
    /**
     * Filled once per instance with an entry for every index from 0 to 31. The default text in
     * getMessageForBit is therefore only reached for indexes outside that range.
     */
    private Map<Integer, String> bitMessages;
    private int bitValue;

    public BitStatus(int bitValue) {
        this.bitValue = bitValue;
        this.bitMessages = new HashMap<>();
        initializeMessages();
    }

	private void initializeMessages() {
		bitMessages.put(0, "SafePay è aperto.");
		bitMessages.put(1, "Erogazione attiva. Impostato mentre viene eseguita l'erogazione");
		bitMessages.put(2, "Deposito attivo. Impostato mentre lo stato di deposito è attivo.");
		bitMessages.put(3, "Deposito corretto. Impostato quando il deposito è stato corretto.");
		bitMessages.put(4, "Errore Sconosciuto #4");
		bitMessages.put(5, "Errore Sconosciuto #5");
		bitMessages.put(6, "Errore Sconosciuto #6");
		bitMessages.put(7, "Errore Sconosciuto #7");
		bitMessages.put(8, "GUNNEBO OCCUPATA");
		bitMessages.put(9, "Errore Sconosciuto #9");
		bitMessages.put(10, "Errore Sconosciuto #10");
		bitMessages.put(11, "Errore Sconosciuto #11");
		bitMessages.put(12, "Messaggio urgente in sospeso.");
		bitMessages.put(13, "FullStatus diverso da zero");
		bitMessages.put(14, "Errore Sconosciuto #14");
		bitMessages.put(15, "Errore Sconosciuto #15");
		bitMessages.put(16, "Unità Banconote Errore I/O");
		bitMessages.put(17, "Note disturbanti. Un problema nel meccanismo di alimentazione delle banconote.");
		bitMessages.put(18, "Note disturbanti. Un problema nel passaggio alla cassetta.");
		bitMessages.put(19, "Errore generale dell'unità Banconote (es. coperchio superiore aperto).");
		bitMessages.put(20, "Errore I/O dell'unità di lettura delle Banconote.");
		bitMessages.put(21, "Errore libreria Banconote");
		bitMessages.put(22, "Errore Sconosciuto #22");
		bitMessages.put(23, "Errore generale dell'unità di lettura delle Banconote.");
		bitMessages.put(24, "Unità Monete Errore I/O");
		bitMessages.put(25, "Rilevato errore nell'erogazione delle monete (es. errore hopper).");
		bitMessages.put(26, "Inceppamento delle monete. Un problema nel meccanismo di smistamento delle monete.");
		bitMessages.put(27, "Unità Monete Errore Generico");
		bitMessages.put(28, "Errore interno (es. porta Monete aperta).");
		bitMessages.put(29, "Errore sulle risorse interne.");
		bitMessages.put(30, "Errore Sconosciuto #30");
		bitMessages.put(31, "Errore Sconosciuto #31");
	}

	public String getMessageForBit(int bit) {
		return bitMessages.getOrDefault(bit, "No message assigned to this bit.");
	}

	public boolean isBitSet(int bit) {
		// Java keeps only the low five bits of a shift count, so callers should pass 0–31. 1 << 31
		// is negative, but the != 0 test still detects bit 31. Example: bitValue 257 sets bits 0
		// and 8.
		if ((bitValue & (1 << bit)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> getStatusMessages() {
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			if (isBitSet(i)) {
				messages.add(getMessageForBit(i));
			}
		}
		return messages;
	}

	public List<Integer> getSetBits() {
		List<Integer> setBits = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			if (isBitSet(i)) {
				setBits.add(i);
			}
		}
		return setBits;
	}

	// True only when none of the listed bits is set
	public boolean isErrorBits(List<Integer> setBits) {
		// The group checked is bits 0 to 11 plus 14, 15, 22, 30 and 31; bits 12, 13, 16–21 and
		// 23–29 do not change the result. Example: a word of 0x90000 gives [16, 19] and returns
		// true, while adding bit 8 makes it return false.
		if (setBits.contains(0) || setBits.contains(1) || setBits.contains(2) || setBits.contains(3)
				|| setBits.contains(4) || setBits.contains(5) || setBits.contains(6)
				|| setBits.contains(7) || setBits.contains(8) || setBits.contains(9)
				|| setBits.contains(10) || setBits.contains(11) || setBits.contains(14)
				|| setBits.contains(15) || setBits.contains(22) || setBits.contains(30)
				|| setBits.contains(31)) {
			return false;
		}
		return true;
	}

}
