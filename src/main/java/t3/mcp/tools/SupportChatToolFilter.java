package t3.mcp.tools;

import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Decides which tools the in-process AI helper is offered. While the support chat tools are
 * switched on, the helper gets only the tools that answer questions about the open tabs and the
 * application; otherwise every tool is offered.
 */
final class SupportChatToolFilter {

    /**
     * Names must match the tool names exactly; Set.of makes the set fixed.
     */
    private static final Set<String> SUPPORT_CHAT_TOOLS = Set.of("list_connected_tabs", "get_search_indexes_help", "log-collector", "support-checks");

    private final Studio3TToolService service;
    private final BooleanSupplier supportChatTools;

    SupportChatToolFilter(Studio3TToolService service, BooleanSupplier supportChatTools) {
        this.service = service;
        this.supportChatTools = supportChatTools;
    }

    boolean isToolAllowed(String toolName) {
        // The supplier is read on every call, so switching support chat tools on or off applies to
        // the next lookup.
        if (!supportChatTools.getAsBoolean()) {
            return true;
        }
        return SUPPORT_CHAT_TOOLS.contains(toolName);
    }
}
