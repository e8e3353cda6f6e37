package app.utils;

import java.time.Duration;

import t3.common.license.LicenseRefresher;
import t3.common.license.RefreshSettings;

/**
 * Starts the licence services once the main window is up: reads the licences and schedules the
 * check that fetches a new licence from the licence server when the stored one has expired.
 */
public final class LicenseBootstrap {

	/**
	 * Refreshing is on, with a check every hour.
	 */
	private static final RefreshSettings REFRESH = new RefreshSettings(true, Duration.ofHours(1), 3);

	private LicenseBootstrap() {
	}

	public static void initialize() {
		// The licences are read first, before the refresh schedule starts.
		PermissionChecker.refresh();
		if (REFRESH.isEnabled()) {
			LicenseRefresher.getInstance().start(REFRESH.getInterval());
		}
	}
}
