/*
 * Builds a clickable header with a profile icon, a bold name line, an e-mail line and a license
 * line, then fills those labels from a user profile. The constructor builds every control at once,
 * so showProfile, setColors and setVisible can be called right after it. The same mouse listener
 * is added to the header and to each control inside it, so a click anywhere in the header reaches
 * it. Lines are hidden by pairing setVisible(false) with GridData.exclude, which keeps a hidden
 * label from taking space.
 */
package t3.utils.gui.preferences.model;

import com.google.common.base.Strings;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import t3.common.license.LicenseEntry;
import app.utils.DocumentMessages;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.gui.AppFont;
import t3.utils.gui.FontUtil;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.preferences.dialog.profile.UserProfile;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ProfileSection {

  private Composite container;

  private MouseListener mouseListener;
  private Label nameLabel;
  private Label subtitleLabel;
  private Label licenseLabel;

  /**
   * Theme color for the header background, with a light grey fallback when the theme defines none.
   */
  private final Color backgroundColor = Theme.getColor("alternate-background", new RGB(227, 227, 227));

  private LicenseLabelVisitor licenseVisitor = new LicenseLabelVisitor(this);

  public ProfileSection(Composite parent, MouseListener mouseListener) {
    this.mouseListener = mouseListener;
    build(parent);
  }

  private void build(Composite parent) {
    container = createHeader(parent);

    Label icon = createIcon(container);
    Composite labelContainer = createBody(container);

    // Order matters: the name label sits above the details composite, whose subtitle line is above
    // the license line.
    nameLabel = createNameLabel(labelContainer);

    Composite subtitleContainer = createDetails(labelContainer);
    subtitleLabel = createSubtitleLabel(subtitleContainer);
    licenseLabel = createLicenseLabel(subtitleContainer);

    addMouseListeners(icon, labelContainer, subtitleContainer);
  }

  private Composite createHeader(Composite parent) {
    Composite header = new HoverComposite(parent, SWT.NONE);
    header.setLayout(GridLayoutBuilder.newBuilder().columns(2).margins(10, 0).spacing(15, 10).build());
    header.setLayoutData(GridDataBuilder.create().grab(true, false).align(4, 4).build());
    header.setBackground(backgroundColor);

    AccessibilityUtil.addNameAndRole(header, "PREFERENCES_NAV_PROFILE_AND_LICENSE");
    return header;
  }

  private Label createIcon(Composite parent) {
    Label icon = new Label(parent, SWT.NONE);
    icon.setImage(IconRegistry.getImage(IconKey.Profile));
    icon.setLayoutData(GridDataBuilder.create().align(4, 1).build());
    return icon;
  }

  private Composite createBody(Composite parent) {
    Composite labelContainer = new Composite(parent, SWT.NONE);
    labelContainer.setLayout(GridLayoutBuilder.newBuilder().margins(0, 5).build());
    labelContainer.setLayoutData(fillBothData());
    return labelContainer;
  }

  private Label createNameLabel(Composite parent) {
    Label nameLabel = new Label(parent, SWT.WRAP);
    nameLabel.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
    nameLabel.setLayoutData(fillWidthData());
    return nameLabel;
  }

  private Composite createDetails(Composite parent) {
    Composite subtitleComposite = new Composite(parent, SWT.NONE);
    subtitleComposite.setLayout(GridLayoutBuilder.newBuilder().margins(0, 3).spacing(0, 0).build());
    subtitleComposite.setLayoutData(fillBothData());
    return subtitleComposite;
  }

  private Label createSubtitleLabel(Composite parent) {
    Label subtitleLabel = new Label(parent, SWT.NONE);
    subtitleLabel.setFont(FontUtil.getFont(AppFont.PREFERENCES_USER_PROFILE_SUBTITLE, Display.getDefault()));
    subtitleLabel.setLayoutData(fillWidthData());
    return subtitleLabel;
  }

  private Label createLicenseLabel(Composite parent) {
    Label label = new Label(parent, SWT.NONE);
    label.setLayoutData(fillWidthData());
    label.setFont(FontUtil.getFont(AppFont.PREFERENCES_USER_PROFILE_SUBTITLE, Display.getDefault()));
    return label;
  }

  private GridData fillWidthData() {
    return GridDataBuilder.create().grab(true, false).build();
  }

  private GridData fillBothData() {
    return GridDataBuilder.create().grab(true, true).align(4, 4).build();
  }

  private void addMouseListeners(Label icon, Composite body, Composite details) {
    container.addMouseListener(mouseListener);
    icon.addMouseListener(mouseListener);
    body.addMouseListener(mouseListener);
    nameLabel.addMouseListener(mouseListener);
    details.addMouseListener(mouseListener);
    subtitleLabel.addMouseListener(mouseListener);

    licenseLabel.addMouseListener(mouseListener);
  }

  /**
   * Expects a non-null profile with a non-null license list; the e-mail line is filled only when
   * the profile has an account.
   */
  public void showProfile(UserProfile userProfile) {

    String fullName = userProfile.getFullName();
    String email = userProfile.getEmail();

    List licenses = userProfile.getLicenses();
    String licenseText;
    // License text: no licenses give a fixed message, one license is turned into text by the
    // visitor, and more give a count, e.g. 3 licenses give "3 " followed by the pluralized phrase
    // for 3.
    if (licenses.isEmpty()) {
      licenseText = "No license";
    } else if (licenses.size() == 1) {
      licenseText = (String) ((LicenseEntry) licenses.get(0)).accept(licenseVisitor);
    } else {
      licenseText = licenses.size() + " " + DocumentMessages.pluralize("active license", licenses.size());
    }

    if (userProfile.hasAccount()) {

      // An empty or null full name hides the name line instead of showing blank text.
      if (Strings.isNullOrEmpty(fullName)) {
        nameLabel.setVisible(false);
        ((GridData) nameLabel.getLayoutData()).exclude = true;
      } else {
        nameLabel.setText(fullName);
        nameLabel.setVisible(true);
        ((GridData) nameLabel.getLayoutData()).exclude = false;
      }
      subtitleLabel.setVisible(true);
      ((GridData) subtitleLabel.getLayoutData()).exclude = false;

      // Shorten the e-mail with an ellipsis until it fits the available width
      SwtUtils.runOnLayout(subtitleLabel, () -> {
        Point parentSize = subtitleLabel.getParent()
                .getSize();

        // The GC measures text in the label's font and is disposed after the loop, since it holds
        // a native resource.
        GC gc = new GC(subtitleLabel);
        String copy = email;
        boolean found = false;
        // Drops one trailing character per pass while the text plus ellipsis is wider than the
        // parent minus 5 pixels; e.g. with a 100-pixel parent, characters are chopped until the
        // measured width is at most 95. A width of 0 skips the loop, an e-mail that already fits
        // is never cut, and a fully chopped e-mail becomes just the ellipsis.
        while (parentSize.x > 0 && !StringUtils.isEmpty(copy)
                && gc.textExtent(copy + "...").x > parentSize.x - 5) {
          copy = StringUtils.chop(copy);
          found = true;
        }
        gc.dispose();

        // Only a cut e-mail gets the ellipsis and a tooltip with the full address; otherwise the
        // tooltip is cleared so an earlier one does not linger.
        if (found) {
          copy += "...";
          subtitleLabel.setToolTipText(email);
        } else {
          subtitleLabel.setToolTipText("");
        }

        subtitleLabel.setText(copy);
      });
    } else {
      // No user account available: show a generic name and hide the e-mail line
      nameLabel.setText("Datavale User");
      nameLabel.setVisible(true);
      ((GridData) nameLabel.getLayoutData()).exclude = false;
      subtitleLabel.setVisible(false);
      ((GridData) subtitleLabel.getLayoutData()).exclude = true;
    }
    licenseLabel.setText(licenseText);

    // Layout is requested so changed exclude flags and texts resize the header.
    nameLabel.requestLayout();
    subtitleLabel.requestLayout();
    
  }

  public void setColors(Color background, Color foreground) {

    // Pops from the head and appends children to the tail, so the whole subtree under the header
    // is recolored breadth-first.
    Deque controlsStack = new ArrayDeque<>();
    controlsStack.add(container);

    while (!controlsStack.isEmpty()) {
      Control control = (Control) controlsStack.pop();
      control.setBackground(background);
      control.setForeground(foreground);
      if (control instanceof Composite) {
        controlsStack.addAll(Arrays.asList(
                ((Composite) control)
                        .getChildren()));
      }
    }
  }

  /**
   * Assumes the header's layout data is GridData, as set in createHeader; exclude removes a hidden
   * header from the parent's layout.
   */
  public void setVisible(boolean visible) {
    container.setVisible(visible);
    ((GridData) container.getLayoutData()).exclude = !visible;
  }

}
