/*
 * Starts an in-process MongoDB server and the access manager server, which holds one project with
 * one RESTRICTED connection to that MongoDB server, and signs in through the browser flow:
 * LoginThread completes the future with tokens, while playBrowser fetches the address the program
 * handed to the desktop. The first test uses the tokens to list projects, fetch and open the
 * connection's URI, and save, load and clear stored tokens. The second sends an audit event and
 * inspects what the access manager received. The singletons EndpointConfig, OidcRedirectSettings,
 * TokenStore and SessionManager keep their state between the tests.
 */
package app.session.accessmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.session.JwtClaims;
import app.session.SessionManager;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import app.utils.connman.mongodb.MongoClientBuilder;
import audit.AuditSender;
import audit.Context;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.accessmanager.AccessManagerStandIn;
import t3.common.auth.config.ClientSettings;
import t3.common.oidc.Either;
import t3.common.oidc.OidcTokenClient;
import t3.common.oidc.OidcTokens;
import t3.model.ServerGroup;
import t3.utils.gui.LaunchRecorder;

/**
 * Access Manager sign-in against the stand-in: the browser sign-in (the browser is played by
 * following the address the program hands to the desktop), then the user's projects and a
 * managed connection, opened on the in-process MongoDB server; the tokens are kept for the next
 * start.
 */
class AccessManagerSignInTest {

	@TempDir
	static Path home;

	private static AccessManagerStandIn accessManager;
	private static MongoServer mongo;

	@BeforeAll
	static void start() throws Exception {
		// Installed before any sign-in starts, so that the address handed to the desktop is
		// recorded for playBrowser to read.
		LaunchRecorder.install();
		// Points the home folder at the temporary directory, so anything the program keeps under
		// it stays inside the test.
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		accessManager = AccessManagerStandIn.start(0);
		String project = accessManager.addProject("Team");
		// The server selection timeout in the URI makes a connection that cannot reach the server
		// fail after 5 s; the RESTRICTED mode shows up below as a read-only connection.
		accessManager.addConnection(project, "Orders database", "mongodb://localhost:" + port + "/?serverSelectionTimeoutMS=5000", "RESTRICTED");
	}

	@AfterAll
	static void stop() {
		accessManager.close();
		mongo.shutdownNow();
	}

	/** Follows the address the program handed to the desktop, as a browser would. */
	static void playBrowser(int launchedBefore) throws Exception {
		// Asks for one more address than were recorded before this sign-in began, and takes the
		// last one, which is this sign-in's address.
		List<String> launched = LaunchRecorder.launched(launchedBefore + 1);
		String url = launched.get(launched.size() - 1);
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// The response body is the failure message, so a sign-in page that does not end in 200
		// shows what it returned.
		assertEquals(200, page.statusCode(), page.body());
	}

	@Test
	void signsInListsProjectsAndOpensAManagedConnection() throws Exception {
		EndpointConfig endpoints = EndpointConfig.getInstance();
		endpoints.setEndpoint(accessManager.address());
		assertTrue(endpoints.validateEndpoint());

		LoginRequestConfig login = new LoginRequestConfig();
		login.setIssuerUrl(endpoints.loginRealmPath());
		OidcRedirectSettings redirect = OidcRedirectSettings.getInstance();
		redirect.setPort(0);
		CompletableFuture<OidcTokens> signIn = new CompletableFuture<>();
		// Counted before the login thread starts, so that playBrowser skips addresses launched by
		// earlier sign-ins.
		int before = LaunchRecorder.launched(0).size();
		new LoginThread(signIn, login, redirect, new OidcTokenClient()).start();
		playBrowser(before);
		// The 30 s limit makes a stalled sign-in fail the test instead of hanging it.
		OidcTokens tokens = signIn.get(30, TimeUnit.SECONDS);
		assertFalse(tokens.hasError(), tokens.getError());
		assertEquals("ada", new JwtClaims(tokens.getIdToken()).getSubject());

		AccessManagerClient client = new AccessManagerClient(ClientSettings.defaults(), endpoints);
		assertTrue(client.checkHealth().getRight());
		Either<ErrorResult, List<ServerGroup>> projects = client.listProjects(tokens.getAccessToken());
		ServerGroup team = projects.getRight().get(0);
		assertEquals("Team", team.getName());
		assertTrue(team.getConnections().get(0).isReadOnly());
		// Fetching the URI takes both the connection's id and its project's id.
		String uri = client.fetchConnectionUri(tokens.getAccessToken(), team.getConnections().get(0).getId(), team.getId()).getRight();

		ConnectionSettings settings = ConnectionUtils.fromUri(uri);
		try (MongoServerConnection connection = MongoClientBuilder.getInstance().build(settings)) {
			connection.getDatabase("sales").getCollection("orders").insertOne(new Document("_id", 7));
			// A count of 1 after the insert shows that the fetched URI leads to the in-process
			// server.
			assertEquals(1, connection.getDatabase("sales").getCollection("orders").countDocuments());
		}

		// A request without a valid token is refused.
		assertNull(client.listProjects("not-a-token"));

		TokenStore.getInstance().saveTokens(tokens);
		// The round trip is checked through the refresh token; after clear, loading must find
		// nothing.
		assertEquals(tokens.getRefreshToken(), TokenStore.getInstance().loadTokens().orElseThrow().getRefreshToken());
		TokenStore.getInstance().clear();
		assertTrue(TokenStore.getInstance().loadTokens().isEmpty());
		assertInstanceOf(OidcTokens.class, tokens);
	}

	@Test
	void anAuditEventCarriesNoTokenIdAsItsRegion() throws Exception {
		// The endpoint and sign-in are set up again, so this test does not depend on the order in
		// which the tests run.
		EndpointConfig.getInstance().setEndpoint(accessManager.address());
		assertTrue(EndpointConfig.getInstance().validateEndpoint());
		LoginRequestConfig login = new LoginRequestConfig();
		login.setIssuerUrl(EndpointConfig.getInstance().loginRealmPath());
		OidcRedirectSettings.getInstance().setPort(0);
		CompletableFuture<OidcTokens> signIn = new CompletableFuture<>();
		int before = LaunchRecorder.launched(0).size();
		new LoginThread(signIn, login, OidcRedirectSettings.getInstance(), new OidcTokenClient()).start();
		playBrowser(before);
		OidcTokens tokens = signIn.get(30, TimeUnit.SECONDS);
		SessionManager.getInstance().setToken(tokens);

		assertTrue(AuditSender.getInstance().sendEvent(Context.builder().withConnectionId("c1").build()));
		// The last recorded event is taken as the one just sent.
		List<String> events = accessManager.getAuditEvents();
		JsonObject event = JsonParser.parseString(events.get(events.size() - 1)).getAsJsonObject();
		assertEquals("c1", event.get("connectionId").getAsString());
		// Compares the region with the access token's token id; a JSON null region is read as
		// null, so an event without a region also passes.
		assertNotEquals(new JwtClaims(tokens.getAccessToken()).getTokenId(),
				event.get("region").isJsonNull() ? null : event.get("region").getAsString());
	}
}
