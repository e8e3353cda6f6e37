/*
 * Creates a tooltip popup for a control from the owner's info on each mouse enter, and disposes it
 * on exit if it is showing.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;

import t3.utils.gui.TooltipPopup;

class HoverTooltipListener extends MouseTrackAdapter
{
    final Control control;
    private TooltipPopup tooltip;

    final DatabaseInfoBar owner;

    HoverTooltipListener(DatabaseInfoBar owner, Control control)
    {
        this.owner = owner;
        this.control = control;
    }

    public void mouseEnter(MouseEvent e)
    {
        tooltip = new TooltipPopup(control, owner.info);
    }

    public void mouseExit(MouseEvent e)
    {
        // The null check covers an exit that arrives before any enter has created a popup.
        if (tooltip != null && tooltip.isShown())
        {
            tooltip.dispose();
        }
    }
}
