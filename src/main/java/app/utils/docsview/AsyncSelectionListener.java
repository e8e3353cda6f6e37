/*
 * Runs the stored ItemAction when a widget is selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;

class AsyncSelectionListener extends SelectionAdapter {
    final ItemAction kind;

    AsyncSelectionListener(ItemAction kind) {
        this.kind = kind;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // asyncExec queues the action on the UI thread, so it runs after this selection event has
        // been handled.
        Display.getCurrent().asyncExec(() -> {
            kind.execute();
        });
    }
}
