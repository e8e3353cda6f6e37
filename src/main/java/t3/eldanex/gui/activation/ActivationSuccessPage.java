/*
 * Confirmation page shown after activation, with a success icon, a thank-you title, a trial
 * notice, a support contact link, and an optional import-settings panel. createContent lays out
 * the widgets with initial texts. refresh then rewrites them from the current license and the
 * trial license read through PermissionChecker, and lays the page out again. As an
 * ImportSelectionSource, the page hands the panel's selected categories to its caller. Both its
 * previous and next pages are null, so it ends the wizard flow.
 */
package t3.eldanex.gui.activation;

import java.util.Set;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.common.license.LicenseEntry;
import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ActivationSuccessPage
    extends ActivationBasePage
    implements ImportSelectionSource {

  private Composite contentComposite;

  /**
   * Stays null when the wizard cannot import settings. getSelectedCategories still passes it to
   * selectionOf in that case.
   */
  private ImportOptionsPanel instanceList;

  private Label thankYouLabel;

  private Label trialLabel;

  private Link contactLink;

  public ActivationSuccessPage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {

    contentComposite = new Composite(parent, SWT.NONE);
    contentComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
    contentComposite.setLayoutData(GridDataBuilder.create()
                                                  .grab(true, true).build());

    // Success Row
    Composite successRow = new Composite(contentComposite, SWT.NONE);
    successRow.setLayout(GridLayoutBuilder.create().columns(2).build());
    // Spans four columns of contentComposite's grid. The number of columns in that grid is left to
    // GridLayoutBuilder's default.
    successRow.setLayoutData(GridDataBuilder.create().span(4, 1).grab(true, false).build());

    // Icon
    Composite iconComposite = new Composite(successRow, SWT.NONE);
    iconComposite.setLayout(GridLayoutBuilder.create().build());
    iconComposite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
    new Label(iconComposite, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationSuccessWithWarning));

    // Title & License Summary
    Composite textComposite = new Composite(successRow, SWT.NONE);
    textComposite.setLayout(GridLayoutBuilder.create().build());
    textComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    thankYouLabel = (Label) SwtUtils.createTextControl(textComposite, false);
    thankYouLabel.setText("Thank you for activating Studio 3T");
    thankYouLabel.setFont(getTitleFont());

    trialLabel = (Label) SwtUtils.createTextControl(textComposite, false);
    trialLabel.setText(
        "Your 14-day full product trial is now active. Switch to Free at any time by disabling your trial in the profile area of the Preferences.");

    // Info Messages
    SwtUtils.createLabel(contentComposite);
    Composite linkComposite = new Composite(contentComposite, SWT.NONE);
    linkComposite.setLayout(GridLayoutBuilder.create().build());
    linkComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    contactLink = (Link) SwtUtils.createTextControl(linkComposite, true);
    // This text only lasts until the first refresh, which replaces it with a different limit
    // message.
    final String contactText = "You have activated your last Studio 3T instance. Please note that logging into a further VM or machine will mean you are limited to using the Free edition only. Please " +
      "<a href=\"mailto:" + DocLinks.SUPPORT_EMAIL
      + "\">contact us</a> if you have any questions.";
    contactLink.setText(contactText);
    SwtUtils.enableLinkHandling(contactLink);

    // Import Settings
    if (getActivationWizard().canImportSettings()) {
      instanceList = new ImportOptionsPanel(contentComposite, getActivationWizard().getImportableFeatures());
    }
  }

  /**
   * Update the content.
   */
  @Override
  public void refresh() {
    LicenseEntry license = PermissionChecker.getLicense();
    // The edition name is appended only for non-trial licenses, so for a trial the title ends with
    // a trailing space and no edition.
    thankYouLabel.setText("Thank you for activating Studio 3T " + (license.isTrial() ? "" : license.getEdition().displayString()));
    LicenseEntry trialLicense = PermissionChecker.getTrialLicense();
    if (trialLicense.isTrial()) {
      trialLabel.setText(
          "Your 14-day trial is now active and you will get to experience all the features of Studio 3T for the duration of the trial.");
    } else {
      // Hiding the label alone would leave an empty gap. Setting exclude on its GridData also
      // removes it from the layout. Nothing in this class makes it visible again on a later
      // refresh.
      trialLabel.setVisible(false);
      ((GridData) trialLabel.getLayoutData()).exclude = true;
    }

    // Rebuilt on every refresh, so the text from createContent is always overwritten once the page
    // is refreshed.
    final String contactText =
        "You have reached the limit of machines Studio 3T can be used on. Please note that logging into a new VM or machine will not work. Please " +
            "<a href=\"mailto:" + DocLinks.SUPPORT_EMAIL
            + "\">contact us</a> if you have any questions.";
    contactLink.setText(contactText);

    // A deep layout resizes the labels after their texts change and drops any excluded trial label
    // from the grid.
    contentComposite.layout(true, true);
  }

  @Override
  public Set getSelectedCategories() {
    return ImportOptionsPanel.selectionOf(instanceList);
  }

  @Override
  @Nonnull
  public PageType getPageType() {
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
