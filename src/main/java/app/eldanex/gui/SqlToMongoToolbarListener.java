/*
 * Handles a click on the SQL-to-Mongo toolbar button: it hides the toolbar tooltip, reports the
 * click with the tool's id, then has the application window run the MIGRATION_FROM_SQL task type
 * through runOperationOnActive.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;
import t3.utils.logging.TelemetryReporter;
import app.utils.ToolId;

class SqlToMongoToolbarListener extends SelectionAdapter {

    final SqlMigrationSelectionListener window;

    SqlToMongoToolbarListener(SqlMigrationSelectionListener window) {
        this.window = window;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        GlobalToolBar.hideTooltip();
        TelemetryReporter.INSTANCE.logClickOnToolbarIcon(ToolId.SQLTOMONGO.getId());
        GlobalToolBar.appWindow.runOperationOnActive(TaskType.MIGRATION_FROM_SQL);
    }
}
