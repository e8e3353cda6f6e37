package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.DocLinks;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Tells that no licence is in force: it links to the License Manager to buy one and offers to
 * start a trial by signing in again. The wizard shows it as a page; the no-licence dialog shows
 * the same panel.
 */
public class LicenseMessagePanel extends ActivationBasePage {

  public LicenseMessagePanel(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    // As a wizard page, asking for a trial moves to the wizard's choice page.
    createPanel(parent, () -> getContainer().showPage(getActivationWizard().choicePage));
  }

  /**
   * @param onStartTrialRequest runs when the user asks for a trial
   */
  public Control createPanel(Composite parent, Runnable onStartTrialRequest) {
    // Builds the whole panel on the given parent and returns it, so the no-licence dialog can
    // place it too. The page itself keeps no reference to it.
    Composite panel = new Composite(parent, SWT.NONE);
    // Same two-column grid as the finish page. The icon goes beside the title, and an empty cell
    // goes before both the message and the button.
    panel.setLayout(GridLayoutBuilder.create().numColumns(2).margins(30, 30, 30, 20).spacing(15, 15).build());
    panel.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    new Label(panel, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationWarning));

    Label title = (Label) SwtUtils.createTextControl(panel, false);
    title.setText("No active license");
    title.setFont(getTitleFont());

    SwtUtils.createLabel(panel);
    Link message = (Link) SwtUtils.createTextControl(panel, true);
    message.setText("There is no active license for your account. Visit the <a href=\"" + DocLinks.licenseManagerUrl
        + "\">License Manager</a> to buy a license, or sign in again to start a trial.");
    message.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    SwtUtils.addLinkHandler(message);

    // This empty cell keeps the button in the text column, under the message.
    SwtUtils.createLabel(panel);
    Button startTrial = new Button(panel, SWT.PUSH);
    startTrial.setText("Start a trial");
    startTrial.addSelectionListener(new RunnableSelectionListener(this, onStartTrialRequest));
    return panel;
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    // The footer counts this panel as the Finish step, like the finish page.
    return PageType.Finish;
  }

  @Override
  public IWizardPage getPreviousPage() {
    return null;
  }

  @Override
  public IWizardPage getNextPage() {
    return null;
  }
}
