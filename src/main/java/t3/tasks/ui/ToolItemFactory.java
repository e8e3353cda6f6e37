package t3.tasks.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Toggle items of the schedule dialog's day pickers, each on a tool bar of its own.
 */
final class ToolItemFactory {

    private ToolItemFactory() {
    }

    /** A toggle item; onPress runs after each press. */
    static ToolItem createItem(Composite parent, String label, boolean selected, Runnable onPress) {
        // Each item gets a new flat tool bar of its own, so every item is a separate control of
        // the parent.
        ToolBar bar = new ToolBar(parent, SWT.FLAT);
        // A check item flips its own selection on each press, before the listener runs.
        ToolItem item = new ToolItem(bar, SWT.CHECK);
        item.setText(label);
        item.setSelection(selected);
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With a null onPress the item is a plain toggle.
                if (onPress != null) {
                    onPress.run();
                }
            }
        });
        return item;
    }

    static ToolItem create(Composite parent, String label, boolean selected, Runnable onPress) {
        return createItem(parent, label, selected, onPress);
    }
}
