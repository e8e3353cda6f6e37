package app.utils.docsview;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.bson.BsonBinarySubType;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import app.utils.BackgroundTask;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import eldanex.compare.diff.CollectionSync;
import t3.collection.history.HistoryOptions;
import t3.history.model.HistoryEntry;
import t3.history.model.HistoryItem;
import t3.history.model.HistoryOperation;
import t3.history.model.HistoryRecord;
import t3.history.model.HistoryRecordBuilder;
import t3.history.model.HistoryRecorder;
import t3.history.model.QueryScope;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.document.MessageNode;
import t3.utils.hex.paging.BoundedBatchFetcher;
import t3.utils.hex.paging.ProtectedBatchFetcher;
import t3.utils.hex.paging.SingleDocumentFetcher;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.query.find.FindQuery;
import t3.utils.query.spec.QuerySpec;
import t3.utils.tasks.base.AbstractCommand;
import t3.utils.tasks.base.AbstractTask;
import t3.utils.sync.Side;
import t3.utils.sync.SyncChanges;
import t3.utils.sync.SyncPair;

/**
 * Runs the database operations of one documents view: reading pages and single documents,
 * inserting, updating, renaming and removing fields and elements, deleting documents, and reading
 * and writing binary values. Each operation runs off the UI thread; its outcome is handed to a
 * task that completes it on the UI thread through the view. Writes are refused while the view is
 * read-only.
 */
public class DocsController {

	/**
	 * One pool is shared by every controller. A cached pool adds a thread whenever none is idle,
	 * so concurrent operations never queue behind each other.
	 */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(BackgroundTask.threadFactory("DocsController"));

	private final ReadOnlyStatus owner;
	private final MongoConverter converter = new MongoConverter();

	public DocsController(ReadOnlyStatus owner) {
		this.owner = owner;
	}

	/** True when the view this controller works for does not allow writes. */
	public boolean isReadOnly() {
		// Without an owner the view is never read-only.
		return owner != null && owner.isReadOnly();
	}

	// ---- running ----

	/**
	 * Runs the command off the UI thread, then the task that completes it on the UI thread (the
	 * task may be null).
	 */
	public Future<?> run(final AbstractCommand command, final AbstractTask done, final UiExecutor ui) {
		// A failure is only logged here. It still reaches the task, which decides what the user
		// sees.
		return WORKERS.submit(() -> {
			command.run();
			if (command.hasFailed()) {
				Logger.debug(command.getError(), "{} failed", command.getClass().getSimpleName());
			}
			if (done != null) {
				// The task gets the finished command before it is posted, so it reads the outcome
				// on the UI thread.
				done.complete(command);
				ui.asyncExecOnUiThread(done);
			}
		});
	}

	private <T> CompletableFuture<T> supply(final java.util.function.Supplier<T> work) {
		return CompletableFuture.supplyAsync(work, WORKERS);
	}

	/** Starts a page or document fetcher and ties it to a new request handle. */
	private RequestHandle start(final Cancelable fetcher, final Runnable work, final RequestHandle request) {
		// The work is already running when the handle gets its fetcher and future.
		final Future<?> future = WORKERS.submit(work);
		request.attach(fetcher, future);
		return request;
	}

	// ---- collections ----

	public MongoCollection<Document> getCollection(MongoServerConnection connection, String database, String collection) {
		return connection.getDatabase(database).getCollection(collection);
	}

	/**
	 * Same as getCollection.
	 */
	public MongoCollection<Document> collectionOf(MongoServerConnection connection, String database, String collection) {
		return getCollection(connection, database, collection);
	}

	/**
	 * Same as getCollection.
	 */
	public MongoCollection<Document> collectionFor(MongoServerConnection connection, String database, String collection) {
		return getCollection(connection, database, collection);
	}

	/** A server error message as shown to the user. */
	public String formatError(String message) {
		// Null or blank gives "Unknown error". Any other message is trimmed.
		return message == null || message.isBlank() ? "Unknown error" : message.trim();
	}

	// ---- reading ----

	/**
	 * Runs a paged query: the first batch of documents is read from a new cursor and handed to the
	 * view as a result; the cursor stays open for {@link #fetchMore}.
	 *
	 * @param batchSize documents read per batch (estimated from the collection when not positive)
	 * @param warnAt    the result's soft document limit
	 * @param maxCount  the result's hard document limit
	 */
	public RequestHandle query(MongoServerConnection connection, QuerySpec query, int batchSize, int warnAt, int maxCount,
			DocumentsViewCallback view, RequestHandle request, boolean refresh) {
		final QueryCallback callback = new QueryCallback(this, view, request, refresh);
		// The first page waits for the first look: the sample of the collection scanned for the
		// fields that viewer PII masking hides.
		final BoundedBatchFetcher fetcher = new BoundedBatchFetcher(connection, query, warnAt, maxCount, batchSize,
				callback) {
			@Override
			protected boolean usesFirstLook() {
				// Only a new query waits for the first look. fetchMore continues without it.
				return true;
			}
		};
		return start(fetcher, fetcher, request);
	}

