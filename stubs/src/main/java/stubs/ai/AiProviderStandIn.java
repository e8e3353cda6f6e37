// Stand-in for the AI providers (OpenAI, Anthropic, Azure OpenAI), which cannot be reached from
// here. It speaks each wire format the AI helper's clients use, on this machine only, and builds
// every answer from the request it receives: it calls a tool the request offers when the user's
// message names it, reports a tool's result back, and otherwise echoes the user's message.
package stubs.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves, on the loopback address:
 * <ul>
 * <li>OpenAI chat completions: {@code POST .../chat/completions} over HTTP (plain and streamed);</li>
 * <li>Anthropic messages: {@code POST .../messages} over HTTP (plain and streamed);</li>
 * <li>Azure OpenAI chat completions: {@code POST /openai/deployments/NAME/chat/completions} over
 * HTTPS with a certificate made at start (Azure key credentials are only sent over HTTPS).</li>
 * </ul>
 * Point the AI helper at it with the base URL (OpenAI, Claude) or endpoint (Azure) settings, and
 * put {@link #getCertificatePem()} into the program's trusted certificates for Azure.
 */
public final class AiProviderStandIn implements AutoCloseable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final Pattern DB_EXPRESSION = Pattern.compile("db\\.[\\w$]+\\.\\w+\\(.*\\)", Pattern.DOTALL);

	private final HttpServer http;
	private final HttpsServer https;
	private final String certificatePem;

	private AiProviderStandIn(HttpServer http, HttpsServer https, String certificatePem) {
		this.http = http;
		this.https = https;
		this.certificatePem = certificatePem;
	}

	/** Starts on free loopback ports. */
	public static AiProviderStandIn start() throws Exception {
		return start(0, 0);
	}

	public static AiProviderStandIn start(int httpPort, int httpsPort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		Path keyStoreFile = Files.createTempFile("ai-standin", ".p12");
		Files.delete(keyStoreFile);
		char[] password = "standin".toCharArray();
		KeyStore keyStore = makeKeyStore(keyStoreFile, password);
		Files.deleteIfExists(keyStoreFile);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));

		AiProviderStandIn standIn = new AiProviderStandIn(http, https, toPem(keyStore.getCertificate("standin")));
		for (HttpServer server : List.of(http, https)) {
			server.createContext("/", standIn::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread thread = new Thread(r, "ai-standin");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
		return standIn;
	}

	/** A key pair with a certificate for localhost and 127.0.0.1, made by the JDK's keytool. */
	private static KeyStore makeKeyStore(Path file, char[] password) throws Exception {
		Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
		Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
				"-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(password), "-keypass",
				new String(password)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			keyStore.load(in, password);
		}
		return keyStore;
	}

	private static String toPem(Certificate certificate) throws Exception {
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(certificate.getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
	}

	/** Base URL for the OpenAI setting, for example http://127.0.0.1:PORT/v1. */
	public String getOpenAiBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1";
	}

	/** Base URL for the Claude setting, for example http://127.0.0.1:PORT/v1/. */
	public String getAnthropicBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/";
	}

	/** Endpoint for the Azure setting, for example https://127.0.0.1:PORT/. */
	public String getAzureEndpoint() {
		return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
	}

	/** The certificate of the HTTPS port, as PEM. */
	public String getCertificatePem() {
		return certificatePem;
	}

	@Override
	public void close() {
		http.stop(0);
		https.stop(0);
	}

	// ---- requests ----

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			// The Authorization and x-api-key headers are never read, so OpenAI and Anthropic
			// paths answer without any key, whereas both services answer 401 when the key is
			// missing or wrong.
			String path = exchange.getRequestURI().getPath();
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "application/json", "{\"error\":\"POST only\"}");
				return;
			}
			JsonNode request = JSON.readTree(exchange.getRequestBody());
			if (path.endsWith("/chat/completions")) {
				// Only the presence of the api-key header is checked here, and its value and the
				// deployment name in the path are ignored, unlike Azure OpenAI, which answers 401
				// for a wrong key and 404 for an unknown deployment.
				if (path.startsWith("/openai/deployments/") && exchange.getRequestHeaders().getFirst("api-key") == null) {
					send(exchange, 401, "application/json", "{\"error\":{\"code\":\"401\",\"message\":\"api-key header missing\"}}");
					return;
				}
				answerOpenAi(exchange, request);
			} else if (path.endsWith("/messages")) {
				answerAnthropic(exchange, request);
			} else {
				send(exchange, 404, "application/json", "{\"error\":\"unknown path " + path + "\"}");
			}
		} catch (Exception e) {
			// A body that is not JSON ends here with 500, where the real services answer 400 with
			// an error object.
			send(exchange, 500, "application/json", "{\"error\":" + JSON.writeValueAsString(String.valueOf(e)) + "}");
		}
	}

	/** What to answer: a tool call (name and arguments) or a text. */
	record Reply(String text, String toolName, ObjectNode toolArguments) {
	}

	/**
	 * Decides the answer from the conversation: after a tool result, reports it; when the last
	 * user message names an offered tool, calls it with the JSON object that follows the name;
	 * otherwise echoes the message (a "db." query in it is answered with the query alone).
	 */
	static Reply decide(String lastUserText, String toolResult, List<String> toolNames) {
		if (toolResult != null) {
			return new Reply("Tool result: " + toolResult, null, null);
		}
		String text = lastUserText != null ? lastUserText : "";
		String chosen = null;
		for (String name : toolNames) {
			if (text.contains(name) && (chosen == null || name.length() > chosen.length())) {
				chosen = name;
			}
		}
		if (chosen != null) {
			return new Reply(null, chosen, argumentsAfter(text, text.indexOf(chosen) + chosen.length()));
		}
		Matcher query = DB_EXPRESSION.matcher(text);
		if (query.find()) {
			return new Reply(query.group(), null, null);
		}
		return new Reply("Echo: " + text, null, null);
	}

	private static ObjectNode argumentsAfter(String text, int from) {
		int start = text.indexOf('{', from);
		if (start >= 0) {
			int depth = 0;
			for (int i = start; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '{') depth++;
				if (c == '}' && --depth == 0) {
					try {
						JsonNode parsed = JSON.readTree(text.substring(start, i + 1));
						if (parsed instanceof ObjectNode object) {
							return object;
						}
					} catch (IOException e) {
						break;
					}
				}
			}
		}
		return JSON.createObjectNode();
	}

	// ---- OpenAI and Azure OpenAI ----

	private void answerOpenAi(HttpExchange exchange, JsonNode request) throws IOException {
		String lastUser = null;
		String toolResult = null;
		JsonNode messages = request.path("messages");
		if (messages.size() > 0) {
			JsonNode last = messages.get(messages.size() - 1);
			if ("tool".equals(last.path("role").asText())) {
				toolResult = textOf(last.path("content"));
			}
		}
		for (JsonNode message : messages) {
			if ("user".equals(message.path("role").asText())) {
				lastUser = textOf(message.path("content"));
			}
		}
		List<String> tools = new ArrayList<>();
		for (JsonNode tool : request.path("tools")) {
			tools.add(tool.path("function").path("name").asText());
		}
		Reply reply = decide(lastUser, toolResult, tools);
		String model = request.path("model").asText("stand-in");
		String id = "chatcmpl-" + UUID.randomUUID();
		long created = System.currentTimeMillis() / 1000;

		if (request.path("stream").asBoolean(false)) {
			StringBuilder events = new StringBuilder();
			ObjectNode delta = JSON.createObjectNode().put("role", "assistant");
			if (reply.toolName() != null) {
				// At most one tool call is made per reply, with its whole arguments string in the
				// first chunk, whereas OpenAI may return several calls and streams arguments in
				// fragments.
				delta.set("tool_calls", JSON.createArrayNode().add(toolCall(reply).put("index", 0)));
			} else {
				delta.put("content", "");
			}
			events.append(sse(null, chunk(id, created, model, delta, null)));
			if (reply.text() != null) {
				for (String piece : pieces(reply.text())) {
					events.append(sse(null, chunk(id, created, model, JSON.createObjectNode().put("content", piece), null)));
				}
			}
			events.append(sse(null, chunk(id, created, model, JSON.createObjectNode(),
					reply.toolName() != null ? "tool_calls" : "stop")));
			events.append("data: [DONE]\n\n");
			// All events are built first and sent as one body of fixed length, so the client
			// receives the whole stream at once rather than chunk by chunk as from the real
			// services.
			send(exchange, 200, "text/event-stream", events.toString());
			return;
		}

		ObjectNode message = JSON.createObjectNode().put("role", "assistant");
		if (reply.toolName() != null) {
			message.putNull("content");
			message.set("tool_calls", JSON.createArrayNode().add(toolCall(reply)));
		} else {
			message.put("content", reply.text());
		}
		ObjectNode choice = JSON.createObjectNode().put("index", 0);
		choice.set("message", message);
		choice.put("finish_reason", reply.toolName() != null ? "tool_calls" : "stop");
		ObjectNode body = JSON.createObjectNode().put("id", id).put("object", "chat.completion").put("created", created)
				.put("model", model);
		body.set("choices", JSON.createArrayNode().add(choice));
		body.set("usage", usage(lastUser, reply));
		send(exchange, 200, "application/json", JSON.writeValueAsString(body));
	}

	private static ObjectNode toolCall(Reply reply) throws IOException {
		ObjectNode function = JSON.createObjectNode().put("name", reply.toolName())
				.put("arguments", JSON.writeValueAsString(reply.toolArguments()));
		ObjectNode call = JSON.createObjectNode().put("id", "call_" + UUID.randomUUID().toString().replace("-", ""))
				.put("type", "function");
		call.set("function", function);
		return call;
	}

	private static ObjectNode chunk(String id, long created, String model, ObjectNode delta, String finishReason) {
		ObjectNode choice = JSON.createObjectNode().put("index", 0);
		choice.set("delta", delta);
		if (finishReason != null) {
			choice.put("finish_reason", finishReason);
		} else {
			choice.putNull("finish_reason");
		}
		ObjectNode chunk = JSON.createObjectNode().put("id", id).put("object", "chat.completion.chunk")
				.put("created", created).put("model", model);
		chunk.set("choices", JSON.createArrayNode().add(choice));
		return chunk;
	}

	private static ObjectNode usage(String prompt, Reply reply) {
		// Counts are whitespace-separated words, at least 1 each, of the last user message and the
		// reply, not tokenizer tokens of the whole prompt; e.g. "list all users" echoed gives
		// prompt_tokens 3, completion_tokens 4, total_tokens 7.
		int in = words(prompt);
		int out = words(reply.text() != null ? reply.text() : reply.toolName());
		return JSON.createObjectNode().put("prompt_tokens", in).put("completion_tokens", out).put("total_tokens", in + out);
	}

	// ---- Anthropic ----

	private void answerAnthropic(HttpExchange exchange, JsonNode request) throws IOException {
		String lastUser = null;
		String toolResult = null;
		JsonNode messages = request.path("messages");
		for (int i = 0; i < messages.size(); i++) {
			JsonNode message = messages.get(i);
			if (!"user".equals(message.path("role").asText())) {
				continue;
			}
			JsonNode content = message.path("content");
			String resultText = null;
			if (content.isArray()) {
				for (JsonNode block : content) {
					if ("tool_result".equals(block.path("type").asText())) {
						resultText = textOf(block.path("content"));
					}
				}
			}
			if (resultText != null) {
				toolResult = i == messages.size() - 1 ? resultText : null;
			} else {
				lastUser = textOf(content);
			}
		}
		List<String> tools = new ArrayList<>();
		for (JsonNode tool : request.path("tools")) {
			tools.add(tool.path("name").asText());
		}
		Reply reply = decide(lastUser, toolResult, tools);
		String model = request.path("model").asText("stand-in");
		String id = "msg_" + UUID.randomUUID().toString().replace("-", "");
		String stopReason = reply.toolName() != null ? "tool_use" : "end_turn";

		ObjectNode block;
		if (reply.toolName() != null) {
			block = JSON.createObjectNode().put("type", "tool_use").put("id", "toolu_" + UUID.randomUUID().toString().replace("-", ""))
					.put("name", reply.toolName());
		} else {
			block = JSON.createObjectNode().put("type", "text").put("text", reply.text());
		}

		if (request.path("stream").asBoolean(false)) {
			StringBuilder events = new StringBuilder();
			ObjectNode start = message(id, model, JSON.createArrayNode(), null, words(lastUser), 1);
			events.append(sse("message_start", JSON.createObjectNode().put("type", "message_start").set("message", start)));
			ObjectNode emptyBlock = block.deepCopy();
			if (reply.toolName() != null) {
				emptyBlock.set("input", JSON.createObjectNode());
			} else {
				emptyBlock.put("text", "");
			}
			events.append(sse("content_block_start", JSON.createObjectNode().put("type", "content_block_start").put("index", 0)
					.set("content_block", emptyBlock)));
			if (reply.toolName() != null) {
				ObjectNode delta = JSON.createObjectNode().put("type", "input_json_delta")
						.put("partial_json", JSON.writeValueAsString(reply.toolArguments()));
				events.append(sse("content_block_delta", JSON.createObjectNode().put("type", "content_block_delta").put("index", 0)
						.set("delta", delta)));
			} else {
				for (String piece : pieces(reply.text())) {
					ObjectNode delta = JSON.createObjectNode().put("type", "text_delta").put("text", piece);
					events.append(sse("content_block_delta", JSON.createObjectNode().put("type", "content_block_delta").put("index", 0)
							.set("delta", delta)));
				}
			}
			events.append(sse("content_block_stop", JSON.createObjectNode().put("type", "content_block_stop").put("index", 0)));
			ObjectNode messageDelta = JSON.createObjectNode().put("type", "message_delta");
			messageDelta.set("delta", JSON.createObjectNode().put("stop_reason", stopReason).putNull("stop_sequence"));
			// output_tokens is the word count of the reply text, so a tool call, whose text is
			// null, always reports 1, unlike Anthropic, which counts the tool input.
			messageDelta.set("usage", JSON.createObjectNode().put("output_tokens", words(reply.text())));
			events.append(sse("message_delta", messageDelta));
			events.append(sse("message_stop", JSON.createObjectNode().put("type", "message_stop")));
			send(exchange, 200, "text/event-stream", events.toString());
			return;
		}

		if (reply.toolName() != null) {
			block.set("input", reply.toolArguments());
		}
		ObjectNode body = message(id, model, JSON.createArrayNode().add(block), stopReason, words(lastUser),
				words(reply.text()));
		send(exchange, 200, "application/json", JSON.writeValueAsString(body));
	}

	private static ObjectNode message(String id, String model, ArrayNode content, String stopReason, int in, int out) {
		ObjectNode message = JSON.createObjectNode().put("id", id).put("type", "message").put("role", "assistant")
				.put("model", model);
		message.set("content", content);
		if (stopReason != null) {
			message.put("stop_reason", stopReason);
		} else {
			message.putNull("stop_reason");
		}
		message.putNull("stop_sequence");
		message.set("usage", JSON.createObjectNode().put("input_tokens", in).put("output_tokens", out));
		return message;
	}

	// ---- helpers ----

	/** The text of a message content: a string, or the text parts of a list of blocks. */
	private static String textOf(JsonNode content) {
		if (content.isTextual()) {
			return content.asText();
		}
		StringBuilder text = new StringBuilder();
		for (JsonNode part : content) {
			if (part.has("text")) {
				text.append(part.path("text").asText());
			} else if (part.isTextual()) {
				text.append(part.asText());
			}
		}
		return text.toString();
	}

	private static List<String> pieces(String text) {
		List<String> pieces = new ArrayList<>();
		for (int i = 0; i < text.length(); i += 16) {
			pieces.add(text.substring(i, Math.min(text.length(), i + 16)));
		}
		return pieces;
	}

	private static int words(String text) {
		return text == null || text.isBlank() ? 1 : text.trim().split("\\s+").length;
	}

	private static String sse(String event, JsonNode data) throws IOException {
		return (event != null ? "event: " + event + "\n" : "") + "data: " + JSON.writeValueAsString(data) + "\n\n";
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs until stopped; prints the addresses to put into the AI helper settings. */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		AiProviderStandIn standIn = start(httpPort, httpsPort);
		System.out.println("OpenAI base URL:  " + standIn.getOpenAiBaseUrl());
		System.out.println("Claude base URL:  " + standIn.getAnthropicBaseUrl());
		System.out.println("Azure endpoint:   " + standIn.getAzureEndpoint());
		System.out.println("Azure certificate (save as a .pem file in the settings folder's \"certificates\" folder):");
		System.out.print(standIn.getCertificatePem());
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::close, "ai-standin-shutdown"));
		new CountDownLatch(1).await();
	}
}
