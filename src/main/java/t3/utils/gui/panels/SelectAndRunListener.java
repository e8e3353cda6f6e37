/*
 * On mouse down, selects the owner's button and then runs the given action, so the action already
 * sees the button selected.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class SelectAndRunListener extends MouseAdapter {

    final SelectableItem owner;
    
    final Runnable action;

    SelectAndRunListener(SelectableItem owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        owner.button.setSelection(true);
        action.run();
    }
}
