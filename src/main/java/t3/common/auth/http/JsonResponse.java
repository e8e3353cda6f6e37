package t3.common.auth.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The status and body of an answer to an {@link HttpRequestBuilder} request.
 */
public record JsonResponse(int statusCode, String body) {

	/**
	 * Throws JsonParseException when the body isn't JSON and IllegalStateException when it isn't
	 * a JSON object.
	 */
	public JsonObject jsonObject() {
		// An empty body parses to JSON null and so throws IllegalStateException.
		return JsonParser.parseString(body).getAsJsonObject();
	}
}
