package t3.utils.connman.ai;

import t3.utils.crypto.secret.SecureValue;

/**
 * The Azure OpenAI resource: its API key and endpoint (https://NAME.openai.azure.com/). The model
 * name of the AI helper settings is the deployment name.
 */
public class AzureAiSettings {

	private SecureValue apiKey = new SecureValue();
	private String endpoint;

	public SecureValue getApiKey() {
		// Never returns null; a null key set through the setter reads as a new empty value.
		return apiKey != null ? apiKey : new SecureValue();
	}

	public void setApiKey(SecureValue apiKey) {
		this.apiKey = apiKey;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		// Blank becomes null and other values are trimmed, so "  " and null mean the same.
		this.endpoint = endpoint == null || endpoint.isBlank() ? null : endpoint.trim();
	}
}
