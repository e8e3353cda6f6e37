/*
 * Shows a tooltip popup with the owner row's hover text while the mouse is over a control,
 * creating the popup on enter and disposing of it on exit.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;

import t3.utils.gui.TooltipPopup;

/**
 * Mouse tracking adapter that shows a hover popup while the
 * mouse is over a control.
 */
class HoverTracker extends MouseTrackAdapter {

    final SourceTargetRow owner;
    final Control hoverControl;
    final int hoverOffset;
    private TooltipPopup hoverPopup;

    HoverTracker(
            final SourceTargetRow owner,
            final Control hoverControl,
            final int hoverOffset) {
        super();
        this.owner = owner;
        this.hoverControl = hoverControl;
        this.hoverOffset = hoverOffset;
    }

    @Override
    public void mouseEnter(final MouseEvent event) {
        // A fresh popup is built on each enter, so the text is read from the owner at that moment.
        hoverPopup = new TooltipPopup(hoverControl, hoverOffset);
        hoverPopup.setText(owner.hoverText);
    }

    @Override
    public void mouseExit(final MouseEvent event) {
        // The null check covers an exit with no earlier enter; a popup that is not shown is left
        // alone.
        if (null != hoverPopup && hoverPopup.isShown()) {
            hoverPopup.dispose();
        }
    }
}
