package t3.common.net.http;

import java.io.IOException;

/**
 * One prepared HTTP request.
 */
public interface RequestBuilder {

	/**
	 * Adds a header and returns this builder, for chaining.
	 */
	RequestBuilder header(String name, String value);

	/** Sends the request and reads the whole answer, whatever its status. */
	HttpResponse execute() throws IOException;
}
