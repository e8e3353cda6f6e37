package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;
import t3.utils.logging.TelemetryReporter;
import t3.utils.toolbar.ToolbarIdentifier;

class SqlToMongoToolbarListener extends SelectionAdapter {

    final ToolbarWindow window;

    SqlToMongoToolbarListener(ToolbarWindow window) {
        this.window = window;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // Hides the toolbar tooltip first, logs the click under the SQL-to-Mongo toolbar id, then
        // starts the migration on the active window.
        GlobalToolBar.hideTooltip();
        TelemetryReporter.INSTANCE.logClickOnToolbarIcon(ToolbarIdentifier.SQLTOMONGO.getId());
        GlobalToolBar.appWindow.runOperationOnActive(TaskType.MIGRATION_FROM_SQL);
    }
}
