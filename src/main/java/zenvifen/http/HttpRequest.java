package zenvifen.http;

import Iorb.Defines;

import zenvifen.BaseElvis;
import zenvifen.SendYB;

import java.io.Serializable;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP call to an outside service: method (GET unless set), end point, URL parameters, headers and a
 * body, either raw or the JSON object of the fields added with addToBody. execute() sends it from this
 * machine; ybExecute() hands it to the back end, which sends it for a till that has no way out.
 * Both return the response body, or null when the call fails.
 */
public class HttpRequest implements Serializable {

	private String method = "GET";
	private String endPoint;
	private int timeout = 0;
	private String rawBody;
	private final Map<String, String> urlParms = new LinkedHashMap<>();
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, Object> body = new LinkedHashMap<>();

	public void setMethod(String method) {
		this.method = method;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	/** Milliseconds; 0 waits without limit. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void addURLParm(String name, String value) {
		urlParms.put(name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addToBody(String name, Object value) {
		body.put(name, value);
	}

	public void setRAWBody(String rawBody) {
		this.rawBody = rawBody;
	}

	public String execute() {
		StringBuilder url = new StringBuilder(endPoint);
		char sep = endPoint.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> p : urlParms.entrySet()) {
			url.append(sep).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(p.getValue()), StandardCharsets.UTF_8));
			sep = '&';
		}
		String payload = rawBody != null ? rawBody : body.isEmpty() ? null : BaseElvis.gson.toJson(body);
		try {
			java.net.http.HttpRequest.Builder req = java.net.http.HttpRequest.newBuilder(URI.create(url.toString()))
					.method(method, payload == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
							: java.net.http.HttpRequest.BodyPublishers.ofString(payload));
			if (timeout > 0)
				req.timeout(Duration.ofMillis(timeout));
			// Headers the client sets itself are left to it.
			headers.forEach((k, v) -> {
				if (!k.equalsIgnoreCase("Connection") && !k.equalsIgnoreCase("Accept-Encoding"))
					req.header(k, v);
			});
			HttpClient.Builder client = HttpClient.newBuilder();
			if (timeout > 0)
				client.connectTimeout(Duration.ofMillis(timeout));
			HttpResponse<String> resp = client.build().send(req.build(), HttpResponse.BodyHandlers.ofString());
			BaseElvis.logger.fine(method + " " + url + " -> " + resp.statusCode());
			return resp.body();
		} catch (Exception e) {
			BaseElvis.logger.severe(method + " " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	public String ybExecute() {
		return SendYB.execute(Defines.CMD_HTTP_REQUEST, this, null);
	}
}
