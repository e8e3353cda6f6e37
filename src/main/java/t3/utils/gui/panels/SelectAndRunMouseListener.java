/*
 * On mouse down, sets the owner's button selected before running the action, the same steps as
 * SelectAndRunListener.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class SelectAndRunMouseListener extends MouseAdapter {

    final SelectableItem owner;
    
    final Runnable action;

    SelectAndRunMouseListener(SelectableItem owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        owner.button.setSelection(true);
        action.run();
    }
}
