/*
 * Captures at construction whether the current EULA version is accepted and whether any license
 * exists; both fields are final, so they fix the wizard's page layout for its lifetime.
 */
package t3.eldanex.gui.activation;

import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.gui.eula.EulaRegistry;
import t3.utils.gui.eula.EulaVersion;
import t3.utils.settings.SessionSettings;

class WizardState {
  public final boolean eulaAccepted;
  public final boolean licensed;

  public WizardState() {
    eulaAccepted = computeEulaAccepted();
    licensed = !PermissionChecker.getLicenseType().isNone();
  }

  private static boolean computeEulaAccepted() {
    // With this flag on, the EULA counts as accepted whatever the stored settings hold.
    if (FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled()) {
      return true;
    }
    EulaVersion eulaVersion = EulaRegistry.getInstance().getCurrentVersion();
    return eulaVersion.isRecognized() && SessionSettings.getInstance().isEulaAccepted(eulaVersion);
  }
}
