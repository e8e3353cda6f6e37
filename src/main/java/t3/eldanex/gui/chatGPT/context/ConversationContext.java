package t3.eldanex.gui.chatGPT.context;

import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * What the conversation manager reads and writes: the store of conversations, the sidebar's
 * entries, and the current state of the open conversation (messages, attached tabs, working tab,
 * schema context, lock, unsent input), with the clock.
 */
record ConversationContext(ConversationStore store, PromptCollection summaries, Supplier<List> messages,
		Supplier<List> contextItems, Supplier<ContextItem> selectedContext, Supplier<Map<String, Object>> settings,
		Supplier<Boolean> pinned, Supplier<String> systemPrompt, LongSupplier nowMillis) {
}
