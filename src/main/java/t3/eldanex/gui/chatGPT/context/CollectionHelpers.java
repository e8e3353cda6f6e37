/*
 * Static helpers for conversation summaries and session state. One returns summaries ordered
 * newest first. The other tells whether any session entry has exactly a given name.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Comparator;
import java.util.List;

final class CollectionHelpers {

	private CollectionHelpers() {}

	static List<ConversationSummary> sortByRecency(List<ConversationSummary> conversations) {
		// Null or empty input gives an immutable empty list, never null.
		if (conversations == null || conversations.isEmpty()) {
			return List.of();
		}
		// Sorts by updatedAt descending, breaking ties by createdAt descending. For example, two
		// summaries both updated at 50 put the one created at 20 before the one created at 10. The
		// result is unmodifiable.
		return conversations.stream()
				.sorted(Comparator.comparingLong(ConversationSummary::getUpdatedAt).reversed()
						.thenComparing(Comparator.comparingLong(ConversationSummary::getCreatedAt).reversed()))
				.toList();
	}

	static boolean containsName(AiSessionState state, String name) {
		if (state == null || name == null || name.isBlank()) {
			return false;
		}
		return state.getEntries().stream().anyMatch(entry -> name.equals(entry.getName()));
	}
}
