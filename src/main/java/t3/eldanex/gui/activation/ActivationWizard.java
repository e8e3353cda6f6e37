/*
 * Drives the first-run dialog that takes the user through EULA acceptance, a choice of how to
 * activate, signing in or entering a code, and a closing status page. When a license already
 * exists, it instead shows the EULA and an optional settings import. Which pages are added is
 * decided once, from the WizardState flags read when the wizard is built. Every page change runs
 * through pageChanging, which lets the current page submit its input and refuse to be left, and
 * each newly shown page is refreshed. Finishing records the EULA acceptance and then applies any
 * import chosen on the current page.
 */
package t3.eldanex.gui.activation;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.common.license.TabKind;
import t3.common.license.TrialStatus;
import t3.common.license.dialogs.ImportLicenseDialog;
import t3.common.session.SignInSession;
import t3.eldanex.gui.wizard.SettingsImporter;
import app.utils.PathUtils;
import app.utils.FeatureFlag;
import t3.utils.gui.eula.EulaRegistry;
import t3.utils.gui.eula.EulaVersion;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.SessionSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.wizard.BaseWizard;
import app.utils.PermissionChecker;

public class ActivationWizard extends BaseWizard {
  /**
   * Read once when the wizard is built; addPages and canFinish both branch on these two flags, so
   * they do not follow changes made while the wizard is open.
   */
  private final WizardState state = new WizardState();
  /**
   * Consulted by importLicense: while it reports locked, importing a new license is refused.
   */
  private final TrialStatus lockState = new TrialStatus();
  public EulaPage eulaPage;
  public ActivationChoicePage choicePage;
  public LoginPage loginPage;
  public AccessManagerPage accessManagerPage;
  public ActivationCodePage activationCodePage;
  public TroubleshootingPage fallbackPage;
  public FinishWarningPage settingsPage;
  public EditorView completePage;
  public FinishActionPage finishActionPage;
  /**
   * addFinishPages sets expiredPage and renewPage to the same object as finishActionPage, so a
   * check against one of them covers all three.
   */
  public FinishActionPage expiredPage;
  public FinishActionPage renewPage;
  public ActivationSuccessPage successPage;
  public LicenseMessagePanel licensePage;
  /**
   * Created only on the licensed path and only when there are settings to import; when present,
   * canFinish treats it as the sole page that can finish.
   */
  private DocsView postInstallFinishPage;
  /**
   * Null until the first beginLicenseImport call, and replaced with a fresh session by each later
   * call.
   */
  private SignInSession licenseSession;
  private Button exitButton;
  private final SettingsImporter importer = new SettingsImporter();

  public String getWindowTitle() {
    return "Studio 3T: Let's get started!";
  }

  public void addPages() {
    // Clearing doit on the Escape traversal stops Escape from dismissing the dialog.
    this.getShell().addListener(SWT.Traverse, e -> {
      if (e.detail == SWT.TRAVERSE_ESCAPE) {
        e.doit = false;
      }
    });
    // Pages are brought up to date when shown, hand on their input on Next and may refuse to be
    // left.
    if (getContainer() instanceof WizardDialog dialog) {
      dialog.addPageChangingListener(this::pageChanging);
      dialog.addPageChangedListener(event -> {
        if (event.getSelectedPage() instanceof ActivationBasePage page) {
          page.refresh();
        }
      });
    }
    EulaPage eula = null;
    // Added only while the current EULA version is unaccepted, and always as the first page when
    // it is added.
    if (!state.eulaAccepted) {
      eula = new EulaPage(PageType.Eula.getText());
      addPage(eula);
    }
    if (state.eulaAccepted && state.licensed) {
      Logger.error("Post install wizard opened by mistake.");
    } else if (state.licensed) {
      if (canImportSettings()) {
        this.postInstallFinishPage = new DocsView(PageType.Finish.getText());
        addPage(this.postInstallFinishPage);
      }
      return;
    }
    // Reached when no license exists, and also when both flags are true, after the error above is
    // logged.
    eulaPage = eula;
    choicePage = new ActivationChoicePage(PageType.ProductActivation.getText());
    addPage(choicePage);
    accessManagerPage = new AccessManagerPage(PageType.AuthenticationManager.getText());
    // The page object is always created, so the field is set on this path, but it joins the wizard
    // only when the flag is on.
    if (FeatureFlag.ACCESS_MANAGER.isEnabled()) {
      addPage(accessManagerPage);
    }
    loginPage = new LoginPage(PageType.LoginPage.getText());
    addPage(loginPage);
    activationCodePage = new ActivationCodePage(PageType.LoginPage.getText());
    addPage(activationCodePage);
    fallbackPage = new TroubleshootingPage(PageType.ProductActivation.getText());
    addPage(fallbackPage);

    this.addFinishPages();
  }

  private void addFinishPages() {
    licensePage = new LicenseMessagePanel(PageType.Finish.getText());
    addPage(licensePage);
    // One page tells of an expired licence and of one due for renewal.
    finishActionPage = new FinishActionPage(PageType.Finish.getText());
    addPage(finishActionPage);
    expiredPage = finishActionPage;
    renewPage = finishActionPage;
    settingsPage = new FinishWarningPage(PageType.Finish.getText());
    addPage(settingsPage);
    completePage = new EditorView(PageType.Finish.getText());
    addPage(completePage);
    successPage = new ActivationSuccessPage(PageType.Finish.getText());
    addPage(successPage);
  }

