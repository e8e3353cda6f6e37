package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * Shows the stats tooltip of the tree item the pointer rests on.
 */
class HoverTrackListener extends MouseTrackAdapter {

    final TreeStatsTooltip owner;

    HoverTrackListener(TreeStatsTooltip owner) {
        this.owner = owner;
    }

    @Override
    public void mouseHover(MouseEvent e) {
        // All hover handling, including which item is under the pointer, is left to the owner.
        owner.handleHover(e);
    }
}
