/*
 * Moves AI Helper state between the live UI, reached through a SessionHost, and a key-value spec.
 * restore migrates old specs, picks the active conversation from the saved history and copies its
 * fields to the spec's top level, then pushes question, context, prompt data and lock state into
 * the UI, selects the session and schedules the messages to load later. capture reads the same
 * pieces back and stores them with a snapshot of all conversations, using a partial snapshot when
 * the host gives no history. The restore steps must keep their order, since later steps read keys
 * that earlier ones write.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;
import t3.eldanex.gui.chatGPT.model.ChatMessage;
import t3.mcp.tabs.GeneratedTarget;
import app.utils.FeatureFlag;

/**
 * Captures and restores AI Helper session state (sessions, contexts, prompt data,
 * lock mode), and orchestrates the deferred conversation restore.
 */
class SessionStateManager {

    /**
     * Supplies every UI piece and callback; several callbacks and the lock toggle may be null and
     * are checked before use.
     */
    private final SessionHost host;

    SessionStateManager(SessionHost host) {
        this.host = host;
    }

    void restore(GlobalAiHelpCompositeSpec spec) {
        restoreHistory(spec);
        restoreActiveSession(spec);
        restoreQuestion(spec);
        restoreContext(spec);
        restorePromptData(spec);
        restoreLockContext(spec);
        // Runs once the UI holds the restored values, but before the session is selected and the
        // conversations are scheduled.
        if (host.onRestored() != null) {
            host.onRestored().run();
        }
        restoreSessionSelection(spec);
        scheduleRestoreConversations(spec);
    }

    // Specs older than version 6 are migrated to the history format.
    private void restoreHistory(GlobalAiHelpCompositeSpec spec) {
        if (spec == null || spec.getVersion() >= 6) {
            return;
        }
        // Parses a shallow copy of the settings, so the parser cannot add or remove the spec's own
        // keys while the spec is rewritten below.
        Map parsed = SessionStateParser.parseSession(new HashMap<>(spec.getSettings().asMap()));
        restoreSessionIds(parsed, spec);
        spec.put("activeSessionId", parsed.get("activeSessionId"));
        spec.put("history", parsed.getOrDefault("history", List.of()));
        // Bumping the version makes later restores skip this migration.
        spec.setVersion(6);
    }

    private void restoreActiveSession(GlobalAiHelpCompositeSpec spec) {
        List<ConversationEntry> history = readHistoryEntries(spec);
        if (history.isEmpty()) {
            return;
        }
        String activeSessionId = pickActiveSession(spec, history);
        spec.put("activeSessionId", activeSessionId);
        spec.put("sessionId", activeSessionId);
        // pickActiveSession always returns an id present in history, so the first entry here is
        // only a fallback.
        ConversationEntry active = history.stream()
                .filter(entry -> activeSessionId.equals(entry.sessionId()))
                .findFirst()
                .orElse(history.get(0));
        // The active conversation's fields overwrite the top-level keys, so the restore steps that
        // follow show that conversation.
        restoreConversationFields(active.toMap(), spec);
        if (host.onHistoryRestored() != null) {
            host.onHistoryRestored().accept(history, activeSessionId);
        }
    }

    private List<ConversationEntry> readHistoryEntries(GlobalAiHelpCompositeSpec spec) {
        Object raw = spec.get("history");
        if (!(raw instanceof List)) {
            return List.of();
        }
        // Entries that are not maps or whose session id is blank are dropped, so every returned
        // entry has a usable id.
        return ((List<Object>) raw).stream()
                .filter(Map.class::isInstance)
                .map(item -> (Map<String, Object>) item)
                .map(ConversationEntry::fromMap)
                .filter(entry -> StringUtils.isNotBlank(entry.sessionId()))
                .toList();
    }

