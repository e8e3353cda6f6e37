/*
 * On mouse-down, makes the owning stage panel active and then asks it to refresh its controls.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class MouseDownHandler extends MouseAdapter {
    final StagePanel owner;

    MouseDownHandler(StagePanel obj) {
        owner = obj;
    }

    @Override
    public void mouseDown(MouseEvent event) {
        owner.activate();
        owner.refreshControls();
    }
}