	/**
	 * Reads the next batch of an open result into it; the view gets the grown result.
	 */
	public RequestHandle fetchMore(MongoServerConnection connection, DocumentQueryResult result, int batchSize,
			DocumentsViewCallback view, RequestHandle request) {
		final QueryCallback callback = new QueryCallback(this, view, request, false);
		// The next batch continues the result's own request and keeps its count and hard limit.
		final ProtectedBatchFetcher fetcher = new ProtectedBatchFetcher(connection, result.getRequest(),
				result.getTotalCount(), batchSize, result.getHardLimit(), callback);
		return start(fetcher, fetcher, request);
	}

	/**
	 * Reads the document with the given _id; the callback gets it (or the error) on the UI thread.
	 */
	public RequestHandle fetch(MongoServerConnection connection, String database, String collection, Object id,
			DocumentsViewCallback view, BiConsumer<DocumentAttribute, Throwable> callback) {
		final RequestHandle request = new RequestHandle();
		final FindQuery query = FindQuery.create(connection, database, collection)
				.withFilter(new Document("_id", id)).limit(1);
		final SingleDocumentFetcher fetcher = new SingleDocumentFetcher(connection, query,
				new QueryResultHandler(this, view, request, callback));
		return start(fetcher, fetcher, request);
	}

	/**
	 * Reads a shown document again; the view replaces it with the stored one.
	 */
	public RequestHandle reload(MongoServerConnection connection, String database, String collection, DocumentAttribute document,
			DocumentsViewCallback view) {
		final Object id = document.resolve(converter);
		// Without an _id nothing is started. Callers get null instead of a handle.
		if (id == null) {
			view.showErrorDialog("Refresh Document", "_id field is currently excluded.", null);
			return null;
		}
		final RequestHandle request = new RequestHandle();
		final FindQuery query = FindQuery.create(connection, database, collection)
				.withFilter(new Document("_id", id)).limit(1);
		final SingleDocumentFetcher fetcher = new SingleDocumentFetcher(connection, query,
				new DocumentFetchCallback(this, view, request, id, document));
		return start(fetcher, fetcher, request);
	}

	// ---- conversion ----

	public static List<Document> toDocuments(Collection<DocumentAttribute> documents) {
		final List<Document> list = new ArrayList<>();
		for (DocumentAttribute document : documents) {
			list.add(JsonDocumentReader.toDocument(document));
		}
		return list;
	}

	/** The documents as shell JSON, one after the other. */
	public String toJson(List<DocumentAttribute> documents) {
		final StringBuilder text = new StringBuilder();
		for (DocumentAttribute document : documents) {
			// Documents are separated by a newline, with none at the end. An empty list gives "".
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(converter.withFormat(t3.utils.export.ExportJsonMode.JSON_MONGO_SHELL).convert(document).text);
		}
		return text.toString();
	}

	/** The text the clipboard gets for a field: its value, its value as text, the field, or its path. */
	public String copyText(DocumentNode node, ClipboardField field) {
		switch (field) {
		case FIELD_PATH:
			return node.getPath();
		case FIELD:
			// Gives "name" : value. The name is inserted as it is, without escaping.
			return '"' + node.getName() + "\" : " + converter.convert(node);
		case VALUE_AS_TEXT:
			return node.getValue() instanceof String ? (String) node.getValue() : converter.toText(node);
		case OBJECT_ID_DATE:
			// Gives null when the value is no ObjectId.
			return node.getValue() instanceof ObjectId
					? converter.tooltip(((ObjectId) node.getValue()).getDate())
					: null;
		case VALUE:
		default:
			return converter.convert(node);
		}
	}

	/** A field as text for a query: its value, or "full.path" : value. */
	public String formatValue(DocumentNode node, app.utils.FieldFormat format) {
		String value = converter.convert(node);
		return format == app.utils.FieldFormat.FIELD_WITH_FULL_PATHNAME ? '"' + node.getPath() + "\" : " + value : value;
	}

	/** Checks that the text parses as (shell) JSON; throws with the position of the error. */
	public boolean validateJson(String source, boolean allowMongoSyntax) throws ConversionException {
		// Returns true or throws. It never returns false.
		new ProjectionParser().parse(source, allowMongoSyntax);
		return true;
	}

	// ---- whole documents ----

