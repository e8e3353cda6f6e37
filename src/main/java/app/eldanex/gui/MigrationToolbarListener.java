/*
 * Starts the MongoDB-to-SQL migration from its toolbar item: on selection it hides the toolbar
 * tooltip, records a telemetry click for that tool, then runs the migration task on the main
 * window's active item.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.tasks.ui.TaskType;
import app.utils.ToolId;
import t3.utils.logging.TelemetryReporter;

/**
 * Item selection listener that starts the MongoToSQL migration.
 */
class MigrationToolbarListener extends SelectionAdapter {

    final SqlMigrationSelectionListener owner;

    MigrationToolbarListener(final SqlMigrationSelectionListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        GlobalToolBar.hideTooltip();
        final ToolId openedPanel = ToolId.MONGOTOSQL;
        TelemetryReporter.INSTANCE.logClickOnToolbarIcon(openedPanel.getId());
        GlobalToolBar.appWindow.runOperationOnActive(TaskType.MIGRATION_TO_SQL);
    }
}
