package t3.eldanex.gui.chatGPT.model;

import t3.utils.settings.ai.AiConfig;

/** The OpenAI service: key, model and optional base URL from the settings. */
public class OpenAiConfig extends AiProviderConfig {

	private final String baseUrl;

	public OpenAiConfig(AiConfig config) {
		super(config, config.getOpenAiSettings().getApiKey());
		// A null base URL means the provider's public address is used.
		this.baseUrl = config.getOpenAiSettings().getBaseUrl();
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}
}