	/**
	 * Inserts the document. The callback gets the error, or the stored document with its _id.
	 */
	public boolean insert(MongoServerConnection connection, String database, String collection, DocumentAttribute document,
			BiConsumer<Throwable, DocumentAttribute> callback) throws ConversionException {
		final Document toInsert = JsonDocumentReader.toDocument(document);
		final InsertDocumentTask command = new InsertDocumentTask(this, connection, database, collection, toInsert);
		// The callback runs on the worker thread, not the UI thread.
		WORKERS.submit(() -> {
			command.run();
			if (command.hasFailed()) {
				callback.accept(command.getError(), document);
			} else {
				// The stored document is read back from toInsert after the command ran, not from
				// the document passed in.
				callback.accept(null, JsonDocumentReader.readDocument(toInsert));
			}
		});
		return true;
	}

	/**
	 * Updates the documents the query matches, recording the change in the collection history.
	 */
	public CompletableFuture<UpdateResult> update(MongoServerConnection connection, String database, String collection,
			Document query, Document update, boolean upsert, boolean multi, boolean verbose) {
		return supply(() -> {
			// The check runs in the worker, so a read-only view fails the future instead of
			// throwing to the caller.
			if (isReadOnly()) {
				throw new IllegalStateException("View has been set to read-only");
			}
			MongoCollection<Document> coll = getCollection(connection, database, collection);
			UpdateOptions options = new UpdateOptions().upsert(upsert);
			// multi picks updateMany over updateOne. upsert applies to both.
			return multi ? coll.updateMany(query, update, options) : coll.updateOne(query, update, options);
		});
	}

	/** Deletes the documents the filter matches; fails when none was deleted. */
	public CompletableFuture<DeleteResult> deleteDocument(MongoServerConnection connection, String database, String collection,
			Document filter) {
		final DeleteDocumentsTask command = new DeleteDocumentsTask(this, connection, database, collection, filter);
		return supply(() -> {
			command.run();
			if (command.hasFailed()) {
				// The command's error fails the future. Callers see it wrapped in the future's
				// exception.
				throw new IllegalStateException(command.getError().getMessage(), command.getError());
			}
			return (DeleteResult) command.getResult();
		});
	}

	/** Deletes the documents the filter matches, however many. */
	public CompletableFuture<DeleteResult> deleteDocuments(MongoServerConnection connection, String database, String collection,
			Document filter) {
		return supply(() -> {
			if (isReadOnly()) {
				throw new IllegalStateException("View has been set to read-only");
			}
			// An empty filter matches every document of the collection.
			return getCollection(connection, database, collection).deleteMany(filter);
		});
	}

	/**
	 * Sorts a selection into whole documents and the fields and array elements to remove from
	 * other documents: primaryCount counts whole documents, secondaryCount fields and elements,
	 * tertiaryCount the documents they are removed from.
	 */
	public void collectRemovals(List<Object> selection, Set<DocumentAttribute> documents,
			Map<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields,
			DocumentCounts counts) {
		// Whole documents are collected in a first pass. The second pass can then skip fields of
		// selected documents whatever the selection order.
		for (Object item : selection) {
			if (item instanceof DocumentAttribute) {
				// A document selected twice counts once. Fields and elements are not checked for
				// duplicates.
				if (documents.add((DocumentAttribute) item)) {
					counts.primaryCount++;
				}
			}
		}
		for (Object item : selection) {
			if (!(item instanceof DocumentNode) || item instanceof DocumentAttribute) {
				continue;
			}
			final DocumentNode node = (DocumentNode) item;
			final DocumentAttribute document = node.getDocument();
			if (document == null || documents.contains(document)) {
				continue;
			}
			Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>> entry = fields.get(document);
			if (entry == null) {
				entry = new Pair<>(new ArrayList<>(), new LinkedHashMap<>());
				fields.put(document, entry);
				// tertiaryCount grows once per document, when its entry is created. The counts add
				// to what the caller passed in.
				counts.tertiaryCount++;
			}
			if (node.isArrayItem()) {
				final DocumentElement array = (DocumentElement) node.getParent();
				final List<Integer> indexes = entry.getSecond().computeIfAbsent(array, a -> new ArrayList<>());
				// Indexes are kept ascending per array.
				indexes.add(array.getElements().indexOf(node));
				indexes.sort(null);
			} else {
				entry.getFirst().add(node);
			}
			counts.secondaryCount++;
		}
	}

	/**
	 * Deletes the whole documents and removes the fields and array elements of the others.
	 */
	public CompletableFuture<Void> removeFields(MongoServerConnection connection, String database, String collection,
			Collection<DocumentAttribute> documents,
			Map<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields) {
		return supply(() -> {
			if (isReadOnly()) {
				throw new IllegalStateException("View has been set to read-only");
			}
			final MongoCollection<Document> coll = getCollection(connection, database, collection);
			// Whole documents go in a single $in delete.
			if (!documents.isEmpty()) {
				final List<Object> ids = new ArrayList<>();
				for (DocumentAttribute document : documents) {
					ids.add(idOf(document));
				}
				coll.deleteMany(new Document("_id", new Document("$in", ids)));
			}
			for (Map.Entry<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> entry : fields
					.entrySet()) {
				final Document idFilter = new Document("_id", idOf(entry.getKey()));
				final Document unset = new Document();
				for (DocumentNode field : entry.getValue().getFirst()) {
					unset.append(field.getPath(), "");
				}
				// The server rejects an empty $unset, so a document with only array elements skips
				// this update.
				if (!unset.isEmpty()) {
					coll.updateOne(idFilter, new Document("$unset", unset));
				}
				// Each array gets its own pair of updates after the fields of the document are
				// unset.
				for (Map.Entry<DocumentElement, List<Integer>> array : entry.getValue().getSecond().entrySet()) {
					removeArrayElements(coll, idFilter, array.getKey().getPath(), array.getValue());
				}
			}
			return null;
		});
	}

