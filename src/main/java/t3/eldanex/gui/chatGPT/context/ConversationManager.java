package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Coordinates saved AI conversation state and sidebar summaries.
 */
final class ConversationManager
{
	private final ConversationContext context;

	/** Creates a manager over its AI helper context. */
	ConversationManager(ConversationContext context)
	{
		this.context = context;
	}

	/** Ensures and loads one conversation detail from the store. */
	AiSessionState load(CollectionName id)
	{
		// ensure runs before getDetail so a conversation that was never saved still yields a
		// detail instead of failing the lookup.
		context.store().ensure(id);
		return context.store().getDetail(id);
	}

	/** Updates active-state metadata after the user uses a tab. */
	void markUsed(CollectionName id)
	{
		if (id == null)
		{
			return;
		}
		long now = context.nowMillis().getAsLong();
		context.store().touch(id);
		// Only a summary that is already in the sidebar gets its last-used time; an unknown id
		// changes only the store.
		context.summaries().find(id.value()).ifPresent(summary ->
			context.summaries().add(summary.withLastUsed(now)));
	}

	/** Marks the active conversation as just used. */
	void markUsed()
	{
		context.summaries().getSelectedKey().map(CollectionName::ofNonBlank).ifPresent(this::markUsed);
	}

	/** Makes the conversation the active one without capturing the current state into it. */
	void selectConversation(CollectionName id)
	{
		if (id == null)
		{
			return;
		}
		context.summaries().select(id.value());
		context.store().touch(id);
	}

	/** Saves one conversation prompt in both persistence layers. */
	void savePrompt(CollectionName id, PromptText prompt)
	{
		// The store write happens even for null arguments; only the sidebar update is guarded.
		context.store().writePrompt(id, prompt);
		if (id != null && prompt != null)
		{
			context.summaries().updatePrompt(id.value(), prompt.value());
		}
	}

	/** Deletes one conversation from the store and the sidebar model. */
	void remove(CollectionName id)
	{
		if (id == null)
		{
			return;
		}
		context.store().delete(id);
		context.summaries().remove(id.value());
	}

	/** Removes sidebar rows whose backing conversation is no longer persisted. */
	void removeStale()
	{
		// Each row id is checked against the store, and rows whose conversation is gone are
		// removed from the sidebar.
		for (ConversationEntry item : context.summaries().listPrompts())
		{
			CollectionName id = CollectionName.ofNonBlank(item.id());
			if (!context.store().exists(id))
			{
				context.summaries().remove(item.id());
			}
		}
	}

	/** Loads the selected conversation and returns sidebar summaries. */
	List getMessages(CollectionName id)
	{
		activate(id);
		return context.summaries().listPrompts();
	}

	/** Synchronizes backend summaries into the store and returns a valid active identifier. */
	String syncSummaries(List summaries, String preferredId, String fallbackId)
	{
		if (summaries == null || summaries.isEmpty())
		{
			return fallbackId;
		}
		context.summaries().replaceAll(summaries, preferredId);
		// Fallback order values count up to the current time, one per summary, so rows with no
		// position keep list order. Example: at 1000 with 3 summaries they get 997, 998 and 999.
		long fallbackOrder = context.nowMillis().getAsLong() - summaries.size();
		List mapped = new ArrayList<>(summaries.size());
		for (int i = 0; i < summaries.size(); i++)
		{
			ConversationEntry source = (ConversationEntry) summaries.get(i);
			long order = source.position() == null ? fallbackOrder + i : source.position();
			mapped.add(new ConversationSummary(
				source.id(),
				source.title(),
				fallbackOrder + i,
				order));
		}
		context.store().setSummaries(mapped);
		// Stale rows are removed only after the store holds the new summaries, otherwise live
		// conversations would look missing.
		removeStale();
		String active = context.summaries().getSelectedKey().orElse(fallbackId);
		// The active id is returned only when the store has it; otherwise the first stored id, or
		// the fallback, is made active.
		if (context.store().exists(CollectionName.ofNonBlank(active)))
		{
			return active;
		}
		String first = context.store().listIds().stream().findFirst().orElse(fallbackId);
		if (StringUtils.isNotBlank(first))
		{
			context.summaries().select(first);
		}
		return first;
	}

	/** Stores the current state of one conversation and makes it the active one. */
	void activate(CollectionName id)
	{
		if (id == null)
		{
			return;
		}
		ConversationEntry conversation = createConversation(id);
		context.summaries().add(conversation);
		context.summaries().select(id.value());
	}

	/** Saves the current conversation, then selects the target conversation tab. */
	ConversationEntry switchTo(CollectionName current, CollectionName target)
	{
		if (target == null || !context.store().exists(target))
		{
			return null;
		}
		// The current tab is saved before the active id moves, so its unsent state is captured
		// under its own id.
		activate(current);
		markUsed(target);
		context.summaries().select(target.value());
		return getOrCreate(target);
	}

	/** Gets an existing conversation tab or creates one through conversation defaults. */
	ConversationEntry getOrCreate(CollectionName id)
	{
		if (id == null)
		{
			return null;
		}
		return context.summaries().find(id.value()).orElseGet(() ->
		{
			ConversationEntry fresh = createDefault(id);
			context.summaries().add(fresh);
			return fresh;
		});
	}

	/** Defines the default state for a new conversation tab. */
	ConversationEntry createDefault(CollectionName id)
	{
		return createEmpty(id);
	}

	// Creates a conversation entry from current selections.
	private ConversationEntry createConversation(CollectionName id)
	{
		// The title comes from the stored summaries; a conversation with no matching or untitled
		// summary is titled "Untitled Conversation".
		String title = context.store().getDetail(id).getSummaries().stream()
			.filter(summary -> summary.id().equals(id.value()))
			.map(ConversationSummary::title)
			.filter(java.util.Objects::nonNull)
			.findFirst()
			.orElse("Untitled Conversation");
		return new ConversationEntry(
			id.value(),
			title,
			context.messages().get(),
			List.copyOf((Collection) context.contextItems().get()),
			context.selectedContext().get(),
			context.settings().get(),
			context.pinned().get(),
			context.systemPrompt().get(),
			context.nowMillis().getAsLong());
	}

	// Creates an empty, untitled conversation entry.
	private ConversationEntry createEmpty(CollectionName id)
	{
		return new ConversationEntry(id.value(), "Untitled Conversation", List.of(),
			List.of(), null, Map.of(), false, null, context.nowMillis().getAsLong());
	}
}
