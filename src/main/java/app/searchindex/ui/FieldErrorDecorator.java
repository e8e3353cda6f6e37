package app.searchindex.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.SwtUtils;

/// Owns one control's error tooltip and invalid-background highlight, swapping
/// them for the default state as the user corrects the field.
///
/// Surfaces the error only once the control was touched (modified or left) or
/// when `#showMessage` forces it.
///
final class FieldErrorDecorator {

  private final Control control;

  /// The tooltip the control carries when it holds no error.
  private final String defaultToolTip;

  /// The error message currently requested by `#showMessage`, or `null`
  /// when the control is valid.
  private String message;

  /// Whether the user has edited or left the control, which lets a set
  /// `message` surface.
  private boolean touched;

  /// Whether the message was forced to surface regardless of `touched`.
  private boolean forced;

  /// The background the control held before it turned invalid, restored once
  /// the error clears.
  private Color savedBackground;


  private FieldErrorDecorator(Control control) {
    this.control = control;
    // Captured once here; a later change of the tooltip by another owner is overwritten when the
    // error clears.
    this.defaultToolTip = control.getToolTipText();

    // Both an edit and leaving the field count as a touch; a touch is never undone.
    control.addListener(SWT.Modify, _ -> markTouched());

    control.addListener(SWT.FocusOut, _ -> markTouched());
  }


  /// Starts decorating `control`, capturing its default tooltip so the
  /// decorator can restore it once the error clears.
  ///
  /// @param control the widget that receives the error styling
  ///
  static FieldErrorDecorator forControl(Control control) {
    return new FieldErrorDecorator(control);
  }


  /// Sets the control's error state to `message`, or clears it when
  /// `null`.
  ///
  /// The message is rendered only once the control was touched, unless
  /// `forced` is `true`.
  ///
  /// @param message the validation message to surface, or `null` when the
  ///                control is valid
  /// @param forced `true` to surface the message even if the control was
  ///               never touched, `false` to surface it only once touched
  ///
  void showMessage(String message, boolean forced) {
    this.message = message;
    // The forced flag is replaced on every call, so a later call with false stops forcing, and the
    // error then shows only if the control was touched.
    this.forced = forced;

    refresh();
  }


  /// Records that the user modified or left the control, so any error message
  /// now surfaces.
  ///
  private void markTouched() {
    touched = true;

    refresh();
  }


  /// Repaints the control's error state to match `#shouldShowError`, applying
  /// the error styling or restoring the default.
  ///
  private void refresh() {
    // Listeners and late showMessage calls can arrive after the control is disposed.
    if (SwtUtils.isDisposed(control)) {
      return;
    }

    if (shouldShowError()) {
      applyErrorStyle();
      control.setToolTipText(message);
    } else {
      restoreBackground();
      control.setToolTipText(defaultToolTip);
    }
  }


  /// Paints the control's background as invalid, remembering the original so
  /// `#restoreBackground()` can undo it.
  ///
  private void applyErrorStyle() {
    // Saved only on the first switch to invalid, so repeated errors don't record the invalid color
    // as the original.
    if (savedBackground == null) {
      savedBackground = control.getBackground();
    }

    control.setBackground(SearchIndexColors.invalidBackground());
  }


  /// Undoes `#applyErrorStyle()`, putting back the background the control
  /// held before it turned invalid.
  ///
  private void restoreBackground() {
    if (savedBackground != null) {
      control.setBackground(savedBackground);
      // Clearing it lets the next error save the background again, which may have changed
      // meanwhile.
      savedBackground = null;
    }
  }


  /// Tells whether the error should currently render, which requires the
  /// field to carry a message and either to have been touched or to have been
  /// forced by a `showMessage(String, boolean)` call with `forced`
  /// `true`.
  ///
  /// @return `true` when the tooltip and background of the control should
  ///         show the error state
  ///
  private boolean shouldShowError() {
    // A null message always clears the error, whether or not the control was touched or forced.
    if (message == null) {
      return false;
    }

    return touched || forced;
  }
}
