/*
 * Turns the active tab and the attached context items into a plain-text block for an AI prompt.
 * buildContextText first drops null items and any item equal to the active one. It then writes an
 * active-tab section and an attached-context section, where each line gives a label, the display
 * name and whichever connection, database and collection names are not blank.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

final class ContextPromptBuilder {
    private ContextPromptBuilder() {
    }

    static String buildContextText(ContextItem activeItem, List<ContextItem> attachedContext) {
        final List<ContextItem> context = filterContext(activeItem, attachedContext);
        // Returns an empty string, not a header, when there is no active item and nothing is left
        // after filtering.
        if (activeItem == null && isEmpty(context)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        if (activeItem != null) {
            appendActiveTab(sb, activeItem);
        }
        if (!isEmpty(context)) {
            appendAttachedContext(sb, context);
        }
        return sb.toString();
    }

    /**
     * Null or empty input is returned as is; otherwise a new list keeps the order and drops nulls
     * and items equal to the active item, so that item is not listed twice.
     */
    private static List<ContextItem> filterContext(ContextItem activeItem, List<ContextItem> contextItems) {
        if (contextItems == null || contextItems.isEmpty()) {
            return contextItems;
        }
        final List<ContextItem> filtered = new ArrayList<>(contextItems.size());
        for (ContextItem item : contextItems) {
            if (item == null) {
                continue;
            }
            if (activeItem != null && Objects.equals(item, activeItem)) {
                continue;
            }
            filtered.add(item);
        }
        return filtered;
    }

    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    private static void appendActiveTab(StringBuilder sb, ContextItem activeItem) {
        sb.append("\n\nActive tab:");
        appendItem(sb, "tab", activeItem);
    }

    private static void appendAttachedContext(StringBuilder sb, List<ContextItem> contextItems) {
        // The count shown is taken after filtering: three attached items, one of which is the
        // active tab, give "(2)".
        sb.append("\n\nAttached context (").append(contextItems.size()).append("):");
        for (ContextItem item : contextItems) {
            appendItem(sb, item.kind() == ViewMode.TAB ? "tab" : "collection", item);
        }
    }

    /**
     * Produces lines such as "- collection: users | connection=local | database=shop |
     * collection=users"; a null display name is written as empty.
     */
    private static void appendItem(StringBuilder sb, String label, ContextItem item) {
        sb.append("\n- ").append(label).append(": ").append(StringUtils.defaultString(item.displayName()));
        if (StringUtils.isNotBlank(item.connectionName())) {
            sb.append(" | connection=").append(item.connectionName());
        }
        if (StringUtils.isNotBlank(item.databaseName())) {
            sb.append(" | database=").append(item.databaseName());
        }
        if (StringUtils.isNotBlank(item.collectionName())) {
            sb.append(" | collection=").append(item.collectionName());
        }
    }
}
