/*
 * Turns a tab kind and a script mode into a three-line prompt explaining why a generated result
 * cannot go into the active tab and offering a new tab. Unknown or null kinds fall back to generic
 * wording.
 */
package t3.eldanex.gui.chatGPT.context;

import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabKind;

/** Builds the message shown when a generated result does not fit the current tab. */
final class ScriptErrorMessages {

	private ScriptErrorMessages() {}

	static String describeMismatch(GeneratedTarget activeTab, QueryMode scriptMode) {
		String tabLabel = describeTabKind(activeTab != null ? activeTab.tabKind() : null);
		String acceptedLabel = describeQueryKind(activeTab != null ? activeTab.tabKind() : null);
		String scriptLabel = describeScriptKind(scriptMode);
		String articlePrefix = indefiniteArticle(scriptLabel);
		// Example: an AGGREGATION tab with a FIND_QUERY result gives "This result can't be applied
		// to the current Aggregation tab." then "Aggregation tab accepts Aggregation query only,
		// but this is a Find query." then the new-tab question.
		return "This result can't be applied to the current " + tabLabel + ".\n"
				+ tabLabel + " accepts " + acceptedLabel + " only, but this is "
				+ articlePrefix + " " + scriptLabel + ".\n"
				+ "Open this result in a new tab instead?";
	}

	/**
	 * COLLECTION_VIEWER and VIEW share the find-query wording, and kinds without a case get the
	 * generic phrase.
	 */
	private static String describeQueryKind(TabKind tabKind) {
		if (tabKind == null) return "supported query/script formats";
		return switch (tabKind) {
			case COLLECTION_VIEWER, VIEW -> "Find query";
			case AGGREGATION -> "Aggregation query";
			case INTELLISHELL -> "Script";
			default -> "supported query/script formats";
		};
	}

	private static String describeTabKind(TabKind tabKind) {
		if (tabKind == null) return "tab";
		return switch (tabKind) {
			case COLLECTION_VIEWER -> "Collection tab";
			case VIEW -> "View tab";
			case AGGREGATION -> "Aggregation tab";
			case INTELLISHELL -> "IntelliShell tab";
			default -> "tab";
		};
	}

	/**
	 * A null mode is described as a Script.
	 */
	private static String describeScriptKind(QueryMode scriptMode) {
		if (scriptMode == null) return "Script";
		return switch (scriptMode) {
			case FIND_QUERY -> "Find query";
			case AGGREGATION -> "Aggregation query";
			case SCRIPT -> "Script";
		};
	}

	/**
	 * Looks only at the first letter, so "Aggregation query" takes "an"; a null or blank label
	 * gets "a".
	 */
	private static String indefiniteArticle(String label) {
		if (label == null || label.isBlank()) return "a";
		return switch (Character.toLowerCase(label.charAt(0))) {
			case 'a', 'e', 'i', 'o', 'u' -> "an";
			default -> "a";
		};
	}

}
