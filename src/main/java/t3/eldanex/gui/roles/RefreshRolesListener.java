/*
 * Handles a selection event in two steps. It first brings the tab's window back up through reopen,
 * then reloads the role list through refresh.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshRolesListener
        extends SelectionAdapter {

    final RolesTab target;

    RefreshRolesListener(final RolesTab panel) {
        super();
        this.target = panel;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.target.reopen();
        this.target.refresh();
    }
}
