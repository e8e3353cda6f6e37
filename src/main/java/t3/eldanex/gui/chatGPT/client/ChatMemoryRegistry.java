/*
 * Keeps one shared ChatMemory per non-blank conversation id in a process-wide concurrent map,
 * built by the caller's factory on first use; a null or blank id gets a fresh, unregistered memory
 * on every call.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.memory.ChatMemory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public final class ChatMemoryRegistry {
	private static final ConcurrentMap memories = new ConcurrentHashMap();

	private ChatMemoryRegistry() {
	}

	public static ChatMemory getOrCreate(String conversationId, Supplier factory) {
		if (conversationId == null || conversationId.isBlank()) {
			return (ChatMemory) factory.get();
		}
		// computeIfAbsent is atomic, so concurrent callers with one id share a single memory.
		return (ChatMemory) memories.computeIfAbsent(conversationId, id->(ChatMemory) factory.get());
	}

	public static void remove(String conversationId) {
		if (conversationId == null || conversationId.isBlank()) {
			return;
		}
		memories.remove(conversationId);
	}
}
