/*
 * Shows the collection history of one collection in an SWT tab. The top table lists the recorded
 * entries, read through a CollectionFactory over the database's history store. Selecting an entry
 * starts a BulkJob whose per-document stats fill the preview table below it. Restoring reads the
 * ids back out of that preview to feed a RestoreJob. Background results come back to the UI thread
 * through SwtUtils.asyncExec and are dropped once the tab is disposed. Each open tab sits in a
 * shared static list and is registered with RunningHistoryJobs, so its jobs can be cancelled from
 * outside.
 */
package t3.history.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import app.bulk.BulkJob;
import app.bulk.BulkJobBuilder;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentId;
import app.restore.model.IdSet;
import app.restore.runner.RestoreJob;
import app.utils.connman.MongoServerConnection;
import history.HistoryManager;
import t3.compare.row.CompareRowBase;
import t3.core.history.store.local.RunningHistoryJobs;
import t3.datacompare.model.CompareSide;
import t3.history.action.ActionType;
import t3.history.query.factory.CollectionFactory;
import t3.history.query.store.impl.DatabaseStore;
import t3.history.store.dao.HistoryDbDAO;
import t3.history.store.dao.HistoryComparisonDAO;
import t3.history.store.dao.HistoryDiffsDAO;
import t3.history.store.errors.HistoryTabException;
import t3.history.store.model.HistoryEntry;
import t3.restore.source.query.QueryException;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.mongo.MongoConnection;
import t3.utils.state.CompositeBase;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;
import t3.utils.swt.tabs.TabItem;

/**
 * The Collection History tab of a collection: the recorded updates and deletes, what restoring an
 * entry would change (the current and the restored version of each document), and the restore.
 */
public class HistoryTab extends TabContent {

    /**
     * Relaxed mode renders BSON values in the shorter relaxed extended JSON form for the preview
     * cells.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();
    /**
     * Guarded by the HistoryTab class lock: added in the constructor, removed on dispose, copied
     * by getOpenTabs.
     */
    private static final List<HistoryTab> open = new ArrayList<>();

    private final MongoServerConnection connection;
    private final String databaseName;
    private final String collectionName;
    private final CollectionFactory history;
    private final TabItem tab;
    private final Table entries;
    private final Table preview;
    private final Button overwrite;
    private final Label status;
    /**
     * Holds the entries in the same order as the rows of the entries table, so a selection index
     * maps straight to an entry; it is replaced on each successful refresh.
     */
    private List<HistoryEntry> shown = new ArrayList<>();
    /**
     * The latest preview job; a completion from an earlier job is recognised by comparing it with
     * this field, and is then ignored.
     */
    private BulkJob previewJob;
    /**
     * Set on each restore; it is cancelled together with the preview when the tab is disposed or
     * RunningHistoryJobs runs the cancel hook.
     */
    private RestoreJob restoreJob;

