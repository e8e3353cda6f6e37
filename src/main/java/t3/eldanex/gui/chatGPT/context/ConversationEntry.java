/*
 * Holds one conversation as an immutable record and converts it to and from the map form used for
 * saving. Its with-methods return copies that change one field. fromMap reads the same keys that
 * toMap writes and drops values of the wrong type instead of failing, except sessionId and title,
 * which are cast directly.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.chatGPT.model.ChatMessage;

/**
 * Everything of one conversation that is kept when switching away from it and in the saved
 * session: id, title, messages, attached tabs and the working tab, the schema context, whether
 * the context is locked, the unsent input, and when it was last used.
 */
record ConversationEntry(String sessionId, String title, List<ChatMessage> messages, List<ContextItem> tabs,
		ContextItem selectedTab, Map<String, Object> schemaState, Boolean promptState, String draftText,
		Long updatedAt) {

	/**
	 * Null lists become empty, and given lists are copied, so later changes by the caller don't
	 * show; List.copyOf rejects null elements. A non-null schemaState is kept as given, not
	 * copied.
	 */
	ConversationEntry {
		messages = messages == null ? List.of() : List.copyOf(messages);
		tabs = tabs == null ? List.of() : List.copyOf(tabs);
		schemaState = schemaState == null ? Map.of() : schemaState;
	}

	String id() {
		return sessionId;
	}

	String getId() {
		return sessionId;
	}

	/** Order of the conversation in the sidebar: when it was last used, null when unknown. */
	Long position() {
		return updatedAt;
	}

	/**
	 * Keeps updatedAt, so renaming does not change the recency order.
	 */
	ConversationEntry withTitle(String newTitle) {
		return new ConversationEntry(sessionId, newTitle, messages, tabs, selectedTab, schemaState, promptState,
				draftText, updatedAt);
	}

	ConversationEntry withLastUsed(long time) {
		return new ConversationEntry(sessionId, title, messages, tabs, selectedTab, schemaState, promptState,
				draftText, time);
	}

	Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("sessionId", sessionId);
		map.put("title", title);
		List<Map<String, Object>> conversations = new ArrayList<>();
		for (ChatMessage message : messages) {
			conversations.add(message.toMap());
		}
		map.put("conversations", conversations);
		map.put("selections", TabStateCodec.itemsToMaps(tabs));
		// A missing working tab is written as an explicit null entry.
		map.put("activeTab", selectedTab != null ? TabStateCodec.itemToMap(selectedTab) : null);
		map.put("promptDataInfo", schemaState);
		map.put("lockContextEnabled", promptState);
		map.put("question", draftText);
		map.put("updatedAt", updatedAt);
		return map;
	}

	@SuppressWarnings("unchecked")
	static ConversationEntry fromMap(Map<String, Object> map) {
		List<ChatMessage> messages = new ArrayList<>();
		// Entries that are not maps are skipped, so a partly damaged list still yields the valid
		// messages.
		if (map.get("conversations") instanceof List<?> list) {
			for (Object item : list) {
				if (item instanceof Map<?, ?> message) {
					messages.add(ChatMessage.fromMap((Map<String, Object>) message));
				}
			}
		}
		// Element types are not checked here; when "selections" is absent, null is passed on to
		// mapsToItems.
		List<Map<String, Object>> selections = map.get("selections") instanceof List<?> list
				? (List<Map<String, Object>>) list : null;
		ContextItem activeTab = map.get("activeTab") instanceof Map<?, ?> tab
				? TabStateCodec.mapToItem((Map<String, Object>) tab) : null;
		Map<String, Object> schema = map.get("promptDataInfo") instanceof Map<?, ?> m
				? new LinkedHashMap<>((Map<String, Object>) m) : Map.of();
		Object lock = map.get("lockContextEnabled");
		Object question = map.get("question");
		Object updated = map.get("updatedAt");
		return new ConversationEntry((String) map.get("sessionId"), (String) map.get("title"), messages,
				TabStateCodec.mapsToItems(selections), activeTab, schema, lock instanceof Boolean b ? b : null,
				question instanceof String s ? s : null, updated instanceof Number n ? n.longValue() : null);
	}
}
