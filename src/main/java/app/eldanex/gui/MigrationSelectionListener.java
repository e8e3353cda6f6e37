/*
 * Selection listener that, when its widget is selected, asks the owning menu builder's application
 * window to run the MIGRATION_FROM_SQL task on the active item.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;

class MigrationSelectionListener extends SelectionAdapter {
    final MainMenuBuilder owner;

    MigrationSelectionListener(MainMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        owner.appWindow.runOperationOnActive(TaskType.MIGRATION_FROM_SQL
            );
    }
}
