package t3.utils.connman.ai;

import t3.utils.crypto.secret.SecureValue;

/**
 * The Anthropic (Claude) account: the API key, and the address of the service. A null base URL
 * means the public Anthropic service.
 */
public class ClaudeAiSettings {

	private SecureValue apiKey = new SecureValue();
	private String baseUrl;

	public SecureValue getApiKey() {
		// Never returns null; a null key set through the setter reads as a new empty value.
		return apiKey != null ? apiKey : new SecureValue();
	}

	public void setApiKey(SecureValue apiKey) {
		this.apiKey = apiKey;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		// Blank becomes null, which means the public service; other values are trimmed.
		this.baseUrl = baseUrl == null || baseUrl.isBlank() ? null : baseUrl.trim();
	}
}
