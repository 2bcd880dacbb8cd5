package jwebsocket;

import argo.jdom.JdomParser;
import argo.jdom.JsonNode;
import argo.jdom.JsonNodeBuilder;
import argo.jdom.JsonNodeBuilders;
import argo.saj.InvalidSyntaxException;

import java.math.BigDecimal;

import zenvifen.BaseElvis;

/**
 * One named field of the "parms" object of a frame. Strings, numbers and booleans become JSON
 * scalars, argo nodes and builders are taken as they are, null is JSON null and any other object
 * is written with gson.
 */
public class ParmVal {

	private static final JdomParser PARSER = new JdomParser();

	public final String name;
	public final JsonNodeBuilder<? extends JsonNode> value;

	public ParmVal(String name, Object value) {
		this.name = name;
		this.value = toBuilder(value);
	}

	/** The JSON value of a Java object. */
	public static JsonNodeBuilder<? extends JsonNode> toBuilder(Object v) {
		if (v == null) {
			return JsonNodeBuilders.aNullBuilder();
		}
		if (v instanceof String || v instanceof Character) {
			return JsonNodeBuilders.aStringBuilder(v.toString());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? JsonNodeBuilders.aTrueBuilder() : JsonNodeBuilders.aFalseBuilder();
		}
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return JsonNodeBuilders.aNumberBuilder(v.toString());
		}
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return JsonNodeBuilders.aStringBuilder(v.toString());
			}
			return JsonNodeBuilders.aNumberBuilder(new BigDecimal(v.toString()).toPlainString());
		}
		if (v instanceof JsonNodeBuilder) {
			@SuppressWarnings("unchecked")
			JsonNodeBuilder<? extends JsonNode> b = (JsonNodeBuilder<? extends JsonNode>) v;
			return b;
		}
		if (v instanceof JsonNode) {
			JsonNode n = (JsonNode) v;
			return () -> n;
		}
		return fromJson(BaseElvis.gson.toJson(v));
	}

	/** The value written in a JSON text (object, array or scalar). */
	public static JsonNodeBuilder<? extends JsonNode> fromJson(String json) {
		try {
			JsonNode n = PARSER.parse("{\"v\":" + json + "}").getNode("v");
			return () -> n;
		} catch (InvalidSyntaxException e) {
			return JsonNodeBuilders.aStringBuilder(json);
		}
	}
}
