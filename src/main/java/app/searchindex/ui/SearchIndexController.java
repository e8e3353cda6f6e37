package app.searchindex.ui;

import com.mongodb.MongoNamespace;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.searchindex.CommandFailure;
import t3.searchindex.IndexNameRegistry;
import t3.searchindex.SearchIndexService;
import app.vectorsearch.VectorSearchIndexEntry;
import app.vectorsearch.IndexSpec;
import app.utils.connman.MongoServerConnection;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.mongo.sampling.FieldSampler;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.SwtUtils;

/// Opens the create, edit, details and drop flows for search indexes and turns
/// their results into service calls, reported through the registered handlers.
final class SearchIndexController {

  /// Number of documents sampled for the field name suggestions.
  private static final int SAMPLE_LIMIT = 100;

  private final Composite parent;
  private final Supplier<MongoServerConnection> connectionSupplier;
  private final MongoNamespace namespace;
  private final SearchIndexService indexRepository;

  /**
   * Defaults are no-ops, so every flow can report a result before any handler is registered.
   */
  private Consumer<IndexSpec> beforeCreateHandler = _ -> {};
  private Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> createdHandler = _ -> {};
  private Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> droppedHandler = _ -> {};
  private Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> updatedHandler = _ -> {};


  SearchIndexController(Composite parent,
                        Supplier<MongoServerConnection> connectionSupplier,
                        MongoNamespace namespace,
                        SearchIndexService indexRepository) {
    this.parent = parent;
    this.connectionSupplier = connectionSupplier;
    this.namespace = namespace;
    this.indexRepository = indexRepository;
  }


  /// Opens the index creation dialog, seeding its suggestions with field names
  /// sampled from the collection and loaded in the background.
  ///
  /// @param registry the registry handed to the dialog
  ///
  public void openCreateDialog(IndexNameRegistry registry) {
    // The supplier yields null when there is no open connection; then no dialog is opened at all.
    final var connection = connectionSupplier.get();

    if (connection == null) {
      return;
    }

    final var dialog = new IndexDialogState(parent.getShell(), registry);
    dialog.addCloseListener(this::createIndex);

    // Sampling starts before the dialog opens, because opening may block until the dialog closes;
    // suggestions arrive later on the UI thread.
    loadSuggestions(connection, dialog);
    dialog.open();
  }


  /// Opens the index editor for an existing index. No-op when the index has no
  /// definition.
  ///
  /// @param entry the index to edit
  ///
  public void openIndexEditor(VectorSearchIndexEntry entry) {
    final var conn = connectionSupplier.get();
    final Optional<Document> definition = entry.getLatestDefinition();

    // Without a stored definition there is nothing to seed the editor with, so the editor is not
    // opened.
    if (conn == null || definition.isEmpty()) {
      return;
    }

    final var dialog = IndexPreviewDialog.forIndex(
        parent.getShell(),
        entry.getName(),
        definition.get()
    );

    dialog.addResultListener(this::updateIndex);
    dialog.open();
  }


  /// Opens the Test Vector Search dialog of an index.
  ///
  /// @param entry the index searched
  ///
  public void openTestVectorSearch(VectorSearchIndexEntry entry) {
    final var conn = connectionSupplier.get();

    if (conn == null) {
      return;
    }

    new TestVectorSearchDialog(parent.getShell(), conn, namespace, entry).open();
  }


  /// Registers a handler to run before an index is created.
  ///
  /// @param handler a `Consumer<IndexSpec>` receiving the spec about to be sent
  ///
  public void setBeforeCreateHandler(Consumer<IndexSpec> handler) {
    beforeCreateHandler = handler;
  }


  /// Registers a handler to run with the result of creating an index.
  ///
  /// @param handler a `Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>`
  ///                receiving the result or the failure
  ///
  public void setCreatedHandler(Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> handler) {
    createdHandler = handler;
  }


  /// Registers a handler to run with the result of updating an index.
  ///
  /// @param handler a `Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>`
  ///                receiving the result or the failure
  ///
  public void setUpdatedHandler(Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> handler) {
    updatedHandler = handler;
  }


