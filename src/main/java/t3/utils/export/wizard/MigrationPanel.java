/*
 * Edits and runs a migration between a SQL database and a MongoDB database in one direction, fixed
 * when the tab is built: tables become collections when fromSql is true, and collections become
 * tables otherwise. The form holds the two connections, the MongoDB database and a list of names.
 * names() parses that list and feeds the unit count, validation, the saved spec and the run. setup
 * and loadItem fill the form, while spec and toItem turn it back into a MigrationSpec. start takes
 * its inputs on the UI thread, then migrates name by name on a background thread and hands
 * failures and the document total to finished.
 */
package t3.utils.export.wizard;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import app.veltavio.MetadataUtils;
import app.veltavio.MongoToSqlMigration;
import app.veltavio.SqlToMongoMigration;
import app.veltavio.TableName;
import t3.model.DataItem;
import t3.model.MigrationFromSqlItem;
import t3.model.MigrationSpec;
import t3.model.MigrationToSqlItem;
import t3.tasks.ui.TaskType;
import t3.utils.export.run.Connections;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;
import t3.veltavio.metadata.MetadataReader;
import t3.veltavio.metadata.TableMetadata;
import t3.veltavio.model.SqlConnection;

/**
 * A SQL migration tab: tables of a SQL database into collections of a MongoDB database (from SQL),
 * or collections into tables (to SQL).
 */
public class MigrationPanel extends TransferEditor {

    /**
     * Fixes the direction for the tab's whole life: the task type, the labels, the source of the
     * list button and which migration start calls.
     */
    private final boolean fromSql;
    private ConnectionCombo sqlConnection;
    private ConnectionCombo mongoConnection;
    private Text databaseText;
    private Text namesText;

    /**
     * build calls createForm, which reads fromSql, so the field must be assigned before build
     * runs.
     */
    protected MigrationPanel(DTabFolder info, TabItem tab, boolean fromSql) {
        super(info, tab, fromSql ? TaskType.MIGRATION_FROM_SQL : TaskType.MIGRATION_TO_SQL);
        this.fromSql = fromSql;
        build(null);
    }

    /** Sets the connections, database and the tables or collections to migrate (each may be null). */
    public void setup(UUID sql, UUID mongo, String database, List<String> names) {
        sqlConnection.select(sql);
        mongoConnection.select(mongo);
        // A null database or null names become empty text; names are joined one per line, which
        // names() splits back.
        databaseText.setText(database == null ? "" : database);
        namesText.setText(names == null ? "" : String.join("\n", names));
    }

