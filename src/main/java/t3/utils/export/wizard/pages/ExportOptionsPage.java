/*
 * Holds the export dialog's choice of MongoDB connection and database. createControl builds the
 * two fields, and apply copies their values into plain fields that the getters read, so those
 * still work after the widgets are gone but return null until apply has run.
 */
package t3.utils.export.wizard.pages;

import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import t3.utils.export.wizard.ConnectionCombo;

/**
 * The page of the export dialog: the connection and database to export from.
 */
public class ExportOptionsPage {

    private ConnectionCombo connection;
    private Text database;
    private UUID connectionId;
    private String databaseName;

    public void createControl(Composite parent) {
        Composite area = new Composite(parent, SWT.NONE);
        area.setLayout(new GridLayout(2, false));
        area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(area, SWT.NONE).setText("Connection:");
        connection = new ConnectionCombo(area, false);
        connection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(area, SWT.NONE).setText("Database:");
        database = new Text(area, SWT.BORDER);
        database.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /** Keeps the choices, read after the dialog closes. */
    public void apply() {
        // Must run while the widgets still exist; the database name is trimmed and may be empty.
        connectionId = connection.getSelectedId();
        databaseName = database.getText().trim();
    }

    /** The open connection chosen, or null when it is not connected. */
    public MongoServerConnection getConnection() {
        // Asks the connection manager on each call instead of keeping the connection.
        return connectionId == null ? null : MongoConnectionManager.getInstance().getConnection(connectionId);
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return databaseName;
    }
}
