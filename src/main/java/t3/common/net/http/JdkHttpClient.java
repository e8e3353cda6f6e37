/*
 * Sends HTTP requests through one shared JDK HttpClient. Each verb method wraps a fresh
 * HttpRequest.Builder in a Request; the caller adds headers and then calls execute. execute sends
 * synchronously and reads the whole body as a string. Every answer, whatever its status, becomes
 * an HttpResponse; only transport failures and interrupts throw.
 */
package t3.common.net.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link WebClient} on the JDK's HTTP client, following redirects except from https to http.
 */
final class JdkHttpClient implements WebClient {

	/**
	 * Used both as the client's connect timeout and as the timeout set on each request's builder.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	static final JdkHttpClient INSTANCE = new JdkHttpClient();

	private final HttpClient client = HttpClient.newBuilder()
			.connectTimeout(TIMEOUT)
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	private JdkHttpClient() {
	}

	@Override
	public RequestBuilder get(URI uri) {
		return new Request(uri, "GET", HttpRequest.BodyPublishers.noBody());
	}

	@Override
	public RequestBuilder head(URI uri) {
		return new Request(uri, "HEAD", HttpRequest.BodyPublishers.noBody());
	}

	@Override
	public RequestBuilder post(URI uri, Map form) {
		// Entries with null values are dropped, and each remaining key and value is turned into
		// text with String.valueOf and then URL-encoded as UTF-8. For example, {q: "a b", x: null}
		// gives the body q=a+b.
		String body = ((Map<?, ?>) form).entrySet().stream()
				.filter(e -> e.getValue() != null)
				.map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
				.collect(Collectors.joining("&"));
		return new Request(uri, "POST", HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/x-www-form-urlencoded");
	}

	@Override
	public RequestBuilder put(URI uri, String body) {
		return new Request(uri, "PUT", HttpRequest.BodyPublishers.ofString(body));
	}

	@Override
	public RequestBuilder delete(URI uri) {
		return new Request(uri, "DELETE", HttpRequest.BodyPublishers.noBody());
	}

	@Override
	public RequestBuilder patch(URI uri, String body) {
		return new Request(uri, "PATCH", HttpRequest.BodyPublishers.ofString(body));
	}

	@Override
	public RequestBuilder options(URI uri, String body) {
		return new Request(uri, "OPTIONS", HttpRequest.BodyPublishers.ofString(body));
	}

	private static String encode(Object value) {
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
	}

	private final class Request implements RequestBuilder {
		private final HttpRequest.Builder builder;

		Request(URI uri, String method, HttpRequest.BodyPublisher body) {
			this.builder = HttpRequest.newBuilder(uri).timeout(TIMEOUT).method(method, body);
		}

		@Override
		public RequestBuilder header(String name, String value) {
			builder.header(name, value);
			return this;
		}

		@Override
		public HttpResponse execute() throws IOException {
			try {
				// The status text repeats the code and the whole body, so a 404 with the body "not
				// found" reads "HTTP 404 not found".
				java.net.http.HttpResponse<String> response = client.send(builder.build(),
						java.net.http.HttpResponse.BodyHandlers.ofString());
				return new HttpResponse(response.statusCode(), "HTTP " + response.statusCode() + " " + response.body(),
						response.body());
			} catch (InterruptedException e) {
				// Restoring the interrupt flag lets the calling thread still see the interrupt
				// after it has been turned into an IOException.
				Thread.currentThread().interrupt();
				throw new IOException("The request was interrupted", e);
			}
		}
	}
}
