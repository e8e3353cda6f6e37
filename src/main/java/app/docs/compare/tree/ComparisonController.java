package app.docs.compare.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.mongodb.client.MongoCollection;

import app.utils.BackgroundTask;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.ChangeKind;
import app.utils.docsview.DocsController;
import app.utils.docsview.RequestHandle;
import app.utils.docsview.SyncView;
import app.utils.hex.JsonDocumentReader;
import eldanex.compare.diff.CollectionComparer;
import eldanex.compare.diff.DiffCollector;
import eldanex.compare.diff.DocumentDiff;
import eldanex.compare.row.DiffRow;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.DiffResult;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.sync.Side;
import t3.utils.sync.SyncPair;

/**
 * Runs one comparison of a Data Compare and Sync job and keeps its outcome: the rows of documents
 * that differ or exist on one side only, the pair of documents shown side by side, and the
 * synchronisation of selected rows (or all rows of the selected kinds) to either side. Database
 * work runs off the UI thread; its outcome reaches the {@link ComparisonView} on the UI thread.
 */
public class ComparisonController implements SyncView {

	/**
	 * One cached pool shared by every comparison; it adds a thread when all are busy and lets idle
	 * ones go, so concurrent runs never queue behind each other.
	 */
	private static final ExecutorService WORKERS = Executors
			.newCachedThreadPool(BackgroundTask.threadFactory("Comparison"));

	final DocsController docs = new DocsController(null);
	final MongoServerConnection sourceConnection;
	final MongoServerConnection targetConnection;
	final CompareRowBase row;

	/** The rows of the last run, of every kind. */
	final List<DiffRow> rows = new ArrayList<>();
	/** The kinds of rows shown and synchronised. */
	final Set<DiffType> selectedKinds = EnumSet.of(DiffType.DIFFERING, DiffType.SOURCE_ONLY, DiffType.TARGET_ONLY);

	private DiffResult result;
	/**
	 * Never null: setView turns null into NONE, so calls on the view need no null check.
	 */
	private ComparisonView view = ComparisonView.NONE;
	/**
	 * Volatile because worker-thread callbacks and dispose read it outside the UI thread.
	 */
	private volatile RequestHandle currentRequest;
	/**
	 * Set by dispose and read by completion callbacks that may run on a worker thread.
	 */
	private volatile boolean disposed;

	/** Widgets and state of the panel that the toolbar listeners use. */
	Combo kindCombo;
	int expandLevel = 1;
	Object selection;
	Side activeSide = Side.SOURCE;
	/** The source tree of the side-by-side panel, once it exists. */
	DocsComparisonView leftView;
	/** Rows picked in the result list; the toolbar's apply synchronises these (all shown rows when empty). */
	final List<DiffRow> pickedRows = new ArrayList<>();

	public ComparisonController(MongoServerConnection sourceConnection, MongoServerConnection targetConnection, CompareRowBase row) {
		this.sourceConnection = sourceConnection;
		this.targetConnection = targetConnection;
		this.row = row;
	}

	public void setView(ComparisonView view) {
		this.view = view == null ? ComparisonView.NONE : view;
	}

	public CompareRowBase getRow() {
		return row;
	}

	public MongoCollection<Document> sourceCollection() {
		return sourceConnection.getDatabase(row.getSource().getDatabaseName())
				.getCollection(row.getSource().getCollectionName());
	}

	public MongoCollection<Document> targetCollection() {
		return targetConnection.getDatabase(row.getTarget().getDatabaseName())
				.getCollection(row.getTarget().getCollectionName());
	}

	public DiffResult getResult() {
		return result;
	}

	/** All rows of the last run. */
	public List<DiffRow> getRows() {
		// A copy, so callers can change it without touching the rows the controller keeps.
		return new ArrayList<>(rows);
	}

	/** The rows of the selected kinds. */
	public List<DiffRow> getVisibleRows() {
		final List<DiffRow> visible = new ArrayList<>();
		for (DiffRow r : rows) {
			if (selectedKinds.contains(r.getType())) {
				visible.add(r);
			}
		}
		return visible;
	}

