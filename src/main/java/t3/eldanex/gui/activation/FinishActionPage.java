/*
 * Lays out a two-column grid: a warning icon beside a bold title, and a blank cell beside a
 * message link. Both texts stay empty until refresh runs. Each refresh reads the current licence
 * and words the title and message for either an expired licence or one due for renewal, then lays
 * the grid out again. Both navigation methods return null, so the page is a dead end in the
 * wizard.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.DocLinks;
import t3.common.license.LicenseEntry;
import t3.common.license.account.LicenseRegistry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Final page when the account's licence has expired or is due for renewal: it says which and
 * links to the License Manager. Finishing is allowed only while a licence is in force.
 */
public class FinishActionPage extends ActivationBasePage {

  private Composite contentComposite;

  private Label titleLabel;

  private Link messageLink;

  public FinishActionPage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    contentComposite = new Composite(parent, SWT.NONE);
    contentComposite.setLayout(GridLayoutBuilder.create().numColumns(2).margins(30, 30, 30, 0).spacing(15, 15).build());
    contentComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    new Label(contentComposite, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationWarning));

    titleLabel = (Label) SwtUtils.createTextControl(contentComposite, false);
    titleLabel.setFont(getTitleFont());

    // This blank cell pushes the message link into the second column, under the title.
    SwtUtils.createLabel(contentComposite);
    messageLink = (Link) SwtUtils.createTextControl(contentComposite, true);
    messageLink.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    SwtUtils.addLinkHandler(messageLink);
  }

  @Override
  public void refresh() {
    // createContent must have run first, or titleLabel and messageLink are still null.
    LicenseEntry license = LicenseRegistry.getInstance().getCurrent();
    if (license.getStatus().isExpiredStatus()) {
      titleLabel.setText("Your license has expired");
      messageLink.setText("To continue using all features, please renew your license in the <a href=\"" + DocLinks.licenseManagerUrl
          + "\">License Manager</a>.");
    } else {
      titleLabel.setText("Your license is due for renewal");
      messageLink.setText("Please renew your license in the <a href=\"" + DocLinks.licenseManagerUrl
          + "\">License Manager</a> before it expires.");
    }
    // The layout is redone for all descendants because the new texts change the sizes the grid
    // computed for them.
    contentComposite.layout(true, true);
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.Finish;
  }

  @Override
  public IWizardPage getPreviousPage() {
    // With no previous page, the wizard's Back button is disabled.
    return null;
  }

  @Override
  public IWizardPage getNextPage() {
    return null;
  }
}
