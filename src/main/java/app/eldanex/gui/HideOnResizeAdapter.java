/*
 * Resize listener on the owning QuickStartPanel: every resize, however small, hides its browser,
 * and nothing here shows it again.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Hides the browser when the control is resized.
 */
class HideOnResizeAdapter extends ControlAdapter {
    final QuickStartPanel owner;

    HideOnResizeAdapter(QuickStartPanel owner) {
        this.owner = owner;
    }

    @Override
    public void controlResized(ControlEvent e) {
        owner.browser.setVisible(false);
    }
}
