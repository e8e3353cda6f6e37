/*
 * Turns an AI session's conversation summaries into tab labels plus the index of the tab to
 * select. Summaries are sorted by recency for display, but duplicate titles are numbered
 * separately: they are grouped case-insensitively and each group is ordered by id, so a
 * conversation's suffix does not change when the recency order changes. findTabTitle runs the full
 * build and picks one id's label out of it.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

final class ConversationTabs {

    private ConversationTabs() {
    }

    static ConversationList buildTabs(AiSessionState sessionState) {
        // A null session or one with no conversations yields no tabs and selected index -1.
        if (sessionState == null || sessionState.conversations().isEmpty()) {
            return new ConversationList(List.of(), -1);
        }
        List conversations = CollectionHelpers.sortByRecency(sessionState.conversations());
        Map<String, String> uniqueTitles = uniqueTitles(sessionState.conversations());
        List result = new ArrayList(conversations.size());
        int selectedIndex = -1;
        for (int i = 0; i < conversations.size(); i++) {
            ConversationSummary summary = (ConversationSummary) conversations.get(i);
            String baseTitle = normalizeTitle(summary.title());
            String tabTitle = uniqueTitles.getOrDefault(summary.id(), baseTitle);
            result.add(new ConversationItem(summary.id(), tabTitle));
            // If two summaries share the active id, the later index wins, because the loop keeps
            // overwriting selectedIndex.
            if (summary.id().equals(sessionState.activeConversationId())) {
                selectedIndex = i;
            }
        }

        // When no summary matches the active id, the first tab in sorted order is selected
        // instead.
        if (selectedIndex < 0 && !result.isEmpty()) {
            selectedIndex = 0;
        }
        return new ConversationList(List.copyOf(result), selectedIndex);
    }

    static Optional<String> findTabTitle(AiSessionState sessionState, String conversationId) {
        if (sessionState == null || sessionState.conversations().isEmpty()) {
            return Optional.empty();
        }
        if (conversationId == null || conversationId.isBlank()) {
            return Optional.empty();
        }
        // Builds every tab just to find one label, so the result matches the tab bar, numeric
        // suffix included; empty when no tab has that id.
        return buildTabs(sessionState)
                .items().stream()
                .filter(tab -> conversationId.equals(tab.id()))
                .map(ConversationItem::label)
                .findFirst();
    }

    // Titles that collide (case-insensitively) get " (2)", " (3)", ... suffixes in id order.
    private static Map<String, String> uniqueTitles(List<ConversationSummary> conversations) {
        // Groups by the lowercased normalized title in first-seen order, so "Chat" and "chat"
        // share a group; Locale.ROOT keeps the lowercasing independent of the default locale.
        Map<String, List<ConversationSummary>> groups = conversations.stream()
                .collect(Collectors.groupingBy(summary -> normalizeTitle(summary.title()).toLowerCase(Locale.ROOT),
                        LinkedHashMap::new, Collectors.toList()));

        Map<String, String> unique = new LinkedHashMap<>();
        for (List<ConversationSummary> group : groups.values()) {
            List<ConversationSummary> ordered = group.stream()
                    .sorted(Comparator.comparing(ConversationSummary::id))
                    .toList();
            for (int i = 0; i < ordered.size(); i++) {
                ConversationSummary summary = ordered.get(i);
                String baseTitle = normalizeTitle(summary.title());
                // Example: ids a and b titled "Notes" and id c titled "notes" sort to a, b, c,
                // giving "Notes", "Notes (2)" and "notes (3)"; each keeps the casing of its own
                // title.
                String title = i == 0 ? baseTitle : baseTitle + " (" + (i + 1) + ")";
                unique.put(summary.id(), title);
            }
        }
        return unique;
    }

    /**
     * Grouping keys and shown labels both pass through this one method, so they always agree on
     * the base title.
     */
    private static String normalizeTitle(String title) {
        return TitleFormatter.orDefaultTitle(title);
    }
}
