package app.model.stats;

import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import app.searchindex.ui.LoadState;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.CollectionNode;

/**
 * A line below a collection in the tree with its document count and size, read from the server
 * in the background.
 */
public class CollectionStatsNode extends ColorableItem {

	private final CollectionNode collection;
	/**
	 * Volatile because the background load writes these fields and the UI thread reads them.
	 */
	private volatile LoadState loadState = LoadState.NOT_LOADED;
	private volatile long count;
	private volatile long size;

	public CollectionStatsNode(CollectionNode collection) {
		this.collection = collection;
	}

	/** Statistics are shown for collections of an open connection (not for views). */
	public static boolean isAvailable(CollectionNode collection) {
		MongoServerConnection connection = collection.getConnection();
		// isCollection leaves views out.
		return connection != null && connection.isConnected()
				&& connection.isCollection(collection.getDatabaseName(), collection.getName());
	}

	public LoadState getLoadState() {
		return loadState;
	}

	/** Reads the statistics; the future completes with this node, or with the failure. */
	public CompletableFuture<CollectionStatsNode> load() {
		// Set before the task starts, so the node reads as loading at once.
		loadState = LoadState.LOADING;
		// Runs on the default async pool, off the UI thread.
		return CompletableFuture.supplyAsync(() -> {
			try {
				Document stats = collection.getConnection().getDatabase(collection.getDatabaseName())
						.runCommand(new Document("collStats", collection.getName()));
				// Missing fields count as 0; count and size are written before LOADED, so a reader
				// that sees LOADED sees both.
				count = ((Number) stats.getOrDefault("count", 0)).longValue();
				size = ((Number) stats.getOrDefault("size", 0)).longValue();
				loadState = LoadState.LOADED;
				return this;
			} catch (RuntimeException e) {
				Logger.warn("No statistics for {}: {}", collection.getFullName(), e.getMessage());
				loadState = LoadState.FAILED;
				// Rethrown so the future completes exceptionally, after the state is already
				// FAILED.
				throw e;
			}
		});
	}

	public long getCount() {
		return count;
	}

	public long getSize() {
		return size;
	}

	@Override
	public String getName() {
		switch (loadState) {
			case LOADED:
				// Example: 1 and 512 give "1 document, 512 bytes".
				return count + (count == 1 ? " document, " : " documents, ") + size + " bytes";
			case FAILED:
				return "No statistics";
			default:
				return "Reading statistics...";
		}
	}

	@Override
	public StyledString getStyledName() {
		return new StyledString(getName(), StyledString.DECORATIONS_STYLER);
	}

	@Override
	public ColorableItem getParentItem() {
		return collection;
	}
}