    private String pickActiveSession(GlobalAiHelpCompositeSpec spec, List<ConversationEntry> history) {
        // Prefers activeSessionId, then sessionId. Example: with activeSessionId blank, sessionId
        // "s2" and history [s1, s2], the result is s2; with sessionId "s9" it is s1.
        String requested = (String) spec.get("activeSessionId");
        if (StringUtils.isBlank(requested)) {
            requested = (String) spec.get("sessionId");
        }
        final String finalRequested = requested;
        return history.stream().anyMatch(entry -> entry.sessionId().equals(finalRequested))
                ? finalRequested
                : history.get(0).sessionId();
    }

    private void restoreSessionIds(Map parsed, GlobalAiHelpCompositeSpec spec) {
        Object active = parsed.get("activeSessionId");
        // The ids are written only when the parsed active id is a non-blank string; otherwise
        // sessionId stays as it was.
        if (!(active instanceof String aid) || !StringUtils.isNotBlank(aid)) {
            return;
        }
        spec.put("activeSessionId", aid);
        spec.put("sessionId", aid);
    }

    private void restoreConversationFields(Map map, GlobalAiHelpCompositeSpec spec) {
        Object question = map.get("question");
        // A missing or non-string question becomes empty text, which restoreQuestion treats as
        // blank and answers by resetting the input.
        spec.put("question", question instanceof String ? (String) question : "");
        spec.put("conversations", map.getOrDefault("conversations", List.of()));
        spec.put("selections", map.getOrDefault("selections", List.of()));
        spec.put("promptDataInfo", map.getOrDefault("promptDataInfo", Map.of()));
        // Absent values remove the key, so a stale top-level value is not reapplied by the later
        // restore steps.
        putOrRemove(spec, "activeTabSelection", map.get("activeTabSelection"));
        putOrRemove(spec, "lockContextEnabled", map.get("lockContextEnabled"));
    }

    private static void putOrRemove(GlobalAiHelpCompositeSpec spec, String key, Object value) {
        if (value != null) {
            spec.put(key, value);
        } else {
            spec.getSettings().asMap().remove(key);
        }
    }

    /**
     * Reads each piece from the host once and writes it under the keys restore reads, so a
     * captured spec can be restored directly.
     */
    GlobalAiHelpCompositeSpec capture() {
        GlobalAiHelpCompositeSpec spec = new GlobalAiHelpCompositeSpec();
        String sessionId = host.sessionIdSupplier().get();
        String question = trimMention(host.questionInput().getText());
        List<ChatMessage> conversations = host.conversationView().getConversations();
        List selections = host.contextSelection().getSelections();
        Optional<ContextItem> activeTabSelection = host.contextSelection().getActiveTab();
        Map promptDataInfo = host.promptData().getPromptDataInfo();
        // A missing lock toggle is saved as unlocked (false).
        boolean lockContextEnabled = host.lockContextToggle() != null && host.lockContextToggle().isLocked();

        spec.put("question", question);
        spec.put("sessionId", sessionId);
        spec.put("selections", TabStateCodec.itemsToMaps(selections));
        activeTabSelection.ifPresent(item -> spec.put("activeTabSelection", TabStateCodec.itemToMap(item)));
        spec.put("promptDataInfo", promptDataInfo);
        spec.put("lockContextEnabled", lockContextEnabled);
        spec.put("conversations", conversations.stream().map(ChatMessage::toMap).collect(Collectors.toList()));
        // The live values go along so the fallback snapshot can fill in the active entry.
        List<ConversationEntry> historySnapshot = fetchHistory(sessionId, new CaptureContext(question, conversations, selections, activeTabSelection.orElse(null), promptDataInfo, lockContextEnabled));
        spec.put("activeSessionId", sessionId);
        spec.put("history", historySnapshot.stream().map(ConversationEntry::toMap).toList());
        return spec;
    }

    private List<ConversationEntry> fetchHistory(String sessionId, CaptureContext ctx) {
        // A null supplier, a null list and an empty list all fall through to the fallback.
        if (host.historySupplier() != null) {
            List<ConversationEntry> history = host.historySupplier().get();
            if (history != null && !history.isEmpty()) {
                return history;
            }
        }
        Logger.warn("captureHistorySnapshot: history supplier returned empty — falling back to partial capture; "
                + "non-active sessions will lose conversation data (active: {})", sessionId);
        return fallbackHistory(sessionId, ctx);
    }

