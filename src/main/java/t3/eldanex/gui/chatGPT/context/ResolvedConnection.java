package t3.eldanex.gui.chatGPT.context;

import java.util.UUID;

/** The connection a context item resolved to: its id and, when known, its name. */
record ResolvedConnection(UUID connectionId, String connectionName) {
}
