package t3.eldanex.gui.chatGPT.context;

/**
 * A conversation title (or prompt text) as typed or generated.
 */
record PromptText(String value) {

	static PromptText of(String value) {
		return value == null ? null : new PromptText(value);
	}

	/** A generated title; the same as {@link #of(String)}. */
	static PromptText fs(String value) {
		return of(value);
	}
}
