/*
 * Success page variant with an icon, a thank-you title, a trial-length label, a trial details
 * label, a next-steps link, and an optional import panel. createContent builds the widgets with
 * placeholder text. refresh reads the main license and the trial license, then fills in the trial
 * days or hides the trial widgets. It also picks the next-steps text based on whether a trial is
 * running and whether the license can be purchased. Null previous and next pages make this the
 * last page of the wizard.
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
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.common.license.LicenseEntry;
import t3.common.license.trial.TrialEdition;
import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class EditorView
    extends ActivationBasePage
    implements ImportSelectionSource {

  private Composite contentComposite;

  /**
   * Null unless the wizard can import settings. selectionOf receives it either way.
   */
  private ImportOptionsPanel instanceList;

  private Label thankYouLabel;

  private Label trialLabel;

  private Label trialDetailsLabel;

  private Link nextStepsLink;


  public EditorView(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {

    contentComposite = new Composite(parent, SWT.NONE);
    contentComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
    contentComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    // Success Row
    Composite successRow = new Composite(contentComposite, SWT.NONE);
    successRow.setLayout(GridLayoutBuilder.create().columns(2).build());
    successRow.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    // Icon
    new Label(successRow, SWT.NONE).setImage(IconRegistry.getImage(IconKey.RegistrationSuccess));

    // Title & License Summary
    Composite textComposite = new Composite(successRow, SWT.NONE);
    textComposite.setLayout(GridLayoutBuilder.create().build());
    textComposite.setLayoutData(GridDataBuilder.create().span(4, SWT.CENTER).grab(true, false).build());

    thankYouLabel = (Label) SwtUtils.createTextControl(textComposite, false);
    thankYouLabel.setText("Thank you for activating Studio 3T");
    thankYouLabel.setFont(getTitleFont());

    trialLabel = new Label(textComposite, SWT.NONE);
    // The placeholder stays only until refresh replaces it with the real trial day count.
    trialLabel.setText("Your XX day full product trial is now active.");

    trialDetailsLabel = SwtUtils.createLabel(contentComposite);

    // Info Messages
    nextStepsLink = (Link) SwtUtils.createTextControl(contentComposite, true);
    SwtUtils.enableLinkHandling(nextStepsLink);

    // Instance Config Options
    if (getActivationWizard().canImportSettings()) {
      instanceList = new ImportOptionsPanel(contentComposite, getActivationWizard().getImportableFeatures());
    }
  }

  /**
   * Both labels are made invisible and also excluded from the grid so they leave no gap. The casts
   * assume their layout data is a GridData.
   */
  private void hideTrialDetails() {
    trialLabel.setVisible(false);
    ((GridData) trialLabel.getLayoutData()).exclude = true;

    trialDetailsLabel.setVisible(false);
    ((GridData) trialDetailsLabel.getLayoutData()).exclude = true;
  }

  /**
   * Update the content.
   */
  @Override
  public void refresh() {
    LicenseEntry license = PermissionChecker.getLicense();
    LicenseEntry trialLicense = PermissionChecker.getTrialLicense();
    // Whether the edition name is appended depends on the trial license here, whereas
    // ActivationSuccessPage decides on the main license.
    thankYouLabel.setText("Thank you for activating Studio 3T " + (trialLicense.isTrial() ? "" : license.getEdition().displayString()));

    if (!SwtUtils.allValid(new Widget[]{trialLabel, trialDetailsLabel})) {
      if (license.isLicensed()) {
        hideTrialDetails();
      } else if (trialLicense.isTrial()) {
        // Cast relies on isTrial being true only for a TrialEdition instance.
        int days = ((TrialEdition) trialLicense).getTrialDays();
        trialLabel.setText("Your " + days + " day full product trial is now active.");
      } else {
        Logger.error("Couldn't update success login page correctly.");
        hideTrialDetails();
      }
    }

    if (trialLicense.isTrial()) {
      String licenseType = license.getEdition().displayString();
      String trialEndNotice =
          "Once the trials ends " +
              (license.isPurchasable()
                  ? "you will need to <a href=\"" + DocLinks.PURCHASE_LICENSE + "\">purchase a license</a>."
                  : " your copy will revert to the " + licenseType + " edition.");
      nextStepsLink.setText(trialEndNotice);
    } else {
      nextStepsLink.setText("You can now use all the features of the " + license.getEdition().displayString() + " edition.");
    }

    // The parent is laid out, not just contentComposite, so height changes from hidden labels and
    // new texts reach the whole page.
    contentComposite.getParent().layout(true, true);
  }

  @Override
  public Set getSelectedCategories() {
    return ImportOptionsPanel.selectionOf(instanceList);
  }

  @Nonnull
  @Override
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
