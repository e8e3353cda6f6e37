/*
 * Maps each licence kind to the lower-case string telemetry reports: an edition's enum name,
 * "free", "trial", or "none" for an empty entry.
 */
package t3.eldanex.mongodb.app;

import java.util.Locale;

import t3.common.license.FreeEdition;
import t3.common.license.LicenseEdition;
import t3.common.license.LicenseEntry;
import t3.common.license.LicenseVisitor;
import t3.common.license.trial.TrialEdition;

/** The licence type that telemetry reports: the edition's name, "free", "trial" or "none". */
class LicenseTypeVisitor implements LicenseVisitor<String> {

	@Override
	public String visit(LicenseEdition license) {
		// Locale.ROOT keeps the lower-casing the same under every user locale, so an "I" stays "i"
		// even under a Turkish locale.
		return license.getEdition().name().toLowerCase(Locale.ROOT);
	}

	@Override
	public String visit(FreeEdition license) {
		return "free";
	}

	@Override
	public String visit(TrialEdition license) {
		return "trial";
	}

	@Override
	public String visit(LicenseEntry license) {
		return license.isNone() ? "none" : license.getEdition().name().toLowerCase(Locale.ROOT);
	}
}
