package zenvifen.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/**
 * The built-in message texts that LanguageHandler falls back on when the database holds no text for an id:
 * the lines id=text of default_lang.properties beside this class.
 */
public class DefaultLang {

	public static void set(HashMap<Integer, String> defaultLang) {
		Properties texts = new Properties();
		try (InputStream in = DefaultLang.class.getResourceAsStream("default_lang.properties")) {
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException | NullPointerException e) {
			return;
		}
		for (String id : texts.stringPropertyNames())
			defaultLang.put(Integer.valueOf(id), texts.getProperty(id));
	}
}
