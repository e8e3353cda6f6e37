package t3.eldanex.gui.chatGPT.model;

import t3.utils.settings.ai.AiConfig;

/** An Azure OpenAI resource: key, endpoint, and the model name as deployment. */
public class AzureConfig extends AiProviderConfig {

	private final String endpoint;

	public AzureConfig(AiConfig config) {
		super(config, config.getAzureAiSettings().getApiKey());
		this.endpoint = config.getAzureAiSettings().getEndpoint();
	}

	@Override
	public String getEndpoint() {
		return endpoint;
	}

	@Override
	public String getBaseUrl() {
		// On Azure the endpoint doubles as the base URL, so both getters give the same address.
		return endpoint;
	}

	@Override
	public boolean requiresEndpoint() {
		return true;
	}

	@Override
	public boolean isAzure() {
		return true;
	}
}
