package t3.utils.connman.ai;

/**
 * The AI services the AI helper can use.
 */
public enum AiProvider {
	OPENAI("OpenAI"),
	AZURE("Azure OpenAI"),
	CLAUDEAI("Claude");

	/**
	 * Display text only, kept apart from the constant name.
	 */
	private final String providerName;

	AiProvider(String providerName) {
		this.providerName = providerName;
	}

	/** The name shown to the user. */
	public String getProviderName() {
		return providerName;
	}
}
