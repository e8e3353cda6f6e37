/*
 * Gives the conversation view its session list and forwards session choices. It reads the current
 * AiSessionState from the supplier on every call rather than keeping a copy.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class SessionSelectionHandler {
    private final Supplier<AiSessionState> stateSupplier;
    private final Consumer<String> sessionSelectedHandler;

    SessionSelectionHandler(Supplier<AiSessionState> stateSupplier,
                            Consumer<String> onSessionSelected) {
        // Both arguments are required; a null fails here with a NullPointerException naming the
        // argument.
        this.stateSupplier = Objects.requireNonNull(stateSupplier, "stateSupplier");
        this.sessionSelectedHandler = Objects.requireNonNull(onSessionSelected, "onSessionSelected");
    }

    ConversationList getSessionModel() {
        return ConversationTabs.buildTabs(stateSupplier.get());
    }

    AiSessionState getState() {
        return stateSupplier.get();
    }

    /**
     * Forwards the id only if it is non-blank, a state exists, the id is found in that state, and
     * it differs from the selected session id; reselecting the current session does nothing.
     */
    void selectSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        final AiSessionState state = stateSupplier.get();
        if (state == null) {
            return;
        }
        if (!CollectionHelpers.containsName(state, sessionId)) {
            return;
        }
        if (sessionId.equals(state.selectedSessionId())) {
            return;
        }
        sessionSelectedHandler.accept(sessionId);
    }
}
