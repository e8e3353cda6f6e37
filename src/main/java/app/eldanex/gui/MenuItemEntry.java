/*
 * Describes one menu item by label, enabled flag, accelerator and action, and adds it to a menu
 * when populate is called; selection goes through a RunEntryActionListener bound to this entry.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class MenuItemEntry implements MenuPopulator {
    private final String label;
    private final boolean enabled;
    private final int accelerator;
    final Runnable action;

    public MenuItemEntry(String label, boolean enabled, int accelerator, Runnable action) {
        this.label = label;
        this.enabled = enabled;
        this.accelerator = accelerator;
        this.action = action;
    }

    @Override
    public void populate(Menu menu) {
        MenuItem item = new t3.utils.gui.ActionMenuItem(menu, SWT.NONE);
        item.setText(label);
        item.setEnabled(enabled);
        // An accelerator of 0 means none, so setAccelerator is skipped.
        if (accelerator != 0) item.setAccelerator(accelerator);
        item.addSelectionListener(new RunEntryActionListener(this));
    }
}
