package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/// Small `GridLayout`/`GridData` builders and scroll helpers shared by the
/// search index forms.
///
final class LayoutHelpers {

  private LayoutHelpers() {}


  /// Horizontal gap between the columns of a form section.
  static final int SECTION_GAP = 10;

  /// Vertical gap between rows inside a section.
  private static final int ROW_GAP = 8;

  /// Fixed width of a label column, so captions line up across rows.
  private static final int LABEL_WIDTH = 120;


  /// Builds the `GridData` for a form caption, with the fixed `#LABEL_WIDTH`
  /// applied so the column aligns across rows.
  static GridData labelGridData(int verticalAlignment) {
    return GridDataBuilder.swtDefaults()
        .align(SWT.BEGINNING, verticalAlignment)
        .hint(LABEL_WIDTH, SWT.DEFAULT)
        .build();
  }


  /// Wraps a required-field caption and its error-colored asterisk in a
  /// composite.
  ///
  /// @param parent the parent form
  /// @param text the caption text
  ///
  /// @return the two-child caption composite
  ///
  static Composite createRequiredLabel(Composite parent, String text) {
    final var composite = new Composite(parent, SWT.NONE);
    composite.setLayout(GridLayoutBuilder.create()
                            .columns(2)
                            .spacing(2, 0)
                            .build());

    new Label(composite, SWT.NONE).setText(text);

    final var asterisk = new Label(composite, SWT.NONE);
    asterisk.setText("*");
    asterisk.setForeground(SearchIndexColors.errorColor());

    return composite;
  }


  /// Builds a two-column form section: the left column holds captions and the
  /// right holds controls.
  ///
  /// @param parent the parent composite
  ///
  /// @return the new grid-layout section
  ///
  static Composite createFormSection(Composite parent) {
    final var section = new Composite(parent, SWT.NONE);
    section.setLayout(GridLayoutBuilder.create()
                           .columns(2)
                           .spacing(SECTION_GAP, ROW_GAP)
                           .build());
    section.setLayoutData(GridDataBuilder.fillDefaults()
                              .grab(true, false)
                              .build());

    return section;
  }


  /// Builds a vertically scrolling viewport that expands its content on both
  /// axes and recomputes the content's minimum height on every resize.
  ///
  /// @param parent the parent composite
  ///
  /// @return the new, empty scroll viewport; the caller sets its content
  ///
  static ScrolledComposite createScrollable(Composite parent) {
    final var scroller = new ScrolledComposite(parent, SWT.V_SCROLL);
    scroller.setExpandHorizontal(true);
    scroller.setExpandVertical(true);

    // The content height depends on the width, so it is measured again on every resize.
    scroller.addListener(SWT.Resize, _ -> relayoutScroll(scroller));

    return scroller;
  }


  /// Finds the scroll viewport enclosing `control` and recomputes its minimum
  /// height from the content. No-op when there is no such viewport or it is
  /// disposed.
  ///
  /// @param control a widget anywhere inside a viewport (used to locate it)
  ///
  static void relayoutScroll(Control control) {
    Control current = control;

    // Walks up from control itself, so a viewport passed in directly is found right away.
    while (current != null && !(current instanceof ScrolledComposite)) {
      current = current.getParent();
    }

    if (current instanceof ScrolledComposite scroller) {
      if (!SwtUtils.isDisposed(scroller)) {
        updateMinHeight(scroller);
      }
    }
  }


  /// Recomputes the viewport's minimum height from the content's height at its
  /// current width.
  ///
  private static void updateMinHeight(ScrolledComposite scroller) {
    final var content = scroller.getContent();

    // Also covers a viewport whose content has not been set yet.
    if (SwtUtils.isDisposed(content)) {
      return;
    }

    // Laid out first so the measurement below reflects current children.
    scroller.layout(true, true);

    // Measure the content at the viewport's current client width.
    final var clientWidth = scroller.getClientArea().width;
    // With a fixed width, wrapping text reports its real height; the vertical scroll bar appears
    // once that height exceeds the viewport.
    final var hint = content.computeSize(clientWidth, SWT.DEFAULT, true);

    // Only the minimum height is set, since expandHorizontal already fits the width.
    scroller.setMinHeight(hint.y);
  }
}