	/** Unsets the elements at the indexes, then pulls the nulls this leaves out of the array. */
	private static void removeArrayElements(MongoCollection<Document> coll, Document idFilter, String path,
			List<Integer> indexes) {
		final Document unset = new Document();
		for (Integer index : indexes) {
			unset.append(path + "." + index, "");
		}
		coll.updateOne(idFilter, new Document("$unset", unset));
		coll.updateOne(idFilter, new Document("$pull", new Document(path, null)));
	}

	// ---- fields ----

	private Object idOf(DocumentNode node) {
		final DocumentAttribute document = node instanceof DocumentAttribute ? (DocumentAttribute) node
				: node.getDocument();
		final Object id = document == null ? null : document.resolve(converter);
		// Throws when the document is unknown or its _id is not shown. Callers catch this before
		// anything is written.
		if (id == null) {
			throw new IllegalStateException("_id field is currently excluded.");
		}
		return id;
	}

	/** The filter of the documents a scoped edit of the field applies to. */
	private Document scopeFilter(DocumentNode node, String query, DocumentScope scope) throws ConversionException {
		final Document base;
		switch (scope) {
		// The current document is found by _id alone, and the view's query is ignored.
		case CURRENT_DOCUMENT:
			return new Document("_id", idOf(node));
		case RESULT_SET:
		case RESULT_SET_WITH_FIELD_PRESENT:
		case RESULT_SET_WITH_FIELD_NOT_PRESENT:
			// A blank query means the whole collection.
			base = query == null || query.isBlank() ? new Document()
					: JsonDocumentReader.toDocument(new ProjectionParser().parse(query, true));
			break;
		default:
			// The all-documents scopes start from an empty filter.
			base = new Document();
			break;
		}
		switch (scope) {
		case RESULT_SET_WITH_FIELD_PRESENT:
		case ALL_DOCUMENTS_WITH_FIELD_PRESENT:
			return and(base, new Document(node.getPath(), new Document("$exists", true)));
		case RESULT_SET_WITH_FIELD_NOT_PRESENT:
		case ALL_DOCUMENTS_WITH_FIELD_NOT_PRESENT:
			return and(base, new Document(node.getPath(), new Document("$exists", false)));
		default:
			return base;
		}
	}

	private static Document and(Document a, Document b) {
		// An empty base gives the field condition alone, with no $and around it. Example: {} and
		// {a: {$exists: true}} gives {a: {$exists: true}}.
		if (a.isEmpty()) {
			return b;
		}
		final List<Document> both = new ArrayList<>();
		both.add(a);
		both.add(b);
		return new Document("$and", both);
	}

	/**
	 * Runs an update of one or many documents as a command whose count of modified documents the
	 * completing task reports, recording it in the collection history when asked.
	 */
	private AbstractCommand updateCommand(MongoServerConnection connection, String database, String collection, Document filter,
			Document update, boolean many, Optional<HistoryEntry> history) {
		return new ReadOnlyTask(this) {
			@Override
			public void execute() throws Exception {
				final MongoCollection<Document> coll = getCollection(connection, database, collection);
				final HistoryRecord record = new HistoryRecordBuilder().connection(connection).database(database)
						.collection(collection).operation(HistoryOperation.Update)
						.scope(many ? QueryScope.SomeQuery : QueryScope.SelectedDocuments).query(filter).update(update)
						.readOnly(isReadOnly()).multi(many).build();
				final Optional<HistoryItem> item = history.isPresent()
						? HistoryRecorder.begin(record, history).get()
						: Optional.empty();
				final UpdateResult result = many ? coll.updateMany(filter, update) : coll.updateOne(filter, update);
				item.ifPresent(i -> HistoryRecorder.finish(record, i, result));
				// This counts modified documents, so a match that already held the value counts 0.
				this.affectedCount = result.getModifiedCount();
				setResult(result);
			}
		};
	}

