/*
 * Sends one GET through java.net.http. create() takes the ClientSettings, url() and bearerToken()
 * fill in the request, and execute() builds a new HttpClient with the connect timeout. The read
 * timeout becomes the request's answer timeout. Any status is returned as a RestResponse and is
 * not thrown.
 */
package t3.common.auth.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import t3.common.auth.config.ClientSettings;

/**
 * One GET call of a REST service that answers JSON, optionally with a bearer token.
 */
public final class RestRequest {

	private final ClientSettings settings;
	private URI uri;
	private String bearerToken;

	private RestRequest(ClientSettings settings) {
		this.settings = settings;
	}

	public static RestRequest create(ClientSettings settings) {
		return new RestRequest(settings);
	}

	public RestRequest url(URI uri) {
		this.uri = uri;
		return this;
	}

	public RestRequest bearerToken(String token) {
		this.bearerToken = token;
		return this;
	}

	public RestResponse execute() throws IOException {
		HttpClient client = HttpClient.newBuilder().connectTimeout(settings.getConnectTimeout()).build();
		HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(settings.getReadTimeout())
				.header("Accept", "application/json").GET();
		if (bearerToken != null) {
			request.header("Authorization", "Bearer " + bearerToken);
		}
		try {
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			return new RestResponse(response.statusCode(), response.body());
		} catch (InterruptedException e) {
			// The interrupt flag is restored so that callers further up still see the interruption
			// after it is wrapped as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("The request was interrupted", e);
		}
	}
}
