package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Makes the owner's browser visible when the control is resized.
 */
class VisibilityOnResizeListener extends ControlAdapter {
  final QuickStartPanel owner;

  VisibilityOnResizeListener(QuickStartPanel owner) {
    this.owner = owner;
  }

  public void controlResized(ControlEvent e) {
    // The browser is shown on every resize event, not only on the first.
    owner.browser.setVisible(true);
  }
}
