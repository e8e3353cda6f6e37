package t3.eldanex.gui.chatGPT.context;

import t3.mcp.tabs.TabKind;

/**
 * Maps a LUA's {@link TabKind} to a {@link ClosePromptKind} for the close-with-unsaved-work
 * guard. Pure mapping, no SWT.
 */
final class SaveKindMapper {

    private SaveKindMapper() {
    }

    /**
     * A null kind and unlisted kinds give NONE, so no prompt is shown.
     */
    static ClosePromptKind mapKind(TabKind kind) {
        if (kind == null) {
            return ClosePromptKind.NONE;
        }
        return switch (kind) {
            case AGGREGATION, INTELLISHELL -> ClosePromptKind.SCRIPTABLE_SAVE_PROMPT;
            case COLLECTION_VIEWER -> ClosePromptKind.COLLECTION_UNSAVED_CHANGES;
            default -> ClosePromptKind.NONE;
        };
    }
}
