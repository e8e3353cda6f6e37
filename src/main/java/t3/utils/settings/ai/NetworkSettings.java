package t3.utils.settings.ai;

import java.beans.PropertyChangeSupport;

import t3.utils.config.settings.observe.ObservableManager;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.settings.SettingsBackend;
import t3.utils.settings.SettingsStore;

/**
 * How the AI helper reaches the network: an optional HTTP proxy (host, port, user, password) and
 * the offline switch that keeps it from connecting at all. Stored in the "networkSettings" section
 * of properties.json; each change is announced under its key.
 */
public final class NetworkSettings implements ObservableManager {

	static final String SECTION_KEY = "networkSettings";

	public static final String KEY_PROXY_HOST = "proxyHost";
	public static final String KEY_PROXY_PORT = "proxyPort";
	public static final String KEY_PROXY_USER = "proxyUser";
	public static final String KEY_PROXY_PASSWORD = "proxyPassword";
	public static final String KEY_OFFLINE = "offline";

	private static final Object LOCK = new Object();
	private static volatile NetworkSettings instance;

	private final SettingsStore store;
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private NetworkSettings(SettingsStore store) {
		this.store = store;
	}

	/**
	 * Double-checked locking: the volatile field lets callers outside LOCK see a fully built
	 * instance; only the first caller builds one on the default backend.
	 */
	public static NetworkSettings getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new NetworkSettings(new SettingsStore(SECTION_KEY));
				}
			}
		}
		return instance;
	}

	/**
	 * A null backend leaves no instance, and the next getInstance builds one on the default
	 * backend; listeners of the old instance are not carried over.
	 */
	public static void setBackend(SettingsBackend backend) {
		synchronized (LOCK) {
			instance = backend == null ? null : new NetworkSettings(new SettingsStore(backend, SECTION_KEY));
		}
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}

	/** The proxy host, or null for a direct connection. */
	public String getProxyHost() {
		return store.get(KEY_PROXY_HOST, String.class);
	}

	public Integer getProxyPort() {
		return store.get(KEY_PROXY_PORT, Integer.class);
	}

	public String getProxyUser() {
		return store.get(KEY_PROXY_USER, String.class);
	}

	public SecureValue getProxyPassword() {
		SecureValue password = store.get(KEY_PROXY_PASSWORD, SecureValue.class);
		// Never null: a password never stored comes back as an empty SecureValue.
		return password != null ? password : new SecureValue();
	}

	/** Sets the proxy; a blank host removes it. */
	public void setProxy(String host, Integer port, String user, SecureValue password) {
		// With no host all four keys are cleared, whatever port, user and password are given; a
		// blank user is cleared too. The password's event always carries null as its old value.
		boolean none = host == null || host.isBlank();
		set(KEY_PROXY_HOST, getProxyHost(), none ? null : host.trim());
		set(KEY_PROXY_PORT, getProxyPort(), none ? null : port);
		set(KEY_PROXY_USER, getProxyUser(), none || user == null || user.isBlank() ? null : user);
		set(KEY_PROXY_PASSWORD, null, none ? null : password);
	}

	public boolean isOffline() {
		// A missing value counts as online.
		return Boolean.TRUE.equals(store.get(KEY_OFFLINE, Boolean.class));
	}

	public void setOffline(boolean offline) {
		set(KEY_OFFLINE, isOffline(), offline);
	}

	/**
	 * Unlike AiSettingsStore.put there is no comparison first: every call writes or clears the key
	 * and fires an event. A null value removes the key rather than storing null.
	 */
	private void set(String key, Object oldValue, Object newValue) {
		if (newValue == null) {
			store.clear(key);
		} else {
			store.put(key, newValue);
		}
		firePropertyChange(key, oldValue, newValue);
	}
}