  /// Registers a handler to run with the result of dropping an index.
  ///
  /// @param handler a `Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>>`
  ///                receiving the result or the failure
  ///
  public void setDroppedHandler(Consumer<Either<CommandFailure, List<VectorSearchIndexEntry>>> handler) {
    droppedHandler = handler;
  }


  /// Asks for confirmation, then drops one search index.
  ///
  /// @param entry the index to drop
  /// @param namespace the collection the index belongs to
  ///
  public void dropIndex(VectorSearchIndexEntry entry, MongoNamespace namespace) {
    final var conn = connectionSupplier.get();

    if (conn == null) {
      return;
    }

    final var name = entry.getName();
    final var message =
        "Drop search index '" + name + "' from " + namespace.getFullName() + "?\n\n" +
            "This cannot be undone.";

    if (!MessageDialogs.confirmCustomYes(parent.getShell(),
                         "Drop Search Index",
                         message,
                         "Drop")) {
      return;
    }

    // The drop targets the namespace passed in, not the one this controller was built for. The
    // result reaches the handler on whatever thread completes the future.
    indexRepository.dropSearchIndexAsync(conn, namespace, name).thenAccept(droppedHandler);
  }


  /// Sends a new index to the server.
  ///
  /// Runs the before-create hook first, then creates the index on the current
  /// connection.
  ///
  /// @param spec the index definition to create
  ///
  private void createIndex(IndexSpec spec) {
    final var conn = connectionSupplier.get();

    // A connection closed while the dialog was open is reported as a failure, so the created
    // handler hears about every save attempt.
    if (conn == null) {
      createdHandler.accept(new Left<>(closedError("created")));
      return;
    }

    // The hook sees the spec before the request is sent, and it is skipped when the connection is
    // closed.
    beforeCreateHandler.accept(spec);
    // The handler runs on the thread that completes the future, not necessarily the UI thread.
    indexRepository.createSearchIndexAsync(conn, namespace, spec).thenAccept(createdHandler);
  }


  /// Sends an updated index definition to the server.
  private void updateIndex(IndexSpec spec) {
    final var conn = connectionSupplier.get();

    // As with creation, a closed connection becomes a failure result rather than a silent return.
    if (conn == null) {
      updatedHandler.accept(new Left<>(closedError("updated")));
      return;
    }

    indexRepository.updateSearchIndexAsync(conn, namespace, spec).thenAccept(updatedHandler);
  }


  /// A failure reported when an index could not be saved because the
  /// connection is closed.
  private static CommandFailure closedError(String saveVerb) {
    return new CommandFailure(
        new IllegalStateException("The connection is closed, so the index was not " + saveVerb)
    );
  }


  /// Samples the collection in the background and feeds the discovered field
  /// names to the dialog on the UI thread.
  private void loadSuggestions(MongoServerConnection connection, IndexDialogState dialog) {
    // The callback runs off the UI thread, so the dialog is only touched through asyncExec on the
    // parent.
    new FieldSampler().sample(connection,
                              namespace.getDatabaseName(),
                              namespace.getCollectionName(),
                              AiSettingsChecker.getInstance().getSchemaSamplingPercent(),
                              false,
                              (attr, work) -> SwtUtils.asyncExec(
                                  parent,
                                  () -> dialog.setFieldSuggestions(collectFieldNames(attr, work))
                              ),
                              SAMPLE_LIMIT);
  }


  /// Yields the sampled field names, or an empty list when sampling failed.
  private List<String> collectFieldNames(DocumentAttribute attribute, boolean failed) {
    // Either signal means no usable fields: the dialog then gets an empty list and still works,
    // only without suggestions.
    if (failed || attribute == null) {
      Logger.warn("Could not read field names of {0} for search index suggestions", namespace.getFullName());
      return List.of();
    }

    // Each node's path becomes one suggestion, in the order the nodes are collected.
    return attribute.getFields(false)
        .stream()
        .map(DocumentNode::getPath)
        .toList();
  }
}
