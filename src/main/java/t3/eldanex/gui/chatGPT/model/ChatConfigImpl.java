package t3.eldanex.gui.chatGPT.model;

import t3.utils.settings.ai.AiConfig;

/** The Anthropic (Claude) service: key, model and optional base URL from the settings. */
public class ChatConfigImpl extends AiProviderConfig {

	private final String baseUrl;

	public ChatConfigImpl(AiConfig config) {
		super(config, config.getClaudeAiSettings().getApiKey());
		// A null base URL means the provider's public address is used.
		this.baseUrl = config.getClaudeAiSettings().getBaseUrl();
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}
}
