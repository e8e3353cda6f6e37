package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.FeatureFlag;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * A page of the activation wizard. A page fills {@link #createContents}, or only
 * {@link #createContent} and gets the footer with the wizard's steps below it. The wizard calls
 * {@link #refresh()} each time the page is shown, {@link #submitCode()} when Next is pressed on it
 * and {@link #onLeave()} before another page replaces it.
 */
public abstract class ActivationBasePage extends WizardPage {

  protected ActivationBasePage(String pageName) {
    super(pageName);
    // The page name is also its title. The wizard passes a PageType's text.
    setTitle(pageName);
  }

  @Override
  public void createControl(Composite parent) {
    Composite root = new Composite(parent, SWT.NONE);
    // The root has no margins or spacing, so each page's content sets its own.
    root.setLayout(GridLayoutBuilder.create().margins(0, 0, 0, 0).spacing(0, 0).build());
    createContents(root);
    setControl(root);
  }

  /**
   * Fills the page: its content, then the footer.
   */
  void createContents(Composite parent) {
    createContent(parent);
    createFooter(parent);
  }

  void createContent(Composite parent) {
  }

  /**
   * The wizard's steps in a row at the bottom of the page, the step of this page in bold.
   */
  void createFooter(Composite parent) {
    SwtUtils.addSeparator(parent);
    Composite footer = new Composite(parent, SWT.NONE);
    // One column per page type, even when the Access Manager step is skipped; that leaves one
    // column unused.
    footer.setLayout(GridLayoutBuilder.create().numColumns(PageType.values().length).margins(30, 30, 5, 5).spacing(20, 0).build());
    footer.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    for (PageType type : PageType.values()) {
      if (type == PageType.AuthenticationManager && !FeatureFlag.ACCESS_MANAGER.isEnabled()) {
        continue;
      }
      Label step = new Label(footer, SWT.NONE);
      step.setText(type.getText());
      // Several pages share a type, such as all the finish pages, and each of them makes the same
      // step bold.
      if (type == getPageType()) {
        step.setFont(getTitleFont());
      }
    }
  }

  @Nonnull
  public abstract PageType getPageType();

  public ActivationWizard getActivationWizard() {
    // The cast throws if the page was added to any other wizard.
    return (ActivationWizard) getWizard();
  }

  Font getTitleFont() {
    return FontUtil.getFont(AppFont.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, SwtUtils.getDisplay());
  }

  /**
   * An option row: the icon (if any) and a link that runs the action.
   */
  Link createOption(Composite parent, IconKey icon, String text, Runnable action) {
    Composite row = new Composite(parent, SWT.NONE);
    row.setLayout(GridLayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
    row.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    Label iconLabel = new Label(row, SWT.NONE);
    // The icon label is made even without an icon, so the link always sits in the second column.
    if (icon != null) {
      iconLabel.setImage(IconRegistry.getImage(icon));
    }
    Link link = new Link(row, SWT.NONE);
    link.setText("<a>" + text + "</a>");
    link.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    link.addListener(SWT.Selection, e -> action.run());
    return link;
  }

  StyledText createStyledText(Composite parent, String text) {
    StyledText styledText = new StyledText(parent, SWT.WRAP | SWT.READ_ONLY);
    styledText.setEditable(false);
    styledText.setText(text);
    // The parent's background makes the read-only text look like a label.
    styledText.setBackground(parent.getBackground());
    styledText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    return styledText;
  }

  /**
   * Whether the page is the one the wizard shows.
   */
  boolean isActivePage() {
    // A disposed control counts as not active even while the page is still current.
    return getContainer() != null && getContainer().getCurrentPage() == this && !SwtUtils.isDisposed(getControl());
  }

  /**
   * Brings the page up to date; called each time it is shown.
   */
  public void refresh() {
  }

  /**
   * Hands on what the page collected when Next is pressed.
   *
   * @return whether the wizard moves on to the next page now
   */
  public boolean submitCode() {
    // By default there is nothing to hand on, and Next proceeds.
    return true;
  }

  /**
   * @return whether the page may be left
   */
  public boolean onLeave() {
    // By default the page may always be left.
    return true;
  }
}
