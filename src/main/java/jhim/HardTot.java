package jhim;

import zenvifen.BaseElvis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Sales totals kept by JHIM itself in htotals.json (working directory), printed when the printer
 * cannot do its own daily closure and by printHardTotals. They run from the date in htDescr until
 * reset.
 */
public class HardTot {

	static final String FILE = "htotals.json";

	private static HardTot ht = new HardTot();

	String htDescr;
	HTCategory[] categories = new HTCategory[0];

	/**
	 * Reads htotals.json; a missing or unreadable file starts empty totals dated now.
	 */
	public static synchronized void load() {
		Path p = Paths.get(FILE);
		HardTot read = null;
		if (Files.exists(p)) {
			try {
				read = BaseElvis.gson.fromJson(new String(Files.readAllBytes(p), StandardCharsets.UTF_8), HardTot.class);
			} catch (IOException | RuntimeException e) {
				BaseElvis.logger.warning("Hard totals not readable from " + FILE + ": " + e);
			}
		}
		ht = read != null ? read : fresh();
	}

	public static synchronized String getHtDescr() {
		return ht.htDescr;
	}

	public static synchronized boolean isEmpty() {
		return ht.categories.length == 0;
	}

	public static synchronized HTCategory[] getCategories() {
		return ht.categories;
	}

	/**
	 * Adds amt to the line descr of category cat (both made when missing) and saves the file.
	 */
	public static synchronized void add(String cat, String descr, int amt) {
		HTCategory c = null;
		for (HTCategory x : ht.categories)
			if (x.descr.equals(cat)) c = x;
		if (c == null) {
			c = new HTCategory();
			c.descr = cat;
			ht.categories = Arrays.copyOf(ht.categories, ht.categories.length + 1);
			ht.categories[ht.categories.length - 1] = c;
		}
		HTItem it = null;
		for (HTItem x : c.val)
			if (x.descr.equals(descr)) it = x;
		if (it == null) {
			it = new HTItem();
			it.descr = descr;
			c.val = Arrays.copyOf(c.val, c.val.length + 1);
			c.val[c.val.length - 1] = it;
		}
		it.amt += amt;
		save();
	}

	/**
	 * Starts new empty totals dated now and saves them.
	 */
	public static synchronized void reset() {
		ht = fresh();
		save();
	}

	private static HardTot fresh() {
		HardTot h = new HardTot();
		h.htDescr = "Totali dal " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		return h;
	}

	private static void save() {
		try {
			Files.write(Paths.get(FILE), BaseElvis.gson.toJson(ht).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}
}
