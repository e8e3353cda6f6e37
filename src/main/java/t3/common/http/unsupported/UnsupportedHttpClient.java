/*
 * Implements the WebClient contract so that each of its seven request methods fails at once with
 * an IOException instead of returning a RequestBuilder. No state is held and nothing is sent, so a
 * caller never reaches header or execute calls and sees every verb fail with the same message.
 */
package t3.common.http.unsupported;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import t3.common.net.http.WebClient;
import t3.common.net.http.RequestBuilder;

/**
 * {@link WebClient} implementation that rejects every request with an {@link IOException}.
 */
public class UnsupportedHttpClient implements WebClient {

	@Override
	public RequestBuilder get (URI uri) throws IOException {
		// The arguments are never read, so a null or malformed URI fails with this same
		// IOException rather than a different one.
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder head (URI uri) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder post (URI uri, Map form) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder put (URI uri, String body) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder delete (URI uri) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder patch (URI uri, String body) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public RequestBuilder options (URI uri, String body) throws IOException {
		throw new IOException("Request intentionally not supported");
	}
}
