/*
 * Holds the saved conversation summaries and the id of the active one.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.List;

/**
 * The stored conversations and which one is active.
 */
record AiSessionState(List<ConversationSummary> conversations, String activeConversationId) {

	AiSessionState {
		// List.copyOf keeps an unmodifiable copy and throws NullPointerException on a null list or
		// null element.
		conversations = List.copyOf(conversations);
	}

	List<ConversationSummary> getSummaries() {
		return conversations;
	}

	List<ConversationSummary> getEntries() {
		return conversations;
	}

	String selectedSessionId() {
		return activeConversationId;
	}
}
