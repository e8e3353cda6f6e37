package t3.common.license;

import app.utils.PermissionChecker;
import t3.common.license.trial.TrialEdition;
import t3.utils.time.TimeUtils;

/**
 * The state of the full product trial, read when created.
 */
public class TrialStatus {

	/**
	 * Both fields are read once, when the object is created; a new instance is needed to see later
	 * changes.
	 */
	private final LicenseEntry entry = PermissionChecker.getTrialLicense();
	private final boolean locked = PermissionChecker.isOverride();

	/** The trial licence, or {@link LicenseEntry#NONE} when there is none. */
	public LicenseEntry getEntry() {
		return entry;
	}

	/** @return whether there is a trial and its last day has passed */
	public boolean isExpired() {
		// Only a TrialEdition can be expired; NONE and other entries give false.
		return entry instanceof TrialEdition trial && TimeUtils.isBeforeToday(trial.getExpiryDate());
	}

	/**
	 * @return whether the licence is administered by an organisation, so that the user may not
	 *         replace it
	 */
	public boolean isLocked() {
		return locked;
	}
}
