package eldanex.gui.chatGPT;

/**
 * A prompt handed to the global AI helper from elsewhere in the program, with where it came from
 * (for example "error_dialog", "shortcut" or "internal").
 */
public final class AiHelperMessage {

	private final String promptText;
	private final String source;

	/**
	 * Both values are kept as given and never checked; the source is a free-form tag.
	 */
	public AiHelperMessage(String promptText, String source) {
		this.promptText = promptText;
		this.source = source;
	}

	public String getPromptText() {
		return promptText;
	}

	public String getSource() {
		return source;
	}
}
