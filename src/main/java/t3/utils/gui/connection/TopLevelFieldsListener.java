/*
 * Handles the top-level item of the pop-up that AddAllListener builds by calling addAllDiscovered
 * on that listener's dialog.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TopLevelFieldsListener extends SelectionAdapter {
    final AddAllListener menuOwner;

    TopLevelFieldsListener(AddAllListener menuOwner) {
        this.menuOwner = menuOwner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        menuOwner.dialog.addAllDiscovered();
    }
}
