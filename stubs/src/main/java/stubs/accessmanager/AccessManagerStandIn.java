// Stand-in for the Access Manager server and for OpenID Connect identity providers (the Access
// Manager's own sign-in realm, and the provider of a MongoDB OIDC sign-in), which cannot be had.
// It listens on this machine only and signs in one configured user without asking for anything.
package stubs.accessmanager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An Access Manager with its sign-in realm on the loopback address.
 * <ul>
 * <li>Identity provider at {@code /auth/realms/admin_portal}: discovery
 * ({@code /.well-known/openid-configuration}), {@code /protocol/openid-connect/auth} (redirects at once
 * to the redirect URI with a code), {@code /token} (authorization code with PKCE S256, refresh token,
 * device code), {@code /auth/device} (device authorization; the first poll is still pending, the next
 * one signs in) and {@code /logout}. Tokens are JWTs for the one user, valid for the configured time.</li>
 * <li>REST: {@code /healthCheck}, {@code /app/v1/projects/user}, {@code /app/v1/settings},
 * {@code /app/v1/connections/{id}/uri?projectId=}, {@code /app/v1/audit-events}; all but the first
 * need the bearer access token.</li>
 * </ul>
 * Run: {@code java -cp <classes> stubs.accessmanager.AccessManagerStandIn [port] [mongodb-uri]}, then
 * set the Access Manager endpoint (Preferences) to the address it prints.
 */
public final class AccessManagerStandIn implements AutoCloseable {

	public static final String REALM = "/auth/realms/admin_portal";

	private final HttpServer server;
	private final Algorithm signer = Algorithm.HMAC256(UUID.randomUUID().toString());
	private final Map<String, Code> codes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, Project> projects = new LinkedHashMap<>();
	private final List<String> auditEvents = new CopyOnWriteArrayList<>();
	private final List<String> issuedAccessTokens = new CopyOnWriteArrayList<>();
	private volatile int tokenLifetimeSeconds = 300;
	private volatile String user = "ada";

	private record Code(String redirectUri, String challenge, String nonce) {
	}

	private record Connection(String id, String name, String uri, String restrictionLevel) {
	}

	private record Project(String id, String name, List<Connection> connections) {
	}

	private AccessManagerStandIn(HttpServer server) {
		this.server = server;
	}

