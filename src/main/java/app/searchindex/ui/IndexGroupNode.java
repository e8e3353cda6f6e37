/*
 * Tree node that lazily loads a collection's Search Indexes and shows them as children.
 * loadIndexes checks the connection and whether the collection is writable, reuses a load still in
 * flight, marks the node LOADING and asks SearchIndexService for the list. Its completion handler
 * moves the node to LOADED with wrapped entries, to LOADED with no children for NotSupportedError,
 * or to FAILED. The children list and load state are shared across threads and guarded by a
 * read/write lock; readers receive copies.
 */
package app.searchindex.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.pmw.tinylog.Logger;

import t3.common.oidc.Left;
import t3.searchindex.NotSupportedError;
import t3.searchindex.SearchIndexService;
import t3.searchindex.SearchIndexSupport;
import app.vectorsearch.VectorSearchIndexEntry;
import app.utils.FeatureFlag;
import t3.utils.connlist.ChildrenProvider;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.StateTargetProvider;
import app.utils.connman.MongoServerConnection;

/**
 * Lazy parent node for a collection's Search Indexes, labelled
 * "Search Indexes (...)" until loaded and "Search Indexes (n)" afterwards.
 */
public class IndexGroupNode
        extends ObjectNode
        implements ChildrenProvider, StateTargetProvider {

    private static final String SEARCH_INDEXES_LABEL = "Search Indexes";

    /**
     * The collection this group belongs to; it supplies the connection and names and is returned
     * as the state target.
     */
    private final CollectionNode target;
    private final List<ItemWrapper> indexes = new ArrayList<>();
    /**
     * Moves NOT_LOADED to LOADING to LOADED or FAILED; reset returns it to NOT_LOADED unless a
     * load is in progress.
     */
    private LoadState loadState = LoadState.NOT_LOADED;

    private final SearchIndexService service;
    /**
     * Most recent load request; while it is not done, further loadIndexes calls return it instead
     * of starting another. It is read and written outside the lock.
     */
    private CompletableFuture loadFuture;

    /**
     * Guards indexes and loadState: getters take the read lock, mutators take the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    public IndexGroupNode(CollectionNode target) {
        this.target = target;
        this.service = new SearchIndexService();
    }

    /**
     * Whether the feature flag is on and the collection's deployment
     * supports Search Indexes.
     */
    public static boolean isAvailableFor(CollectionNode target) {
        return checkAvailable(target, FeatureFlag.SEARCH_INDEXES.isEnabled());
    }

    /**
     * Takes the flag as a parameter so the check can run with any flag value. Every condition must
     * hold: flag on, a connection present, Search supported for the database, and the collection
     * writable for its access mode and type.
     */
    static boolean checkAvailable(CollectionNode target, boolean featureEnabled) {
        if (!featureEnabled) {
            return false;
        }
        MongoServerConnection connection = target.getConnection();
        return connection != null
                && SearchIndexSupport.isSearchSupported(
                        connection, target.getDatabaseName())
                && SearchIndexSupport.isWritable(
                        target.getAccessMode(), target.getCollectionType());
    }

    @Override
    public ColorableItem getStateTarget() {
        return target;
    }

    @Override
    public String getName() {
        readLock.lock();
        try {
            // NOT_LOADED and LOADING both read "Search Indexes (...)"; LOADED and FAILED show the
            // child count, which is 0 after a failure because markFailed clears the list.
            return switch (loadState) {
                case NOT_LOADED -> SEARCH_INDEXES_LABEL + " (...)";
                case LOADING ->
                        SEARCH_INDEXES_LABEL + " (...)";
                case LOADED ->
                        SEARCH_INDEXES_LABEL
                                + " (" + indexes.size() + ")";
                case FAILED ->
                        SEARCH_INDEXES_LABEL
                                + " (" + indexes.size() + ")";
            };
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public DatabaseNode getDatabaseNode() {
        return target.getDatabaseNode();
    }

    public CollectionNode getTarget() {
        return target;
    }

    public LoadState getLoadState() {
        readLock.lock();
        try {
            return loadState;
        } finally {
            readLock.unlock();
        }
    }

    public List<ItemWrapper> getIndexes() {
        readLock.lock();
        try {
            // Copied under the read lock so callers can iterate without holding it and are
            // unaffected by a later setIndexes.
            List<ItemWrapper> copy = new ArrayList<>(indexes);
            return copy;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public List<ItemWrapper> getChildren() {
        return getIndexes();
    }

    @Override
    public List getChildItems() {
        return getChildren();
    }

    /**
     * Replaces all children, wrapping each entry with this node as owner, and marks LOADED even
     * when the list is empty.
     */
    public void setIndexes(List<VectorSearchIndexEntry> items) {
        writeLock.lock();
        try {
            indexes.clear();
            for (VectorSearchIndexEntry item : items) {
                ItemWrapper wrapper = new ItemWrapper(item, this);
                indexes.add(wrapper);
            }
            loadState = LoadState.LOADED;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clears the group's children while keeping it in a completed state.
     */
    public void resetToEmpty() {
        // Produces LOADED with zero children, so the label reads "(0)" rather than "(...)".
        setIndexes(List.of());
    }

    /**
     * Clears the children so a failed group shows a count of 0.
     */
    public void markFailed() {
        writeLock.lock();
        try {
            indexes.clear();
            loadState = LoadState.FAILED;
        } finally {
            writeLock.unlock();
        }
    }

    public void reset() {
        writeLock.lock();
        try {
            // While a request is pending the LOADING state is kept, so the label does not drop
            // back to "(...)" as NOT_LOADED; the pending completion sets the final state.
            if (loadState == LoadState.LOADING) {
                return;
            }
            indexes.clear();
            loadState = LoadState.NOT_LOADED;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Starts an asynchronous load through {@link SearchIndexService}.
     */
    public CompletableFuture loadIndexes() {
        MongoServerConnection connection = getConnection();
        if (connection == null) {
            Logger.warn("Cannot load search indexes for {0}: connection is null", target.getFullName());
            // Fails at once without changing the load state.
            return CompletableFuture.failedFuture(new RuntimeException("Connection is null"));
        }
        final String database = target.getDatabaseName();
        final String collection = target.getName();

        // Deployments that cannot host Search Indexes complete with an empty group.
        if (!SearchIndexSupport.isWritable(
                target.getAccessMode(), target.getCollectionType())) {
            // No request is sent: the group becomes an empty LOADED group and the returned future
            // already holds a Left with NotSupportedError.
            resetToEmpty();
            return CompletableFuture.completedFuture(
                    new Left(new NotSupportedError()));
        }

        if (loadFuture != null &&
                !loadFuture.isDone()) {
            return loadFuture;
        }

        writeLock.lock();
        try {
            // Set before the request starts so getName shows "(...)" while it runs.
            loadState = LoadState.LOADING;
        } finally {
            writeLock.unlock();
        }

        // whenComplete yields a future that completes only after the handler runs, so callers see
        // the updated state when it completes. An exception or any Left other than
        // NotSupportedError marks FAILED; NotSupportedError gives an empty group; a Right replaces
        // the children.
        loadFuture = service.listSearchIndexesAsync(connection, database, collection)
                .whenComplete((result, error) -> {
                    if (error != null) {
                        markFailed();
                    } else if (result.isLeft()) {
                        if (result.getLeft() instanceof NotSupportedError) {
                            resetToEmpty();
                        } else {
                            markFailed();
                        }
                    } else {
                        setIndexes(result.getRight());
                    }
                });

        return loadFuture;
    }
}
