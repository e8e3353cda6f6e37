/*
 * Calls the access manager REST endpoints for health, the user's projects, settings and a
 * connection URI. Each request is built from the shared ClientSettings and sent to a URI from
 * EndpointConfig, with a bearer token where one is needed. Results come back as an Either: Right
 * holds the parsed value, and Left wraps any exception after it is logged. Only status codes 200
 * to 299 count as success.
 */
package app.session.accessmanager;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.common.auth.config.ClientSettings;
import t3.common.auth.http.RestRequest;
import t3.common.auth.http.RestResponse;
import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;
import t3.model.LicenseInfo;
import t3.model.ServerGroup;
import t3.utils.json.JsonUtils;

public class AccessManagerClient {

	private final ClientSettings settings;
	private final EndpointConfig endpoints;

	public AccessManagerClient(ClientSettings settings, EndpointConfig endpoints) {
		this.settings = settings;
		this.endpoints = endpoints;
	}

	public Either<ErrorResult, Boolean> checkHealth() {
		try {
			URI uri = endpoints.healthCheckUri();
			RestResponse r = newRequest().url(uri).execute();
			// A non-2xx status still gives Right(false); only a thrown exception gives a Left.
			return new Right<>(isSuccessful(r));
		} catch (Exception e) {
			Logger.error(e);
			return new Left<>(new ErrorResult(e));
		}
	}

	public Either<ErrorResult, List<ServerGroup>> listProjects(String accessToken) {
		try {
			URI uri = endpoints.projectsUri();
			var response = newRequest()
					.url(uri)
					.bearerToken(accessToken)
					.execute();

			// A non-2xx status returns null instead of an Either, so callers have to check for
			// null as well as for a Left.
			if (!isSuccessful(response))
				return null;

			var projects = ServerGroup.parseGroups(response.getBody());
			return new Right<>(projects);
		} catch (Exception e) {
			Logger.error(e);
			return new Left<>(new ErrorResult(e));
		}
	}

	public Either<ErrorResult, LicenseInfo> getSettings(String accessToken) {
		try {
			URI uri = endpoints.settingsUri();
			var response = newRequest()
					.url(uri)
					.bearerToken(accessToken)
					.execute();

			if (!isSuccessful(response))
				throw new RuntimeException(response.getBody());

			var result = JsonUtils.fromJson(response.getBody(), LicenseInfo.class);
			return new Right<>(result);
		} catch (Exception e) {
			Logger.error(e);
			return new Left<>(new ErrorResult(e));
		}
	}

	public Either<ErrorResult, String> fetchConnectionUri(String accessToken, String connectionId, String projectId) {
		try {
			URI uri = endpoints.connectionUri(connectionId, projectId);

			var response = newRequest()
					.url(uri)
					.bearerToken(accessToken)
					.execute();

			if (!isSuccessful(response))
				return null;

			JsonObject json = response.getJsonBody();
			// A 2xx reply without a connectionUri field also returns null instead of a Left.
			if (!json.has("connectionUri"))
				return null;

			var connectionUri = json.get("connectionUri").getAsString();
			return new Right<>(connectionUri);
		} catch (Exception e) {
			Logger.error(e);
			return new Left<>(new ErrorResult(e));
		}
	}

	private RestRequest newRequest() {
		return RestRequest.create(settings);
	}

	/**
	 * For example, 204 counts as success, while 199 and 301 do not.
	 */
	private boolean isSuccessful(RestResponse r) {
		int code = r.getStatusCode();
		return code >= 200 && code < 300;
	}
}