    @Override
    protected void createForm(Composite form) {
        // Three columns: each label takes one, and the combos and database text span the other
        // two; in the names row the list fills the middle column and the list button sits in the
        // third.
        form.setLayout(new GridLayout(3, false));
        label(form, "SQL connection:");
        sqlConnection = new ConnectionCombo(form, true);
        sqlConnection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        label(form, "MongoDB connection:");
        mongoConnection = new ConnectionCombo(form, false);
        mongoConnection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        label(form, "MongoDB database:");
        databaseText = text(form, 2);
        label(form, fromSql ? "Tables:" : "Collections:").setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        namesText = new Text(form, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        namesText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        namesText.addModifyListener(e -> markDirty());
        Button list = new Button(form, SWT.PUSH);
        list.setText(fromSql ? "All tables" : "All collections");
        list.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        list.addListener(SWT.Selection, e -> listAll());
    }

    /**
     * Replaces the names text with every table of the SQL connection's current catalog, or with
     * every collection of the typed MongoDB database except those starting with "system.". Any
     * exception, including no SQL connection chosen, is shown in a dialog and leaves the text as
     * it was.
     */
    private void listAll() {
        try {
            List<String> names = new ArrayList<>();
            if (fromSql) {
                SqlConnection sql = sqlConnection();
                // The JDBC connection is opened only for the listing and is closed by
                // try-with-resources.
                try (Connection connection = sql.open()) {
                    for (TableMetadata table : MetadataUtils.getTables(new MetadataReader(connection), connection.getCatalog())) {
                        // Only on PostgreSQL with a schema is the name qualified; schema public
                        // and table orders give "public.orders", which start later splits at the
                        // last dot.
                        names.add(table.getSchema() != null && sql.getSqlFormat().isPostgreSQL() ? table.getSchema() + "." + table.getName()
                                : table.getName());
                    }
                }
            } else {
                MongoServerConnection mongo = Connections.open(mongoConnection.getSelectedId());
                mongo.getDatabase(databaseText.getText().trim()).listCollectionNames().into(names);
                names.removeIf(n -> n.startsWith("system."));
            }
            namesText.setText(String.join("\n", names));
        } catch (Exception ex) {
            MessageDialogs.showThrowableError(getShell(), type.getDescription(), "The list could not be read.", ex);
        }
    }

    /**
     * Looks the chosen SQL connection up by id and throws when none is found, so listAll and start
     * report it through their own error handling.
     */
    private SqlConnection sqlConnection() {
        SqlConnection connection = (SqlConnection) app.utils.connman.SqlConnectionManager.getInstance().findById(sqlConnection.getSelectedId());
        if (connection == null) {
            throw new IllegalStateException("Choose the SQL connection.");
        }
        return connection;
    }

    /**
     * Splits on newlines or commas, trims, and drops blanks; " a, b\n\nc " gives [a, b, c].
     * Duplicates are kept, and the list is unmodifiable.
     */
    private List<String> names() {
        return Arrays.stream(namesText.getText().split("[\\n,]")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    @Override
    protected int unitCount() {
        return names().size();
    }

    /**
     * Collects every missing piece at once, and an empty list means the run may start; a blank
     * database counts as missing even when a MongoDB connection is chosen.
     */
    @Override
    protected List<String> validateForRun() {
        List<String> errors = new ArrayList<>();
        if (sqlConnection.getSelectedId() == null) {
            errors.add("Choose the SQL connection.");
        }
        if (mongoConnection.getSelectedId() == null || databaseText.getText().isBlank()) {
            errors.add("Choose the MongoDB connection and database.");
        }
        if (names().isEmpty()) {
            errors.add(fromSql ? "Name at least one table." : "Name at least one collection.");
        }
        return errors;
    }

    private MigrationSpec spec() {
        // A fresh snapshot of the form each call, with the database trimmed as listAll trims it.
        return new MigrationSpec(sqlConnection.getSelectedId(), mongoConnection.getSelectedId(), databaseText.getText().trim(), names());
    }

    @Override
    protected DataItem toItem(String name) {
        // Both item kinds carry the same spec; loadItem tells them apart again by their type.
        return fromSql ? new MigrationFromSqlItem(name, spec()) : new MigrationToSqlItem(name, spec());
    }

    @Override
    public void loadItem(DataItem item) {
        // Anything that is not a MigrationFromSqlItem is cast to MigrationToSqlItem.
        MigrationSpec spec = item instanceof MigrationFromSqlItem f ? f.getJob() : ((MigrationToSqlItem) item).getJob();
        setup(spec.getSqlConnectionId(), spec.getMongoConnectionId(), spec.getMongoDatabase(), spec.getNames());
        // Must follow setup: setting the texts fires their modify listeners and marks the tab
        // dirty, and loaded clears that again.
        loaded(item);
    }

    @Override
    protected Running start(OperationListener listener) {
        MigrationSpec spec = spec();
        // The SQL connection is read from its combo here, on the UI thread, before the run starts.
        SqlConnection settings = sqlConnection();
        // A one-element array lets the returned Running raise a flag that the loop reads. It is
        // checked only between names, so a stop takes effect once the current table or collection
        // is done, and it adds "Stopped".
        boolean[] stop = new boolean[1];
        new BackgroundTask(() -> {
            List<String> failures = new ArrayList<>();
            long total = 0;
            // A single SQL connection serves every name and is closed when the loop ends or fails.
            try (Connection sql = settings.open()) {
                MongoServerConnection mongo = Connections.open(spec.getMongoConnectionId());
                for (String name : spec.getNames()) {
                    if (stop[0]) {
                        failures.add("Stopped");
                        break;
                    }
                    listener.onMessage("Migrating " + name);
                    // A RuntimeException for one name is recorded as "name: message" and the loop
                    // goes on. Failures opening either connection end the run with a single
                    // message.
                    try {
                        if (fromSql) {
                            int dot = name.lastIndexOf('.');
                            // Splits at the last dot: "public.orders" gives schema public and
                            // table orders, "a.b.c" gives schema "a.b" and table c. The collection
                            // takes only the table part's name.
                            TableName table = dot < 0 ? new TableName(null, null, name) : new TableName(null, name.substring(0, dot), name.substring(dot + 1));
                            total += SqlToMongoMigration.migrateTable(sql, settings.getSqlFormat(), table,
                                    mongo.getDatabase(spec.getMongoDatabase()).getCollection(table.getName()), null);
                        } else {
                            total += MongoToSqlMigration.migrateCollection(mongo.getDatabase(spec.getMongoDatabase()).getCollection(name),
                                    new Document(), sql, settings.getSqlFormat(), name, null);
                        }
                    } catch (RuntimeException e) {
                        failures.add(name + ": " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                failures.add(e.getMessage());
            }
            // Reached once per run on the background thread, with the summed count from every
            // migration that returned.
            finished(failures, total);
        }, "migration").start();
        // Cancelling only raises the flag; runTask keeps this Running so the toolbar's Stop can
        // call it.
        return () -> stop[0] = true;
    }
}
