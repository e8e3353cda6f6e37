package t3.eldanex.gui.chatGPT.context;

/**
 * A conversation as the sidebar lists it: id, title (null while untitled), and when it was
 * created and last used (milliseconds; 0 when unknown).
 */
record ConversationSummary(String id, String title, long createdAt, long updatedAt) {

	long getCreatedAt() {
		return createdAt;
	}

	long getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Returns the id, not the title, which may still be null.
	 */
	String getName() {
		return id;
	}

	ConversationSummary withTitle(String newTitle) {
		return new ConversationSummary(id, newTitle, createdAt, updatedAt);
	}

	/**
	 * createdAt is kept; only the last-used time moves.
	 */
	ConversationSummary withUpdatedAt(long time) {
		return new ConversationSummary(id, title, createdAt, time);
	}
}
