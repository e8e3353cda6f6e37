package t3.eldanex.gui.chatGPT.context;

/** The editor text and caret a mention is looked for in. */
final class MentionSource {
	final String text;
	final int caret;

	MentionSource(String text, int caret) {
		this.text = text;
		this.caret = caret;
	}

	/** Whether the caret lies within the text, so the text can be scanned around it. */
	boolean isUsable() {
		return text != null && caret > 0 && caret <= text.length();
	}
}
