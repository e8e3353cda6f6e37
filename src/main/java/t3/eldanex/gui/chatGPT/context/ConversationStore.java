package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

/**
 * The conversations of the global AI helper, by id, with their titles and times, in creation
 * order. At most {@link #MAX_CONVERSATIONS} are kept; a new one beyond that replaces the least
 * recently used.
 */
final class ConversationStore {

	static final int MAX_CONVERSATIONS = 10;

	private final Map<String, ConversationSummary> conversations = new LinkedHashMap<>();
	private final LongSupplier clock;

	ConversationStore() {
		this(System::currentTimeMillis);
	}

	ConversationStore(LongSupplier clock) {
		this.clock = clock;
	}

	/**
	 * An id already stored keeps its title and times. A new entry starts with createdAt equal to
	 * updatedAt, and the limit is not checked here.
	 */
	synchronized void add(CollectionName id) {
		if (id == null) {
			return;
		}
		long now = clock.getAsLong();
		conversations.putIfAbsent(id.value(), new ConversationSummary(id.value(), null, now, now));
	}

	/** Adds the conversation if it is not stored yet. */
	void ensure(CollectionName id) {
		add(id);
	}

	synchronized boolean contains(CollectionName id) {
		return id != null && conversations.containsKey(id.value());
	}

	boolean exists(CollectionName id) {
		return contains(id);
	}

	synchronized int size() {
		return conversations.size();
	}

	synchronized List<String> ids() {
		return new ArrayList<>(conversations.keySet());
	}

	/** Ids, most recently used first. */
	synchronized List<String> listIds() {
		// The sort is stable, so conversations with equal times keep their creation order.
		return conversations.values().stream()
				.sorted(Comparator.comparingLong(ConversationSummary::updatedAt).reversed())
				.map(ConversationSummary::id)
				.toList();
	}

	/** All conversations, with the given one marked active. */
	synchronized AiSessionState getDetail(CollectionName id) {
		return new AiSessionState(new ArrayList<>(conversations.values()), id != null ? id.value() : null);
	}

	/** Records that the conversation was just used. */
	synchronized void touch(CollectionName id) {
		if (id != null) {
			// An id that is not stored stays absent; it is not added.
			conversations.computeIfPresent(id.value(), (key, summary) -> summary.withUpdatedAt(clock.getAsLong()));
		}
	}

	/** Sets the conversation's title; blank titles are ignored. */
	synchronized void writePrompt(CollectionName id, PromptText title) {
		if (id == null || title == null || title.value() == null || title.value().isBlank()) {
			return;
		}
		conversations.computeIfPresent(id.value(), (key, summary) -> summary.withTitle(title.value()));
	}

	synchronized void delete(CollectionName id) {
		if (id != null) {
			conversations.remove(id.value());
		}
	}

	/** Replaces the stored conversations, keeping the given order. */
	synchronized void setSummaries(List<ConversationSummary> summaries) {
		// A repeated id keeps the position of its first occurrence and the values of its last; the
		// limit is not applied.
		conversations.clear();
		for (ConversationSummary summary : summaries) {
			conversations.put(summary.id(), summary);
		}
	}

	/** The conversation a new one would replace: the least recently used, once the limit is reached. */
	synchronized Optional<ConversationSummary> findEvictionCandidate() {
		if (conversations.size() < MAX_CONVERSATIONS) {
			return Optional.empty();
		}
		// On equal times the first in creation order is chosen: with the limit reached and times
		// 5, 3, 3, the first entry with 3 is returned.
		return conversations.values().stream().min(Comparator.comparingLong(ConversationSummary::updatedAt));
	}
}
