package t3.sharing.invites;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

/** The invitations to shared folders that the user has received in this session. */
public enum InviteManager {
	INSTANCE;

	private final Map<String, Document> invites = new ConcurrentHashMap<>();

	public void addInvite(Document invite) {
		// Keyed by "id", so the same id replaces. ConcurrentHashMap throws NullPointerException
		// when "id" is missing.
		invites.put(invite.getString("id"), invite);
	}

	/** The invitations received so far. */
	public java.util.List<Document> getInvites() {
		// A snapshot in no particular order; later additions do not show in it.
		return java.util.List.copyOf(invites.values());
	}

	/** Forgets all invitations, for instance when another account signs in. */
	public void resetInvites() {
		invites.clear();
	}
}
