package t3.common.licensing.ui;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseStorage;
import t3.common.license.StoredLicense;

/**
 * Guards the features that only account-based licences carry, such as sharing with a team.
 */
public final class LicenseGate {

	/**
	 * Static methods only; no instances.
	 */
	private LicenseGate() {
	}

	/**
	 * @param title  what the user asked for, e.g. "Quick Share query"
	 * @param action the same as a sentence, e.g. "Quick Share a query"
	 * @param usage  the use being checked, for the log
	 * @return whether a verified account licence is stored and has not expired; callers tell the
	 *         user what is missing
	 */
	public static boolean check(Shell shell, String title, String action, String usage) {
		// Read from storage on each call, so a licence stored since the last check counts at once.
		StoredLicense license = LicenseStorage.getInstance().loadLicense();
		if (license != null && license.isValid()) {
			return true;
		}
		// Only logged; nothing is shown to the user from here.
		Logger.info("{} refused ({}): {} needs an account-based license", title, usage, action); //$NON-NLS-1$
		return false;
	}
}
