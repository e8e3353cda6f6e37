package app.utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.utils.docsview.RequestHandle;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentContainer;
import t3.utils.document.DocumentWrapper;
import t3.utils.query.spec.QuerySpec;
import t3.utils.query.state.QueryState;

/**
 * The documents a query gave a documents view, with the query they came from. A paged query keeps
 * its cursor open while it has more documents: each fetch appends the next batch here, and the
 * result counts what was fetched so far. A static result (a fixed list, one wrapped document or
 * array) has no query.
 * <p>
 * A soft limit marks a result that grew large enough to warn about; documents past the hard limit
 * are not kept.
 */
public class DocumentQueryResult {

	private final QuerySpec request;
	private final List<DocumentAttribute> documents = new ArrayList<>();
	/**
	 * Volatile, so a handle set on one thread is seen by other threads without locking.
	 */
	private volatile RequestHandle handle;
	private QueryState queryState;
	private Duration duration;
	private int skip;
	private int limit;
	private int offset;
	private int softLimit;
	private int hardLimit;
	private boolean truncated;
	private boolean masked;
	private volatile boolean cursorOpen;
	private volatile boolean loading;
	private DocumentWrapper root;

	public DocumentQueryResult() {
		this(null);
	}

	public DocumentQueryResult(QuerySpec request) {
		this.request = request;
		// Only a query result starts with an open cursor; a static result has nothing to fetch.
		this.cursorOpen = request != null;
	}

	/** The query the documents are read with; null for a static result. */
	public QuerySpec getRequest() {
		return request;
	}

	/**
	 * The same query as getRequest.
	 */
	public QuerySpec getQueryType() {
		return request;
	}

	// ---- the request the result answers ----

	public RequestHandle getHandle() {
		return handle;
	}

	/**
	 * Sets the handle only; the query given to the constructor never changes.
	 */
	public void setRequest(RequestHandle handle) {
		this.handle = handle;
	}

	public void setHandle(RequestHandle handle) {
		setRequest(handle);
	}

	public void setRequestHandle(RequestHandle handle) {
		setRequest(handle);
	}

	public void register(RequestHandle handle) {
		setRequest(handle);
	}

	public void attachRequest(RequestHandle handle) {
		setRequest(handle);
	}

	/** True when the result answers the given request (a result of no request answers none). */
	public boolean belongsTo(RequestHandle request) {
		// Compared by identity. With no handle set the result belongs to no request, so
		// belongsTo(null) is false.
		return handle != null && handle == request;
	}

	public QueryState getQueryState() {
		// A state set on the result takes precedence over the one the handle reports.
		return queryState != null ? queryState : handle == null ? null : handle.getQueryState();
	}

	public void setQueryState(QueryState queryState) {
		this.queryState = queryState;
	}

	// ---- documents ----

	/** Called before each document of a batch is read. */
	public void startDocument() {
		// loading stays true until endBatch, finishBatch or close clears it.
		this.loading = true;
	}

	/** Adds a fetched document; past the hard limit it is dropped and the result is marked truncated. */
	public void addDocument(DocumentAttribute document) {
		// A hardLimit of 0 or below means no limit. With hardLimit 1000, documents 1 to 1000 are
		// kept and every later one is dropped and sets truncated.
		if (hardLimit > 0 && documents.size() >= hardLimit) {
			truncated = true;
			return;
		}
		documents.add(document);
	}

	public void add(DocumentAttribute document) {
		addDocument(document);
	}

	public void addAll(List<DocumentAttribute> list) {
		list.forEach(this::addDocument);
	}

	/** The documents fetched so far, in cursor order; callers may clear or add to it. */
	public List<DocumentAttribute> documents() {
		// The live list, not a copy: changes made through it bypass the hard limit and the
		// truncated flag.
		return documents;
	}

	public List<DocumentAttribute> getDocuments() {
		return documents;
	}

	/** The fetched documents as the container a view shows. */
	public DocumentContainer getContainer() {
		// Without a query, the container names no connection, database or collection.
		DocumentContainer container = request == null
				? DocumentContainer.create(null, null, null)
				: DocumentContainer.create(request.connection(), request.database(), request.collection());
		// A root replaces the document list in the container, even when documents were also added.
		if (root != null) {
			List<Object> items = new ArrayList<>();
			items.add(root);
			container.setDocuments(items);
		} else {
			container.setDocuments(documents);
		}
		return container;
	}

	public DocumentContainer getResults() {
		return getContainer();
	}

	/** Shows one wrapped document or array instead of a list of documents. */
	public void setRoot(DocumentWrapper root) {
		this.root = root;
	}

	public DocumentWrapper getRoot() {
		return root;
	}

	public boolean isEmpty() {
		// Empty only when there is neither a root nor any document.
		return root == null && documents.isEmpty();
	}

	// ---- paging ----

	/** The cursor was drained: no further batch can be fetched. */
	public void finishBatch() {
		// Unlike endBatch, this also marks the cursor drained.
		this.cursorOpen = false;
		this.loading = false;
	}

	/** Ends a batch that left the cursor open for the next page. */
	public void endBatch() {
		this.loading = false;
	}

	public boolean isCursorOpen() {
		return cursorOpen;
	}

	public boolean isLoading() {
		return loading;
	}

	/** Closes the query's cursor; no further batch is fetched. */
	public void close() {
		// For a static result only the flags are cleared; there is no query to close.
		cursorOpen = false;
		loading = false;
		if (request != null) {
			// Closing the cursor itself is left to QuerySpec.close.
			request.close();
		}
	}

	public int getFetchedCount() {
		return documents.size();
	}

	/**
	 * The documents of the whole result fetched so far, up to the end of this batch (all there are
	 * once the cursor is drained).
	 */
	public int getTotalCount() {
		// offset counts the documents that come before this result's own list: offset 100 with 50
		// fetched gives 150.
		return offset + documents.size();
	}

	/** Index, in the whole result, of the page to show first. */
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setSoftLimit(int softLimit) {
		this.softLimit = softLimit;
	}

	public int getSoftLimit() {
		return softLimit;
	}

	public void setHardLimit(int hardLimit) {
		this.hardLimit = hardLimit;
	}

	public int getHardLimit() {
		return hardLimit;
	}

	/** True when the result holds more documents than its soft limit allows. */
	public boolean isOverSoftLimit() {
		// A softLimit of 0 or below never warns; otherwise the warning starts at softLimit + 1
		// documents.
		return softLimit > 0 && documents.size() > softLimit;
	}

	/** True when documents past the hard limit were dropped. */
	public boolean isTruncated() {
		return truncated;
	}

	/** Records whether masking hid values of these documents. */
	public void setMasked(boolean masked) {
		this.masked = masked;
	}

	public boolean isMasked() {
		return masked;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	@Override
	public String toString() {
		return "result of " + (handle == null ? "no request" : handle.toString()) + ": " + documents.size() + " document(s)";
	}
}
