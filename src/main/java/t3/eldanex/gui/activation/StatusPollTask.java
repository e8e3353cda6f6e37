package t3.eldanex.gui.activation;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.CompletionException;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.PermissionChecker;
import t3.common.session.SignInSession;
import t3.utils.swt.SwtUtils;

/**
 * Asks the account server how the browser sign-in of the login page stands, every 2.5 seconds
 * while the page is shown. While it is pending the page offers to type the activation code; a
 * completed sign-in trades its code for the licence and moves the page on; a refusal leads to the
 * fallback page.
 */
class StatusPollTask extends TimerTask {

  /**
   * 2500 ms, the 2.5 seconds between polls.
   */
  private static final long POLL_INTERVAL = 2500L;

  final LoginPage page;

  StatusPollTask(LoginPage page) {
    this.page = page;
  }

  @Override
  public void run() {
    ActivationWizard wizard = page.getActivationWizard();
    SignInSession session = wizard.getLicenseSession();
    try {
      // The page check runs on the UI thread. Leaving the page ends the polling at the next round.
      while (isPageActive()) {
        if (session.poll() == SignInSession.State.SIGNED_IN) {
          // join blocks this timer thread until activation ends. A failure arrives as
          // CompletionException and leads to the fallback page.
          wizard.getActivationService().activate(session.getActivationCode()).join();
          SwtUtils.runOnUiThreadSync(() -> {
            page.loginCompleted = true;
            page.accountReady = true;
            PermissionChecker.refreshLicense();
            AppWindow window = AppWindow.getInstance();
            if (window != null) {
              window.resetAccount();
            }
            // The user may have left the page meanwhile, so only a page still shown is refreshed.
            if (page.isActivePage()) {
              page.refresh();
            }
          });
          return;
        }
        // Each pending round shows the type-code link again.
        SwtUtils.runOnUiThreadSync(page.typeCodeLink, () -> page.typeCodeLink.setVisible(true));
        Thread.sleep(POLL_INTERVAL);
      }
    } catch (IOException | CompletionException e) {
      Logger.warn(e, "Sign-in failed");
      page.showFallbackPage();
    } catch (InterruptedException e) {
      // Restores the interrupt flag. The task then ends without the fallback page.
      Thread.currentThread().interrupt();
    }
  }

  private boolean isPageActive() {
    boolean[] active = new boolean[1];
    SwtUtils.runOnUiThreadSync(() -> active[0] = page.isActivePage());
    return active[0];
  }
}