	/**
	 * Sets the value (and type) of the field in its document; on failure the old value is put back.
	 */
	public boolean setValue(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode node, FieldType type, Object value, Optional<HistoryEntry> history) {
		// The old value is taken before applyTo changes the node, so SetValueTask can put it back
		// on failure.
		final FieldValue old = FieldValue.fromDocument(node);
		final Object id;
		try {
			// The _id is resolved before the node is touched, so an error leaves it unchanged.
			id = idOf(node);
		} catch (IllegalStateException e) {
			view.showErrorDialog("Set Value", e.getMessage(), e);
			return false;
		}
		// The node itself is changed before the write, and the $set reads its new value from it.
		new FieldValue(type, value).applyTo(node);
		final Document update = new Document("$set", new Document(node.getPath(), JsonDocumentReader.readValue(node)));
		run(updateCommand(connection, database, collection, new Document("_id", id), update, false, history),
				new SetValueTask(this, view, old, node), view);
		return true;
	}

	/**
	 * Edits a field's value and type in the documents of the chosen scope.
	 *
	 * @param query the view's query, for the result-set scopes
	 */
	public boolean editValue(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode node, String query, Object value, DocumentScope scope, Boolean addToHistory, FieldType type,
			HistoryOptions context) {
		final Document filter;
		try {
			filter = scopeFilter(node, query, scope);
		} catch (ConversionException | IllegalStateException e) {
			view.showErrorDialog("Edit Value", e.getMessage(), e);
			return false;
		}
		// A detached node carries the new type and value without touching the shown one.
		final DocumentNode edited = new DocumentNode(node.getName(), type, value);
		final Document update = new Document("$set", new Document(node.getPath(), JsonDocumentReader.readValue(edited)));
		final boolean many = scope != DocumentScope.CURRENT_DOCUMENT;
		// A null addToHistory counts as false.
		run(updateCommand(connection, database, collection, filter, update, many,
				historyOf(context, Boolean.TRUE.equals(addToHistory))),
				new UpdateFieldTask(this, view, "Edit Value", many, node.getPath(), node), view);
		return true;
	}

	private static Optional<HistoryEntry> historyOf(HistoryOptions context, boolean record) {
		// History is recorded only when asked and a context is present. A null entry also means
		// none.
		return record && context != null ? Optional.ofNullable(context.historyEntry()) : Optional.empty();
	}

	/**
	 * Adds a field (to the parent object) in the documents of the chosen scope; returns the name of
	 * the new field, or null when nothing is started.
	 */
	public String editDocumentField(MongoServerConnection connection, String database, String collection,
			DocumentsViewCallback view, MessageNode parent, String query, FieldType type, String name, Object value,
			DocumentScope scope) {
		// A top-level field's path is its name. Otherwise the name follows the parent's path, e.g.
		// address and zip give address.zip.
		final String path = parent instanceof DocumentAttribute ? name : parent.getPath() + "." + name;
		final Document filter;
		try {
			filter = scopeFilter(parent, query, scope);
		} catch (ConversionException | IllegalStateException e) {
			view.showErrorDialog("Add Field", e.getMessage(), e);
			return null;
		}
		final DocumentNode added = new DocumentNode(name, type, value);
		final Document update = new Document("$set", new Document(path, JsonDocumentReader.readValue(added)));
		final boolean many = scope != DocumentScope.CURRENT_DOCUMENT;
		// Added fields are never recorded in the history.
		run(updateCommand(connection, database, collection, filter, update, many, Optional.empty()),
				new UpdateFieldTask(this, view, "Add Field", many, path, parent), view);
		return name;
	}

	/**
	 * Adds a value at a path of the document (a table cell without a field), creating the objects
	 * on the way.
	 */
	public boolean addValue(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode document, List<DocumentNode> path, int index, DocumentNode value, Object scope, String query,
			Function<DocumentNode, Boolean> confirmOverwrite, Optional<HistoryEntry> history) {
		final StringBuilder dotted = new StringBuilder();
		DocumentNode current = document.getDocument();
		for (DocumentNode step : path) {
			dotted.append(step.getName()).append('.');
			// Once a step is missing, current becomes null, and no deeper step is checked. $set
			// creates the missing objects.
			final DocumentNode existing = current == null ? null : current.getChild(step.getName());
			// a value on the way that is no object is replaced, when the user agrees
			if (existing != null && !(existing instanceof MessageNode) && !confirmOverwrite.apply(existing)) {
				// A refusal stops before any write.
				return false;
			}
			current = existing;
		}
		// Example: path [a, b] and value c give a.b.c.
		dotted.append(value.getName());
		final DocumentScope documentScope = scope instanceof DocumentScope ? (DocumentScope) scope
				: DocumentScope.CURRENT_DOCUMENT;
		final Document filter;
		try {
			filter = scopeFilter(document, query, documentScope);
		} catch (ConversionException | IllegalStateException e) {
			view.showErrorDialog("Add Value", e.getMessage(), e);
			return false;
		}
		final Document update = new Document("$set", new Document(dotted.toString(), JsonDocumentReader.readValue(value)));
		final boolean many = documentScope != DocumentScope.CURRENT_DOCUMENT;
		run(updateCommand(connection, database, collection, filter, update, many, history),
				new UpdateFieldTask(this, view, "Add Value", many, dotted.toString(), document), view);
		return true;
	}

