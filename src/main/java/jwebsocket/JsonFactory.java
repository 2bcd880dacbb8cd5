package jwebsocket;

import argo.format.CompactJsonFormatter;
import argo.format.JsonFormatter;
import argo.jdom.JdomParser;
import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zenvifen.BaseElvis;
import zenvifen.ElvisLogger;

/**
 * Builds and reads the frames of the web socket:
 * {"Source","Destination","Command","Object","Method","Sync","parms":{...}}; GUI answers also carry
 * "Callback" and "Val" at the top level. isJsonString loads a frame as the current message, which
 * the get... accessors then read; getJnode reads the frame being handled (handle), which a wait for
 * other frames does not replace.
 */
public class JsonFactory {

	private static final JsonFormatter FORMATTER = new CompactJsonFormatter();

	private final JdomParser parser = new JdomParser();
	private JsonRootNode current;
	private JsonRootNode handled;

	/** One frame as text; null texts are written as "", null parms as {}. */
	public String Build(Object source, String destination, String command, String object, String method, int sync,
			JsonObjectNodeBuilder parms) {
		JsonObjectNodeBuilder b = JsonNodeBuilders.anObjectBuilder()
				.withField("Source", JsonNodeBuilders.aStringBuilder(source == null ? "" : source.toString()))
				.withField("Destination", JsonNodeBuilders.aStringBuilder(nz(destination)))
				.withField("Command", JsonNodeBuilders.aStringBuilder(nz(command)))
				.withField("Object", JsonNodeBuilders.aStringBuilder(nz(object)))
				.withField("Method", JsonNodeBuilders.aStringBuilder(nz(method)))
				.withField("Sync", JsonNodeBuilders.aNumberBuilder(Integer.toString(sync)))
				.withField("parms", parms == null ? JsonNodeBuilders.anObjectBuilder() : parms);
		return FORMATTER.format(b.build());
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	/** The "parms" object made of the given fields, in order. */
	public JsonObjectNodeBuilder BuildParms(ParmVal... parms) {
		JsonObjectNodeBuilder b = JsonNodeBuilders.anObjectBuilder();
		if (parms != null) {
			for (ParmVal p : parms) {
				if (p != null) {
					b.withField(p.name, p.value);
				}
			}
		}
		return b;
	}

	/** A JSON array of the objects, each written with gson (public fields by name). */
	public JsonArrayNodeBuilder BuildParmsArray(Object[] objects, ElvisLogger logger) {
		JsonArrayNodeBuilder a = JsonNodeBuilders.anArrayBuilder();
		if (objects != null) {
			for (Object o : objects) {
				a.withElement(ParmVal.toBuilder(o));
			}
		}
		return a;
	}

	/** Builds the frame with this session's name as Source and sends it on the session. */
	public void sendJson(String destination, String command, JsonObjectNodeBuilder parms, String object, String method, int sync,
			BaseElvis ws) {
		String json = Build(ws.myName, destination, command, object, method, sync, parms);
		try {
			ws.sendMessageJs(json);
		} catch (IOException e) {
			BaseElvis.logger.logException(e);
		}
	}

	/**
	 * Loads the text as the current message if it is a JSON object; otherwise the current message
	 * stays as it was and false is returned.
	 */
	public boolean isJsonString(String text) {
		if (text == null) {
			return false;
		}
		try {
			JsonRootNode n = parser.parse(text);
			if (!n.isObjectNode()) {
				return false;
			}
			current = n;
			return true;
		} catch (InvalidSyntaxException | RuntimeException e) {
			return false;
		}
	}

	public JsonRootNode getgJson() {
		return current;
	}

	/** The frame being handled, else the current message. */
	public JsonRootNode getJnode() {
		return handled != null ? handled : current;
	}

	/** Makes the frame the one being handled (null: none); returns the one it replaces. */
	public JsonRootNode handle(JsonRootNode frame) {
		JsonRootNode was = handled;
		handled = frame;
		return was;
	}

	public String getSource() {
		return text(current, "Source");
	}

	public String getCommand() {
		return text(current, "Command");
	}

	/** "Callback" of the current message (top level, else in parms). */
	public String getCallBack() {
		String s = text(current, "Callback");
		return s != null ? s : getParmsString("Callback");
	}

	/** "Val" of the current message (top level, else in parms). */
	public String getVal() {
		String s = text(current, "Val");
		return s != null ? s : getParmsString("Val");
	}

	/** A field of parms of the current message as text, or null. */
	public String getParmsString(String key) {
		if (current == null || !current.isNode("parms")) {
			return null;
		}
		return text(current.getNode("parms"), key);
	}

	/** A field of parms of the current message as boolean (true, "true" or a number other than 0). */
	public boolean getParmsBoolean(String key) {
		String s = getParmsString(key);
		if (s == null) {
			return false;
		}
		if (s.equalsIgnoreCase("true")) {
			return true;
		}
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** The elements of the array parms[key]; empty if there is none. */
	public List<JsonNode> getParmArrayList(String key, JsonNode parms) {
		if (parms == null || !parms.isArrayNode(key)) {
			return new ArrayList<JsonNode>();
		}
		return new ArrayList<JsonNode>(parms.getArrayNode(key));
	}

	/** A scalar field of an object node as text (strings as they are, numbers and booleans written out), or null. */
	private static String text(JsonNode node, String key) {
		if (node == null || !node.isObjectNode() || !node.isNode(key)) {
			return null;
		}
		JsonNode v = node.getNode(key);
		if (v.isStringValue()) {
			return v.getText();
		}
		if (v.isNullNode()) {
			return null;
		}
		if (v.hasText()) {
			return v.getText();
		}
		if (v.isBooleanValue()) {
			return Boolean.toString(v.getBooleanValue());
		}
		return FORMATTER.format(v.isObjectNode() ? (JsonRootNode) v : argo.jdom.JsonNodeFactories.array(v.getElements()));
	}
}
