/*
 * Deletes whole documents, or fields and array elements inside them, from the collection shown in
 * the docs panel, then updates the panel's local copies to match. Each entry point stops when the
 * panel is not writable, asks for confirmation in a dialog built with the delete session flags,
 * and, for whole-document deletes, builds an _id or query filter. Whole-document and query deletes
 * go through executeAndHandle, which runs OperationRunner and the actual delete on a background
 * task and passes the outcome to the request's notifyDeleted. Completion callbacks post back to
 * the UI thread before touching the panel, the pane or the local lists.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.core.access.AccessGuard;
import t3.core.async.AsyncRunner;
import t3.core.operations.ActionType;
import t3.core.operations.DbSession;
import t3.core.operations.Operation;
import t3.core.operations.OperationBuilder;
import t3.core.operations.OperationRunner;
import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.swt.SwtUtils;
import t3.utils.conversion.ConversionException;
import t3.utils.docsview.edit.EditScope;
import t3.utils.docsview.edit.JsonQueryDialog;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import t3.utils.gui.connection.MessageDialogs;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.utils.mongo.json.parse.ProjectionParser;

/** Deleting documents and fields/elements from the documents view — single, multi-selection and query-based. */
final class DocumentRemover {

    final DocsPanel view;

    DocumentRemover(DocsPanel view) {
        this.view = view;
    }

    /** Deletes the document currently being edited/viewed. */
    void deleteDocument() {
        // checkNotBusy returns true when the action must stop, so a true result ends the method
        // before any access check or dialog.
        if (checkNotBusy("document deletion")) {
            return;
        }
        AccessGuard.ensureAccess(shell(), view.getConnection(), view.getDatabaseName(), view.getCollectionName());
        DocumentNode documentNode = view.viewPane.getCurrentNode();
        if (documentNode == null) {
            return;
        }
        DocumentAttribute document = documentNode.getReference();
        // A null reference value means the _id is not among the loaded fields, so no filter could
        // identify the document on the server.
        if (document.getReferenceValue() == null) {
            view.reportError("Failed to delete document", new Exception("_id field is currently excluded."));
            return;
        }
        DbSession dbSession = ChangeFlagsFactory.deleteFlags(view.getConnection(), view.database, view.collection);
        if (!confirmDocumentDeletion(document, dbSession)) {
            return;
        }
        // Runs on whatever thread completes the delete; it skips the UI update when the panel was
        // disposed meanwhile, and otherwise posts onDocumentDeleted to the UI thread with e null
        // on success.
        final Consumer<Throwable> callback = e ->
                SwtUtils.runSafely(() -> {
                    if (view.isDisposed()) {
                        return;
                    }
                    view.asyncExecOnUiThread(() -> onDocumentDeleted(document, e));
                });

        // The filter is built only after the user confirmed; buildIdFilter also returns empty when
        // resolving the _id throws, which is why the same error can be reported here.
        Optional<Document> docId = buildIdFilter(document);
        if (docId.isEmpty()) {
            view.reportError("Failed to delete document", new Exception("_id field is currently excluded."));
            return;
        }
        view.showStatus("Deleting document");
        Document filter = docId.get();
        // The Operation describes the delete to OperationRunner, while the DeferredAction below
        // performs the controller delete with the same filter.
        Operation operationOpts = new OperationBuilder().client(view.getConnection())
                .database(view.getDatabaseName())
                .collection(view.collection)
                .action(ActionType.Delete)
                .filter(filter)
                .readOnly(view.isReadOnly())
                .build();
        DeferredAction delete = new DeferredAction(
                () -> view.controller.deleteDocument(view.getConnection(),
                        view.getDatabaseName(),
                        view.collection,
                        filter),
                callback);

        executeAndHandle(operationOpts, dbSession, delete);
    }

