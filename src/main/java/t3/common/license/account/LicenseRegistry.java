package t3.common.license.account;

import app.utils.Edition;
import t3.common.license.FreeEdition;
import t3.common.license.LicenseEdition;
import t3.common.license.LicenseEntry;
import t3.common.license.LicenseStorage;
import t3.common.license.StoredLicense;
import t3.common.license.trial.TrialEdition;

/**
 * The licence of the signed-in account, read from the licence storage.
 */
public final class LicenseRegistry {

	private static final LicenseRegistry instance = new LicenseRegistry();

	private LicenseRegistry() {
	}

	public static LicenseRegistry getInstance() {
		return instance;
	}

	/**
	 * The stored account licence; {@link LicenseEntry#NONE} when none is stored or its
	 * certificates do not verify.
	 */
	public LicenseEntry getCurrent() {
		// The storage is read on every call, and nothing is cached here.
		return entryFor(LicenseStorage.getInstance().loadLicense());
	}

	/**
	 * The kind of licence a verified licence's token describes: a trial, the Free edition or a
	 * bought edition.
	 */
	public static LicenseEntry entryFor(StoredLicense license) {
		if (license == null) {
			return LicenseEntry.NONE;
		}
		// The trial flag is checked first, so a trial token is a trial whatever edition it names.
		if (license.hasFlag("trial")) { //$NON-NLS-1$
			return new TrialEdition(license);
		}
		// This includes tokens with a missing or unknown edition, since StoredLicense.getEdition
		// falls back to FREE.
		if (license.getEdition() == Edition.FREE) {
			return new FreeEdition(license);
		}
		return new LicenseEdition(license);
	}
}