    private List<ConversationEntry> fallbackHistory(String sessionId, CaptureContext ctx) {
        AiSessionState fallbackState = host.sessionStateSupplier().get();
        List<ConversationSummary> summaries = fallbackState != null ? fallbackState.conversations() : List.of();
        // Keeps the summaries' order, keeps the first summary for a repeated id, and drops null
        // summaries and blank ids.
        Map<String, ConversationSummary> byId = new LinkedHashMap<>();
        for (ConversationSummary summary : summaries) {
            if (summary != null && StringUtils.isNotBlank(summary.id())) {
                byId.putIfAbsent(summary.id(), summary);
            }
        }
        // Adds the active session when the session state does not list it, with no title and zero
        // timestamps.
        if (StringUtils.isNotBlank(sessionId) && !byId.containsKey(sessionId)) {
            byId.put(sessionId, new ConversationSummary(sessionId, null, 0L, 0L));
        }
        if (byId.isEmpty()) {
            return List.of();
        }
        return byId.values().stream()
                .map(summary -> toSnapshotEntry(summary, sessionId, ctx))
                .toList();
    }

    private ConversationEntry toSnapshotEntry(ConversationSummary summary, String sessionId, CaptureContext ctx) {
        // Only the active entry carries live data; every other entry gets empty lists and maps and
        // null fields, which is the loss the warning reports.
        boolean active = summary.id().equals(sessionId);
        // An update time of zero or less is stored as null, so the placeholder summaries created
        // above record no time.
        return new ConversationEntry(
                summary.id(),
                summary.title(),
                active ? ctx.conversations() : List.of(),
                active ? ctx.selections() : List.of(),
                active ? ctx.activeTab() : null,
                active ? ctx.promptDataInfo() : Map.of(),
                active ? ctx.lockContextEnabled() : null,
                active ? ctx.question() : null,
                summary.updatedAt() > 0 ? summary.updatedAt() : null);
    }

    // Drops a trailing '@' together with the whitespace around it.
    private static String trimMention(String question) {
        // Null and empty input are returned unchanged.
        if (question == null || question.isEmpty()) {
            return question;
        }
        int end = skipTrailingWhitespace(question, question.length());
        if (!endsWithAt(question, end)) {
            return question;
        }
        // Example: in "find @ " the end moves back to 6, the '@' sits at index 5, whitespace is
        // skipped back to 4, and the result is "find"; a lone "@" becomes empty text.
        return question.substring(0, skipTrailingWhitespace(question, end - 1));
    }

    private static boolean endsWithAt(String value, int endExclusive) {
        return endExclusive > 0 && value.charAt(endExclusive - 1) == '@';
    }

    private static int skipTrailingWhitespace(String value, int end) {
        int cursor = end;
        while (cursor > 0 && Character.isWhitespace(value.charAt(cursor - 1))) {
            cursor--;
        }
        return cursor;
    }

    private void restoreQuestion(GlobalAiHelpCompositeSpec spec) {
        String question = (String) spec.get("question");
        // Blank text, including a missing question, resets the input rather than writing only
        // spaces into it.
        if (StringUtils.isNotBlank(question)) {
            host.questionInput().setText(question);
        } else {
            host.questionInput().reset();
        }
    }