    /**
     * Opens the tab in the given tab item; waits up to five seconds while the history cleaner is
     * busy.
     */
    public static HistoryTab openTab(DTabFolder info, TabItem tab, Object mongoApp, MongoServerConnection connection, String database,
            String collection) throws TimeoutException, HistoryTabException {
        // Polls up to 50 times at 100 ms, about five seconds, while the cleaner runs; an interrupt
        // stops the wait early and keeps the interrupt flag set.
        for (int i = 0; i < 50 && HistoryManager.isCleaning(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Checked again after the loop, so both a full wait and an interrupted wait end here if
        // cleaning is still going on.
        if (HistoryManager.isCleaning()) {
            throw new TimeoutException("The Collection History Cleaner is busy");
        }
        CollectionFactory factory;
        try {
            // A QueryException while building the store is reported as there being no history for
            // this collection yet.
            factory = new CollectionFactory(new DatabaseStore(connection, database));
        } catch (QueryException e) {
            throw new HistoryTabException("There is no Collection History for " + database + "." + collection + " yet.", e);
        }
        HistoryTab view = new HistoryTab(info, tab, connection, database, collection, factory);
        tab.setText("History: " + collection);
        tab.setControl(view);
        return view;
    }

    /** The history tabs open now. */
    public static synchronized List<HistoryTab> getOpenTabs() {
        // Returns a copy, so callers can iterate over it while tabs open or close.
        return new ArrayList<>(open);
    }

    /**
     * Package-private; from other packages a tab is opened through openTab. It builds the widgets,
     * registers the tab and loads the entries at once.
     */
    HistoryTab(DTabFolder info, TabItem tab, MongoServerConnection connection, String database, String collection, CollectionFactory history) {
        super(info, SWT.NONE);
        this.connection = connection;
        this.databaseName = database;
        this.collectionName = collection;
        this.history = history;
        this.tab = tab;
        setLayout(new GridLayout(1, false));
        new Label(this, SWT.NONE).setText("Collection History of " + database + "." + collection + " on " + connection.getDisplayName());

        SashForm sash = new SashForm(this, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The entries table sits above the preview on a vertical sash; selecting an entry row
        // rebuilds the preview.
        entries = table(sash, "Time", "Action", "Documents", "Query", "Where");
        preview = table(sash, "_id", "Now", "After restore");
        entries.addListener(SWT.Selection, e -> previewSelected());

        Composite buttons = new Composite(this, SWT.NONE);
        // Five columns: the checkbox, three buttons and the status label, which takes the spare
        // width.
        buttons.setLayout(new GridLayout(5, false));
        overwrite = new Button(buttons, SWT.CHECK);
        overwrite.setText("Overwrite documents that exist again");
        button(buttons, "Restore", this::restoreSelected);
        button(buttons, "Delete entry", this::deleteSelected);
        button(buttons, "Refresh", this::refresh);
        status = new Label(buttons, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Kept in a local variable so that the same Runnable instance is unregistered on dispose.
        Runnable cancel = this::cancelJobs;
        RunningHistoryJobs.register(cancel);
        synchronized (HistoryTab.class) {
            open.add(this);
        }
        // On dispose the cancel hook is removed, running jobs are cancelled and the tab leaves the
        // open list.
        addDisposeListener(e -> {
            RunningHistoryJobs.unregister(cancel);
            cancelJobs();
            synchronized (HistoryTab.class) {
                open.remove(this);
            }
        });
        refresh();
    }

    private static Table table(Composite parent, String... columns) {
        Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        table.setHeaderVisible(true);
        for (String title : columns) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(title);
            // Titles longer than ten characters get a 360-pixel column, the others 180: "After
            // restore" (13 characters) is wide, "_id" is narrow.
            column.setWidth(title.length() > 10 ? 360 : 180);
        }
        return table;
    }

    private static void button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
    }

    public MongoServerConnection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public TabItem getTabItem() {
        return tab;
    }

    private void setStatus(String text) {
        // Also called from background completions, so the update is posted to the UI thread and
        // skipped if the label is gone; the layout call resizes the label to fit the new text.
        SwtUtils.asyncExec(() -> {
            if (!status.isDisposed()) {
                status.setText(text);
                status.getParent().layout();
            }
        });
    }

    /**
     * Only the latest preview job and the latest restore job are held, so only those two can be
     * cancelled.
     */
    private void cancelJobs() {
        if (previewJob != null) {
            previewJob.cancel();
        }
        if (restoreJob != null) {
            restoreJob.cancel();
        }
    }

    /** Reads the entries again. */
    public void refresh() {
        // On a read failure the error is shown, and the tables and shown keep their previous
        // content.
        try {
            shown = history.findEntries(collectionName);
        } catch (QueryException e) {
            MessageDialogs.showThrowableError(getShell(), "Collection History", "The history could not be read.", e);
            return;
        }
        entries.removeAll();
        preview.removeAll();
        for (HistoryEntry entry : shown) {
            TableItem row = new TableItem(entries, SWT.NONE);
            // The time shows with the T between date and time replaced by a space; a null query or
            // description shows as an empty cell.
            row.setText(new String[] { entry.getCreatedAt().toString().replace('T', ' '), entry.getAction().name(),
                    String.valueOf(entry.getDocumentCount()), entry.getQuery() == null ? "" : entry.getQuery(),
                    entry.getDescription() == null ? "" : entry.getDescription() });
        }
        // 1 gives "1 entry"; 0 and 3 give "0 entries" and "3 entries".
        setStatus(shown.size() + " entr" + (shown.size() == 1 ? "y" : "ies"));
    }

    private HistoryEntry selected() {
        int index = entries.getSelectionIndex();
        // The index is -1 when nothing is selected; valid indices line up with shown because
        // refresh fills both in the same loop.
        return index < 0 ? null : shown.get(index);
    }

    /** Shows, per document of the entry, the current version and the one a restore writes. */
    private void previewSelected() {
        HistoryEntry entry = selected();
        // Any earlier preview is cancelled and forgotten first, also when the selection has been
        // cleared.
        if (previewJob != null) {
            previewJob.cancel();
            previewJob = null;
        }
        preview.removeAll();
        if (entry == null) {
            return;
        }
        // The same side is passed for both compare positions, so the job works against this one
        // collection on this connection.
        CompareSide side = new CompareSide(connection.getId(), databaseName, collectionName);
        try {
            previewJob = new BulkJob(new BulkJobBuilder().withConnection(connection).withTarget(entry.getRestoreOptions())
                    .withDatabase(new CompareRowBase(side, side)).withAction(entry.getAction()).build());
        } catch (QueryException e) {
            MessageDialogs.showThrowableError(getShell(), "Collection History", "The entry could not be read.", e);
            return;
        }
        setStatus("Comparing with the collection...");
        // Captured in a local so the completion can check that it is still the current job; a
        // later selection replaces previewJob and the stale result is dropped.
        BulkJob job = previewJob;
        job.submitAny().whenComplete((result, error) -> SwtUtils.asyncExec(() -> {
            if (isDisposed() || job != previewJob) {
                return;
            }
            if (error != null) {
                setStatus("Failed: " + ((Throwable) error).getMessage());
                return;
            }
            // Each DocumentId in the stats gives one preview row: the update document under Now
            // and the original under After restore, with a blank cell where one is missing.
            BulkJobContext context = (BulkJobContext) result;
            int count = 0;
            for (Map.Entry<DocumentId, ?> pair : context.getStats().entrySet()) {
                DocumentId id = pair.getKey();
                Document now = context.getStats().getUpdate(id);
                Document restored = context.getStats().getOriginal(id);
                new TableItem(preview, SWT.NONE).setText(new String[] { id.toJsonString(), now == null ? "" : now.toJson(JSON),
                        restored == null ? "" : restored.toJson(JSON) });
                count++;
            }
            // For a delete the rows are deleted documents that exist again; for an update they are
            // documents that would change.
            setStatus(entry.getAction() == ActionType.Delete
                    ? count + " of the deleted documents exist again in the collection."
                    : count + " document(s) would change.");
        }));
    }

    /** Puts the documents of the selected entry back. */
    private void restoreSelected() {
        HistoryEntry entry = selected();
        // Nothing happens without a selection, or when the user declines the confirmation.
        if (entry == null || !MessageDialogs.confirmWithLabel(getShell(), "Restore",
                "Restore the " + entry.getDocumentCount() + " document(s) of this " + entry.getAction().name().toLowerCase()
                        + " into " + databaseName + "." + collectionName + "?", "collection_history_restore")) {
            return;
        }
        // Ids come from the preview's first column, so the restore covers only the documents
        // listed in the current preview.
        IdSet overwriteIds = IdSet.create();
        IdSet skipIds = IdSet.create();
        for (TableItem row : preview.getItems()) {
            DocumentId id = DocumentId.parse(row.getText(0));
            // For an update every listed document is overwritten. For a delete, a listed document
            // is one that exists again, and it is overwritten only when the checkbox is set;
            // otherwise it is skipped.
            if (entry.getAction() == ActionType.Update || overwrite.getSelection()) {
                overwriteIds.add(id);
            } else {
                skipIds.add(id);
            }
        }
        // Replaces restoreJob, so cancelJobs reaches only the newest restore.
        restoreJob = new RestoreJob(new MongoConnection(), connection, databaseName);
        setStatus("Restoring...");
        restoreJob.execute(collectionName, overwriteIds, skipIds, IdSet.create(), entry.getRestoreOptions(), entry.getAction())
                .whenComplete((ok, error) -> SwtUtils.asyncExec(() -> {
                    // A disposed tab ignores the result.
                    if (isDisposed()) {
                        return;
                    }
                    if (error != null) {
                        setStatus("Restore failed");
                        MessageDialogs.showThrowableError(getShell(), "Restore", "The documents were not restored.", error);
                    } else {
                        setStatus("Restored.");
                        // After a successful restore, the preview is built again from the
                        // collection for the current selection.
                        previewSelected();
                    }
                }));
    }

    private void deleteSelected() {
        HistoryEntry entry = selected();
        if (entry == null) {
            return;
        }
        try {
            // The three deletes, of results, comparison and diffs, run inside one inTransaction
            // call and share its connection.
            history.getStore().inTransaction(con -> {
                new HistoryDbDAO(() -> con).deleteResults(databaseName, entry.getRestoreOptions());
                new HistoryComparisonDAO(() -> con).deleteComparison(databaseName, entry.getRestoreOptions());
                new HistoryDiffsDAO(() -> con).deleteDiffs(entry.getTableName(), entry.getRestoreOptions());
                return null;
            });
        } catch (java.sql.SQLException e) {
            MessageDialogs.showThrowableError(getShell(), "Collection History", "The entry could not be deleted.", e);
        }
        // The list is read again whether or not the delete succeeded.
        refresh();
    }

    @Override
    public CompositeBase getState() {
        return null;
    }
}
