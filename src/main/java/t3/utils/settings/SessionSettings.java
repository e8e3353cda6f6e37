package t3.utils.settings;

import java.util.Objects;

import t3.utils.gui.eula.EulaVersion;
import t3.utils.gui.license.LicenseStatus;

/**
 * Settings of the user's sessions under the "sessionSettings" section: the accepted EULA
 * version, the licence status the sessions were set up for, whether the last session is restored
 * and which first-start notices were seen.
 */
public class SessionSettings {

	static final String SECTION_KEY = "sessionSettings";
	static final String KEY_ACCEPTED_EULA_VERSION = "acceptedEulaVersion";
	static final String KEY_LICENSE_STATUS = "licenseStatus";
	static final String KEY_SESSION_RESTORE_ENABLED = "sessionRestoreEnabled";
	static final String KEY_CONNECTION_CHECK_SKIPPED = "connectionCheckSkipped";
	static final String KEY_WELCOME_SEEN = "welcomeSeen";
	static final String KEY_LAYOUT_FIXED = "layoutFixed";

	private static final Object LOCK = new Object();
	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built object.
	 */
	private static volatile SessionSettings instance;

	private final SettingsStore store;

	public SessionSettings() {
		store = new SettingsStore(SECTION_KEY);
	}

	public SessionSettings(SettingsBackend backend) {
		store = new SettingsStore(backend, SECTION_KEY);
	}

	public static SessionSettings getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) instance = new SessionSettings();
			}
		}
		return instance;
	}

	public static void setBackend(SettingsBackend backend) {
		synchronized (LOCK) {
			// This replaces the shared instance. Null drops it, so the next getInstance builds one
			// on the default store.
			instance = backend == null ? null : new SessionSettings(backend);
		}
	}

	/** Records that the user accepted this version of the EULA. */
	public void acceptEula(EulaVersion version) {
		store.put(KEY_ACCEPTED_EULA_VERSION, version.id());
	}

	public boolean isEulaAccepted(EulaVersion version) {
		// An unrecognized version never counts as accepted, even if its id is the stored one.
		return version.isRecognized() && version.id().equals(store.get(KEY_ACCEPTED_EULA_VERSION, String.class));
	}

	/** Records the licence status that the sessions are set up for. */
	public void recordLicenseStatus(LicenseStatus status) {
		// String.valueOf turns a null status into "null". So after recordLicenseStatus(null),
		// matches(null) is true.
		store.put(KEY_LICENSE_STATUS, String.valueOf(status));
	}

	/** True if the licence status is the one recorded by {@link #recordLicenseStatus}. */
	public boolean matches(LicenseStatus status) {
		return Objects.equals(store.get(KEY_LICENSE_STATUS, String.class), String.valueOf(status));
	}

	/** Whether the last session is restored at start. */
	public Boolean isSessionRestoreEnabled() {
		// True when nothing is stored.
		return store.getOrDefault(KEY_SESSION_RESTORE_ENABLED, Boolean.class, s -> true);
	}

	public void setSessionRestoreEnabled(boolean enabled) {
		store.put(KEY_SESSION_RESTORE_ENABLED, enabled);
	}

	/** True if the saved state of the last session is waiting to be restored. */
	public boolean isPending() {
		return Boolean.TRUE.equals(isSessionRestoreEnabled());
	}

	public boolean isConnectionCheckSkipped() {
		// This and the flags below are false when nothing is stored.
		return store.getOrDefault(KEY_CONNECTION_CHECK_SKIPPED, Boolean.class, s -> false);
	}

	public boolean isWelcomeSeen() {
		return store.getOrDefault(KEY_WELCOME_SEEN, Boolean.class, s -> false);
	}

	/** The welcome tab was shown (or skipped), so it does not open by itself again. */
	public void setWelcomeSeen(boolean seen) {
		store.put(KEY_WELCOME_SEEN, seen);
	}

	public boolean isLayoutFixed() {
		return store.getOrDefault(KEY_LAYOUT_FIXED, Boolean.class, s -> false);
	}
}
