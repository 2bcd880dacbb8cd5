package json;

import argo.format.CompactJsonFormatter;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeBuilder;
import argo.jdom.JsonNodeBuilders;
import argo.jdom.JsonObjectNodeBuilder;

import java.io.IOException;

import jwebsocket.ParmVal;

import zenvifen.BaseElvis;

/**
 * One frame, in the two forms the code builds.
 * <p>
 * Sent by a session (the last argument is a session, SAM's or JHIM's):
 * {@code new JsonMessage(DEST, COMMAND, XACTNO, OPERID, OBJECT, METHOD, SYNC, PARM, PARENT)} builds
 * {Source: PARENT's name, Destination, Command (NONE if null), Object, Method, Sync, parms: PARM} and
 * sends it at once on PARENT. XACTNO and OPERID are not part of the frame.
 * <p>
 * Queued locally (the last argument is no session):
 * {@code new JsonMessage(SOURCE, DEST, COMMAND, CALLBACK, VAL, OBJECT, unused, SYNC, DATA).toString()}
 * is a frame as the GUI sends it, with "Callback" and "Val" at the top level and DATA as parms.
 * <p>
 * PARM/DATA: a text is sent as a string value (JHIM's cash machines send their answers as JSON text, which
 * SAM's handlers read with getStringValue("parms")), another object is written with gson, null or "" is {}.
 */
public class JsonMessage {

	private final String text;

	public JsonMessage(String a1, String a2, Object a3, Object a4, String a5, String a6, Integer a7, Object a8, Object a9) {
		JsonObjectNodeBuilder b = JsonNodeBuilders.anObjectBuilder();
		if (a9 instanceof BaseElvis) {
			BaseElvis parent = (BaseElvis) a9;
			b.withField("Source", str(parent.myName)).withField("Destination", str(a1)).withField("Command", str(a2 == null ? "NONE" : a2))
					.withField("Object", str(a5)).withField("Method", str(a6)).withField("Sync", num(a7)).withField("parms", parms(a8));
			text = new CompactJsonFormatter().format(b.build());
			try {
				parent.sendMessageJs(text);
			} catch (IOException e) {
				BaseElvis.logger.logException(e);
			}
		} else {
			b.withField("Source", str(a1)).withField("Destination", str(a2)).withField("Command", str(a3 == null ? null : a3.toString()))
					.withField("Callback", str(a4 == null ? null : a4.toString())).withField("Val", str(a5)).withField("Object", str(a6))
					.withField("Method", str(null)).withField("Sync", num(a8 instanceof Number ? ((Number) a8).intValue() : null))
					.withField("parms", parms(a9));
			text = new CompactJsonFormatter().format(b.build());
		}
	}

	private static JsonNodeBuilder<? extends JsonNode> str(String s) {
		return JsonNodeBuilders.aStringBuilder(s == null ? "" : s);
	}

	private static JsonNodeBuilder<? extends JsonNode> num(Integer i) {
		return JsonNodeBuilders.aNumberBuilder(Integer.toString(i == null ? 0 : i));
	}

	private static JsonNodeBuilder<? extends JsonNode> parms(Object p) {
		if (p == null || (p instanceof String && ((String) p).trim().isEmpty())) {
			return JsonNodeBuilders.anObjectBuilder();
		}
		if (p instanceof String) {
			return JsonNodeBuilders.aStringBuilder((String) p);
		}
		return ParmVal.toBuilder(p);
	}

	/** The frame as text. */
	@Override
	public String toString() {
		return text;
	}
}
