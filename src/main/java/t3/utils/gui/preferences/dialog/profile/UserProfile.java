package t3.utils.gui.preferences.dialog.profile;

import java.util.ArrayList;
import java.util.List;

import app.utils.PermissionChecker;
import t3.common.license.LicenseEntry;

/**
 * Who uses the program and which licences they hold, as the preferences header shows it.
 */
public class UserProfile {

    private final String fullName;
    private final String email;
    private final List<LicenseEntry> licenses;

    public UserProfile(String fullName, String email, List<LicenseEntry> licenses) {
        this.fullName = fullName;
        this.email = email;
        this.licenses = licenses;
    }

    /**
     * The licences in force: the base licence and a trial, each when there is one. The account is
     * the licensee of the base licence.
     */
    public static UserProfile current() {
        List<LicenseEntry> licenses = new ArrayList<>();
        LicenseEntry base = PermissionChecker.getBaseLicense();
        LicenseEntry trial = PermissionChecker.getTrialLicense();
        // Licences that are absent (isNone) are left out, so the list can be empty.
        if (!base.isNone()) {
            licenses.add(base);
        }
        if (!trial.isNone()) {
            licenses.add(trial);
        }
        // Name and email both take the base licence name, so hasAccount is true only with a base
        // licence whose name is not empty.
        String licensee = base.isNone() ? null : base.getName();
        return new UserProfile(licensee, licensee, licenses);
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public List<LicenseEntry> getLicenses() {
        return licenses;
    }

    public boolean hasAccount() {
        return email != null && !email.isEmpty();
    }
}