	/** Renames a field of its document. */
	public boolean renameField(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode node, String name) {
		return renameField(connection, database, collection, view, node, null, name, DocumentScope.CURRENT_DOCUMENT,
				null);
	}

	/** Renames a field in the documents of the chosen scope. */
	public boolean renameField(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode node, String query, String name, DocumentScope scope, HistoryOptions context) {
		final String oldPath = node.getPath();
		// The parent path keeps its trailing dot. Example: a.b.c renamed to d becomes a.b.d.
		final String parentPath = oldPath.contains(".") ? oldPath.substring(0, oldPath.lastIndexOf('.') + 1) : "";
		final String newPath = parentPath + name;
		final Document filter;
		try {
			filter = scopeFilter(node, query, scope);
		} catch (ConversionException | IllegalStateException e) {
			view.showErrorDialog("Rename Field", e.getMessage(), e);
			return false;
		}
		final Document update = new Document("$rename", new Document(oldPath, newPath));
		final boolean many = scope != DocumentScope.CURRENT_DOCUMENT;
		run(updateCommand(connection, database, collection, filter, update, many, Optional.empty()),
				new KeyRenameTask(this, view, node.getName(), many, name, node, newPath), view);
		return true;
	}

	/** Removes a field in the documents the query selects (null: the field's own document). */
	public boolean queryField(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode field, String query, int skip, int limit, HistoryOptions context) {
		final Document filter;
		try {
			// A null query means the field's own document. Any other query means many documents.
			filter = query == null ? new Document("_id", idOf(field))
					: JsonDocumentReader.toDocument(new ProjectionParser().parse(query, true));
		} catch (ConversionException | IllegalStateException e) {
			view.showErrorDialog("Remove Field", e.getMessage(), e);
			return false;
		}
		final String path = field.getPath();
		final boolean many = query != null;
		final AbstractCommand command = new ReadOnlyTask(this) {
			@Override
			public void execute() {
				final MongoCollection<Document> coll = getCollection(connection, database, collection);
				final Document unset = new Document("$unset", new Document(path, ""));
				if (!many) {
					this.affectedCount = coll.updateOne(filter, unset).getModifiedCount();
					return;
				}
				// With neither skip nor limit positive, every match is updated directly.
				if (skip <= 0 && limit <= 0) {
					this.affectedCount = coll.updateMany(filter, unset).getModifiedCount();
					return;
				}
				// skip and limit select the documents first, by _id
				final List<Object> ids = new ArrayList<>();
				// updateMany has no skip or limit, so the _ids are fetched first in the server's
				// natural order and updated through $in. A negative skip counts as 0, and a limit
				// of 0 or less means no limit.
				var found = coll.find(filter).projection(new Document("_id", 1)).skip(Math.max(skip, 0));
				if (limit > 0) {
					found = found.limit(limit);
				}
				found.forEach(d -> ids.add(d.get("_id")));
				this.affectedCount = coll.updateMany(new Document("_id", new Document("$in", ids)), unset)
						.getModifiedCount();
			}
		};
		run(command, new DocumentRemovedTask(this, view, "Remove Field", many, field), view);
		return true;
	}

	/** Appends a value to an array of its document. */
	public boolean insertElement(MongoServerConnection connection, String database, String collection,
			DocumentsViewCallback view, DocumentElement array, FieldType type, Object value, HistoryOptions context) {
		// The new element is named after the index it gets once $push appends it. An array of 3
		// gives "3".
		final DocumentNode element = new DocumentNode(String.valueOf(array.getElements().size()), type, value);
		final Document filter;
		try {
			filter = new Document("_id", idOf(array));
		} catch (IllegalStateException e) {
			view.showErrorDialog("Add Element", e.getMessage(), e);
			return false;
		}
		final Document update = new Document("$push", new Document(array.getPath(), JsonDocumentReader.readValue(element)));
		run(updateCommand(connection, database, collection, filter, update, false, Optional.empty()),
				new ElementAddTask(this, view, "Failed to add element", array, element), view);
		return true;
	}

	/** Removes the first or the last element of an array. */
	public boolean removeElement(MongoServerConnection connection, String database, String collection,
			DocumentsViewCallback view, DocumentElement array, boolean last, String name, HistoryOptions context) {
		final Document filter;
		try {
			filter = new Document("_id", idOf(array));
		} catch (IllegalStateException e) {
			view.showErrorDialog("Remove Element", e.getMessage(), e);
			return false;
		}
		// $pop with 1 removes the last element, with -1 the first.
		final Document update = new Document("$pop", new Document(array.getPath(), last ? 1 : -1));
		run(updateCommand(connection, database, collection, filter, update, false, Optional.empty()),
				new ElementRemovalTask(this, view, "Remove Element", name, array), view);
		return true;
	}

