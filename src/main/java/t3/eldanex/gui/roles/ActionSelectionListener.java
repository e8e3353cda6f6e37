/*
 * Forwards any selection event to performAction on the tab of the RoleActionHolder given at
 * construction. The event itself is ignored.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener
        extends SelectionAdapter {

    final RoleActionHolder owner;

    ActionSelectionListener(
            RoleActionHolder holder) {
        super();
        this.owner = holder;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.owner.tab
                .performAction();
    }
}
