package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Forwards mouse-down events to the target so it refreshes its index names.
 */
class MouseDownForwarder extends MouseAdapter {

    final IndexHintComposite2 target;

    MouseDownForwarder(IndexHintComposite2 target) {
        this.target = target;
    }

    /**
     * Any mouse button pressed on the attached control refreshes the index names.
     */
    @Override
    public void mouseDown(MouseEvent e) {
        target.refreshIndexNames();
    }
}
