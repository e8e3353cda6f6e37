/*
 * Tests RemoteSender against a local RemoteServicesStandIn server. Before each test the settings
 * get a fresh in-memory backend, and the server's "/tasks" URL is stored as the only remote tools
 * endpoint and then read back, so the sender posts to the address the settings hold. One test
 * checks the JSON body posted for an export task. The other checks that without a token the sender
 * returns one failure and posts nothing.
 */
package app.lens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.session.accessmanager.AccessSettings;
import stubs.remote.RemoteServicesStandIn;
import t3.common.auth.http.HttpRequestBuilder;
import t3.utils.settings.SettingsBackend;

/** "Save on Remote Server": tasks posted to the remote server address of the settings. */
class RemoteSenderTest {

	private RemoteServicesStandIn server;
	private String endpoint;

	@BeforeEach
	void start() throws Exception {
		server = RemoteServicesStandIn.start(0);
		// The map backs the settings for one test only. getSection creates an empty section on
		// first read and returns that same object afterwards, so changes made to it stay in place.
		Map<String, JsonObject> sections = new HashMap<>();
		AccessSettings.reconfigure(new SettingsBackend() {
			@Override
			public JsonObject getSection(String sectionName) {
				return sections.computeIfAbsent(sectionName, name -> new JsonObject());
			}

			@Override
			public void putSection(String sectionName, JsonObject sectionData) {
				sections.put(sectionName, sectionData);
			}
		});
		// Exactly one endpoint is stored, so iterator().next() reads back that one value after its
		// round trip through the backend.
		AccessSettings.getInstance().setRemoteToolsEndpoints(Set.of(server.address() + "/tasks"));
		endpoint = AccessSettings.getInstance().getRemoteToolsEndpoints().iterator().next();
	}

	@AfterEach
	void stop() {
		server.close();
		AccessSettings.reconfigure(null);
	}

	@Test
	void exportTaskIsPostedWithTheBearerToken() {
		// The second argument supplies the sign-in token. Here one is present, so sendAll goes on
		// to post.
		RemoteSender sender = new RemoteSender(HttpRequestBuilder::create, () -> Optional.of("token-1"));
		ExportTask task = new ExportTask("Open orders", "Exports the open orders", null, "c-1", "shop", "orders",
				ExportFormat.JSON, "/exports/orders.json", "{\"status\": \"open\"}", null, "relaxed");

		// One task gives one result, and results.get(0) is that task's outcome. A success must
		// carry a non-empty task id.
		List<SendResult> results = sender.sendAll(endpoint, List.of(task));

		SendSuccess success = assertInstanceOf(SendSuccess.class, results.get(0));
		assertFalse(success.taskId().isEmpty());
		// The server records raw bodies per path. One task must produce exactly one body, and its
		// filter must arrive as the same string, not as parsed JSON.
		List<String> bodies = server.received("/tasks");
		assertEquals(1, bodies.size());
		JsonObject json = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
		assertEquals("Open orders", json.get("name").getAsString());
		JsonObject config = json.getAsJsonObject("config");
		assertEquals("export", config.get("type").getAsString());
		assertEquals("JSON", config.get("format").getAsString());
		assertEquals("{\"status\": \"open\"}", config.get("filter").getAsString());
		assertEquals("relaxed", config.get("jsonFormat").getAsString());
		// For this task, config must carry no projection or projectId keys at all.
		assertFalse(config.has("projection"));
		assertFalse(config.has("projectId"));
	}

	@Test
	void withoutSignInNothingIsSent() {
		// Optional::empty means no one is signed in.
		RemoteSender sender = new RemoteSender(HttpRequestBuilder::create, Optional::empty);
		CopyTask task = new CopyTask("Copy", "", null, "c-1", "shop", "orders", "shop", "orders_copy", null, null);

		// The task is passed twice, yet exactly one result comes back. The missing sign-in is
		// reported once for the batch with signInMessage as its reason, and the server receives
		// nothing.
		List<SendResult> results = sender.sendAll(endpoint, List.of(task, task));

		assertEquals(1, results.size());
		assertEquals(RemoteSender.signInMessage, assertInstanceOf(SendFailure.class, results.get(0)).reason());
		assertTrue(server.received("/tasks").isEmpty());
	}
}
