/*
 * One shared instance sends POSTs through a single HttpClient with a 10-second connect timeout,
 * which every request reuses. post() builds a POST with a JSON content type and a 30-second answer
 * timeout, and wraps it in a Request. withBearerToken() adds the token, and execute() sends the
 * request and returns any status, including error ones, as a Response.
 */
package t3.common.http.rest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends JSON requests to the Access Manager's REST endpoints:
 * {@code post(uri, json).withBearerToken(token).execute()}.
 */
public final class RestClient {

	private static final RestClient INSTANCE = new RestClient();

	private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private RestClient() {
	}

	public static RestClient getInstance() {
		return INSTANCE;
	}

	public Request post(URI uri, String json) {
		return new Request(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	/** A request being built; {@link #execute()} sends it. */
	public final class Request {
		private final HttpRequest.Builder builder;

		private Request(HttpRequest.Builder builder) {
			this.builder = builder;
		}

		public Request withBearerToken(String token) {
			// header() adds and doesn't replace, so each call puts one more Authorization header
			// on the request.
			builder.header("Authorization", "Bearer " + token);
			return this;
		}

		public Response execute() throws IOException {
			try {
				HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
				return new Response(response.statusCode(), response.body());
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers still see the interruption after it is
				// wrapped as an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for the server", e);
			}
		}
	}

	/** The status and body the server answered. */
	public record Response(int statusCode, String body) {
		/**
		 * Gives the same value as the record's statusCode() accessor.
		 */
		public int getStatusCode() {
			return statusCode;
		}
	}
}
