package t3.utils.settings.ai;

import java.beans.PropertyChangeSupport;

import t3.common.ai.settings.AiSettings;
import t3.utils.config.settings.observe.ObservableManager;
import t3.utils.connman.ai.AiProvider;
import t3.utils.connman.ai.AzureAiSettings;
import t3.utils.connman.ai.ClaudeAiSettings;
import t3.utils.connman.ai.OpenAiSettings;
import t3.utils.crypto.secret.SecureValue;

/**
 * The AI helper settings in force: which provider, its account and model, and whether the helper
 * is on. It holds the settings last read from {@link AiSettingsStore}, reads them again whenever
 * the store writes, and tells its own listeners then.
 */
public final class AiConfig implements ObservableManager {

	/** Model used when none is set: the provider's general chat model; Azure has none. */
	static final String DEFAULT_OPENAI_MODEL = "gpt-4o";
	static final String DEFAULT_CLAUDE_MODEL = "claude-sonnet-4-5";

	private static final AiConfig INSTANCE = new AiConfig();

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	/**
	 * volatile so that readers outside the lock see the latest reload.
	 */
	private volatile AiSettings settings;
	/**
	 * The store whose listener is registered. It is compared by identity, so a replaced store gets
	 * a listener of its own.
	 */
	private AiSettingsStore listenedStore;

	private AiConfig() {
	}

	public static AiConfig getInstance() {
		return INSTANCE;
	}

	/** The settings in force now (the same instance as {@link #getInstance()}). */
	public static AiConfig current() {
		return INSTANCE;
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}

	/** Reads the stored settings and follows later changes of the store. */
	public synchronized void load() {
		AiSettingsStore store = AiSettingsStore.getInstance();
		// A listener is registered only once per store instance, so repeated load calls add no
		// duplicates.
		if (listenedStore != store) {
			store.addListener(event -> {
				// The settings are reloaded first, so listeners told of the change already read
				// the new values.
				reload();
				firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
			});
			listenedStore = store;
		}
		reload();
	}

	private void reload() {
		settings = AiSettingsStore.getInstance().load();
	}

	private AiSettings settings() {
		AiSettings current = settings;
		// Loads on first use, and again when AiSettingsStore hands out a different instance.
		if (current == null || listenedStore != AiSettingsStore.getInstance()) {
			load();
			current = settings;
		}
		return current;
	}

	/** A copy to edit and hand to {@link #save(AiSettings)}. */
	public AiSettings edit() {
		// Reads from the store instead of returning the cached settings.
		return AiSettingsStore.getInstance().load();
	}

	public void save(AiSettings edited) {
		// The cached settings change only through the store listener registered in load, not here.
		AiSettingsStore.getInstance().store(edited);
	}

	public boolean isAiHelperEnabled() {
		return settings().isAiHelperEnabled();
	}

	public boolean isEnabled() {
		return isAiHelperEnabled();
	}

	public boolean isAiHelperPlusEnabled() {
		return settings().isAiHelperPlusEnabled();
	}

	public AiProvider getProvider() {
		return settings().getProvider();
	}

	public AiProvider getActiveProvider() {
		return getProvider();
	}

	public OpenAiSettings getOpenAiSettings() {
		return settings().getOpenAiSettings();
	}

	public AzureAiSettings getAzureAiSettings() {
		return settings().getAzureAiSettings();
	}

	public ClaudeAiSettings getClaudeAiSettings() {
		return settings().getClaudeAiSettings();
	}

	/** The model of the active provider (the deployment name on Azure). */
	public String getModelName() {
		String model = settings().getAiHelperModel();
		if (model != null) {
			return model;
		}
		// Used only when no model is stored. Azure gives null because its model is the deployment
		// name.
		return switch (getProvider()) {
			case OPENAI -> DEFAULT_OPENAI_MODEL;
			case CLAUDEAI -> DEFAULT_CLAUDE_MODEL;
			case AZURE -> null;
		};
	}

	public Double getTemperature() {
		return settings().getTemperature();
	}

	/** The API key of the active provider. */
	public SecureValue getApiKey() {
		// This switch is exhaustive, so a new provider must also be added here and in
		// getModelName.
		return switch (getProvider()) {
			case OPENAI -> getOpenAiSettings().getApiKey();
			case CLAUDEAI -> getClaudeAiSettings().getApiKey();
			case AZURE -> getAzureAiSettings().getApiKey();
		};
	}

	/** Provider and model, for example "OpenAI · gpt-4o". */
	public String getSummary() {
		String model = getModelName();
		// With no model, as on Azure without a deployment, only the provider name remains.
		return getProvider().getProviderName() + (model != null ? " · " + model : "");
	}

	/** One line for the helper's header: off, missing key, or the summary. */
	public String getStatus() {
		if (!isAiHelperEnabled()) {
			return "Disabled";
		}
		// Only the active provider's key is checked; the keys of other providers are ignored.
		if (!getApiKey().hasValue()) {
			return getProvider().getProviderName() + " · no API key";
		}
		return getSummary();
	}
}
