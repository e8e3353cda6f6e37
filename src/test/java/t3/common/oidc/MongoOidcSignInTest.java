/*
 * Runs a full browser sign-in against a local identity provider on a free port. The sign-in runs
 * on a background thread and blocks until its redirect comes back. Meanwhile the test takes the
 * authorize URL from the recorded browser launch and fetches it with an HTTP client that follows
 * redirects, playing the user's browser. The test then collects the sign-in result and checks the
 * tokens.
 */
package t3.common.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.mongodb.MongoCredential;

import stubs.accessmanager.AccessManagerStandIn;
import t3.common.auth.oidc.model.AuthResult;
import t3.utils.gui.LaunchRecorder;

/**
 * The MongoDB OIDC browser sign-in (authorization code with PKCE, state and nonce) against the
 * identity provider stand-in, as the driver's human callback asks for it: the identity provider
 * the server names, the redirect to this machine's port 27097, and the tokens checked against
 * the nonce.
 */
class MongoOidcSignInTest {

	/**
	 * Started on port 0, so it takes any free port; its issuer is what the server context reports.
	 */
	private static AccessManagerStandIn idp;

	@BeforeAll
	static void start() throws Exception {
		// The browser launch is recorded rather than performed, so the test can read the authorize
		// URL.
		LaunchRecorder.install();
		idp = AccessManagerStandIn.start(0);
	}

	@AfterAll
	static void stop() {
		idp.close();
	}

	/** What the MongoDB server tells the driver of its identity provider. */
	private static MongoCredential.OidcCallbackContext serverContext() {
		// The identity provider as the server would name it: the running provider's issuer, a
		// fixed client id and the email scope.
		MongoCredential.IdpInfo info = new MongoCredential.IdpInfo() {
			@Override
			public String getIssuer() {
				return idp.issuer();
			}

			@Override
			public String getClientId() {
				return "workbench";
			}

			@Override
			public List<String> getRequestScopes() {
				return List.of("email");
			}
		};
		// Version 1 with no refresh token or user name, so this is a first sign-in with a
		// one-minute timeout.
		return new MongoCredential.OidcCallbackContext() {
			@Override
			public MongoCredential.IdpInfo getIdpInfo() {
				return info;
			}

			@Override
			public Duration getTimeout() {
				return Duration.ofMinutes(1);
			}

			@Override
			public int getVersion() {
				return 1;
			}

			@Override
			public String getRefreshToken() {
				return null;
			}

			@Override
			public String getUserName() {
				return null;
			}
		};
	}

	@Test
	void signsInThroughTheBrowserAndChecksTheNonce() throws Exception {
		MongoOidcAuthRequest request = new MongoOidcAuthRequest(serverContext()).withNonceRequired(true).withProviderName("Orders");
		// Launches made before this sign-in are counted, so the next read can ask for one more and
		// take the newest entry.
		int before = LaunchRecorder.launched(0).size();
		// Checked exceptions are wrapped so they can leave the supplier; signIn.get then reports
		// them as an ExecutionException.
		CompletableFuture<AuthResult> signIn = CompletableFuture.supplyAsync(() -> {
			// Try-with-resources closes the login whether authorize returns or throws.
			try (OidcBrowserLogin login = new OidcBrowserLogin(new OidcTokenClient(), OidcRedirectSettings.getInstance())) {
				return login.authorize(request);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		List<String> launched = LaunchRecorder.launched(before + 1);
		String authorize = launched.get(launched.size() - 1);
		// PKCE with the S256 method and a nonce must both appear in the request.
		assertTrue(authorize.contains("code_challenge_method=S256") && authorize.contains("nonce="), authorize);
		assertTrue(authorize.contains("redirect_uri=http%3A%2F%2Flocalhost%3A27097%2Fredirect"), authorize);
		// Following redirects carries the request through the provider's login and on to the local
		// redirect port, which hands the code to the waiting sign-in; 200 is the final page's
		// status.
		HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
				.send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());

		// Bounded to 30 seconds so a lost redirect fails the test instead of hanging it.
		AuthResult result = signIn.get(30, TimeUnit.SECONDS);
		assertFalse(result.hasError(), String.valueOf(result.getError()));
		// JWT.decode reads the claims without checking the signature; only the subject is
		// compared.
		assertEquals("ada", JWT.decode(result.getAccessToken()).getSubject());
		assertTrue(result.isRefreshing());
	}
}