    private boolean confirmDocumentDeletion(DocumentAttribute document, DbSession dbSession) {
        Object id = document.resolve(view.jsonFormatter);
        String idText = view.jsonFormatter.formatValue(id);
        var dialog = new DeleteConfirmDialog(shell(),
                "Delete document",
                "Delete document with _id '" + idText + "' ?",
                new String[]{"&Delete Document", "&Cancel"}, dbSession);
        // open returns the index of the pressed button, so 0 means "&Delete Document"; any other
        // result counts as cancel.
        return dialog.open() == 0;
    }

    /**
     * On success the document leaves the local lists and the container, the pane is given the
     * container again so it redraws, and the selection is cleared; on failure nothing local
     * changes. The status line is cleared in both cases.
     */
    private void onDocumentDeleted(DocumentAttribute document, Throwable exception) {
        if (exception != null) {
            view.reportError("Failed to delete document", exception);
        } else {
            removeLocally(document);
            var container = view.viewPane.getContainer();
            if (container != null) {
                container.removeAttribute(document);
                view.viewPane.setInput(container);
            }
            view.viewPane.selectNode(null);
        }
        view.clearStatus();
    }

    /**
     * The added flag decides which list holds the document: ones added on this page are in
     * documentsAddedOnPage, the rest in addedDocuments and, when a result set is loaded, its
     * documents list.
     */
    private void removeLocally(DocumentAttribute document) {
        if (document.added) {
            view.documentsAddedOnPage.remove(document);
        } else {
            view.addedDocuments.removeItem(document);
            if (view.resultSet != null) {
                view.resultSet.documents().remove(document);
            }
        }
    }

    /** Removes the currently selected fields or elements. */
    void deleteSelectedItems() {
        // Removing fields needs the REMOVE_FIELD feature; deleteSelectedDocuments goes straight to
        // deleteSelected without this check.
        if (!PermissionChecker.check(shell(), Feature.REMOVE_FIELD)) {
            return;
        }
        deleteSelected(false);
    }

    /** Removes the selected document(s). */
    void deleteSelectedDocuments() {
        deleteSelected(true);
    }

    private void deleteSelected(boolean selectDocStatus) {
        if (checkNotBusy("document modification")) {
            return;
        }
        // A null or empty selection ends the method without any message.
        List<Object> selectedItemList = selectTargets(selectDocStatus);
        if (selectedItemList == null || selectedItemList.size() < 1) {
            return;
        }
        // Linked collections keep selection order; collectRemovals fills docs with whole
        // documents, fields with per-document node lists and per-element index lists, and counts
        // with the totals the dialog shows.
        final LinkedHashSet<DocumentAttribute> docs = new LinkedHashSet<>();
        final LinkedHashMap<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields = new LinkedHashMap<>();
        DocumentCounts counts = new DocumentCounts();
        view.controller.collectRemovals(selectedItemList, docs, fields, counts);

        boolean checkStatus = counts.secondaryCount == 0; // are only full documents selected?
        // The access guard runs only when nothing but whole documents is selected.
        if (checkStatus) {
            AccessGuard.ensureAccess(shell(), view.getConnection(), view.getDatabaseName(), view.getCollectionName());
        }
        DbSession dbSession = ChangeFlagsFactory.deleteFlags(view.getConnection(), view.database, view.collection);
        if (!confirmSelectedDeletion(counts, checkStatus, dbSession)) {
            return;
        }

        Consumer<Throwable> callback = e ->
                onSelectedDeleted(e, docs, fields);

        // Whole documents go through executeAndHandle with an _id $in filter; field and element
        // removal calls removeFields directly and routes its outcome, success or failure, to the
        // same callback.
        if (checkStatus) {
            deleteCollected(docs, fields, dbSession, callback);
        } else {
            view.controller.removeFields(view.getConnection(), view.database, view.collection, docs, fields).handle((v, e) -> {
                callback.accept(e);
                return null;
            });
            // The status is set after the removal was started; onSelectedDeleted clears it on the
            // UI thread.
            view.showStatus("Removing selected items");
        }
    }

