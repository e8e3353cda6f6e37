/*
 * Converts a saved state map into the session format, where a map holds activeSessionId and a
 * history list. A map already in that format is copied as it is. Otherwise the flat keys are read:
 * id, messages, selections, active tab, prompt data info, lock flag and pending question. They are
 * wrapped in one ConversationEntry, which becomes the only history item on a copy of the input.
 * Keys whose values have an unexpected type are read as empty or null.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

final class SessionStateParser {

    private SessionStateParser() {
    }

    // Converts a single-conversation state map into the session history format.
    static Map<String, Object> parseSession(Map<String, Object> state) {
        // Null input gives an immutable empty map, while the other paths return a mutable copy.
        if (state == null) return Map.of();
        // Both checks must hold. A map with a history list but no String activeSessionId is
        // converted again, and its history is replaced.
        if (isSessionFormat(state)) return new HashMap<>(state);

        // The copy keeps every old flat key alongside the two new ones.
        Map<String, Object> session = new HashMap<>(state);
        String sessionId = readSessionId(state);
        List<Map<String, Object>> sessionMessages = toMapList(state.get("conversations"));
        String previewTitle = readFirstUserText(sessionMessages);
        List<ContextItem> attachments = readSelections(state);
        ContextItem activeTab = readActiveTab(state);
        Map<String, Object> promptDataInfo = toMapCopy(state.get("promptDataInfo"));

        // An explicit lock flag wins; otherwise the follow flag is inverted. For example,
        // followTabEnabled true with no lock key gives false, and neither key gives null.
        Boolean suspendedChatState = lockContextFlag(state.get("lockContextEnabled"),
                state.get("followTabEnabled"));

        String question = toStringOrNull(state.get("question"));

        ConversationEntry entry = new ConversationEntry(
                sessionId,
                previewTitle,
                sessionMessages.stream()
                        .map(SafeFactory::createSafely)
                        .filter(Objects::nonNull)
                        .toList(),
                attachments,
                activeTab,
                promptDataInfo,
                suspendedChatState,
                question,
                null
        );

        session.put("activeSessionId", sessionId);
        // History becomes an immutable one-item list holding the entry's map form.
        session.put("history", List.of(entry.toMap()));
        return session;
    }

    private static String readSessionId(Map<String, Object> legacy) {
        String sessionId = toStringOrNull(legacy.get("sessionId"));
        // A missing or blank id gets a random UUID, so two conversions of the same id-less map
        // produce different ids.
        if (StringUtils.isBlank(sessionId)) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    private static List<ContextItem> readSelections(Map<String, Object> legacy) {
        List<Map<String, Object>> rawSelections = toMapList(legacy.get("selections"));
        return TabStateCodec.mapsToItems(rawSelections);
    }

    private static ContextItem readActiveTab(Map<String, Object> legacy) {
        Object activeTabSelection = legacy.get("activeTabSelection");
        // activeTabSelection is preferred; attachedTab is read only when the former is not a map.
        if (activeTabSelection instanceof Map<?, ?> map) {
            return TabStateCodec.mapToItem((Map<String, Object>) map);
        }

        Object attachedTab = legacy.get("attachedTab");
        if (attachedTab instanceof Map<?, ?> map) {
            return TabStateCodec.mapToItem((Map<String, Object>) map);
        }
        return null;
    }

    private static boolean isSessionFormat(Map<String, Object> state) {
        Object history = state.get("history");
        Object activeSessionId = state.get("activeSessionId");
        return history instanceof List && activeSessionId instanceof String;
    }

    private static String readFirstUserText(List<Map<String, Object>> conversations) {
        return TitleFormatter.previewTitle(firstUserMessage(conversations));
    }

    private static String firstUserMessage(List<Map<String, Object>> conversations) {
        // Picks the first message flagged isUserMessage true whose stripped text is non-blank. It
        // returns null when there is none, and the caller then passes that to
        // TitleFormatter.previewTitle.
        return conversations.stream()
                .filter(message -> Boolean.TRUE.equals(message.get("isUserMessage")))
                .map(message -> message.get("text"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .map(String::strip)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    private static List<Map<String, Object>> toMapList(Object value) {
        // A non-list gives an empty list, and non-map elements, null included, are dropped: [map,
        // "x", null] becomes [map].
        if (!(value instanceof List<?> list)) return List.of();
        return list.stream()
                .filter(Map.class::isInstance)
                .map(item -> (Map<String, Object>) item)
                .toList();
    }

    private static Map<String, Object> toMapCopy(Object value) {
        if (!(value instanceof Map<?, ?> map)) return Map.of();
        // Shallow copy, so nested values are shared with the input.
        return new HashMap<>((Map<String, Object>) map);
    }

    private static String toStringOrNull(Object value) {
        return value instanceof String stringValue ? stringValue : null;
    }

    private static Boolean lockContextFlag(Object lockContextEnabled, Object followTabEnabled) {
        if (lockContextEnabled instanceof Boolean value) return value;
        if (followTabEnabled instanceof Boolean followTab) return !followTab;
        return null;
    }
}
