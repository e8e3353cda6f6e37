package t3.eldanex.gui.chatGPT.context;

import t3.mcp.core.LuaType;

/**
 * Maps a LUA's {@link LuaType} to a {@link ClosePromptKind} for the close-with-unsaved-work
 * guard. Pure mapping, no SWT.
 */
final class SaveKindMapper {

    private SaveKindMapper() {
    }

    /**
     * A null kind and unlisted kinds give NONE, so no prompt is shown.
     */
    static ClosePromptKind mapKind(LuaType kind) {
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
