package app.utils.connman;

import org.apache.commons.lang3.StringUtils;

/**
 * What "Ask AI Helper" in the progress dialog does: hand the failure to the AI helper when there
 * is a prompt and the helper may and can be used, and then close the dialog.
 */
record AiHelperDecision(boolean shouldExplain, boolean shouldClose) {

	static AiHelperDecision decide(String prompt, boolean allowed, boolean available) {
		boolean explain = StringUtils.isNotBlank(prompt) && allowed && available;
		// The dialog closes only when the failure was handed over. A blank prompt, for example,
		// leaves it open.
		return new AiHelperDecision(explain, explain);
	}
}
