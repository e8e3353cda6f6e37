package t3.utils.appdata;

import java.util.List;

import t3.eldanex.gui.saved.QueryContext;
import t3.model.DataItem;
import t3.veltavio.model.SqlConnection;
import app.utils.connman.ConnectionSettings;

/**
 * Aggregated snapshot of everything loadable from the regular edition's data folders.
 *
 * Hidden (temporary) connections, deleted or read-only tasks and deleted bookmarks are filtered out here: they are not
 * kept and not counted in any {@code has*} flag (so a folder containing only such items reports as empty).
 *
 * Each category (connections, SQL connections, tasks, bookmarks) is loaded independently — a missing file or
 * a parse error in one doesn't block the others. See {@link ConnectionsLoader}, {@link SqlConnectionsLoader},
 * {@link TaskFileLoader}, and {@link BookmarkLoader} for per-category error handling.
 */
public final class RegularEditionContents {
	private final List connections;
	private final List sqlConnections;
	private final List tasks;
	private final List bookmarks;

	/**
	 * Creates a new contents bundle with explicit values.
	 *
	 * @param connections    loaded MongoDB connections
	 * @param sqlConnections loaded SQL connections
	 * @param tasks          loaded task data items
	 * @param bookmarks      loaded bookmarks
	 */
	public RegularEditionContents(List connections, List sqlConnections, List tasks, List bookmarks) {
		// Filtering runs in the constructor, so both load() and direct callers get the same rules.
		// toList gives unmodifiable lists. The casts are unchecked, so an element of another type
		// fails with ClassCastException inside the filter.
		this.connections = ((List<ConnectionSettings>) connections).stream().filter(connItem -> !connItem.isTemporary())
				.toList();
		this.sqlConnections = ((List<SqlConnection>) sqlConnections).stream().filter(sqlConn -> !sqlConn.isTemporary())
				.toList();
		// A task is kept only if it is neither deleted nor read-only.
		this.tasks = ((List<DataItem>) tasks).stream().filter(task -> !task.isDeleted() && !task.isReadOnly()).toList();
		this.bookmarks = ((List<QueryContext>) bookmarks).stream().filter(it -> !it.isDeleted()).toList();
	}

	/**
	 * Loads everything from the regular edition's data folders.
	 *
	 * <strong>This method performs disk I/O.</strong> See {@link SqlConnectionsLoader},
	 * {@link TaskFileLoader}, {@link BookmarkLoader}, and {@link ConnectionsLoader} for per-category I/O
	 * behavior and error handling. Missing files are not errors — a missing category simply contributes
	 * nothing to the bundle.
	 *
	 * @return the aggregated contents (never null; individual categories may be empty)
	 */
	public static RegularEditionContents load() {
		// Argument order must match the constructor: connections, SQL connections, tasks,
		// bookmarks.
		return new RegularEditionContents(ConnectionsLoader.loadConnections(), SqlConnectionsLoader.loadConnections(),
				TaskFileLoader.loadTasks(), BookmarkLoader.loadBookmarks());
	}

	public List getConnections() {
		return connections;
	}

	public boolean hasConnections() {
		return !connections.isEmpty();
	}

	public List getSqlConnections() {
		return sqlConnections;
	}

	public boolean hasSqlConnections() {
		return !sqlConnections.isEmpty();
	}

	public List getTasks() {
		return tasks;
	}

	public boolean hasTasks() {
		return !tasks.isEmpty();
	}

	public List getBookmarks() {
		return bookmarks;
	}

	public boolean hasBookmarks() {
		return !bookmarks.isEmpty();
	}
}
