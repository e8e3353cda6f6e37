package t3.eldanex.gui.activation;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.FeatureFlag;
import t3.utils.gui.icons.IconKey;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The choice how to activate: Next signs in to the account in the browser; the troubleshooting
 * option leads to the fallback page.
 */
public class ActivationChoicePage extends ActivationBasePage {

  /**
   * The sign-in started when this page was left; the login page waits for it before it asks how
   * the sign-in stands.
   */
  CompletableFuture pendingCheck;

  public ActivationChoicePage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    Composite section = new Composite(parent, SWT.NONE);
    section.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(30, 30, 30, 0).build());
    section.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    Label label = (Label) SwtUtils.createTextControl(section, false);
    label.setText("Activate your product");
    label.setFont(getTitleFont());

    Label description = (Label) SwtUtils.createTextControl(section, false);
    description.setText("Sign in to your account, or create one, in your browser to activate the product.\nClick Next to open the sign-in page.");

    createOption(section, IconKey.Help, "I can't sign in: troubleshooting options",
                 () -> getContainer().showPage(getActivationWizard().fallbackPage));
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.ProductActivation;
  }

  @Override
  public IWizardPage getNextPage() {
    ActivationWizard wizard = getActivationWizard();
    // With the flag on, the Access Manager page comes between this page and the login page.
    return FeatureFlag.ACCESS_MANAGER.isEnabled() ? wizard.accessManagerPage : wizard.loginPage;
  }

  @Override
  public boolean submitCode() {
    ActivationWizard wizard = getActivationWizard();
    // Next starts the sign-in as it leaves this page.
    wizard.beginLicenseImport();
    // Read after beginLicenseImport, so it holds whatever loginFuture is once startSession has
    // run.
    pendingCheck = wizard.loginPage.loginFuture;
    return true;
  }
}
