package t3.sharing.folders;

import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * A team-shared folder as the share server describes it: its id and name, the user's role in it
 * (admin, editor or viewer), the resources it holds and its members.
 */
public class SharedFolder {

	private final ObjectId id;
	private final String name;
	private final String role;
	private final List<String> resourceIds;
	private final List<Document> members;

	public SharedFolder(ObjectId id, String name, String role, List<String> resourceIds, List<Document> members) {
		this.id = id;
		this.name = name;
		this.role = role;
		// The lists are copied and cannot be changed. List.copyOf throws on a null list or a null
		// element.
		this.resourceIds = List.copyOf(resourceIds);
		this.members = List.copyOf(members);
	}

	static SharedFolder fromDocument(Document doc) {
		// "id" must be a 24-digit hex string, or the ObjectId constructor throws
		// IllegalArgumentException.
		return new SharedFolder(new ObjectId(doc.getString("id")), doc.getString("name"), doc.getString("role"),
				doc.getList("resourceIds", String.class, List.of()), doc.getList("members", Document.class, List.of()));
	}

	public ObjectId getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The user's role in the folder: "admin", "editor" or "viewer". */
	public String getRole() {
		return role;
	}

	public boolean isAdmin() {
		// Exact, case-sensitive match. A null role is neither admin nor editor.
		return "admin".equals(role);
	}

	/** Whether the user may add, change and remove resources in the folder. */
	public boolean canEdit() {
		return isAdmin() || "editor".equals(role);
	}

	/** The ids (hex) of the resources in the folder. */
	public List<String> getSharedResourceIds() {
		return resourceIds;
	}

	/** The members: documents with "email" and "role". */
	public List<Document> getMembers() {
		return members;
	}
}