    private void restoreContext(GlobalAiHelpCompositeSpec spec) {
        // Starts from what the UI already shows, so a missing or failed restore keeps the current
        // selections and tab.
        List selections = host.contextSelection().getSelections();
        ContextItem activeTab = host.contextSelection().getActiveTab().orElse(null);
        List selectionMaps = (List) spec.get("selections");
        // Stored selections win; the legacy attachedTab key is read only when none are stored, and
        // then only to choose the active tab.
        if (selectionMaps != null && !selectionMaps.isEmpty()) {
            try {
                selections = TabStateCodec.mapsToItems(selectionMaps);
            } catch (Exception ex) {
                Logger.error("Failed to restore AI Helper context selections", ex);
            }
        } else {
            activeTab = (ContextItem) readOptional(spec, new RestoreSpec(
                    "attachedTab",
                    TabStateCodec::mapToTab,
                    "Failed to restore legacy attached tab"),
                    (Function<GeneratedTarget, ContextItem>) tab -> tab != null ? ContextItem.fromTab(tab) : null)
                    .orElse(activeTab);
        }
        // A stored activeTabSelection overrides both the current tab and the legacy one; when it
        // is absent or unreadable, the earlier choice stays.
        ContextItem selectedTab = (ContextItem) readOptional(spec, new RestoreSpec(
                "activeTabSelection",
                TabStateCodec::mapToItem,
                "Failed to restore AI Helper active tab selection"), Function.identity()).orElse(activeTab);
        host.contextSelection().setSelections(selections, selectedTab);
    }

    /**
     * Empty for a missing or empty map, for a null conversion result, and for a parse or
     * conversion that throws, which is logged with the given message.
     */
    private Optional readOptional(GlobalAiHelpCompositeSpec spec, RestoreSpec restore,
                                   Function convert) {
        Map map = (Map) spec.get(restore.key());
        if (ObjectUtils.isEmpty(map)) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable(convert.apply(restore.parser().apply(map)));
        } catch (Exception ex) {
            Logger.error(restore.errorMessage(), ex);
            return Optional.empty();
        }
    }

    private void restorePromptData(GlobalAiHelpCompositeSpec spec) {
        // Null when the key is missing; the value is handed on unchanged.
        Map promptDataInfo = (Map) spec.get("promptDataInfo");
        host.promptData().setPromptDataInfo(promptDataInfo);
    }

    private void restoreLockContext(GlobalAiHelpCompositeSpec spec) {
        if (host.lockContextToggle() == null) {
            return;
        }
        Object lockContextEnabled = spec.get("lockContextEnabled");
        // Older specs stored the opposite flag, followTabEnabled, so it is inverted; with neither
        // flag, setLocked receives null.
        if (!(lockContextEnabled instanceof Boolean)) {
            Object followTabEnabled = spec.get("followTabEnabled");
            lockContextEnabled = followTabEnabled instanceof Boolean followTab ? !followTab : null;
        }
        host.lockContextToggle().setLocked(lockContextEnabled);
    }

    private void restoreSessionSelection(GlobalAiHelpCompositeSpec spec) {
        String sessionId = (String) spec.get("sessionId");
        // A blank id skips both the selector and the onSessionSelected callback.
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        host.sessionSelector().accept(sessionId);
        host.onSessionSelected().run();
    }

    private void scheduleRestoreConversations(GlobalAiHelpCompositeSpec spec) {
        // Runs later through the host's scheduler; with the global flag on, the active tab is
        // restored first, through the host's restorer if present, else through the context
        // selection.
        host.restoreScheduler().accept(() -> {
            if (FeatureFlag.AI_HELPER_GLOBAL.isEnabled()) {
                if (host.activeTabRestorer() != null) {
                    host.activeTabRestorer().run();
                } else {
                    host.contextSelection().selectActiveTab();
                }
            }
            restoreConversations(spec);
        });
    }

    private void restoreConversations(GlobalAiHelpCompositeSpec spec) {
        List conversationMaps = (List) spec.get("conversations");
        // A missing key leaves the view and cache untouched, while an empty list is still passed
        // to both.
        if (conversationMaps == null) {
            return;
        }
        List conversations = conversationMaps.stream()
                .map(item -> ChatMessage.fromMap((Map<String, Object>) item))
                .toList();
        host.conversationView().setConversations(conversations);
        host.conversationCache().replaceConversations(conversations);
    }
}