    private boolean confirmSelectedDeletion(DocumentCounts counts, boolean checkStatus, DbSession dbSession) {
        String title = checkStatus ? "Delete Selected Documents" : "Delete Selected Items";
        String message = describeDeletion(counts);
        var dialog = new DeleteConfirmDialog(shell(), title, message, new String[]{checkStatus ? "&Delete Documents" : "&Delete Items", "&Cancel"}, dbSession);

        return dialog.open() == 0;
    }

    /**
     * Only non-zero counts get a line. Example: primary 2, secondary 3, tertiary 1 gives "You are
     * about to delete", then "2 full document(s)", then "3 field(s) or element(s) from 1
     * document(s)", each ending in a newline.
     */
    private static String describeDeletion(DocumentCounts counts) {
        String message = "You are about to delete\n";
        if (counts.primaryCount > 0) {
            message += counts.primaryCount + " full document(s)\n";
        }
        if (counts.secondaryCount > 0) {
            message += counts.secondaryCount + " field(s) or element(s) from " + counts.tertiaryCount + " document(s)\n";
        }
        return message;

    }

    /**
     * When any document lacks an _id the method logs and returns before setting a status, so the
     * callback never runs and the local lists stay as they are.
     */
    private void deleteCollected(LinkedHashSet<DocumentAttribute> docs, LinkedHashMap<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields, DbSession dbSession, Consumer<Throwable> callback) {
        Optional<Document> docIds = buildIdsFilter(docs);
        if (docIds.isEmpty()) {
            Logger.error("Given documents don't have an id, skipping for deletion. \n" + docs);
            return;
        }
        view.showStatus("Removing selected items");
        Document filter = docIds.get();
        Operation operationOpts = new OperationBuilder().client(view.getConnection())
                .database(view.getDatabaseName())
                .collection(view.getCollectionName())
                .action(ActionType.Delete)
                .readOnly(view.isReadOnly())
                .filter(filter)
                .build();
        // The deferred action runs removeFields with both the collected documents and fields once
        // OperationRunner.run has completed.
        DeferredAction delete = new DeferredAction(() -> view.controller.removeFields(view.getConnection(),
                view.database,
                view.collection,
                docs,
                fields),
                callback);

        executeAndHandle(operationOpts, dbSession, delete);
    }