	/** Starts on the given port of this machine; 0 picks a free one. */
	public static AccessManagerStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		AccessManagerStandIn standIn = new AccessManagerStandIn(server);
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	public static void main(String[] args) throws Exception {
		AccessManagerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
		String project = standIn.addProject("Demo project");
		standIn.addConnection(project, "Local MongoDB", args.length > 1 ? args[1] : "mongodb://localhost:27017/", "NONE");
		System.out.println("Access Manager stand-in at " + standIn.address() + ", issuer " + standIn.issuer());
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::close, "AccessManagerStandIn-shutdown"));
		new CountDownLatch(1).await();
	}

	/** The base address: the Access Manager endpoint. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The identity provider's issuer address. */
	public String issuer() {
		return address() + REALM;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setTokenLifetimeSeconds(int seconds) {
		this.tokenLifetimeSeconds = seconds;
	}

	/** Adds a project; returns its id. */
	public synchronized String addProject(String name) {
		String id = UUID.randomUUID().toString();
		projects.put(id, new Project(id, name, new CopyOnWriteArrayList<>()));
		return id;
	}

	/** Adds a connection to a project; returns its id. */
	public synchronized String addConnection(String projectId, String name, String uri, String restrictionLevel) {
		String id = UUID.randomUUID().toString();
		projects.get(projectId).connections().add(new Connection(id, name, uri, restrictionLevel));
		return id;
	}

	public List<String> getAuditEvents() {
		return auditEvents;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (path.equals(REALM + "/.well-known/openid-configuration")) {
				discovery(exchange);
			} else if (path.equals(REALM + "/protocol/openid-connect/auth")) {
				authorize(exchange, query);
			} else if (path.equals(REALM + "/protocol/openid-connect/auth/device")) {
				deviceAuthorization(exchange);
			} else if (path.equals(REALM + "/protocol/openid-connect/token")) {
				token(exchange, parse(body));
			} else if (path.equals(REALM + "/protocol/openid-connect/logout")) {
				// Unlike an OpenID provider's end-session endpoint, which sends the browser on to
				// a given post_logout_redirect_uri, this one ignores every parameter and revokes
				// nothing: access and refresh tokens issued earlier keep working.
				answer(exchange, 200, "text/html", "<html><body>Signed out.</body></html>");
			} else if (path.equals("/healthCheck")) {
				answer(exchange, 200, "application/json", "{\"status\":\"UP\"}");
			} else if (path.startsWith("/app/v1/")) {
				if (!authorized(exchange)) {
					answer(exchange, 401, "application/json", "{\"error\":\"unauthorized\"}");
				} else {
					rest(exchange, path, query, body);
				}
			} else {
				answer(exchange, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private void discovery(HttpExchange exchange) throws IOException {
		// OpenID Connect Discovery requires jwks_uri, response_types_supported,
		// subject_types_supported and id_token_signing_alg_values_supported. This document has
		// none of them, so a client that checks for them or fetches signing keys cannot use it.
		JsonObject json = new JsonObject();
		String oidc = issuer() + "/protocol/openid-connect";
		json.addProperty("issuer", issuer());
		json.addProperty("authorization_endpoint", oidc + "/auth");
		json.addProperty("device_authorization_endpoint", oidc + "/auth/device");
		json.addProperty("token_endpoint", oidc + "/token");
		json.addProperty("end_session_endpoint", oidc + "/logout");
		json.add("scopes_supported", array("openid", "offline_access", "profile", "email"));
		json.add("grant_types_supported", array("authorization_code", "refresh_token",
				"urn:ietf:params:oauth:grant-type:device_code"));
		json.add("claims_supported", array("sub", "name", "email", "nonce", "sid"));
		answer(exchange, 200, "application/json", json.toString());
	}

	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		String redirect = query.get("redirect_uri");
		if (redirect == null || !"code".equals(query.get("response_type")) || !"S256".equals(query.get("code_challenge_method"))) {
			answer(exchange, 400, "text/plain", "invalid authorization request");
			return;
		}
		String code = UUID.randomUUID().toString();
		// Unlike a real provider, this ignores client_id and scope, and a code stays redeemable
		// until used, with no expiry. The state is sent back as an empty value even when the
		// request had none, whereas OAuth returns it only when it was sent.
		codes.put(code, new Code(redirect, query.get("code_challenge"), query.get("nonce")));
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code) + "&state="
				+ encode(query.getOrDefault("state", ""));
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void deviceAuthorization(HttpExchange exchange) throws IOException {
		String deviceCode = UUID.randomUUID().toString();
		deviceCodes.put(deviceCode, false);
		JsonObject json = new JsonObject();
		json.addProperty("device_code", deviceCode);
		json.addProperty("user_code", deviceCode.substring(0, 8).toUpperCase());
		json.addProperty("verification_uri", issuer() + "/device");
		// The advertised expiry is never enforced here: a device code stays valid until it is
		// redeemed, and no user ever enters the user_code.
		json.addProperty("expires_in", 600);
		json.addProperty("interval", 1);
		answer(exchange, 200, "application/json", json.toString());
	}

	private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
		// Every grant here skips the client_id and client authentication that an OAuth token
		// endpoint checks.
		String grant = form.getOrDefault("grant_type", "");
		switch (grant) {
			case "authorization_code" -> {
				Code code = codes.remove(form.getOrDefault("code", ""));
				if (code == null || !code.redirectUri().equals(form.get("redirect_uri"))
						|| !code.challenge().equals(challengeOf(form.getOrDefault("code_verifier", "")))) {
					error(exchange, "invalid_grant", "The code or its verifier is not valid");
					return;
				}
				tokens(exchange, code.nonce());
			}
			case "refresh_token" -> {
				if (refreshTokens.remove(form.getOrDefault("refresh_token", "")) == null) {
					error(exchange, "invalid_grant", "The refresh token is not valid");
					return;
				}
				tokens(exchange, null);
			}
			case "urn:ietf:params:oauth:grant-type:device_code" -> {
				String deviceCode = form.getOrDefault("device_code", "");
				Boolean approved = deviceCodes.get(deviceCode);
				if (approved == null) {
					error(exchange, "expired_token", "Unknown device code");
				} else if (!approved) {
					deviceCodes.put(deviceCode, true);
					error(exchange, "authorization_pending", "The user has not signed in yet");
				} else {
					deviceCodes.remove(deviceCode);
					tokens(exchange, null);
				}
			}
			default -> error(exchange, "unsupported_grant_type", grant);
		}
	}

	private void tokens(HttpExchange exchange, String nonce) throws IOException {
		Instant now = Instant.now();
		Date expiry = Date.from(now.plusSeconds(tokenLifetimeSeconds));
		String session = UUID.randomUUID().toString();
		String access = JWT.create().withIssuer(issuer()).withSubject(user).withIssuedAt(Date.from(now)).withExpiresAt(expiry)
				.withJWTId(UUID.randomUUID().toString()).withClaim("sid", session).withClaim("email", user + "@example.test")
				.sign(signer);
		// The ID token has no aud claim, which OpenID Connect requires to hold the client id. It
		// is signed with HMAC under a random key rather than the client secret, so a client can
		// decode it but cannot verify it.
		com.auth0.jwt.JWTCreator.Builder id = JWT.create().withIssuer(issuer()).withSubject(user).withIssuedAt(Date.from(now))
				.withExpiresAt(expiry).withClaim("name", user).withClaim("email", user + "@example.test").withClaim("sid", session);
		if (nonce != null) {
			id.withClaim("nonce", nonce);
		}
		String refresh = UUID.randomUUID().toString();
		refreshTokens.put(refresh, user);
		issuedAccessTokens.add(access);
		JsonObject json = new JsonObject();
		json.addProperty("access_token", access);
		json.addProperty("id_token", id.sign(signer));
		json.addProperty("refresh_token", refresh);
		json.addProperty("expires_in", tokenLifetimeSeconds);
		json.addProperty("token_type", "Bearer");
		answer(exchange, 200, "application/json", json.toString());
	}

	private boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return false;
		}
		String token = header.substring("Bearer ".length());
		if (!issuedAccessTokens.contains(token)) {
			return false;
		}
		try {
			return JWT.require(signer).build().verify(token) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private synchronized void rest(HttpExchange exchange, String path, Map<String, String> query, String body) throws IOException {
		if (path.equals("/app/v1/projects/user")) {
			JsonArray list = new JsonArray();
			for (Project project : projects.values()) {
				JsonObject p = new JsonObject();
				p.addProperty("id", project.id());
				p.addProperty("name", project.name());
				JsonArray connections = new JsonArray();
				for (Connection c : project.connections()) {
					JsonObject o = new JsonObject();
					o.addProperty("id", c.id());
					o.addProperty("name", c.name());
					o.addProperty("server", URI.create(c.uri().replace("mongodb+srv://", "mongodb://")).getHost());
					o.addProperty("status", "ACTIVE");
					o.addProperty("restrictionLevel", c.restrictionLevel());
					o.addProperty("createdAt", 0);
					connections.add(o);
				}
				p.add("connections", connections);
				list.add(p);
			}
			answer(exchange, 200, "application/json", list.toString());
		} else if (path.equals("/app/v1/settings")) {
			JsonObject json = new JsonObject();
			json.addProperty("organizationName", "Example Organisation");
			json.addProperty("licenseId", "stand-in-licence");
			json.addProperty("licenseExpiryTime", Instant.now().plusSeconds(86_400).toEpochMilli());
			answer(exchange, 200, "application/json", json.toString());
		} else if (path.startsWith("/app/v1/connections/") && path.endsWith("/uri")) {
			String id = path.substring("/app/v1/connections/".length(), path.length() - "/uri".length());
			Project project = projects.get(query.getOrDefault("projectId", ""));
			Connection connection = project == null ? null
					: project.connections().stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
			if (connection == null) {
				answer(exchange, 404, "application/json", "{\"error\":\"not found\"}");
				return;
			}
			JsonObject json = new JsonObject();
			json.addProperty("connectionUri", connection.uri());
			answer(exchange, 200, "application/json", json.toString());
		} else if (path.equals("/app/v1/audit-events")) {
			auditEvents.add(body);
			answer(exchange, 201, "application/json", "{}");
		} else {
			answer(exchange, 404, "application/json", "{\"error\":\"not found\"}");
		}
	}

	private static String challengeOf(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JsonArray array(String... values) {
		JsonArray array = new JsonArray();
		for (String v : values) {
			array.add(v);
		}
		return array;
	}

	private void error(HttpExchange exchange, String code, String description) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("error", code);
		json.addProperty("error_description", description);
		answer(exchange, 400, "application/json", json.toString());
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> map = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return map;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.put(key, value);
		}
		return map;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
