package t3.share;

import app.share.QuickShareRecipient;
import t3.share.resources.SharedResource;

/**
 * A resource another user quick-shared with this user: it waits to be accepted or declined.
 */
public class QuickShare extends SharedResource {

	private final String sender;

	public QuickShare(ResourceMetadata metadata, QuickShareRecipient handle, Object content, String sender) {
		// No object id: ensureResourceContentIsCached returns null for it unless content is given
		// here.
		super(metadata, handle, content, null);
		this.sender = sender;
	}

	/** The user who shared it. */
	public String getSender() {
		return sender;
	}
}
