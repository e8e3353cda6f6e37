package t3.eldanex.gui.chatGPT.context;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** The part of the AI Helper prompt that tells the model about a locked context. */
final class ContextLockPrompts {

	private ContextLockPrompts() {
	}

	/**
	 * Empty unless the context is locked. When locked, the model is told to keep to the locked tab
	 * and the attached items even when the user has moved to other tabs.
	 */
	static String buildContextLockPrompt(boolean locked, ContextItem lockedTab, List<ContextItem> collections,
			List<ContextItem> selectedItems) {
		if (!locked) {
			// Returns "" when unlocked, so the caller can append the result either way.
			return "";
		}
		// The two leading newlines set this part apart from the prompt before it.
		StringBuilder sb = new StringBuilder("\n\nContext lock: the user locked the context");
		if (lockedTab != null) {
			sb.append(" to the tab '").append(StringUtils.defaultString(lockedTab.displayName())).append('\'');
			if (StringUtils.isNotBlank(lockedTab.collectionName())) {
				sb.append(" (").append(StringUtils.defaultString(lockedTab.databaseName())).append('.')
						.append(lockedTab.collectionName()).append(')');
			}
		}
		sb.append(". Answer about the locked context only, even if other tabs are open or active.");
		int others = (collections != null ? collections.size() : 0);
		if (others > 0) {
			sb.append(" Attached collections: ");
			// Null names become empty, so a collection without a database shows as ".orders".
			sb.append(String.join(", ", collections.stream()
					.map(c -> StringUtils.defaultString(c.databaseName()) + "." + StringUtils.defaultString(c.collectionName()))
					.toList()));
			sb.append('.');
		}
		if (selectedItems != null && !selectedItems.isEmpty()) {
			// Selected items are only counted, not named.
			sb.append(" Items in context: ").append(selectedItems.size()).append('.');
		}
		return sb.toString();
	}
}
