/*
 * The get, post and delete methods all go through send, which reads the signed-in user's access
 * token on every call, sends JSON to the configured server address and turns a missing token, a
 * non-2xx status or a thrown error into null. A successful answer with an empty body becomes an
 * empty Document, so callers tell success from failure by testing for null alone.
 */
package t3.sharing.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.session.SessionManager;
import t3.common.oidc.OidcTokens;
import t3.sharing.service.ShareService;

/**
 * Requests to the team-sharing server as the signed-in user: JSON documents in and out, at paths
 * below the server's address ({@link ShareService#getServerUrl()}). A request that cannot be made
 * (no signed-in user, server not reached, an error answer) gives null.
 */
public final class ShareClient {

	private static final Duration TIMEOUT = Duration.ofSeconds(15);
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private ShareClient() {
	}

	public static Document get(String path) {
		return send("GET", path, null);
	}

	public static Document post(String path, Document body) {
		// A null body is sent as an empty JSON object, so every POST carries a body.
		return send("POST", path, body == null ? new Document() : body);
	}

	public static Document delete(String path) {
		return send("DELETE", path, null);
	}

	private static Document send(String method, String path, Document body) {
		OidcTokens token = SessionManager.getInstance().getToken();
		if (token == null || token.getAccessToken() == null) {
			return null;
		}
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ShareService.getServerUrl() + path))
					.timeout(TIMEOUT)
					.header("Authorization", "Bearer " + token.getAccessToken())
					.header("Content-Type", "application/json");
			request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
					: HttpRequest.BodyPublishers.ofString(body.toJson()));
			HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
			// Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 302 / 100 = 3
			// and 404 / 100 = 4 both give null.
			if (response.statusCode() / 100 != 2) {
				Logger.debug("Share server answered {} to {} {}", response.statusCode(), method, path);
				return null;
			}
			return response.body() == null || response.body().isBlank() ? new Document() : Document.parse(response.body());
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// here for the calling thread to see.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			Logger.debug("Share server not reached: {}", e.getMessage());
			return null;
		}
	}
}
