package t3.common.ai.settings;

import t3.utils.connman.ai.AiProvider;
import t3.utils.connman.ai.AzureAiSettings;
import t3.utils.connman.ai.ClaudeAiSettings;
import t3.utils.connman.ai.OpenAiSettings;
import t3.utils.crypto.MasterKey;
import t3.utils.crypto.secret.PasswordReencryptor;

/**
 * The AI helper settings as stored: whether it is on, the provider in use, the account of each
 * provider, the model (the deployment on Azure) and the optional temperature.
 */
public class AiSettings {

	/**
	 * The helper is on unless the stored settings turn it off.
	 */
	private boolean aiHelperEnabled = true;
	private boolean aiHelperPlusEnabled;
	private AiProvider provider = AiProvider.OPENAI;
	private OpenAiSettings openAiSettings = new OpenAiSettings();
	private AzureAiSettings azureAiSettings = new AzureAiSettings();
	private ClaudeAiSettings claudeAiSettings = new ClaudeAiSettings();
	private String aiHelperModel;
	private Double temperature;

	public boolean isAiHelperEnabled() {
		return aiHelperEnabled;
	}

	public void setAiHelperEnabled(boolean aiHelperEnabled) {
		this.aiHelperEnabled = aiHelperEnabled;
	}

	public boolean isAiHelperPlusEnabled() {
		return aiHelperPlusEnabled;
	}

	public void setAiHelperPlusEnabled(boolean aiHelperPlusEnabled) {
		this.aiHelperPlusEnabled = aiHelperPlusEnabled;
	}

	public AiProvider getProvider() {
		// A null provider reads as OPENAI.
		return provider != null ? provider : AiProvider.OPENAI;
	}

	public void setProvider(AiProvider provider) {
		this.provider = provider;
	}

	public OpenAiSettings getOpenAiSettings() {
		// Never returns null: a null field is replaced by empty settings, and that object is kept.
		if (openAiSettings == null) openAiSettings = new OpenAiSettings();
		return openAiSettings;
	}

	public AzureAiSettings getAzureAiSettings() {
		if (azureAiSettings == null) azureAiSettings = new AzureAiSettings();
		return azureAiSettings;
	}

	public ClaudeAiSettings getClaudeAiSettings() {
		if (claudeAiSettings == null) claudeAiSettings = new ClaudeAiSettings();
		return claudeAiSettings;
	}

	/** The model (deployment on Azure); null means the provider's default. */
	public String getAiHelperModel() {
		return aiHelperModel;
	}

	public void setAiHelperModel(String aiHelperModel) {
		// A blank name is stored as null, so the provider default applies; any other name is
		// trimmed, so " my-model " becomes "my-model".
		this.aiHelperModel = aiHelperModel == null || aiHelperModel.isBlank() ? null : aiHelperModel.trim();
	}

	/** Null leaves the provider's default temperature. */
	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	/** Encrypts the three API keys again with the new master key. */
	public void convertPasswords(MasterKey oldKey, MasterKey newKey) {
		// The getters create missing provider settings before reencrypting. The keys are done in
		// turn, so if one reencryption throws, the keys before it already use the new key.
		getOpenAiSettings().setApiKey(PasswordReencryptor.reencrypt(getOpenAiSettings().getApiKey(), oldKey, newKey));
		getAzureAiSettings().setApiKey(PasswordReencryptor.reencrypt(getAzureAiSettings().getApiKey(), oldKey, newKey));
		getClaudeAiSettings().setApiKey(PasswordReencryptor.reencrypt(getClaudeAiSettings().getApiKey(), oldKey, newKey));
	}
}
