package t3.common.auth.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The answer to a REST call: its status and body.
 */
public final class RestResponse {

	private final int statusCode;
	private final String body;

	public RestResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	/** The body as a JSON object. */
	public JsonObject getJsonBody() {
		// Parsed on every call. An empty body or one that isn't a JSON object throws, as in
		// JsonResponse.
		return JsonParser.parseString(body).getAsJsonObject();
	}
}
