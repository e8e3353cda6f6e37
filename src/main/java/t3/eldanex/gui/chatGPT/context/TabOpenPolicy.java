/*
 * Chooses between a new tab, applying in place and a mismatch prompt. A new tab is chosen unless
 * there is an active target and apply was requested. Otherwise the code is applied in place only
 * when the tab kind fits the detected query mode, and a mismatch is raised when it does not.
 */
package t3.eldanex.gui.chatGPT.context;

import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabKind;

/** Pure policy helpers that decide tab-open outcomes based on apply intent and compatibility. */
final class TabOpenPolicy {

	private TabOpenPolicy() {
	}

	static MismatchResolution resolveOpenOutcome(GeneratedTarget activeTarget, boolean applyRequested, QueryMode detectedType) {
		if (activeTarget == null) {
			return MismatchResolution.OPEN_NEW_TAB;
		}
		if (!applyRequested) {
			return MismatchResolution.OPEN_NEW_TAB;
		}

		return matchesQueryKind(activeTarget.getTabType(), detectedType)
				? MismatchResolution.APPLY_IN_PLACE
				: MismatchResolution.PROMPT_MISMATCH;
	}

	static boolean matchesQueryKind(TabKind tabType, QueryMode detectedType) {
		if (tabType == null || detectedType == null) {
			return false;
		}

		boolean triggerOpen;
        // Collection viewers and views accept find queries, aggregation tabs accept aggregations,
        // and INTELLISHELL tabs accept scripts. Any other kind, or a null argument, never matches.
        triggerOpen = switch (tabType) {
            case COLLECTION_VIEWER, VIEW -> detectedType == QueryMode.FIND_QUERY;
            case AGGREGATION -> detectedType == QueryMode.AGGREGATION;
            case INTELLISHELL -> detectedType == QueryMode.SCRIPT;
            default -> false;
        };

		return triggerOpen;
	}
}
