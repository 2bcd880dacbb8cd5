package beldeZo;

import java.text.SimpleDateFormat;

/**
 * Definition of one invoice field. The tables in Header, Detail and Footer declare for each field
 * its title, whether the format requires it, its type ("A" text, "N" digits, "F" amount, "D"
 * date), its length bounds and its code list; only the title is used here (the title lines).
 * Values are not checked against the rest when set: callers set values the declarations would
 * refuse (a customer's name into the 7-character destinatario, blanks into required IVA fields)
 * and cut their own texts where they need to. Values live in the Section they are set on.
 */
public class Field {
	/** Format of every "D" field: BeldeZo reads dataDocumento back with its yyyyMMdd format. */
	static SimpleDateFormat dForm = new SimpleDateFormat("yyyyMMdd");

	final String title;

	public Field(String title, boolean mandatory, String type, int minLen, int maxLen, String[] values) {
		this.title = title;
	}

	/** Sets key on the section; a key the section does not define throws. */
	public static void set(Section s, String key, Object value) throws Exception {
		if (!s.flds.containsKey(key))
			throw new Exception("Unknown invoice field " + key + " in " + s.getClass().getSimpleName());
		s.values.put(key, value == null ? null : value.toString());
	}

	/**
	 * Sets slot index of a numbered field group: slots count from 0, keys from 1, so index 0 sets
	 * key+"1" (the first IVA summary, the first payment, the first causale line).
	 */
	public static void set(Section s, String key, int index, Object value) throws Exception {
		set(s, key + (index + 1), value);
	}
}