	public Set<DiffType> getSelectedKinds() {
		// A copy; changing the selection must go through setSelectedKinds so the view is told.
		return EnumSet.copyOf(selectedKinds);
	}

	public void setSelectedKinds(Collection<DiffType> kinds) {
		// The selection is replaced as a whole; an empty collection hides every row.
		selectedKinds.clear();
		selectedKinds.addAll(kinds);
		view.onRowsChanged(getVisibleRows());
	}

	// ---- running ----

	/** Compares the two collections; the view gets the result and the rows. */
	public CompletableFuture<DiffResult> compare() {
		final RequestHandle request = new RequestHandle();
		// Marks this run as the latest; an earlier run that finishes later fails the check below
		// and is dropped.
		setCurrentRequest(request);
		view.onBusy("Comparing " + row + " ...");
		final CompletableFuture<DiffResult> future = CompletableFuture.supplyAsync(
				() -> new CollectionComparer(row).compare(sourceCollection(), targetCollection()), WORKERS);
		// whenComplete runs on the worker (or the caller when already done); the view's asyncExec
		// moves the outcome to the UI thread.
		future.whenComplete((diff, error) -> asyncExecOnUiThread(() -> {
			if (disposed || !isCurrent(request)) {
				return;
			}
			clearStatus();
			if (error != null) {
				// A failure inside supplyAsync reaches here wrapped in a CompletionException; the
				// cause carries the message worth showing.
				reportError("Comparison failed", error instanceof java.util.concurrent.CompletionException
						&& error.getCause() != null ? error.getCause() : error);
				return;
			}
			applyResult(diff);
		}));
		// Callers of the future get the raw outcome even when the view ignored it as stale.
		return future;
	}

	void applyResult(DiffResult diff) {
		this.result = diff;
		final DiffCollector collector = new DiffCollector(diff);
		collector.populate();
		// The previous rows are dropped first; the new list is always in the order differing,
		// source-only, target-only.
		rows.clear();
		rows.addAll(collector.getDiffering());
		rows.addAll(collector.getSourceOnly());
		rows.addAll(collector.getTargetOnly());
		view.onCompared(diff, getVisibleRows());
	}

	/**
	 * Reads the documents of a row and marks their differences; the callback gets the source and
	 * target document (either null on a one-sided row) on the UI thread.
	 */
	public void loadPair(DiffRow diffRow,
			BiConsumer<Pair<DocumentAttribute, DocumentAttribute>, Throwable> callback) {
		// Not tied to currentRequest: every load calls back, even when a later load was started
		// and finished first.
		CompletableFuture.supplyAsync(() -> {
			// A null _id means the row has no document on that side; a document deleted since the
			// comparison also reads as null.
			final Document source = diffRow.getSourceValue() == null ? null
					: sourceCollection().find(new Document("_id", diffRow.getSourceValue())).first();
			final Document target = diffRow.getTargetValue() == null ? null
					: targetCollection().find(new Document("_id", diffRow.getTargetValue())).first();
			final DocumentAttribute left = source == null ? null : JsonDocumentReader.readDocument(source);
			final DocumentAttribute right = target == null ? null : JsonDocumentReader.readDocument(target);
			if (left != null && right != null) {
				new DocumentDiff(row).mark(left, right);
			} else {
				markAll(left, DiffType.SOURCE_ONLY);
				markAll(right, DiffType.TARGET_ONLY);
			}
			return new Pair<>(left, right);
		}, WORKERS).whenComplete((pair, error) -> asyncExecOnUiThread(() -> {
			// On failure pair is null and error is set; after dispose the callback is skipped.
			if (!disposed) {
				callback.accept(pair, error);
			}
		}));
	}

	private static void markAll(DocumentNode node, DiffType type) {
		if (node == null) {
			return;
		}
		node.setDiffState(type);
		for (DocumentNode child : node.getChildren()) {
			markAll(child, type);
		}
	}

