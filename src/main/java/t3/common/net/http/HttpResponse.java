package t3.common.net.http;

/**
 * A read HTTP answer: its status and its body as text.
 */
public final class HttpResponse {

	private final int statusCode;
	private final String statusText;
	private final String body;

	/**
	 * Keeps the three values as given, without checking them; an instance never changes.
	 */
	public HttpResponse(int statusCode, String statusText, String body) {
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** The status code with the body, as the answer gives no reason phrase over HTTP/2. */
	public String getStatusText() {
		return statusText;
	}

	public String getBody() {
		return body;
	}
}