    /**
     * Called when the removal completes, off the UI thread; it leaves when the display is gone and
     * otherwise posts the work to the UI thread.
     */
    private void onSelectedDeleted(Throwable exception, Collection<DocumentAttribute> docs, Map<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields) {
        var display = view.getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            if (view.isDisposed()) {  // double-check
                return;
            }
            view.clearStatus();
            // On failure the local copies are not edited; the view is refreshed instead.
            if (exception != null) {
                view.reportError("Failed to delete selected items", exception);
                view.refresh();
            } else {
                removeDocuments(docs);
                removeCollectedFields(fields);
            }
        });

    }

    /**
     * Each document leaves the local lists and, when there is one, the container; the pane is then
     * given the container once and its selection cleared.
     */
    private void removeDocuments(Collection<DocumentAttribute> docs) {
        DocumentContainer container = view.viewPane.getContainer();
        for (DocumentAttribute document : docs) {
            removeLocally(document);
            if (container != null) {
                container.removeAttribute(document);
            }
        }
        view.viewPane.setInput(container);
        view.viewPane.selectNode(null);
    }

    /**
     * Each pair holds the field nodes to remove (first) and, per array element, the indices to
     * take out of it (second). Only nodes whose parent is a MessageNode are removed, each followed
     * by a FIELD_REMOVED event on that parent; other nodes are skipped.
     */
    private void removeCollectedFields(Map<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields) {
        for (DocumentAttribute document : fields.keySet()) {
            Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>> pair = fields.get(document);
            for (DocumentNode node : pair.getFirst()) {
                DocumentNode parent = node.getParent();
                if (parent instanceof MessageNode msg) {
                    msg.removeChild(node);
                    view.onDocumentEvent(parent, ChangeKind.FIELD_REMOVED);
                }
            }
            for (DocumentElement element : pair.getSecond().keySet()) {
                removeElements(element, pair.getSecond().get(element));
            }
        }
    }

    private void removeElements(DocumentElement element, List<Integer> indexList) {
        // Indices are removed from the last list entry to the first so earlier removals do not
        // shift later ones, given an ascending list. Example: [1, 3] on a, b, c, d removes d, then
        // b, leaving a, c; going forwards, index 3 would no longer point at d.
        for (int index = indexList.size() - 1; index >= 0; index--) {
            element.removeAt(indexList.get(index));
        }
        // normalize and the ELEMENT_REMOVED event run once per element, after all its indices are
        // gone.
        element.normalize();
        view.onDocumentEvent(element, ChangeKind.ELEMENT_REMOVED);
    }

    void deleteByQuery(boolean documents) {
        // checkWritable returns true when the action is refused; this entry point does not consult
        // the busy flag.
        if (view.checkWritable("document removal")) {
            return;
        }
        AccessGuard.ensureAccess(shell(), view.getConnection(), view.getDatabaseName(), view.getCollectionName());
        // The dialog text is prefilled with a query built from the selected documents and items;
        // it can be empty, which createRemoveQueryDialog checks.
        String jsonDocs = QueryStringBuilder.buildQuery(view.viewPane.getSelectedDocuments(), view.viewPane.copySelectedDocuments(), view.viewPane.getRoot(), view.controller);

        DbSession dbSession = ChangeFlagsFactory.deleteFlags(view.getConnection(), view.database, view.collection);
        JsonQueryDialog dlg = createRemoveQueryDialog(documents, jsonDocs, dbSession);

        if (dlg.open() != Window.OK) {
            return;
        }
        // Both handlers post their dialog to the UI thread because they are called from the
        // delete's completion.
        Consumer<String> successHandler = msg -> view.asyncExecOnUiThread(() ->
                MessageDialogs.showInfo(shell(), "Delete Documents", msg));

        BiConsumer<String, Throwable> errorHandler = (msg, ex) -> view.asyncExecOnUiThread(() ->
                MessageDialogs.showThrowableError(shell(), "Delete Documents", msg, ex));
        // confirmEmpty judges the raw query text; for an empty query it asks to confirm deleting
        // every document, and a false result ends the method.
        if (!view.confirmEmpty(new TextValue(dlg.getQuery()), new ConfirmSpec("Delete Documents", "You have specified an empty remove query. This will delete all documents in your collection!", "Delete all documents"))) {
            return;
        }
        Document filter;
        // The query text is parsed with the projection parser and turned into a BSON Document; a
        // ConversionException shows its line and column to the user and nothing is deleted.
        try {
            ProjectionParser parser = new ProjectionParser();
            var projection = parser.parse(dlg.getQuery(), false);
            filter = JsonDocumentReader.toDocument(projection);
        } catch (ConversionException e) {
            MessageDialogs.showInfo(shell(), "Parse Error",
                    "Invalid remove JSON: " + e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
            return;
        }

        view.showStatus("Deleting documents", true);
        view.statusPending = false;
        runRemoveQuery(filter, dbSession, successHandler, errorHandler);
    }

    private JsonQueryDialog createRemoveQueryDialog(boolean documents, String jsonDocs, DbSession dbSession) {
        var dlg = new JsonQueryDialog(shell(), view::validateJson, dbSession);
        dlg.setProjection(view.getDefaultProjection());
        dlg.setText(jsonDocs);
        // A document delete opens in the search-query scope; otherwise the selection scope is
        // chosen only when there is prefilled text, else the dialog keeps its default scope.
        if (documents) {
            dlg.setScope(EditScope.SEARCH_QUERY);
        } else if (!jsonDocs.isEmpty()) {
            dlg.setScope(EditScope.SELECTION);
        }
        return dlg;
    }

    private void runRemoveQuery(Document query, DbSession dbSession, Consumer<String> successHandler, BiConsumer<String, Throwable> errorHandler) {
        Operation operationOpts = new OperationBuilder().client(view.getConnection())
                .database(view.getDatabaseName())
                .collection(view.getCollectionName())
                .action(ActionType.Delete)
                .readOnly(view.isReadOnly())
                .filter(query)
                .build();
        // DeleteDocumentsCallback supplies the delete and reports the outcome through the success
        // or error handler.
        DeleteRequest delete = new DeleteDocumentsCallback(this, query, errorHandler, successHandler);
        executeAndHandle(operationOpts, dbSession, delete);
    }

    /**
     * Builds one filter over all ids. Example: two documents with _id 1 and 2 give {"_id": {"$in":
     * [1, 2]}}.
     */
    private Optional<Document> buildIdsFilter(LinkedHashSet<DocumentAttribute> docs) {
        try {
            var docIds = new ArrayList<>();
            var jsonConverter = new MongoConverter();
            for (var doc : docs) {
                Object id = doc.resolve(jsonConverter);
                // One missing _id discards the whole filter, so no partial delete of the selection
                // happens.
                if (id == null) {
                    Logger.error("Unexpected issue. Doc id is null in the given document: " + doc);
                    return Optional.empty();
                }
                docIds.add(id);
            }
            return Optional.of(new Document("_id", new Document("$in", docIds)));
        } catch (Exception e) {
            Logger.error(e);
        }
        return Optional.empty();
    }

    private Optional<Document> buildIdFilter(DocumentAttribute document) {
        try {
            if (document.getReferenceValue() == null) {
                return Optional.empty();
            }
            return Optional.of(new Document("_id", document.resolve(new MongoConverter())));
        } catch (Exception e) {
            Logger.error(e);
        }
        return Optional.empty();
    }

    /**
     * Steps run in order on a background task: OperationRunner.run with the session, then the
     * actual delete, then the history update; handle is attached to the task as a whole.
     */
    private void executeAndHandle(Operation operationOpts, DbSession dbSession, DeleteRequest deleteAction) {
        var completionStage = AsyncRunner.runAsync(() -> {
            Optional<t3.history.model.HistoryItem> promptResult = AsyncRunner.await(OperationRunner.run(operationOpts, Optional.of(dbSession)));
            Object deleteResult = AsyncRunner.await(deleteAction.startDelete());
            // The history item is applied only when the request accepts the delete result and run
            // produced an item; unwrapResult turns the raw result into what apply receives.
            if (deleteAction.accepts(deleteResult)) {
                promptResult.ifPresent(result -> OperationRunner.apply(operationOpts, result, deleteAction.unwrapResult(deleteResult)));
            }
            return deleteResult;
        });
        // handle gets either the delete result or the task's failure, and notifyDeleted is called
        // in both cases; its null return is discarded.
        completionStage.handle((r, e) -> {
            deleteAction.notifyDeleted(r, e);
            return null;
        });
    }

    /** Returns true if the given action must not run now, e.g. while a previous operation is still running. */
    private boolean checkNotBusy(String operation) {
        if (view.checkWritable(operation)) {
            return true;
        }
        // The busy check comes after writability, so a refusal by checkWritable comes before the
        // Busy message.
        if (view.busy) {
            MessageDialogs.showInfo(shell(), "Busy",
                    "Previous operation still running!");
            return true;
        }
        return false;
    }

    private List<Object> selectTargets(boolean docs) {
        // true returns the selected documents; false returns the pane's copySelectedDocuments
        // list, which deleteSelectedItems uses for fields and elements.
        if (docs) {
            return view.viewPane.getSelectedDocuments();
        }
        return view.viewPane.copySelectedDocuments();
    }

    private Shell shell() {
        return view.getShell();
    }
}
