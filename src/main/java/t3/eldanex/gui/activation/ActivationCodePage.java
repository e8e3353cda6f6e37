/*
 * Wizard page where the user types or pastes an activation code and submits it to the wizard's
 * activation service. createContent builds the title, the code field with a paste button, and a
 * hidden error label. Each edit to the field hides the error and asks the container to re-check
 * its buttons, which calls canFlipToNextPage. submitCode sets the submitting flag and starts the
 * asynchronous activation. Its completion callback clears the flag, then either shows the error
 * label or marks the login page as done and moves to the success page. createContent must run
 * before the other methods, because they use the fields it assigns.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.PermissionChecker;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;

public class ActivationCodePage
  extends ActivationBasePage {

  private Composite contentComposite;

  /**
   * Package-visible so that PasteListener can write the pasted code into it.
   */
  Text activationCodeText;

  private CLabel errorLabel;

  /**
   * Set by submitCode and cleared when the activation future completes, so Next stays disabled
   * while a request is in flight.
   */
  private boolean submitting = false;

  public ActivationCodePage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {

    contentComposite = new InputComposite(parent, SWT.NONE);
    contentComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
    contentComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    Label title = (Label) SwtUtils.createTextControl(contentComposite, false);
    title.setText("I am asked to type an activation code");
    title.setFont(getTitleFont());

    Label description = (Label) SwtUtils.createTextControl(contentComposite, false);
    description
        .setText("To complete your activation, please type the activation code displayed in your browser window in the box below, then click Next to continue.");

    // Entry field
    Composite inputRow = new Composite(contentComposite, SWT.NONE);
    inputRow.setLayout(GridLayoutBuilder.create().columns(2).build());
    inputRow.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    activationCodeText = (Text) ToolBarFinder.TEXT_FIELD.create(inputRow);
    activationCodeText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    // The listener reads errorLabel, which is only assigned further down. This works as long as no
    // text is set on the field before errorLabel exists.
    activationCodeText.addModifyListener(e -> {
      errorLabel.setVisible(false);
      getActivationWizard().getContainer().updateButtons();
    });

    ToolBar bar = (ToolBar) ToolBarFinder.TOOL_BAR.create(inputRow);

    ToolItem pasteItem = new ToolItem(bar, SWT.PUSH);
    pasteItem.setImage(IconRegistry.getImage(IconKey.Paste));
    pasteItem.setToolTipText("Paste");
    pasteItem.addSelectionListener(new PasteListener(this));

    errorLabel = new CLabel(contentComposite, SWT.NONE);
    errorLabel.setImage(IconRegistry.getImage(IconKey.Warning));
    errorLabel.setText("Sorry, something went wrong.\nPlease try to sign in again or contact support.");
    // The colour is a display system colour rather than one created here, so the page does not
    // dispose it.
    errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
    errorLabel.setVisible(false);
  }

  @Override
  public void refresh() {
    contentComposite.layout(true, true);
    super.refresh();
  }

  @Override
  public boolean canFlipToNextPage() {
    // The check uses the untrimmed text, so a field of only spaces enables Next even though
    // submitCode sends the trimmed, empty code.
    return !activationCodeText.getText().isEmpty() && !submitting;
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.LoginPage;
  }

  @Override
  public boolean submitCode() {
    submitting = true;
    errorLabel.setVisible(false);
    getActivationWizard().getContainer().updateButtons();
    // whenComplete runs on whichever thread completes the future, which is why every widget access
    // below is wrapped in a runOnUiThread call.
    getActivationWizard().getActivationService().activate(activationCodeText.getText().trim()).whenComplete((aVoid, e) -> {

      // The flag is reset on both success and failure, so Next becomes available again after an
      // error.
      SwtUtils.runOnUiThreadAsync(() -> {
        submitting = false;
        getActivationWizard().getContainer().updateButtons();
      });

      if (e != null) {
        SwtUtils.runOnUiThreadSync(() -> errorLabel.setVisible(true));
        Logger.warn(e);
      } else {
        SwtUtils.runOnUiThreadSync(() -> {
          // Setting both flags makes LoginPage.canFlipToNextPage true and lets its getNextPage
          // move past the fallback page.
          getActivationWizard().loginPage.loginCompleted = true;
          getActivationWizard().loginPage.accountReady = true;
          PermissionChecker.refreshLicense();
          AppWindow.getInstance().resetAccount();
          // The page only navigates if it is still showing, so a user who already went back is not
          // pulled forward.
          if (isActivePage()) {
            IWizardPage nextPage = getNextPage();
            if (nextPage != null) {
              getContainer().showPage(nextPage);
            }
          }
        });
      }
    });
    // Returning false keeps the wizard on this page. Any move forward happens only in the
    // completion callback above.
    return false;
  }

  @Override
  public IWizardPage getPreviousPage() {
    return getActivationWizard().loginPage;
  }

  @Override
  public IWizardPage getNextPage() {
    return getActivationWizard().successPage;
  }
}
