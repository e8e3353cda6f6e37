package t3.eldanex.gui.chatGPT.model;

import java.util.Arrays;
import java.util.function.Consumer;

import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.ai.AiConfig;

/**
 * What a chat client needs to reach one provider: the key, the model, the optional temperature,
 * and where the service is (the endpoint on Azure; an optional base URL elsewhere, null for the
 * provider's public address). Built from the AI helper settings in force.
 */
public abstract class AiProviderConfig {

	private final ApiKey apiKey;
	private final String modelName;
	private final Double temperature;

	protected AiProviderConfig(AiConfig config, SecureValue key) {
		this.apiKey = new ApiKey(key);
		this.modelName = config.getModelName();
		this.temperature = config.getTemperature();
	}

	public ApiKey getApiKey() {
		return apiKey;
	}

	/**
	 * This returns the same holder as getApiKey.
	 */
	public ApiKey getApiKeyHolder() {
		return apiKey;
	}

	public String getModelName() {
		return modelName;
	}

	public Double getTemperature() {
		return temperature;
	}

	/** The Azure endpoint; null for the other providers. */
	public String getEndpoint() {
		// These defaults mean no endpoint and the public address; subclasses override them.
		return null;
	}

	/** The service address to use instead of the provider's public one, or null. */
	public String getBaseUrl() {
		return null;
	}

	public boolean requiresEndpoint() {
		return false;
	}

	public boolean isAzure() {
		return false;
	}

	/** The API key, handed out only as characters that are wiped after use. */
	public static final class ApiKey {
		private final SecureValue value;

		ApiKey(SecureValue value) {
			// A null key becomes an empty SecureValue, so isSet and readChars need no null checks.
			this.value = value != null ? value : new SecureValue();
		}

		public boolean isSet() {
			return value.isSet();
		}

		/** Gives the key's characters (empty when no key is set) to the consumer, then wipes them. */
		public void readChars(Consumer<char[]> consumer) {
			char[] chars = value.getChars();
			try {
				consumer.accept(chars);
			} finally {
				// The characters are wiped even when the consumer throws. A consumer that needs
				// them later must copy them.
				Arrays.fill(chars, '\0');
			}
		}

		/**
		 * This is the same as readChars.
		 */
		public void consumeKey(Consumer<char[]> consumer) {
			readChars(consumer);
		}
	}
}