	/**
	 * Synchronises rows from one side to the other: differing documents are overwritten, documents
	 * only on the reading side are copied, and documents only on the written side are removed.
	 *
	 * @param selected the rows to synchronise; all visible rows when null
	 */
	public RequestHandle synchronize(List<DiffRow> selected, Side from, boolean alwaysNotify) {
		// Null means the rows visible right now; an empty list still starts a request that changes
		// nothing.
		final List<DiffRow> chosen = selected == null ? getVisibleRows() : selected;
		final List<SyncPair> pairs = new ArrayList<>();
		final List<Object> extra = new ArrayList<>();
		// Reading from SOURCE, TARGET_ONLY rows are documents only on the written side, so they
		// are removed rather than copied.
		final DiffType writtenSideOnly = from == Side.SOURCE ? DiffType.TARGET_ONLY : DiffType.SOURCE_ONLY;
		for (DiffRow r : chosen) {
			if (r.getType() == writtenSideOnly) {
				// Removals are given as the written side's _id values.
				extra.add(from == Side.SOURCE ? r.getTargetValue() : r.getSourceValue());
			} else {
				// Differing rows and reading-side-only rows both become pairs; on a one-sided row
				// one value is null.
				pairs.add(new SyncPair(r.getSourceValue(), r.getTargetValue()));
			}
		}
		final RequestHandle request = docs.synchronize(this, sourceCollection(), targetCollection(), pairs, extra,
				from, true, alwaysNotify);
		setCurrentRequest(request);
		view.onBusy("Synchronizing " + chosen.size() + " document(s) ...");
		return request;
	}

	/** Copies a field of a differing row to the other side. */
	public void copyField(DiffRow diffRow, String path, Side to, DocumentNode field) {
		view.onBusy("Copying field " + path + " ...");
		docs.copyField(this, sourceCollection(), targetCollection(), diffRow.getSourceValue(),
				diffRow.getTargetValue(), path, to, field);
	}

	// ---- SyncView: completing the synchronisation ----

	@Override
	public void syncDocument(Object target, Side location, Object source) {
		// Drops every row, of any kind, whose source or target _id equals either id.
		rows.removeIf(r -> matches(r, target) || matches(r, source));
	}

	@Override
	public void removeDocument(Object document, Side side) {
		// Only one-sided rows are dropped; a differing row with that _id stays.
		rows.removeIf(r -> Objects.equals(side == Side.SOURCE ? r.getSourceValue() : r.getTargetValue(), document)
				&& r.getType() != DiffType.DIFFERING);
	}

	@Override
	public void createDocument(Object document, Side location) {
		// the row of a copied document was dropped by syncDocument; nothing more to show
	}

	private static boolean matches(DiffRow r, Object id) {
		// A null id matches nothing, so the null side of a one-sided row is never matched.
		return id != null && (Objects.equals(r.getSourceValue(), id) || Objects.equals(r.getTargetValue(), id));
	}

	@Override
	public void applyField(DocumentNode field) {
		view.onFieldCopied(field);
		clearStatus();
	}

	@Override
	public void refresh() {
		// Starts a whole new comparison, which supersedes any request still running.
		compare();
	}

	// ---- DocumentsViewCallback ----

	@Override
	public void asyncExecOnUiThread(Runnable runnable) {
		view.asyncExec(runnable);
	}

	@Override
	public boolean isDisposed() {
		return disposed || view.isDisposed();
	}

	public void dispose() {
		// Flag first, so completion callbacks racing with the cancel already see it; only the
		// latest request is cancelled.
		disposed = true;
		final RequestHandle request = currentRequest;
		if (request != null) {
			request.cancel();
		}
	}

	@Override
	public RequestHandle getCurrentRequest() {
		return currentRequest;
	}

	@Override
	public void setCurrentRequest(RequestHandle request) {
		this.currentRequest = request;
	}

	@Override
	public void clearStatus() {
		view.onIdle(getVisibleRows());
	}

	@Override
	public void onDocumentRemoved(DocumentNode document) {
	}

	@Override
	public void onDocumentEvent(DocumentNode document, ChangeKind kind) {
	}

	@Override
	public void onDocumentUpdated(DocumentNode document) {
	}

	@Override
	public void reportValueFailure(DocumentNode document, Object saveRequest, Throwable failure) {
		reportError("Failed to set value", failure);
	}

	@Override
	public void reportFailure(DocumentNode document, String message, Throwable failure) {
		reportError(message, failure);
	}

