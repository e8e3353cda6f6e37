package app.searchindex.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/// A bordered section with an optional header (icon, title, description) above
/// its body, and a right-hand slot in the header for action buttons.
///
/// The header is drawn only when the presentation has one. An expand/collapse
/// toggle can be added to the header's action slot through
/// `#addToggleButton`; collapsing hides the body and excludes it from the
/// layout.
///
final class CollapsibleSection extends Composite {

  /// Outer padding around the whole section.
  private static final int OUTER_MARGIN = 16;

  /// Vertical gap between the header and the body, and between body rows.
  private static final int HEADER_GAP = 12;

  /// Horizontal gap between the section icon and the title.
  private static final int CONTENT_INDENT = 8;

  /// The body container.
  private final Composite body;

  /// The header's right-hand action slot, or `null` when the section has no
  /// header.
  private Composite actionArea;

  /// The expand/collapse toggle, or `null` when the section does not collapse.
  private Button toggleButton;

  /// Whether the body is currently expanded.
  private boolean expanded = true;

  /// Invoked whenever the section is collapsed or expanded.
  private Runnable toggleListener = () -> {};


  /// Builds the section, drawing the header only when the presentation has one.
  CollapsibleSection(Composite parent, IndexTabSection presentation) {
    // The section is laid out as a single column: header band first, body below.
    super(parent, SWT.BORDER);
    setLayout(GridLayoutBuilder.create()
                   .margins(OUTER_MARGIN, OUTER_MARGIN)
                   .spacing(0, HEADER_GAP)
                   .build());

    if (presentation.hasHeader()) {
      buildHeader(presentation);
    }

    // The body is created after the header so it sits below it in the column.
    body = new Composite(this, SWT.NONE);
    body.setLayout(GridLayoutBuilder.create().spacing(0, HEADER_GAP).build());
    body.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).build());
  }


  /// Yields the container a concrete section builds its content into.
  Composite getBody() {
    return body;
  }


  /// Yields the width taken by the section icon and the gap after it, or 0 when
  /// the section has no icon.
  static int iconIndent(IndexTabSection presentation) {
    final var icon = presentation.getIcon();

    // The icon width is scaled the same way as the other measurements, so an indent computed here
    // matches the header's icon column, for example to line up content under the title.
    return icon == null
           ? 0
           : SwtUtils.scale(IconRegistry.getImage(icon).getBounds().width) + CONTENT_INDENT;
  }


  /// Yields the right-hand slot of the header, which the section fills with
  /// action buttons.
  ///
  /// Only valid for a section built with a header.
  Composite getActionArea() {
    return actionArea;
  }


  /// Adds the expand/collapse toggle button to the action slot and enables
  /// collapsing.
  ///
  /// Only valid for a section built with a header.
  void addToggleButton(boolean initiallyExpanded) {
    // Throws a NullPointerException when the section has no header, because actionArea is then
    // null.
    toggleButton = new Button(actionArea, SWT.PUSH | SWT.FLAT);
    toggleButton.addListener(SWT.Selection, _ -> setExpanded(!expanded));

    // Applies the icon, tooltip, layout and listener at once, so the listener runs during setup as
    // well.
    setExpanded(initiallyExpanded);
  }


  /// Tells whether the body is currently expanded.
  boolean isExpanded() {
    return expanded;
  }


  /// Expands a collapsed body. No-op when the section has no toggle button or is
  /// already expanded.
  void expand() {
    // Without the toggle check, setExpanded would dereference a null button.
    if (toggleButton == null || expanded) {
      return;
    }

    setExpanded(true);
  }


  /// Registers the listener notified whenever the section is collapsed or
  /// expanded.
  ///
  /// @param listener invoked after the expanded state changes
  ///
  void setToggleListener(Runnable listener) {
    this.toggleListener = listener;
  }


  private void setExpanded(boolean expanded) {
    // The field is set first because the icon, tooltip and layout below all read it.
    this.expanded = expanded;
    toggleButton.setImage(IconRegistry.getImage(this.expanded
                                                ? IconKey.ExpandDown
                                                : IconKey.ExpandRight));
    toggleButton.setToolTipText(this.expanded ? "Collapse" : "Expand");
    // While collapsed the body is both hidden and excluded from the layout, so
    // the section carries no empty space.
    body.setVisible(this.expanded);
    body.setLayoutData(GridDataBuilder.fillDefaults()
                           .grab(true, true)
                           .exclude(!this.expanded)
                           .build());
    // The section's height changed, so the enclosing scroll area is resized.
    LayoutHelpers.relayoutScroll(this);
    // The listener runs after the relayout, so it sees the new sizes.
    toggleListener.run();
  }


  private void buildHeader(IndexTabSection presentation) {
    final var icon = presentation.getIcon();

    // The title block on the left, the action slot on the right.
    final var band = new Composite(this, SWT.NONE);
    band.setLayout(GridLayoutBuilder.create()
                        .columns(2)
                        .build());
    band.setLayoutData(GridDataBuilder.fillDefaults()
                            .grab(true, false)
                            .build());

    // The section icon beside the title, with the description on the row below.
    final var header = new Composite(band, SWT.NONE);
    // One column without an icon, so the title and description stack directly; with an icon, two
    // columns.
    header.setLayout(GridLayoutBuilder.create()
                          .columns(icon == null
                                   ? 1
                                   : 2)
                          .spacing(CONTENT_INDENT, 2)
                          .build());
    header.setLayoutData(GridDataBuilder.fillDefaults()
                             .grab(true, false)
                             .align(SWT.FILL, SWT.CENTER)
                             .build());

    if (icon != null) {
      final var iconLabel = new Label(header, SWT.NONE);
      iconLabel.setImage(IconRegistry.getImage(icon));
      iconLabel.setLayoutData(GridDataBuilder.swtDefaults()
                                  .align(SWT.BEGINNING, SWT.CENTER)
                                  .build());
    }

    final var title = new Label(header, SWT.NONE);
    title.setText(presentation.getTitle());
    title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

    if (presentation.getDescription() != null) {
      // The flag tells addDescription whether to put a filler label in the icon column.
      addDescription(header, presentation.getDescription(), (icon != null));
    }

    // The action slot, aligned to the end of the band.
    actionArea = new Composite(band, SWT.NONE);
    actionArea.setLayout(GridLayoutBuilder.create().build());
    actionArea.setLayoutData(GridDataBuilder.fillDefaults()
                                 .align(SWT.END, SWT.CENTER)
                                 .build());
  }


  /// Adds the section's short description below the title. With `withIcon` an
  /// empty label fills the icon column, so the description lines up under the
  /// title.
  private void addDescription(Composite parent, String description, boolean withIcon) {
    if (withIcon) {
      // This filler takes the icon column, so the description lands in the second column under the
      // title.
      new Label(parent, SWT.NONE);
    }

    final var text = new Label(parent, SWT.NONE);
    text.setText(description);
    text.setForeground(SearchIndexColors.secondaryTextColor());
  }
}
