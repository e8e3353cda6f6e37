/*
 * On selection, runs the MIGRATION_TO_SQL task on the active target through the AppWindow of the
 * owning MainMenuBuilder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;

class MigrationToSqlListener extends SelectionAdapter {
    final MainMenuBuilder menuOwner;

    MigrationToSqlListener(MainMenuBuilder owner) {
        this.menuOwner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        menuOwner.appWindow.runOperationOnActive(TaskType.MIGRATION_TO_SQL);
    }
}