	@Override
	public void onFieldChanged(DocumentAttribute attr) {
	}

	@Override
	public void onFieldRenamed(DocumentAttribute parent, DocumentAttribute field) {
	}

	@Override
	public void resetView(DocumentQueryResult result) {
		clearStatus();
	}

	@Override
	public void showError(String title, String message) {
		view.showMessage(title, message, true);
	}

	@Override
	public void showConfirm(String title, String message, boolean mustRefresh) {
		view.showMessage(title, message, false);
		if (mustRefresh) {
			// The comparison reruns after the message, not instead of it.
			refresh();
		}
	}

	@Override
	public void showFailure(String title, Throwable e) {
		reportError(title, e);
	}

	@Override
	public void showErrorDialog(String title, String message, Throwable e) {
		// Order: given message, else the exception's message ("null" if it has none), else empty
		// text.
		view.showMessage(title, message != null ? message : e == null ? "" : String.valueOf(e.getMessage()), true);
	}

	@Override
	public void showMessage(String title, String message) {
		view.showMessage(title, message, false);
	}

	@Override
	public void reportError(String title, Throwable e) {
		// Ends the busy state before the message shows.
		clearStatus();
		// Falls back to toString when the exception has no message, and to empty text when there
		// is no exception.
		view.showMessage(title, e == null ? "" : e.getMessage() == null ? e.toString() : e.getMessage(), true);
	}

	// ---- the panel's toolbar ----

	/** The rows picked in the result list. */
	public void setPickedRows(List<DiffRow> picked) {
		pickedRows.clear();
		if (picked != null) {
			pickedRows.addAll(picked);
		}
	}

	/** Synchronises the picked rows (or every shown row) from the active side to the other. */
	public RequestHandle apply() {
		// A copy, so picking rows during the run cannot change what is synchronised; empty means
		// every visible row.
		return synchronize(pickedRows.isEmpty() ? null : new ArrayList<>(pickedRows), activeSide, true);
	}

	/** Expands the trees of the shown pair completely. */
	void expandTree() {
		// Level -1 expands every level.
		expand(-1, selection);
	}

	/** Makes the side the source of the next synchronisation. */
	void switchSide(Side side) {
		selectSide(side);
		// The rows are unchanged; the notice lets the view redraw for the new side.
		view.onRowsChanged(getVisibleRows());
	}

	void clearState() {
		selection = null;
		expandLevel = 1;
	}

	void selectSide(Side side) {
		activeSide = side;
	}

	Side getActiveSide() {
		return activeSide;
	}

	Object getSelection() {
		return selection;
	}

	void expand(int level, Object selected) {
		expandLevel = level;
		view.onExpand(level, selected);
	}

	void handleKeyPress(org.eclipse.swt.events.TypedEvent event, Object source) {
		view.onKey(event, source);
	}

	void onScroll() {
		view.onScroll();
	}

	void syncTrees(Tree from, Tree to) {
		// The empty check also keeps the index below from reaching -1.
		if (from == null || to == null || from.isDisposed() || to.isDisposed() || to.getItemCount() == 0) {
			return;
		}
		final List<TreeItem> fromRows = new ArrayList<>();
		collectVisible(from.getItems(), fromRows);
		final List<TreeItem> toRows = new ArrayList<>();
		collectVisible(to.getItems(), toRows);
		// Index among the rows shown on screen; a top item not found there (-1) counts as the
		// first row.
		final int top = from.getTopItem() == null ? 0 : Math.max(0, fromRows.indexOf(from.getTopItem()));
		// Clamped to the last row of the other tree: top at 40 with 25 rows there puts row 24 at
		// the top.
		to.setTopItem(toRows.get(Math.min(top, toRows.size() - 1)));
		view.onScroll();
	}

	/**
	 * Depth-first in screen order; children of collapsed items are skipped because they take no
	 * rows.
	 */
	private static void collectVisible(TreeItem[] items, List<TreeItem> out) {
		for (TreeItem item : items) {
			out.add(item);
			if (item.getExpanded()) {
				collectVisible(item.getItems(), out);
			}
		}
	}
}
