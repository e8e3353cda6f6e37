/*
 * Builds the page's own section: a bold title, a line telling users to set the Access Manager's
 * address before signing in, and a cogwheel link. The link opens the preferences dialog on its
 * authentication manager page. The base class adds the footer of wizard steps below this content.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.panels.PreferencesDialogLauncher;
import t3.utils.gui.preferences.model.ConfiguredPreferenceDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Shown before the sign-in when the organisation's Access Manager administers licences: its
 * address is set in the preferences.
 */
public class AccessManagerPage extends ActivationBasePage {

  public AccessManagerPage(String pageName) {
    super(pageName);
  }

  @Override
  void createContent(Composite parent) {
    Composite section = new Composite(parent, SWT.NONE);
    section.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(30, 30, 30, 0).build());
    section.setLayoutData(GridDataBuilder.create().grab(true, true).build());

    Label label = (Label) SwtUtils.createTextControl(section, false);
    label.setText("Authentication manager");
    label.setFont(getTitleFont());

    Label description = (Label) SwtUtils.createTextControl(section, false);
    description.setText("If your organization administers your license through an Access Manager, set its address before you sign in.");

    // The page's shell is used as the parent of the preferences dialog.
    createOption(section, IconKey.CogWheel, "Configure the authentication manager",
                 () -> PreferencesDialogLauncher.openPreferences(getShell(), ConfiguredPreferenceDialog.AUTHENTICATION_MANAGER));
  }

  @Nonnull
  @Override
  public PageType getPageType() {
    // Makes the footer show Authentication manager in bold; that step appears in the footer only
    // while the Access Manager feature flag is on.
    return PageType.AuthenticationManager;
  }
}
