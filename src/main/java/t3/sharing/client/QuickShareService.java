package t3.sharing.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.Document;

import app.share.QuickShareRecipient;
import t3.share.QuickShare;
import t3.share.ResourceMetadata;
import t3.share.ShareResource;
import t3.sharing.invites.InviteManager;

/**
 * Quick Share through the share server: what other users quick-shared with this user (waiting to
 * be accepted or declined), the invitations to shared folders, and sharing a resource with others.
 * Listeners hear when what is kept here was read again.
 */
public enum QuickShareService {
	INSTANCE;

	/**
	 * Always replaced as a whole immutable list and never changed in place, so readers hold a
	 * stable snapshot.
	 */
	private volatile List<QuickShare> quickShares = List.of();
	/**
	 * Copy-on-write lets a listener add or remove listeners while the listeners are being run.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		// Listeners run on the calling thread, one after another.
		listeners.forEach(Runnable::run);
	}

	/** Reads the invitations to shared folders from the server again and tells the listeners. */
	public void retrieveInvitationsAndNotify() {
		Document answer = ShareClient.get("/invitations");
		// A null answer (no user, server not reached, error) keeps the invitations as they were,
		// but the listeners are still told.
		if (answer != null) {
			// Cleared first, so invitations the server no longer lists disappear.
			InviteManager.INSTANCE.resetInvites();
			answer.getList("invitations", Document.class, List.of()).forEach(InviteManager.INSTANCE::addInvite);
		}
		notifyListeners();
	}

	/** Reads the resources quick-shared with the user from the server again and tells the listeners. */
	public void retrieveQuickSharesAndNotify() {
		Document answer = ShareClient.get("/quickshares");
		if (answer != null) {
			List<QuickShare> read = new ArrayList<>();
			for (Document doc : answer.getList("quickShares", Document.class, List.of())) {
				ResourceMetadata metadata = new ResourceMetadata(doc.getString("id"), null, doc.getString("name"),
						doc.getString("from"), false);
				// A missing type, or one not named in QuickShareRecipient, throws. The kept list
				// then stays unchanged.
				read.add(new QuickShare(metadata, QuickShareRecipient.valueOf(doc.getString("type")),
						doc.get("content", Document.class), doc.getString("from")));
			}
			quickShares = List.copyOf(read);
		}
		notifyListeners();
	}

	/** The resources quick-shared with the user, as last read. */
	public List<QuickShare> getQuickShares() {
		return quickShares;
	}

	/** Shares the resource with the users of the given e-mail addresses; false when the server refused. */
	public boolean share(ShareResource resource, QuickShareRecipient type, Document content, List<String> emails) {
		Document body = new Document("name", resource.getShareName()).append("type", type.name())
				.append("content", content).append("recipients", emails);
		// Any 2xx answer counts as shared.
		return ShareClient.post("/quickshares", body) != null;
	}

	/** Accepts or declines a quick share; false when the server refused. */
	public boolean answer(QuickShare quickShare, boolean accept) {
		boolean done = ShareClient.post("/quickshares/" + quickShare.getMetadata().getId() + (accept ? "/accept" : "/decline"), null) != null;
		if (done) {
			// Removed by identity from a new list, which replaces the old one.
			quickShares = quickShares.stream().filter(q -> q != quickShare).toList();
			notifyListeners();
		}
		return done;
	}

	/** Accepts or declines an invitation to a shared folder; false when the server refused. */
	public boolean answerInvitation(String invitationId, boolean accept) {
		boolean done = ShareClient.post("/invitations/" + invitationId + (accept ? "/accept" : "/decline"), null) != null;
		if (done) {
			// After an answer the invitations are read again from the server rather than edited
			// locally.
			retrieveInvitationsAndNotify();
		}
		return done;
	}
}
