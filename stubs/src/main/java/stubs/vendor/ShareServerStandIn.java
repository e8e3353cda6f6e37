// Stand-in for the vendor's team-sharing server, which cannot be had: shared folders with their
// members and roles, the invitations to them, the resources (saved queries) kept in them, quick
// shares between users, and the events each user is told of. It keeps everything in memory and
// acts on the requests as they come; it is served by VendorServicesStandIn under /share.
package stubs.vendor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.sun.net.httpserver.HttpExchange;

/**
 * <p>The team-sharing server. Every request needs a bearer token; the user is the e-mail address of
 * the token (the "email" claim of a JWT, as the Access Manager stand-in issues them; else its
 * subject; else the token itself). JSON in and out, paths below {@code /share}:
 * <ul>
 * <li>{@code GET /folders}: the user's folders, each with id, name, the user's role, resourceIds and
 * members; {@code POST /folders {name}} creates one with the user as administrator;
 * {@code POST /folders/<id>/rename {name}}, {@code DELETE /folders/<id>} (administrators only),
 * {@code POST /folders/<id>/leave} (refused to the last administrator);</li>
 * <li>{@code POST /folders/<id>/members {email, role}} (administrators only) invites a user;
 * {@code GET /invitations} lists the user's invitations, {@code POST /invitations/<id>/accept} or
 * {@code /decline} answers one;</li>
 * <li>{@code GET /folders/<id>/resources} lists the resources of a folder,
 * {@code POST /folders/<id>/resources} adds one (editors and administrators; the body is its
 * content), {@code GET /resources/<id>} gives its content and {@code POST /resources/<id>} replaces
 * it;</li>
 * <li>{@code POST /quickshares {name, type, content, recipients}} shares a resource with users,
 * {@code GET /quickshares} lists those shared with the user, {@code POST /quickshares/<id>/accept}
 * or {@code /decline} answers one;</li>
 * <li>{@code GET /events?after=<seq>}: the events for the user after that sequence number;
 * {@code POST /events} publishes one (for everyone or, with "to", for one user).</li>
 * </ul>
 * An event says what it is about ("type": FOLDER, INVITATION, RESOURCE, QUICKSHARE, SERVICE), what
 * happened to it ("state": NEW, CHANGED, DELETED, INVITATION, ...), its "id" and "name", and who
 * caused it ("from"): an invitation to a folder is INVITATION/NEW to the invitee, a resource added
 * to or changed in a folder RESOURCE/NEW or RESOURCE/CHANGED to the other members, a deleted folder
 * FOLDER/DELETED to its other members.
 */
public final class ShareServerStandIn {

	private static final List<String> ROLES = List.of("viewer", "editor", "admin");

	private static final class Folder {
		final String id = new ObjectId().toHexString();
		String name;
		final Map<String, String> members = new LinkedHashMap<>();
		final List<String> resourceIds = new ArrayList<>();
	}

	private record Invitation(String id, String folderId, String email, String role, String from) {
	}

	private record Resource(String id, String folderId, String owner, Document content) {
	}

	private record QuickShare(String id, String to, String from, String name, String type, Object content) {
	}

	private record Answer(int status, Document body) {
	}

	private final Map<String, Folder> folders = new LinkedHashMap<>();
	private final Map<String, Invitation> invitations = new LinkedHashMap<>();
	private final Map<String, Resource> resources = new LinkedHashMap<>();
	private final Map<String, QuickShare> quickShares = new LinkedHashMap<>();
	private final List<Document> events = new ArrayList<>();

	/** Handles a request whose path starts with the given prefix (the server's address). */
	void handle(HttpExchange exchange, String prefix) throws IOException {
		try (exchange) {
			String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Answer answer;
			if (user == null) {
				answer = error(401, "Not signed in");
			} else {
				try {
					Document request = body.isBlank() ? new Document() : Document.parse(body);
					String path = exchange.getRequestURI().getPath().substring(prefix.length());
					synchronized (this) {
						answer = route(exchange.getRequestMethod(), List.of(path.replaceAll("^/+|/+$", "").split("/")),
								exchange.getRequestURI(), user, request);
					}
				} catch (RuntimeException e) {
					answer = error(400, String.valueOf(e.getMessage()));
				}
			}
			send(exchange, answer);
		}
	}