  /**
   * Next hands on the current page's input first; a page that refuses stays.
   */
  private void pageChanging(PageChangingEvent event) {
    if (event.getCurrentPage() instanceof ActivationBasePage page) {
      // A move to the page the current one names as its next page counts as forward; Back or any
      // other jump skips submitCode.
      boolean forward = event.getTargetPage() == page.getNextPage();
      // Because && short-circuits, a failed submitCode refuses the move without calling onLeave;
      // going forward with submitCode true and onLeave false also stays on the page.
      event.doit = (!forward || page.submitCode()) && page.onLeave();
    }
  }

  /**
   * The licence server client that trades an activation code for a licence.
   */
  public TabKind getActivationService() {
    return TabKind.getInstance();
  }

  /**
   * Called when the wizard was closed without finishing, just before the program ends.
   */
  public void onCancel() {
    // loginPage is null when addPages took the licensed path.
    if (loginPage != null) {
      loginPage.onLeave();
    }
    deleteLicenseFile();
  }

  public boolean canImportSettings() {
    return this.importer.hasImportableFeatures();
  }

  public Set getImportableFeatures() {
    return this.importer.getImportableFeatures();
  }

  private void applyCurrentPageImport() {
    if (getContainer() == null) {
      return;
    }
    IWizardPage currentPage = getContainer().getCurrentPage();
    if (currentPage instanceof ImportSelectionSource) {
      ImportSelectionSource importSource = (ImportSelectionSource)currentPage;
      this.importer.importFeatures(getShell(), importSource.getSelectedCategories());
    }
  }

  public boolean canFinish() {
    // Without a container there is no current page to check, so finishing is allowed.
    if (getContainer() == null) {
      return true;
    } else {
      IWizardPage currentPage = this.getContainer().getCurrentPage();
      // Mirrors the licensed branch of addPages: with an import page present only that page can
      // finish, otherwise only a EULA page whose own canFinish agrees.
      if (state.licensed && !state.eulaAccepted) {
        if (postInstallFinishPage != null) {
          return Objects.equals(postInstallFinishPage, currentPage);
        }
        return (currentPage instanceof EulaPage) && ((EulaPage)currentPage).canFinish();
      }
    // Since && binds tighter than ||, the license check applies only to finishActionPage; the
    // other three pages can always finish.
    return Objects.equals(completePage, currentPage)
        || Objects.equals(settingsPage, currentPage)
        || Objects.equals(successPage, currentPage)
        || Objects.equals(finishActionPage, currentPage) && PermissionChecker.isLicenseActive();
    }
  }

  public boolean performFinish() {
    // The EULA is recorded before the import, and true is returned even when the import fails,
    // since importFeatures catches its errors and reports them in its own dialog.
    this.recordEulaAcceptance();
    this.applyCurrentPageImport();
    return true;
  }

  private void recordEulaAcceptance() {
    EulaVersion eulaVersion = EulaRegistry.getInstance().getCurrentVersion();
    // An unrecognized version is only logged and not stored; WizardState treats such a version as
    // unaccepted in any case.
    if (eulaVersion.isRecognized()) {
      SessionSettings.getInstance().acceptEula(eulaVersion);
      AiSettingsChecker.getInstance().acceptEula(eulaVersion);
      // Only the AiSettingsChecker side is saved here.
      AiSettingsChecker.getInstance().save();
    } else {
      Logger.error("Unrecognized EULA version: [" + eulaVersion + "]");
    }

  }

  public TrialStatus getLockState() {
    return this.lockState;
  }

  public void beginLicenseImport() {
    // Each call starts a new session and drops any earlier one; loginPage must already exist,
    // which is true only when addPages took the unlicensed path.
    this.licenseSession = new SignInSession();
    this.loginPage.startSession();
  }

  public SignInSession getLicenseSession() {
    return this.licenseSession;
  }

  public boolean importLicense() {
    if (this.lockState.isLocked()) {
      MessageDialogs.showErrorDialog(
          this.getShell(),
          "Cannot Import a New License",
          "Cannot import a new license! This setting is managed by your organization administrator. Please contact your administrator if your license has expired.");
      return false;
    } else if (new ImportLicenseDialog(this.getShell()).open() == 0) {
      PermissionChecker.reloadLicense();
      return true;
    } else {
      return false;
    }
  }

  public void deleteLicenseFile() {
    Path path = PathUtils.getLicenseFilePath();
    // Nothing is deleted unless the settings checker asks for it; deleteQuietly swallows failures,
    // so a missing or undeletable file does not stop the cancel.
    if (!AiSettingsChecker.getInstance().shouldDeleteLicenseFile()) {
      return;
    }
    if (path == null) {
      return;
    }
    FileUtils.deleteQuietly(path.toFile());
  }

  /**
   * Replaces the BaseWizard button area with a single Exit button whose listener asks for
   * confirmation before ending the program.
   */
  @Override
  public void createButtonArea(Composite parent) {
    parent.setLayout(GridLayoutBuilder.create().build());
    this.exitButton = new Button(parent, SWT.PUSH);
    this.exitButton.setText("Exit Studio 3T");
    this.exitButton.setLayoutData(GridDataBuilder.create().build());
    this.exitButton.addSelectionListener(new ExitSelectionListener(this));
  }

  public boolean confirmLeave() {
    // ExitSelectionListener uses this result to decide whether to end the program.
    return MessageDialogs.confirmCustomYes(
        this.getShell(),
        "Leave product activation",
        "Closing this window will abort the product activation process and close the application. Do you want to leave anyway?",
        IDialogConstants.OK_LABEL);
  }
}
