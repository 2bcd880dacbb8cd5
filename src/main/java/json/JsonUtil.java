package json;

import zenvifen.BaseElvis;

/**
 * JSON text of objects, with the shared gson.
 */
public class JsonUtil {

	public static String obj2json(Object o) {
		return BaseElvis.gson.toJson(o);
	}
}
