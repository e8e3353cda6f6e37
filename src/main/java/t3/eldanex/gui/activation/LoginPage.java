/*
 * Wizard page shown while the user signs in through the browser. startSession clears the status
 * flags and starts the license session, keeping its future so that onLeave can cancel it. refresh
 * drives the page: once loginCompleted and accountReady are both true it moves to the next page.
 * Otherwise it waits on the choice page's pending check and then schedules a status poll, or shows
 * the fallback page if that check fails. getNextPage chooses among the fallback, license, expired,
 * renew and success pages, based on the session license, the registry's current license and the
 * trial license.
 */
package t3.eldanex.gui.activation;

import java.time.Clock;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.pmw.tinylog.Logger;

import t3.common.license.FreeEdition;
import t3.common.license.LicenseEntry;
import t3.common.license.AccessManagerLicense;
import t3.common.license.LicenseEdition;
import t3.common.license.account.LicenseRegistry;
import t3.common.license.trial.TrialEdition;
import t3.eldanex.gui.activation.ActivationWizard;
import app.session.SessionManager;
import app.utils.FeatureFlag;
import app.utils.FutureHelper;
import app.utils.PermissionChecker;
import t3.utils.gui.SpinnerKind;
import t3.utils.gui.LayoutFactory;
import t3.utils.gui.LoadingSpinner;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class LoginPage
  extends ActivationBasePage {

  /**
   * Indicates if we successfully completed the login.
   */
  public boolean loginCompleted = false;

  /**
   * Indicates the account is ready, so we can continue with the wizard.
   */
  public boolean accountReady = false;

  private boolean pendingRefresh = false;

  LoadingSpinner spinner;

  Link typeCodeLink;

  /**
   * Null until startSession runs. Kept only so onLeave can cancel the sign-in.
   */
  CompletableFuture loginFuture;

  public LoginPage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    Composite content = new Composite(parent, SWT.NONE);
    content.setLayout(GridLayoutBuilder.create().spacing(-1, 15).margins(30, 30, 30, 30).build());
    content.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    Label label = (Label) SwtUtils.createTextControl(content, false);
    label.setText("Sign up or log in to your 3T Account");
    label.setFont(getTitleFont());

    Label description = (Label) SwtUtils.createTextControl(content, false);
    description
        .setText("Your default browser will launch to continue the product activation.\nPlease follow the steps on screen.");

    SwtUtils.createLabel(content);

    Composite spinnerRow = new Composite(content, SWT.NONE);
    spinnerRow.setLayout(LayoutFactory.columns(2));
    spinnerRow.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    spinner = LoadingSpinner.create(spinnerRow, 0, SpinnerKind.Spinner16x16);
    // The spinner starts as soon as the page is built. The first refresh that finds login
    // incomplete stops it.
    spinner.start();

    Label pendingLabel = (Label) SwtUtils.createTextControl(spinnerRow, false);
    pendingLabel.setText("After successful login or registration, this window will automatically refresh.");

    Composite linkRow = new Composite(content, SWT.NONE);
    linkRow.setLayout(LayoutFactory.columns(1));
    linkRow.setLayoutData(GridDataBuilder.create().grab(false, true).align(SWT.LEFT, SWT.BOTTOM).build());
    typeCodeLink =
        createOption(linkRow, null, "Need to type an activation code?", () -> getContainer().showPage(getActivationWizard().activationCodePage));
    // The code-entry link starts hidden. Nothing in this class shows it.
    typeCodeLink.setVisible(false);
  }

  @Override
  public void refresh() {
    // The page only advances when both flags are set, for example by ActivationCodePage's success
    // callback.
    if (loginCompleted && accountReady) {
      pendingRefresh = false;

      // We're done -> show the next page
      IWizardPage nextPage = getNextPage();
      if (nextPage != null) {
        getContainer().showPage(nextPage);
      }
    } else if (pendingRefresh) {
      pendingRefresh = false;
    } else {
      spinner.stop();

      // wait for pending future and then check for status.
      FutureHelper.addCallback(getActivationWizard().choicePage.pendingCheck, v -> scheduleStatusCheck(), e -> {
        Logger.error(e);
        SwtUtils.runOnUiThreadAsync(() -> {
          if (isActivePage()) {
            getContainer().showPage(getActivationWizard().fallbackPage);
          }
        });

      });
    }
  }

  private void scheduleStatusCheck() {
    // The flags are cleared so that only the upcoming poll can set them again.
    loginCompleted = false;
    accountReady = false;

    // Each call creates its own daemon Timer, so a pending poll does not keep the JVM alive. The
    // StatusPollTask runs once, 2500 ms later.
    new Timer(true).schedule(new StatusPollTask(this), 2500L);
  }

  /**
   * Safe to call from any thread, because the page switch is wrapped in runOnUiThread and skipped
   * when this page is no longer active.
   */
  final void showFallbackPage() {
    SwtUtils.runOnUiThread(() -> {
      if (isActivePage()) {
        getContainer().showPage(getActivationWizard().fallbackPage);
      }
    });
  }

  /**
   * Starts the browser sign-in of the wizard's sign-in session; leaving the page cancels it.
   */
  public void startSession() {
    resetLoginFlags();
    loginFuture = getActivationWizard().getLicenseSession().start();
  }

  /**
   * Reset the login status flags and get ready for a new round of login (and the following validation).
   */
  public void resetLoginFlags() {
    loginCompleted = false;
    accountReady = false;
  }

  /**
   * True when no trial is active and the registry entry is the Free or Trial edition. For example,
   * an expired trial leaves the user needing a license.
   */
  private static boolean isAwaitingLicense(LicenseEntry license, LicenseEntry entry) {
    return !license.isTrial() && (entry instanceof FreeEdition || entry instanceof TrialEdition);
  }

  /**
   * Days are counted against the system default clock. A result of -1 (one day past) counts as
   * expired, and 0 does not. An active trial always overrides this.
   */
  private static boolean isExpired(LicenseEntry license, LicenseEdition edition) {
    int daysUntilExpiry = edition.daysUntilExpiry(Clock.systemDefaultZone());
    return !license.isTrial() && (daysUntilExpiry < 0);
  }

  @Override
  public boolean canFlipToNextPage() {
    // Only loginCompleted is checked, so Next can be enabled before accountReady is set.
    return loginCompleted;
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.LoginPage;
  }

  @Override
  public IWizardPage getPreviousPage() {
    return FeatureFlag.ACCESS_MANAGER.isEnabled() ? getActivationWizard().accessManagerPage : getActivationWizard().choicePage;
  }

  @Override
  public IWizardPage getNextPage() {
    //check if user is already logged or our local trial has expired, or our saved user code is expired -> needs license activation
    // -> success
    ActivationWizard wizard = getActivationWizard();

    // Until the account is ready, any forward move goes to the fallback page.
    if (!accountReady) {
      return wizard.fallbackPage;
    }

    LicenseEntry sessionLicense = SessionManager.getInstance().getSession();
    LicenseEntry previousLicense = LicenseRegistry.getInstance().getCurrent();
    LicenseEntry trialLicense = PermissionChecker.getTrialLicense();
    // An access-manager session goes straight to success, whatever the registry holds.
    if (sessionLicense instanceof AccessManagerLicense) {
      return wizard.successPage;
    }

    if (previousLicense instanceof LicenseEdition) {
      return nextPageFor((LicenseEdition) previousLicense, trialLicense, wizard);
    } else {
      if (isAwaitingLicense(trialLicense, previousLicense)) {
        return wizard.licensePage;
      } else {
        return wizard.successPage;
      }
    }
  }

  private ActivationBasePage nextPageFor(LicenseEdition previousLicense, LicenseEntry trialLicense, ActivationWizard wizard) {
    // The checks run in priority order: expired date without a trial, then expired status, then a
    // due and renewable renewal. The first match wins, and anything else counts as success.
    if (isExpired(trialLicense, previousLicense)) {
      return wizard.licensePage;
    } else if (previousLicense.getStatus().isExpiredStatus()) {
      return wizard.expiredPage;
    } else if (previousLicense.getStatus().isRenewalDue() && previousLicense.isRenewable()) {
      return wizard.renewPage;
    } else {
      return wizard.successPage;
    }
  }

  @Override
  public boolean onLeave() {
    // Leaving the page cancels the browser sign-in future, allowing interruption, so a stale
    // session does not complete later.
    if (loginFuture != null && !loginFuture.isCancelled()) {
      loginFuture.cancel(true);
    }
    return super.onLeave();
  }
}
