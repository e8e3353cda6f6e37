/*
 * Wraps another ChatMemory, passing writes and clear() straight through and reshaping only reads.
 * A static switch shared by every instance picks the read mode. When it is on, messages() returns
 * the newest system message plus the final message. When it is off, it returns the history minus
 * any tool results that follow the opening system message.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.ChatMessageType;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.memory.ChatMemory;

import java.util.ArrayList;
import java.util.List;

public class FilteredChatMemory implements ChatMemory {
	private final ChatMemory delegate;

	public FilteredChatMemory(ChatMemory memory) {
		this.delegate = memory;
	}

	/**
	 * Static, so enabling it changes every wrapper at once, not one conversation.
	 */
	private static boolean filtering = false;

	public static void enableFiltering() {
		filtering = true;
	}

	public static void disableFiltering() {
		filtering = false;
	}

	@Override
	public Object id() {
		return delegate.id();
	}

	@Override
	public void add(ChatMessage message) {
		delegate.add(message);
	}

	@Override
	public void add(ChatMessage... messages) {
		ChatMemory.super.add(messages);
	}

	@Override
	public void add(Iterable iterable) {
		ChatMemory.super.add(iterable);
	}

	@Override
	public List messages() {
		List messages = delegate.messages();
		if (filtering && !messages.isEmpty()) {
			// Keep only the latest system message and the last message if it is not a system message
			List filtered = new ArrayList<>();
			ChatMessage system = null;
			for (int i = messages.size() - 1; i >= 0; i--) {
				ChatMessage msg = (ChatMessage) messages.get(i);
				if (msg instanceof SystemMessage) {
					system = msg;
					break;
				}
			}
			if (system != null) {
				filtered.add(system);
			}
			// Example: [System A, User, System B, AI] yields [System B, AI]. If the final message
			// is itself a system message, only that one is returned.
			ChatMessage last = (ChatMessage) messages.get(messages.size() - 1);
			if (last.type() != ChatMessageType.SYSTEM) {
				filtered.add(last);
			}
			return filtered;
		}
		return stripLeadingToolResults(messages);
	}

	@Override
	public void clear() {
		delegate.clear();
	}

	// Removes tool results that directly follow the (optional) leading system message
	private static List stripLeadingToolResults(List messages) {
		if (messages.isEmpty()) {
			return messages;
		}
		// Example: [System, ToolResult, ToolResult, User] gives idx 1 and end 3, so the result is
		// [System, User].
		int idx = (messages.get(0) instanceof SystemMessage) ? 1 : 0;
		int end = idx;
		while (end < messages.size() && messages.get(end) instanceof ToolExecutionResultMessage) {
			end++;
		}
		// Nothing to strip, so the delegate's own list comes back uncopied.
		if (end == idx) {
			return messages;
		}
		List stripped = new ArrayList<>(messages.subList(0, idx));
		stripped.addAll(messages.subList(end, messages.size()));
		return stripped;
	}
}
