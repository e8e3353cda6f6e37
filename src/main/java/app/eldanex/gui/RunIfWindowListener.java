/*
 * On selection, asks the owner's app window to open the query profiler and runs the stored action
 * only when that call returns non-null; otherwise the action is skipped.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunIfWindowListener extends SelectionAdapter {
    final Runnable action;
    final MainMenuBuilder owner;

    RunIfWindowListener(MainMenuBuilder owner, Runnable action) {
        super();
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (null != owner.appWindow.openQueryProfiler()) {
            this.action.run();
        }
    }
}
