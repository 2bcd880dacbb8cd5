package beldeZo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One part of an invoice (Header, Detail, Footer). flds holds the field definitions, shared by all
 * instances of a subclass; each instance keeps its own values, so several Detail lines can be built
 * from the same definitions.
 */
public class Section {
	/** Field definitions by key, in output order. Subclasses point it at their static map. */
	protected LinkedHashMap<String, Field> flds;
	/** Values set through Field.set, by key (see get_fe for keys never set). */
	final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public Section() {
	}

	/**
	 * Value of one field for the electronic-invoice line and the XML placeholders. A field set to
	 * null reads as null; a field never set, or a key this section does not define, reads as ""
	 * (the XML placeholders of unused fields are replaced by nothing, and BeldeZo probes IVA slots
	 * past the last one with != "").
	 */
	public String get_fe(String key) {
		return values.containsKey(key) ? values.get(key) : "";
	}

	/** Title of one field for the title line of the electronic-invoice file ("" if undefined). */
	public String getTitles_fe(String key) {
		Field f = flds.get(key);
		return f == null ? "" : f.title;
	}

	/** Every value of this section in definition order, each followed by ';'. */
	public String get() {
		StringBuilder sb = new StringBuilder();
		for (String key : flds.keySet())
			sb.append(get_fe(key)).append(';');
		return sb.toString();
	}

	/** Every title of this section in definition order, each followed by ';'. */
	public String getTitles() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Field> e : flds.entrySet())
			sb.append(e.getValue().title).append(';');
		return sb.toString();
	}
}
