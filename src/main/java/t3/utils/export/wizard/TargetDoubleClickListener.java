/*
 * Runs the target page's secondary action when the user double-clicks the control this listener is
 * attached to.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class TargetDoubleClickListener extends MouseAdapter {

    final TargetPage page;

    TargetDoubleClickListener(TargetPage p) {
        page = p;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        page.runSecondaryAction();
    }

}
