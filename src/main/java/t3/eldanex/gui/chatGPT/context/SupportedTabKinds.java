package t3.eldanex.gui.chatGPT.context;

import java.util.Set;

import t3.mcp.tabs.TabKind;

/**
 * The kinds of open tabs the AI helper can take as context: tabs that work on one database and,
 * mostly, one collection.
 */
final class SupportedTabKinds {

	private static final Set<TabKind> SUPPORTED = Set.of(TabKind.COLLECTION_VIEWER, TabKind.VIEW, TabKind.AGGREGATION,
			TabKind.INTELLISHELL);

	private SupportedTabKinds() {
	}

	static boolean isSupported(TabKind kind) {
		// Null is checked first because a Set.of set throws on contains(null).
		return kind != null && SUPPORTED.contains(kind);
	}
}
