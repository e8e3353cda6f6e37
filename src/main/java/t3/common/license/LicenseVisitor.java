package t3.common.license;

import t3.common.license.trial.TrialEdition;

/**
 * Tells the kinds of licence apart. Licences with no method of their own (an organisation's
 * licence, or none at all) come to {@link #visit(LicenseEntry)}.
 */
public interface LicenseVisitor<T> {

	T visit(LicenseEdition license);

	T visit(FreeEdition license);

	T visit(TrialEdition license);

	/**
	 * NONE's accept lands here, because it passes itself as a LicenseEntry.
	 */
	T visit(LicenseEntry license);
}
