/*
 * Maps each licence kind to the one-line text of the profile header. Every kind gives its display
 * name, and a trial adds its number of days.
 */
package t3.utils.gui.preferences.model;

import t3.common.license.FreeEdition;
import t3.common.license.LicenseEdition;
import t3.common.license.LicenseEntry;
import t3.common.license.LicenseVisitor;
import t3.common.license.trial.TrialEdition;

/**
 * The one-line description of a licence in the profile header.
 */
class LicenseLabelVisitor implements LicenseVisitor<String> {

    final ProfileSection owner;

    LicenseLabelVisitor(ProfileSection owner) {
        this.owner = owner;
    }

    @Override
    public String visit(LicenseEdition license) {
        return license.getDisplayName();
    }

    @Override
    public String visit(FreeEdition license) {
        return license.getDisplayName();
    }

    @Override
    public String visit(TrialEdition license) {
        // For example, a trial named "Pro" with 14 trial days reads "Pro (14 day trial)".
        return license.getDisplayName() + " (" + license.getTrialDays() + " day trial)";
    }

    @Override
    public String visit(LicenseEntry license) {
        return license.getDisplayName();
    }
}
