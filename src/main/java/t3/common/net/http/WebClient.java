package t3.common.net.http;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * The program's HTTP client: each method prepares one request to the address, to which headers
 * can be added before it is executed. {@link #getInstance()} is the client every caller shares.
 */
public interface WebClient {

	/**
	 * Every call returns the same instance.
	 */
	static WebClient getInstance() {
		return JdkHttpClient.INSTANCE;
	}

	/**
	 * Preparing sends nothing; the request goes out on execute().
	 */
	RequestBuilder get(URI uri) throws IOException;

	RequestBuilder head(URI uri) throws IOException;

	/** A POST of the entries as an application/x-www-form-urlencoded body. */
	RequestBuilder post(URI uri, Map form) throws IOException;

	RequestBuilder put(URI uri, String body) throws IOException;

	RequestBuilder delete(URI uri) throws IOException;

	RequestBuilder patch(URI uri, String body) throws IOException;

	RequestBuilder options(URI uri, String body) throws IOException;
}
