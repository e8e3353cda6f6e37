/*
 * A single shared instance turns the licence from PermissionChecker into a LicenseStatus; each
 * call reads the licence again, so no status is cached.
 */
package t3.utils.gui.license;

import app.utils.PermissionChecker;
import t3.common.license.LicenseEntry;

/**
 * Reports the status of the licence in force.
 */
public final class LicenseManager {

	private static final LicenseManager instance = new LicenseManager();

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return instance;
	}

	public LicenseStatus getCurrentStatus() {
		LicenseEntry license = PermissionChecker.getLicense();
		// A licence that is none gives a null edition, which LicenseStatus prints as "none"; the
		// trial and expired flags still come from the entry.
		return new LicenseStatus(license.isNone() ? null : license.getEdition(), license.isTrial(), license.isExpired());
	}
}
