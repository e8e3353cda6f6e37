/*
 * Builds one HTTP request through chained setters on the fresh instance that create() returns,
 * then sends it with send(). send() opens an HttpURLConnection and applies the method, the
 * timeouts and the headers. It writes the body as UTF-8 JSON and reads the whole answer, whatever
 * its status, into a JsonResponse. Only post() sets the method and the body, and the connection is
 * disconnected in the finally block.
 */
package t3.common.auth.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;

/**
 * Builds and sends one JSON request. A connect timeout fails with a SocketTimeoutException whose
 * message names the connect; a read timeout with one that doesn't.
 */
public final class HttpRequestBuilder {

	private URI uri;
	private String method;
	private String body;
	private String bearerToken;
	private int connectTimeout;
	private int readTimeout;

	private HttpRequestBuilder() {
	}

	public static HttpRequestBuilder create() {
		return new HttpRequestBuilder();
	}

	public HttpRequestBuilder post(URI uri, JsonObject json) {
		this.uri = uri;
		this.method = "POST";
		this.body = json.toString();
		return this;
	}

	public HttpRequestBuilder bearerToken(String token) {
		this.bearerToken = token;
		return this;
	}

	/** In milliseconds; 0 waits without limit. */
	public HttpRequestBuilder connectTimeout(int millis) {
		this.connectTimeout = millis;
		return this;
	}

	/** In milliseconds; 0 waits without limit. */
	public HttpRequestBuilder readTimeout(int millis) {
		this.readTimeout = millis;
		return this;
	}

	public JsonResponse send() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			// Redirects are not followed, so a 3xx status and its body come back as the response.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Accept", "application/json");
			if (bearerToken != null) {
				connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
			}
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// The length is the byte count, not the character count: {"a":"é"} is 9 characters
				// but 10 UTF-8 bytes, since é takes two.
				connection.setFixedLengthStreamingMode(bytes.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(bytes);
				}
			}
			int status = connection.getResponseCode();
			// The body of a status of 400 or more is on the error stream, which can be null when
			// there is no body; text then stays empty.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = "";
			if (in != null) {
				try (in) {
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return new JsonResponse(status, text);
		} finally {
			connection.disconnect();
		}
	}
}
