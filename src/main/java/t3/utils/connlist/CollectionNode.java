package t3.utils.connlist;

import java.util.Optional;

import app.model.stats.CollectionStatsNode;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.CollectionType;
import app.utils.docsview.ReadOnlyMode;
import t3.utils.connlist.folders.ContainerNode;

/**
 * A collection in the tree (under Collections or System); with collection details shown, its
 * indexes are listed below it.
 */
public class CollectionNode extends RevealTarget {

	private IndexGroupNode indexGroup;
	private app.searchindex.ui.IndexGroupNode searchIndexGroup;
	private CollectionStatsNode statsNode;
	/**
	 * volatile, so a change made on one thread is seen by readers on another.
	 */
	private volatile boolean loading;
	private CollectionDetailNode historyNode;

	public CollectionNode(String name, ContainerNode<?> parent) {
		super(name, parent);
		// Loads any saved alias as soon as the node exists; the lookup needs the name and parent
		// that super has already set.
		loadAlias();
	}

	public String getCollectionName() {
		return getName();
	}

	/** "database.collection". */
	public String getFullName() {
		// For example, "shop.orders" for the collection orders in the database shop.
		return getDatabaseName() + "." + getName();
	}

	public void updateName(String newName) {
		setName(newName);
	}

	/** Whether the collection is still listed as a collection of its database. */
	public boolean canOpen() {
		MongoServerConnection connection = getConnection();
		// False when there is no connection, or when the connection no longer lists the name as a
		// collection.
		return connection != null && connection.isCollection(getDatabaseName(), getName());
	}

	/** Lists the index below the collection (once). */
	public void attachIndex(IndexNode index) {
		// The contains check keeps an index from being listed twice; it relies on IndexNode
		// equality.
		if (!getIndexGroup().getIndexes().contains(index)) {
			getIndexGroup().addIndex(index);
		}
	}

	/** Takes the index out of the collection's list. */
	public void detachIndex(IndexNode index) {
		// Removing an index that is not listed does nothing.
		getIndexGroup().getIndexes().remove(index);
	}

	/** Collections listed elsewhere than the database's Collections folder (such as system ones). */
	public boolean isNested() {
		// Any parent other than the Collections folder counts, such as the System folder.
		return !(getParentItem() instanceof t3.utils.connlist.folders.TablesNode);
	}

	@Override
	public boolean hasChildren() {
		// Always true, even before any index is loaded, so children need not be read to answer.
		return true;
	}

	@Override
	public boolean hasStats() {
		return CollectionStatsNode.isAvailable(this);
	}

	/** The document count and size, read again unless known and loadNow is false. */
	@Override
	public void fetchStats(java.util.function.Consumer<String> consumer, boolean loadNow) {
		CollectionStatsNode stats = getStatsNode();
		// A stored value is reused only when it is LOADED and no reload is asked for; any other
		// state loads again.
		if (!loadNow && stats.getLoadState() == app.searchindex.ui.LoadState.LOADED) {
			consumer.accept(stats.getName());
			return;
		}
		// The consumer runs whether the load succeeds or fails, and it gets the stats node's name
		// as its text.
		stats.load().whenComplete((node, failure) -> consumer.accept(stats.getName()));
	}

	public IndexGroupNode getIndexGroup() {
		// Created on first access; later calls return the same group.
		if (indexGroup == null) {
			indexGroup = new IndexGroupNode(this);
		}
		return indexGroup;
	}

	/** The Search Indexes item below the collection. */
	public app.searchindex.ui.IndexGroupNode getSearchIndexGroup() {
		if (searchIndexGroup == null) {
			searchIndexGroup = new app.searchindex.ui.IndexGroupNode(this);
		}
		return searchIndexGroup;
	}

	public boolean areIndexesLoaded() {
		MongoServerConnection connection = getConnection();
		return connection != null && connection.areIndexesLoaded(getDatabaseName(), getName());
	}

	/** Whether the collection is a time series one, stored in a "system.buckets." collection. */
	public boolean hasBuckets() {
		MongoServerConnection connection = getConnection();
		if (connection == null) {
			return false;
		}
		CollectionInfo info = connection.getCollectionInfo(getDatabaseName(), getName());
		// False when the connection has no info on the collection.
		return info != null && info.type == CollectionType.TIMESERIES;
	}

	/** Whether the collection may be changed, as a read-only mode. */
	public ReadOnlyMode getAccessMode() {
		return ReadOnlyMode.of(isReadOnly());
	}

	/** The kind of the collection (plain, clustered, time series ...); null while not known. */
	public CollectionType getCollectionType() {
		MongoServerConnection connection = getConnection();
		CollectionInfo info = connection == null ? null : connection.getCollectionInfo(getDatabaseName(), getName());
		return info == null ? null : info.type;
	}

	/** Whether the indexes are being read. */
	public boolean isLoading() {
		return loading;
	}

	void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** Whether hidden indexes are listed. */
	public boolean getOptions() {
		return getIndexGroup().getIndexOptions();
	}

	/** Forgets the listed indexes. */
	public void clear() {
		getIndexGroup().clear();
	}

	/** The line with the collection's document count and size. */
	public CollectionStatsNode getStatsNode() {
		if (statsNode == null) {
			statsNode = new CollectionStatsNode(this);
		}
		return statsNode;
	}

	/** The Collection History item, shown below the indexes while collection history is recorded. */
	public Optional<ColorableItem> getOptionalChild() {
		// While history is off, no node is created; one built earlier is kept and returned again
		// once history is on.
		if (!t3.history.feature.HistoryFeature.isEnabled()) {
			return Optional.empty();
		}
		if (historyNode == null) {
			historyNode = new CollectionDetailNode(this);
		}
		return Optional.of(historyNode);
	}

	/** True once the connection is closed. */
	public boolean isUnavailable() {
		MongoServerConnection connection = getConnection();
		// A missing connection also counts as unavailable.
		return connection == null || connection.isClosed();
	}

	/** The database of the collection. */
	public DatabaseNode getDatabase() {
		return getDatabaseNode();
	}

	/** Whether the collection may be changed (its validator edited): not locked by the connection. */
	public boolean isWritable() {
		return !isReadOnly();
	}

	/** Whether the collection may be dropped: not a system collection and not locked. */
	public boolean isDroppable() {
		// Either a lock or a system collection name rules out dropping.
		return isWritable() && !MongoServerConnection.isSystemCollection(getDatabaseName(), getName());
	}
}
