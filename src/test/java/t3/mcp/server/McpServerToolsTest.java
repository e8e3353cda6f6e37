/*
 * Starts an in-memory MongoDB server with a shop.orders collection of two documents and opens a
 * program connection to it. It then serves MCP through Jetty on a free loopback port; all of this
 * is set up once for the class. The tools reach the database only through SingleConnection, which
 * hands out that one connection by id or by name. One test drives a real MCP client to list and
 * call tools. The other writes a raw HTTP request with a foreign Host header and reads back only
 * the status line.
 */
package t3.mcp.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.json.jackson.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.mcp.connection.ConnectResult;
import t3.mcp.connection.ConnectionInfo;
import t3.mcp.connection.ConnectionProvider;
import t3.utils.connman.model.ServerEntry;

/**
 * The MCP server answers an MCP client over Streamable HTTP on loopback: it lists its tools and
 * runs them against a MongoDB server, and it refuses requests whose Host is not a loopback name.
 */
class McpServerToolsTest {

	/**
	 * user.home is set to this folder in start before anything else runs, so code that reads
	 * user.home during the class sees the temporary folder.
	 */
	@TempDir
	static Path home;

	private static MongoServer mongo;
	private static MongoServerConnection connection;
	private static Server jetty;
	private static McpProtocolServer protocol;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		// bind() with no arguments takes a free port, and the connection settings below point at
		// that port.
		int mongoPort = mongo.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", mongoPort));
		// A short selection timeout makes a failed connection show up within three seconds.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));

		// Port 0 lets the OS pick a free port; the socket is closed at once so that Jetty can bind
		// the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The config gives both the host that the connector binds and the MCP endpoint path;
		// client() hard-codes /mcp, so the two must agree.
		McpServerConfig config = McpServerConfig.forPort(port);
		ObjectMapper mapper = new ObjectMapper();
		// One ObjectMapper serves both the transport's JSON mapping and the HTTP handler built
		// below.
		HttpServletStreamableServerTransportProvider transport = HttpServletStreamableServerTransportProvider.builder()
				.jsonMapper(new JacksonMcpJsonMapper(mapper)).mcpEndpoint(config.getMcpEndpoint()).build();
		// The protocol server and the Jetty handler share this one transport, so tool calls that
		// arrive over HTTP reach the tools registered here.
		protocol = new McpProtocolServer(transport, new SingleConnection(connection));
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost(config.getHost());
		connector.setPort(port);
		jetty.addConnector(connector);
		jetty.setHandler(McpHttpServer.buildHandler(config, mapper, transport));
		jetty.start();
	}

	@AfterAll
	static void stop() throws Exception {
		// Shutdown runs in the reverse order of start-up.
		protocol.close();
		jetty.stop();
		connection.close();
		mongo.shutdownNow();
	}

	/**
	 * Uses the given host name with the fixed port, and initializes the client so the MCP
	 * handshake is done before any call; callers must close it.
	 */
	private static McpSyncClient client(String host) {
		McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder("http://" + host + ":" + port)
				.endpoint("/mcp").build()).build();
		client.initialize();
		return client;
	}

	/**
	 * Takes the first content item as text; any other content type would throw ClassCastException,
	 * and an empty list would throw IndexOutOfBoundsException.
	 */
	private static String text(McpSchema.CallToolResult result) {
		return ((McpSchema.TextContent) result.content().get(0)).text();
	}

	@Test
	void listsToolsAndRunsThemAgainstTheDatabase() {
		McpSyncClient client = client("127.0.0.1");
		try {
			List<String> names = client.listTools().tools().stream().map(McpSchema.Tool::name).toList();
			assertTrue(names.containsAll(List.of("list_connections", "list_databases", "find_documents",
					"list_indexes", "get_collection_stats")), names.toString());
			assertFalse(names.contains("list_connected_tabs"), "in-process tools are not offered over MCP");

			// list_connections reports the UUID in this string form, and find_documents takes it
			// back as connectionId.
			String id = connection.getId().toString();
			String connections = text(client.callTool(new McpSchema.CallToolRequest("list_connections", Map.of())));
			assertTrue(connections.contains(id), connections);

			// The filter is passed as a JSON string: qty > 2 matches pen (qty 5) but not ink (qty
			// 1).
			McpSchema.CallToolResult found = client.callTool(new McpSchema.CallToolRequest("find_documents",
					Map.of("connectionId", id, "database", "shop", "collection", "orders", "filter", "{\"qty\": {\"$gt\": 2}}")));
			// isError may be null, hence the comparison with Boolean.TRUE.
			assertFalse(Boolean.TRUE.equals(found.isError()), text(found));
			assertTrue(text(found).contains("\"pen\"") && !text(found).contains("\"ink\""), text(found));

			// A connectionId that is not a UUID is expected to come back as an error result rather
			// than a thrown exception.
			McpSchema.CallToolResult bad = client.callTool(new McpSchema.CallToolRequest("find_documents",
					Map.of("connectionId", "not-a-uuid", "database", "shop", "collection", "orders")));
			assertTrue(Boolean.TRUE.equals(bad.isError()) && text(bad).contains("Invalid connectionId"), text(bad));
		} finally {
			client.closeGracefully();
		}
	}

	@Test
	void refusesAForeignHostName() throws Exception {
		// A page on another site that resolves its own name to this machine would send its own Host.
		try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
			// Content-Length uses body.length(), which equals the byte count here because the body
			// is pure ASCII.
			String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"ping\"}";
			socket.getOutputStream().write(("POST /mcp HTTP/1.1\r\nHost: rebind.example:" + port
					+ "\r\nContent-Type: application/json\r\nAccept: application/json, text/event-stream\r\nContent-Length: "
					+ body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
			// Only the status line is read, such as HTTP/1.1 403 Forbidden; the spaces around 403
			// stop it matching those digits elsewhere.
			String status = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
			assertTrue(status.contains(" 403 "), status);
		}
	}

	/** Serves the one open test connection to the tools. */
	private record SingleConnection(MongoServerConnection connection) implements ConnectionProvider {
		@Override
		public List<ConnectionInfo> listConnections() {
			// Reports the connection as open, with localhost as its host.
			return List.of(new ConnectionInfo(connection.getId(), connection.getName(), true, "localhost"));
		}

		@Override
		public Optional<MongoServerConnection> getConnection(UUID connectionId) {
			// Only the one known id is found; any other id gives empty.
			return connection.getId().equals(connectionId) ? Optional.of(connection) : Optional.empty();
		}

		@Override
		public Optional<MongoServerConnection> getConnectionByName(String name) {
			return connection.getName().equals(name) ? Optional.of(connection) : Optional.empty();
		}

		@Override
		public Optional<ConnectionSettings> findConnectionInfo(UUID connectionId) {
			// Settings are taken from the open connection, so an unknown id gives empty.
			return getConnection(connectionId).map(MongoServerConnection::getSettings);
		}

		@Override
		public ConnectResult openConnection(UUID connectionId) {
			// Nothing is opened here; success only means the id is the known one, and the message
			// is the same either way.
			return new ConnectResult(getConnection(connectionId).isPresent(), "already open");
		}
	}
}
