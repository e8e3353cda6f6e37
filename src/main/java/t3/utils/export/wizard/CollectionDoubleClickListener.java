/*
 * Runs the collection page's primary action when the user double-clicks the control this listener
 * is attached to.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class CollectionDoubleClickListener extends MouseAdapter {

    final CollectionPage page;

    CollectionDoubleClickListener(CollectionPage p) {
        page = p;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        page.runPrimaryAction();
    }

}