	/** Removes the element with the given index (its name) from an array. */
	public boolean removeElement(MongoServerConnection connection, String database, String collection,
			DocumentsViewCallback view, DocumentElement array, String name, HistoryOptions context) {
		final Document filter;
		try {
			filter = new Document("_id", idOf(array));
		} catch (IllegalStateException e) {
			view.showErrorDialog("Remove Element", e.getMessage(), e);
			return false;
		}
		final String path = array.getPath();
		final AbstractCommand command = new ReadOnlyTask(this) {
			@Override
			public void execute() {
				removeArrayElements(getCollection(connection, database, collection), filter, path,
						List.of(Integer.valueOf(name)));
			}
		};
		run(command, new ElementRemovalTask(this, view, "Remove Element", name, array), view);
		return true;
	}

	/**
	 * Writes a document back to its collection (replacing the stored one) and reads it again into
	 * target; returns the number of documents replaced.
	 */
	public long updateDocument(MongoServerConnection connection, String database, String collection, DocumentAttribute source,
			DocumentAttribute target, BiConsumer<DocumentAttribute, DocumentAttribute> callback,
			com.mongodb.client.ClientSession session) {
		// Runs on the caller's thread and blocks it. A missing _id throws IllegalStateException.
		final Object id = idOf(source);
		final Document replacement = JsonDocumentReader.toDocument(target);
		final MongoCollection<Document> coll = getCollection(connection, database, collection);
		final UpdateResult result = session == null ? coll.replaceOne(new Document("_id", id), replacement)
				: coll.replaceOne(session, new Document("_id", id), replacement);
		// The callback runs whether or not a document matched.
		if (callback != null) {
			callback.accept(source, target);
		}
		// 0 means no document had that _id. replaceOne does not insert here.
		return result.getMatchedCount();
	}

	/** The document's JSON as the editor shows it, with the positions of its fields. */
	public app.utils.OffsetMaps formatForEditor(DocumentAttribute document, app.utils.BlobMode blobMode) {
		return converter.withFormat(t3.utils.export.ExportJsonMode.JSON_MONGO_SHELL).convert(document, blobMode);
	}

	/**
	 * Replaces a document with one edited as JSON text and reads it back into stored[0]; the task
	 * completes the save. Returns false when nothing was started.
	 *
	 * @param query the view's query, kept for the collection history
	 */
	public boolean updateDocument(MongoServerConnection connection, String database, String collection,
			DocumentsViewCallback view, DocumentAttribute document, String json, Document query, AbstractTask done,
			DocumentAttribute[] stored, t3.collection.history.HistoryOptions history) throws ConversionException {
		// A parse error throws ConversionException before anything starts.
		final DocumentAttribute edited = new ProjectionParser().parse(json, true);
		final Object id = document.resolve(converter);
		final Object editedId = edited.resolve(converter);
		// Both _ids must be present for this check. An edited document without _id passes it.
		if (id != null && editedId != null && !id.equals(editedId)) {
			throw new ConversionException("The _id of a document cannot be changed", 0, 0, 0);
		}
		final RefreshDocumentTask command = new RefreshDocumentTask(this, connection, database, collection, document,
				edited, null, null, null, stored);
		run(command, done, view);
		return true;
	}

	// ---- binary values ----

	/** Writes the bytes of a binary field to the file. */
	public void exportBinary(DocumentNode node, File file, Consumer<Exception> onError, Runnable onDone) {
		WORKERS.submit(() -> {
			try {
				final Object value = node.getValue();
				// Any value other than Binary is cast to byte[]. Another type fails with a
				// ClassCastException that reaches onError.
				final byte[] data = value instanceof Binary ? ((Binary) value).getData() : (byte[]) value;
				Files.write(file.toPath(), data);
				// onDone and onError run on the worker thread.
				onDone.run();
			} catch (IOException | RuntimeException e) {
				onError.accept(e);
			}
		});
	}

	/** Reads the file into a binary field of its document. */
	public void loadBinary(MongoServerConnection connection, String database, String collection, DocumentsViewCallback view,
			DocumentNode node, File file, Consumer<Exception> onError) {
		WORKERS.submit(() -> {
			try {
				final Object old = node.getValue();
				// A binary value keeps its subtype. Any other value gets the generic binary
				// subtype.
				final byte subtype = old instanceof Binary ? ((Binary) old).getType()
						: BsonBinarySubType.BINARY.getValue();
				// The whole file is read into memory.
				final Binary data = new Binary(subtype, Files.readAllBytes(file.toPath()));
				// setValue changes the node and may show dialogs, so it runs on the UI thread.
				view.asyncExecOnUiThread(
						() -> setValue(connection, database, collection, view, node, FieldType.BINARY, data, Optional.empty()));
			} catch (IOException | RuntimeException e) {
				onError.accept(e);
			}
		});
	}

