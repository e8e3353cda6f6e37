/*
 * Ordered store of conversation entries keyed by id, plus the key of the selected entry. A
 * LinkedHashMap keeps insertion order, and that order decides which entry becomes selected when
 * the selection is empty, unknown or removed. Entries that are null or have a blank id are skipped
 * silently, and every mutator leaves selectedKey either null or pointing at a stored key.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

final class PromptCollection {
private final Map<String, ConversationEntry> prompts = new LinkedHashMap<>();
private String selectedKey;

/**
 * The first valid entry added becomes the selection. Adding an existing id replaces that entry but
 * keeps its original position.
 */
void add(ConversationEntry descriptor) {
	if (descriptor == null || StringUtils.isBlank(descriptor.getId())) {
		return;
	}
	prompts.put(descriptor.getId(), descriptor);
	if (StringUtils.isBlank(selectedKey)) {
		selectedKey = descriptor.getId();
	}
}

Optional<ConversationEntry> find(String key) {
	if (StringUtils.isBlank(key)) {
		return Optional.empty();
	}
	return Optional.ofNullable(prompts.get(key));
}

List<ConversationEntry> listPrompts() {
	// Returns an unmodifiable snapshot, so later changes to the collection do not show in it.
	return List.copyOf(prompts.values());
}

int size() {
	return prompts.size();
}

Optional<String> getSelectedKey() {
	return Optional.ofNullable(selectedKey);
}

void replaceAll(List<ConversationEntry> updated, String newSelectedKey) {
	prompts.clear();
	if (updated != null) {
		for (ConversationEntry descriptor : updated) {
			if (descriptor != null && !StringUtils.isBlank(descriptor.getId())) {
				prompts.put(descriptor.getId(), descriptor);
			}
		}
	}

	if (prompts.isEmpty()) {
		selectedKey = null;
		return;
	}

	// The requested key is kept only if it survived filtering; otherwise the first entry in order
	// is selected. For example, entries [a, b] with key c selects a.
	if (StringUtils.isNotBlank(newSelectedKey) && prompts.containsKey(newSelectedKey)) {
		selectedKey = newSelectedKey;
	} else {
		selectedKey = prompts.keySet().iterator().next();
	}
}

boolean select(String key) {
	if (StringUtils.isBlank(key) || !prompts.containsKey(key)) {
		return false;
	}
	selectedKey = key;
	return true;
}

/**
 * The entry is replaced through withTitle rather than changed in place; its key and the selection
 * are unchanged.
 */
boolean updatePrompt(String key, String title) {
	if (StringUtils.isBlank(key) || StringUtils.isBlank(title)) {
		return false;
	}
	ConversationEntry current = prompts.get(key);
	if (current == null) {
		return false;
	}
	prompts.put(key, current.withTitle(title));
	return true;
}

boolean remove(String key) {
	if (StringUtils.isBlank(key) || !prompts.containsKey(key)) {
		return false;
	}
	// Checked before removal: if the selected entry goes, the selection falls back to the first
	// remaining key, or null when none remain.
	boolean removedSelected = key.equals(selectedKey);
	prompts.remove(key);
	if (removedSelected) {
		selectedKey = firstKey().orElse(null);
	}
	return true;
}

Optional<String> removeAndGetSelection(String key) {
	if (!remove(key)) {
		return getSelectedKey();
	}
	return getSelectedKey();
}

Optional<String> removeAndSelectNeighbor(String key) {
	if (StringUtils.isBlank(key)) {
		return Optional.empty();
	}

	var ids = prompts.keySet().stream().toList();
	if (ids.isEmpty()) {
		selectedKey = null;
		return Optional.empty();
	}

	// An id that is not stored selects the first entry instead.
	int removedIndex = ids.indexOf(key);
	if (removedIndex < 0) {
		String first = ids.get(0);
		selectedKey = first;
		return Optional.of(first);
	}

	List<String> remainingKeys = ids.stream()
			.filter(id -> !id.equals(key))
			.toList();
	if (remainingKeys.isEmpty()) {
		selectedKey = null;
		return Optional.empty();
	}

	// The neighbour is the key at the removed index among the remaining keys, clamped to the last
	// one. With [a, b, c], key b gives c and key c gives b.
	String nextKey = remainingKeys.get(Math.min(removedIndex, remainingKeys.size() - 1));
	selectedKey = nextKey;
	return Optional.of(nextKey);
}

private Optional<String> firstKey() {
	return prompts.keySet().stream().findFirst();
}

}
