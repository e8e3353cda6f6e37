/*
 * A menu selection listener that reaches through the builder's view to its group handler and asks
 * it to copy names.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyNameListener extends SelectionAdapter {
    final MainMenuBuilder view;

    CopyNameListener(MainMenuBuilder tool) {
        this.view = tool;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.view.view.groupHandler.copyNames();
    }
}