	// ---- comparison and synchronisation ----

	/**
	 * Synchronises compared documents from one side to the other: each selected pair's document on
	 * the written side takes the content of its counterpart (a pair with one document only is
	 * copied over), and the documents in {@code extra} are removed from the written side. The view
	 * then drops what was synchronised and reports the outcome.
	 *
	 * @param pairs source and target _id of each pair (either may be null for a one-sided pair)
	 * @param extra _id values of documents on the written side to remove
	 * @param from  the side the data comes from
	 */
	public RequestHandle synchronize(final SyncView view, final MongoCollection<Document> source,
			final MongoCollection<Document> target, final List<SyncPair> pairs, final List<Object> extra,
			final Side from, final boolean showSummary, final boolean alwaysNotify) {
		final RequestHandle request = new RequestHandle();
		final Side to = from.getOppositeLocation();
		final Future<?> future = WORKERS.submit(() -> {
			final CollectionSync sync = new CollectionSync(source, target);
			final List<Pair<Object, Object>> matched = new ArrayList<>();
			final List<Object> missing = new ArrayList<>();
			for (SyncPair pair : pairs) {
				if (!pair.selected) {
					continue;
				}
				final Object fromId = from == Side.SOURCE ? pair.sourceDocument : pair.targetDocument;
				final Object toId = from == Side.SOURCE ? pair.targetDocument : pair.sourceDocument;
				// A pair present only on the written side is neither synchronised nor copied. It
				// goes only if it is listed in extra.
				if (fromId != null && toId != null) {
					// Pairs keep source-then-target order whatever the direction.
					matched.add(new Pair<>(pair.sourceDocument, pair.targetDocument));
				} else if (fromId != null) {
					missing.add(fromId);
				}
			}
			final AbstractCommand command = new ReadOnlyTask(this) {
				@Override
				public void execute() {
					long written = sync.syncDocuments(matched, to);
					final SyncChanges inserted = sync.insertDocuments(missing, to);
					sync.removeDocuments(extra, to);
					// Removed documents are not counted.
					this.affectedCount = written + inserted.getPairCount();
					setResult(inserted);
				}
			};
			// The worker already runs off the UI thread, so the command runs here directly instead
			// of through run.
			command.run();
			// A command that failed before setResult reports no conflicts.
			final SyncChanges inserted = command.getResult() instanceof SyncChanges c ? c : new SyncChanges(0, 0, 0);
			final SyncDocumentsTask done = new SyncDocumentsTask(this, view, request,
					new SyncChanges(pairs.size(), extra.size(), inserted.getConflictCount()), pairs, from, extra,
					showSummary, alwaysNotify);
			done.complete(command);
			view.asyncExecOnUiThread(done);
		});
		// The handle has only the future, with no fetcher, and is attached after the work may have
		// started.
		request.attach(null, future);
		return request;
	}

	/**
	 * Copies a field of a compared pair to the other side (removing it there when the reading
	 * side lacks it); the view takes over the copied field.
	 */
	public void copyField(final SyncView view, final MongoCollection<Document> source,
			final MongoCollection<Document> target, final Object sourceId, final Object targetId, final String path,
			final Side to, final DocumentNode field) {
		run(new ReadOnlyTask(this) {
			@Override
			public void execute() {
				// A false result is turned into an error so the task reports the failure.
				if (!new CollectionSync(source, target).copyField(sourceId, targetId, path, to)) {
					throw new IllegalStateException("The document to copy the field to was not found.");
				}
			}
		}, new CopyFieldTask(this, view, true, field), view);
	}

	/**
	 * Appends elements to an array of a compared document on the written side.
	 *
	 * @param values the elements' values, in order
	 */
	public void copyArrayElements(final SyncView view, final MongoCollection<Document> written, final Object id,
			final String path, final List<Object> values, final List<DocumentNode> elements) {
		run(new ReadOnlyTask(this) {
			@Override
			public void execute() {
				// $each appends all values in one update, in the given order.
				written.updateOne(new Document("_id", id),
						new Document("$push", new Document(path, new Document("$each", values))));
			}
		}, new CopyArrayElementsTask(this, view, true, elements), view);
	}

	/**
	 * Sets a field of a document to a value given as text; on failure the view gets the old value
	 * back.
	 */
	public void setFieldValue(final DocumentsViewCallback view, final MongoCollection<Document> collection,
			final DocumentNode field, final Object value, final String oldText) {
		// Resolved on the caller's thread. A missing _id throws to the caller instead of showing a
		// dialog.
		final Object id = idOf(field);
		final String path = field.getPath();
		run(new ReadOnlyTask(this) {
			@Override
			public void execute() {
				// The value is written exactly as given.
				collection.updateOne(new Document("_id", id), new Document("$set", new Document(path, value)));
			}
		}, new SetFieldValueTask(this, view, "Set Value", field, oldText), view);
	}
}
