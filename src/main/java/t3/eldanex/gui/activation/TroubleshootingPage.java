/*
 * Troubleshooting page that lists four clickable options made with createOption: proxy settings,
 * legacy-license activation, troubleshooting docs, and contacting support. Each option runs its
 * action when chosen. Only the legacy-license option can change the wizard page, and only after a
 * successful import. Back always leads to the choice page, and there is no next page.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.DocLinks;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.icons.IconKey;
import t3.utils.links.SupportLinks;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class TroubleshootingPage
    extends ActivationBasePage {

  public TroubleshootingPage(String pageName) {
    super(pageName);
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    return PageType.ProductActivation;
  }

  @Override
  void createContent(Composite parent) {
    Composite section = new Composite(parent, SWT.NONE);
    section.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(30, 30, 30, 0).build());
    section.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    Label label = (Label) SwtUtils.createTextControl(section, false);
    label.setText("Troubleshooting options");
    label.setFont(getTitleFont());

    Label description = (Label) SwtUtils.createTextControl(section, false);
    description.setText("If you are using a legacy license or require a proxy server to connect, please choose the appropriate option below.");

    Composite optionsComposite = new Composite(section, SWT.NONE);
    optionsComposite.setLayout(GridLayoutBuilder.create().spacing(0, 5).build());
    optionsComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());

    // The preferences dialog opens with this page's shell as its parent.
    createOption(optionsComposite, IconKey.CogWheel, "Configure my network proxy settings",
                 () -> PreferencesDialogLauncher.openDefaultPreferences(getShell()));
    // Moves on only when a legacy license was imported; otherwise the page stays.
    createOption(optionsComposite, IconKey.CogWheel, "Activate Studio 3T using a legacy license", () -> {
      if (getActivationWizard().importLicense()) {
        getContainer().showPage(getActivationWizard().successPage);
      }
    });
    // Program.launch hands the URL to the operating system's default handler, normally the
    // browser.
    createOption(optionsComposite, IconKey.Help, "Troubleshoot the most common activation issues",
                 () -> Program.launch(DocLinks.TROUBLESHOOTING.toUrl()));
    // The support link carries category, action and target parameters that identify where it was
    // clicked from.
    createOption(optionsComposite, IconKey.Help, "Contact support", () -> Program.launch(
        SupportLinks.create().category("email-verification-dialog").action("link").target("contact-support")
                      .toUrl()));
  }

  @Override
  public IWizardPage getPreviousPage() {
    return getActivationWizard().choicePage;
  }

  @Override
  public IWizardPage getNextPage() {
    // A null next page means the wizard cannot advance from here by Next. Leaving the page happens
    // only through the options above or Back.
    return null;
  }
}