	/** The user a bearer token stands for; null without one. */
	static String user(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() <= "Bearer ".length()) {
			return null;
		}
		String token = authorization.substring("Bearer ".length()).trim();
		try {
			DecodedJWT jwt = JWT.decode(token);
			String email = jwt.getClaim("email").asString();
			return email != null ? email : jwt.getSubject() != null ? jwt.getSubject() : token;
		} catch (JWTDecodeException e) {
			return token;
		}
	}

	private Answer route(String method, List<String> parts, URI uri, String user, Document request) {
		String root = parts.get(0);
		int size = parts.size();
		boolean get = method.equals("GET");
		boolean post = method.equals("POST");
		if (root.equals("events") && size == 1) {
			return get ? events(user, uri) : post ? publish(request) : notAllowed();
		}
		if (root.equals("folders")) {
			if (size == 1) {
				return get ? listFolders(user) : post ? createFolder(user, request) : notAllowed();
			}
			Folder folder = folders.get(parts.get(1));
			if (folder == null || !folder.members.containsKey(user)) {
				return error(404, "No such folder");
			}
			if (size == 2) {
				return method.equals("DELETE") ? deleteFolder(user, folder) : notAllowed();
			}
			return switch (parts.get(2) + " " + method) {
				case "rename POST" -> renameFolder(user, folder, request);
				case "leave POST" -> leaveFolder(user, folder);
				case "members POST" -> invite(user, folder, request);
				case "resources GET" -> listResources(folder);
				case "resources POST" -> addResource(user, folder, request);
				default -> notAllowed();
			};
		}
		if (root.equals("resources") && size == 2) {
			Resource resource = resources.get(parts.get(1));
			Folder folder = resource == null ? null : folders.get(resource.folderId());
			if (folder == null || !folder.members.containsKey(user)) {
				return error(404, "No such resource");
			}
			return get ? ok(new Document("id", resource.id()).append("content", resource.content()))
					: post ? changeResource(user, folder, resource, request) : notAllowed();
		}
		if (root.equals("invitations")) {
			if (size == 1) {
				return get ? ok(new Document("invitations", invitations.values().stream().filter(i -> i.email().equals(user))
						.map(this::invitationDocument).toList())) : notAllowed();
			}
			Invitation invitation = invitations.get(parts.get(1));
			if (invitation == null || !invitation.email().equals(user) || size != 3 || !post) {
				return error(404, "No such invitation");
			}
			return answerInvitation(invitation, parts.get(2));
		}
		if (root.equals("quickshares")) {
			if (size == 1) {
				return get ? listQuickShares(user) : post ? quickShare(user, request) : notAllowed();
			}
			QuickShare quickShare = quickShares.get(parts.get(1));
			if (quickShare == null || !quickShare.to().equals(user) || size != 3 || !post
					|| !(parts.get(2).equals("accept") || parts.get(2).equals("decline"))) {
				return error(404, "No such quick share");
			}
			quickShares.remove(quickShare.id());
			return ok(new Document("id", quickShare.id()).append("accepted", parts.get(2).equals("accept")));
		}
		return error(404, "Not found");
	}

	// ---- folders ----

	private Answer listFolders(String user) {
		return ok(new Document("folders", folders.values().stream().filter(f -> f.members.containsKey(user))
				.map(f -> folderDocument(f, user)).toList()));
	}

	private Answer createFolder(String user, Document request) {
		String name = request.getString("name");
		if (name == null || name.isBlank()) {
			return error(400, "A folder needs a name");
		}
		Folder folder = new Folder();
		folder.name = name.trim();
		folder.members.put(user, "admin");
		folders.put(folder.id, folder);
		return ok(folderDocument(folder, user));
	}

	private Answer renameFolder(String user, Folder folder, Document request) {
		String name = request.getString("name");
		if (!isAdmin(folder, user)) {
			return error(403, "Only administrators may rename the folder");
		}
		if (name == null || name.isBlank()) {
			return error(400, "A folder needs a name");
		}
		folder.name = name.trim();
		return ok(folderDocument(folder, user));
	}

	private Answer deleteFolder(String user, Folder folder) {
		if (!isAdmin(folder, user)) {
			return error(403, "Only administrators may delete the folder");
		}
		folders.remove(folder.id);
		folder.resourceIds.forEach(resources::remove);
		invitations.values().removeIf(i -> i.folderId().equals(folder.id));
		for (String member : folder.members.keySet()) {
			if (!member.equals(user)) {
				event(member, event("FOLDER", "DELETED", folder.id, folder.name, user));
			}
		}
		return ok(new Document("id", folder.id));
	}

	private Answer leaveFolder(String user, Folder folder) {
		if (isAdmin(folder, user) && folder.members.values().stream().filter("admin"::equals).count() == 1) {
			return error(409, "The only administrator cannot leave the folder");
		}
		folder.members.remove(user);
		return ok(new Document("id", folder.id));
	}

	private Answer invite(String user, Folder folder, Document request) {
		String email = request.getString("email");
		String role = request.get("role", "viewer");
		if (!isAdmin(folder, user)) {
			return error(403, "Only administrators may invite members");
		}
		if (email == null || !email.contains("@") || !ROLES.contains(role)) {
			return error(400, "An invitation needs an e-mail address and a role (" + String.join(", ", ROLES) + ")");
		}
		if (folder.members.containsKey(email)) {
			return error(409, email + " is a member already");
		}
		Invitation invitation = new Invitation(new ObjectId().toHexString(), folder.id, email, role, user);
		invitations.put(invitation.id(), invitation);
		Document event = event("INVITATION", "NEW", invitation.id(), folder.name, user);
		event.putAll(invitationDocument(invitation));
		event(email, event);
		return ok(invitationDocument(invitation));
	}

	private Answer answerInvitation(Invitation invitation, String answer) {
		if (!answer.equals("accept") && !answer.equals("decline")) {
			return error(404, "No such answer");
		}
		invitations.remove(invitation.id());
		Folder folder = folders.get(invitation.folderId());
		if (answer.equals("accept") && folder != null) {
			folder.members.put(invitation.email(), invitation.role());
		}
		return ok(new Document("id", invitation.id()).append("accepted", answer.equals("accept")));
	}

	// ---- resources ----

	private Answer listResources(Folder folder) {
		List<Document> list = new ArrayList<>();
		for (String id : folder.resourceIds) {
			Resource resource = resources.get(id);
			list.add(new Document("id", id).append("parentId", null).append("name", resource.content().getString("name"))
					.append("ownerId", resource.owner()).append("folder", "folder".equals(resource.content().getString("type"))));
		}
		return ok(new Document("resources", list));
	}

	private Answer addResource(String user, Folder folder, Document content) {
		if (!canEdit(folder, user)) {
			return error(403, "Viewers may not add to the folder");
		}
		if (content.getString("name") == null) {
			return error(400, "A resource needs a name");
		}
		Resource resource = new Resource(new ObjectId().toHexString(), folder.id, user, content);
		resources.put(resource.id(), resource);
		folder.resourceIds.add(resource.id());
		changed(user, folder, resource.id(), content.getString("name"), "NEW");
		return ok(new Document("id", resource.id()));
	}

	private Answer changeResource(String user, Folder folder, Resource resource, Document content) {
		if (!canEdit(folder, user)) {
			return error(403, "Viewers may not change the folder's resources");
		}
		resources.put(resource.id(), new Resource(resource.id(), resource.folderId(), resource.owner(), content));
		changed(user, folder, resource.id(), content.getString("name"), "CHANGED");
		return ok(new Document("id", resource.id()));
	}

	private void changed(String user, Folder folder, String id, String item, String state) {
		for (String member : folder.members.keySet()) {
			if (!member.equals(user)) {
				event(member, event("RESOURCE", state, id, item, user).append("folder", folder.name));
			}
		}
	}

	// ---- quick shares ----

	private Answer listQuickShares(String user) {
		return ok(new Document("quickShares", quickShares.values().stream().filter(q -> q.to().equals(user))
				.map(q -> new Document("id", q.id()).append("name", q.name()).append("from", q.from()).append("type", q.type())
						.append("content", q.content()))
				.toList()));
	}

	private Answer quickShare(String user, Document request) {
		List<String> recipients = request.getList("recipients", String.class, List.of());
		String name = request.getString("name");
		String type = request.getString("type");
		if (name == null || type == null || request.get("content") == null) {
			return error(400, "A quick share needs a name, a type and a content");
		}
		if (recipients.isEmpty() || recipients.stream().anyMatch(r -> !r.contains("@"))) {
			return error(400, "A quick share needs the e-mail addresses of its recipients");
		}
		List<String> ids = new ArrayList<>();
		for (String recipient : recipients) {
			QuickShare quickShare = new QuickShare(new ObjectId().toHexString(), recipient, user, name, type, request.get("content"));
			quickShares.put(quickShare.id(), quickShare);
			ids.add(quickShare.id());
		}
		return ok(new Document("ids", ids));
	}

	// ---- events ----

	private Answer events(String user, URI uri) {
		long after = 0;
		String query = uri.getRawQuery();
		if (query != null && query.startsWith("after=")) {
			after = Long.parseLong(query.substring("after=".length()));
		}
		List<Document> newer = new ArrayList<>();
		for (Document event : events) {
			String to = event.getString("to");
			if (event.getInteger("seq") > after && (to == null || to.equals(user))) {
				newer.add(event);
			}
		}
		return ok(new Document("events", newer));
	}

	private Answer publish(Document event) {
		if (event.getString("type") == null || event.getString("state") == null) {
			return error(400, "An event needs a type and a state");
		}
		event(event.getString("to"), event);
		return new Answer(204, null);
	}

	private static Document event(String type, String state, String id, String name, String from) {
		return new Document("type", type).append("state", state).append("id", id).append("name", name).append("from", from);
	}

	private void event(String to, Document event) {
		event.put("to", to);
		event.put("seq", events.size() + 1);
		events.add(event);
	}

	// ---- helpers ----

	private static boolean isAdmin(Folder folder, String user) {
		return "admin".equals(folder.members.get(user));
	}

	private static boolean canEdit(Folder folder, String user) {
		return isAdmin(folder, user) || "editor".equals(folder.members.get(user));
	}

	private Document folderDocument(Folder folder, String user) {
		List<Document> members = new ArrayList<>();
		folder.members.forEach((email, role) -> members.add(new Document("email", email).append("role", role)));
		return new Document("id", folder.id).append("name", folder.name).append("role", folder.members.get(user))
				.append("resourceIds", new ArrayList<>(folder.resourceIds)).append("members", members);
	}

	private Document invitationDocument(Invitation invitation) {
		Folder folder = folders.get(invitation.folderId());
		return new Document("id", invitation.id()).append("folderId", invitation.folderId())
				.append("folder", folder == null ? null : folder.name).append("from", invitation.from()).append("role", invitation.role());
	}

	private static Answer ok(Document body) {
		return new Answer(200, body);
	}

	private static Answer error(int status, String message) {
		return new Answer(status, new Document("error", message));
	}

	private static Answer notAllowed() {
		return error(405, "Method not allowed");
	}

	private static void send(HttpExchange exchange, Answer answer) throws IOException {
		byte[] bytes = answer.body() == null ? new byte[0] : answer.body().toJson().getBytes(StandardCharsets.UTF_8);
		if (answer.body() != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(answer.status(), answer.body() == null ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
