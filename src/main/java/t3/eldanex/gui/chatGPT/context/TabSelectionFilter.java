/*
 * Builds the lists for a tab picker. Both candidate lists are filtered by a case-insensitive
 * substring match over several item fields. The regular tab list is then reordered so the attached
 * tab comes first. The prompt-tab list is always a new mutable list, while the tab list is an
 * immutable empty list when nothing remains.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

final class TabSelectionFilter {

    private TabSelectionFilter() {
    }

    static CompletionResult buildSelection(List<ContextItem> tabCandidates,
                                           List<ContextItem> promptTabCandidates,
                                           String filterText,
                                           UUID attachedTabId) {
        // Prioritizing after filtering means an attached tab that does not match the text is not
        // brought back.
        List<ContextItem> tabs = filterByText(tabCandidates, filterText);
        List<ContextItem> promptTabs = filterByText(promptTabCandidates, filterText);
        return new CompletionResult(prioritize(tabs, attachedTabId),
                                    new ArrayList<>(promptTabs));
    }

    private static List<ContextItem> filterByText(List<ContextItem> candidates, String filterText) {
        if (candidates == null || candidates.isEmpty()) return List.of();
        // A blank filter keeps every candidate, nulls included; with text, null items never match
        // and are dropped.
        if (StringUtils.isBlank(filterText)) return new ArrayList<>(candidates);

        List<ContextItem> matches = new ArrayList<>();
        for (ContextItem item : candidates) {
            if (matchesText(item, filterText)) {
                matches.add(item);
            }
        }
        return matches;
    }

    private static boolean matchesText(ContextItem item, String filterText) {
        if (item == null) return false;
        // Any one field is enough, so "orders" matches a collection named Orders; the tab type is
        // compared by its enum constant name.
        return containsText(item.displayName(), filterText)
                || containsText(item.getTitle(), filterText)
                || containsText(item.getDatabaseName(), filterText)
                || containsText(item.getCollectionName(), filterText)
                || containsText(item.getTabType() != null ? item.getTabType().name() : null, filterText);
    }

    private static boolean containsText(String value, String filterText) {
        // Null or blank field values never match.
        return StringUtils.isNotBlank(value) && StringUtils.containsIgnoreCase(value, filterText);
    }

    // Moves the attached tab to the front, if present.
    private static List<ContextItem> prioritize(List<ContextItem> tabs, UUID attachedTabId) {
        if (tabs == null || tabs.isEmpty()) return List.of();
        if (attachedTabId == null) return new ArrayList<>(tabs);

        int matchIndex = indexOfTab(tabs, attachedTabId);
        // Not found (-1) or already first (0) returns an unchanged copy.
        if (matchIndex <= 0) {
            return new ArrayList<>(tabs);
        }

        List<ContextItem> reordered = new ArrayList<>(tabs);
        // Tabs [A, B, C] with C attached become [C, A, B].
        reordered.add(0, reordered.remove(matchIndex));
        return reordered;
    }

    private static int indexOfTab(List<ContextItem> tabs, UUID attachedTabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (isTabWith(tabs.get(i), attachedTabId)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isTabWith(ContextItem item, UUID id) {
        if (item == null) return false;
        // Only items in TAB view mode can match; id is non-null here because prioritize returns
        // early for a null id.
        if (item.getViewMode() != ViewMode.TAB) return false;
        return id.equals(item.getTabId());
    }
}
