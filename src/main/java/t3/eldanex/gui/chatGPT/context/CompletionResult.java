package t3.eldanex.gui.chatGPT.context;

import java.util.List;

/** Mention candidates: open tabs first (primary), then collections of open connections (secondary). */
record CompletionResult(List<ContextItem> primary, List<ContextItem> secondary) {

	/**
	 * The lists are returned as given; this record does not copy them.
	 */
	List<ContextItem> getPrimary() {
		return primary;
	}

	List<ContextItem> getSecondary() {
		return secondary;
	}
}
