package t3.eldanex.mongodb.app;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;

import com.mongodb.client.model.ClusteredIndexOptions;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.ValidationOptions;

import t3.eldanex.gui.dialogs.ValidatorInfo;
import app.utils.BackgroundTask;
import app.utils.FutureHelper;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.ConnectionManagerWindow;
import app.utils.connman.ConnectionStore;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.IndexNode;
import t3.utils.jobs.JobRunner;
import t3.utils.tasks.base.AbstractCommand;
import t3.utils.tasks.base.AbstractTask;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import t3.utils.actions.MenuAction;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;

/**
 * <p>The model behind the main window: the saved MongoDB connections, the connections opened from
 * them, and the connection tree that shows the open ones. Connecting opens the connection through
 * the connection manager, adds its node to the tree and records when it was last used (which
 * orders the recent connections); closing a connection removes its node and closes it.
 */
public class MongoApp {

	/** How many connections the Connect drop-down offers. */
	static final int RECENT_COUNT = 10;

	final AppWindow appWindow;
	private final MongoConnectionManager connectionManager = MongoConnectionManager.getInstance();
	/** The tree's top-level nodes, one per open connection, in the order they were opened. */
	private final List<ConnectionTreeNode> connectionNodes = new CopyOnWriteArrayList<>();
	private final t3.utils.data.UsersAndRolesService usersAndRoles = new t3.utils.data.UsersAndRolesService();
	private final t3.utils.query.FunctionDataService functionDataService = new t3.utils.query.FunctionDataService();
	private final t3.utils.transfer.copy.CopyDispatcher copyService = new t3.utils.transfer.copy.CopyDispatcher(null,
			connectionManager, AppWindow::getShell);

	public MongoApp(AppWindow appWindow) {
		this.appWindow = appWindow;
	}

	/** Shows the open connections in the tree; the stores' Edit opens the Connection Manager. */
	void start() {
		appWindow.setTreeInput(connectionNodes);
		ConnectionStore.setManagerOpener(this::openConnectionManager);
	}

	public MongoConnectionManager getConnectionManager() {
		return connectionManager;
	}

	/** The users and roles commands the users and roles tabs use. */
	public t3.utils.data.UsersAndRolesService getUserService() {
		return usersAndRoles;
	}

	/** Copies collections and views between databases and servers (a paste in the tree). */
	public t3.utils.transfer.copy.CopyDispatcher getCopyService() {
		return copyService;
	}

	/** The stored functions (system.js) service of the function manager. */
	public t3.utils.query.FunctionDataService getFunctionDataService() {
		return functionDataService;
	}

	/** The tree's connection nodes; a node restored with the session is added here. */
	public List<ConnectionTreeNode> getConnections() {
		return connectionNodes;
	}

	public List<ConnectionTreeNode> getConnectionNodes() {
		return connectionNodes;
	}

	public int getNumOpenConnections() {
		return connectionManager.getOpenConnections().size();
	}

	/** The saved connections used most recently first, at most {@value #RECENT_COUNT}. */
	public List<ConnectionSettings> getRecentConnections() {
		// Connections that were never used have no time and are left out; sorting by a null time
		// would throw.
		return connectionManager.getConnections().stream()
				.filter(c -> c.getLastAccessed() != null)
				.sorted(Comparator.comparing(ConnectionSettings::getLastAccessed).reversed())
				.limit(RECENT_COUNT)
				.collect(Collectors.toList());
	}

	/** The saved connections that the quick-connect shortcut opens. */
	public List<ConnectionSettings> findConnections(MenuAction shortcut) {
		return connectionManager.getConnections().stream()
				.filter(c -> c.getQuickConnectShortcut() == shortcut)
				.collect(Collectors.toList());
	}

	public boolean canConnect(MenuAction shortcut) {
		return !findConnections(shortcut).isEmpty();
	}

	/** The open connection with that id, or null. */
	public MongoServerConnection findConnection(UUID id) {
		return connectionManager.getConnection(id);
	}

	/** The open connection with that id; when it is not open, it is opened if asked to. */
	public MongoServerConnection findConnection(UUID id, boolean open) {
		MongoServerConnection connection = findConnection(id);
		// Opening happens only when the connection is not open yet and open is true; otherwise the
		// open one or null is returned.
		return connection == null && open ? openConnection(id) : connection;
	}

	public MongoServerConnection openConnection(UUID id) {
		return openConnection(id, true);
	}

	/** Opens the saved connection with that id (or hands out the open one); null when that fails. */
	public MongoServerConnection openConnection(UUID id, boolean showInTree) {
		ConnectionSettings settings = connectionManager.findConnection(id);
		if (settings == null) {
			Logger.warn("No saved connection with id {}", id);
			return null;
		}
		return connect(settings, showInTree, ConnectionMode.CONNECT);
	}

	public MongoServerConnection openConnection(UUID id, boolean showInTree, boolean reportErrors) {
		ConnectionSettings settings = connectionManager.findConnection(id);
		return settings == null ? null : connect(settings, showInTree, ConnectionMode.CONNECT, reportErrors);
	}

	public MongoServerConnection openConnection(ConnectionSettings settings, boolean showInTree, ConnectionMode mode) {
		return connect(settings, showInTree, mode);
	}

	/**
	 * Opens the connection without waiting for it: the future gives the open connection (shown in
	 * the tree when asked) or fails; with reportErrors a failure is also shown to the user.
	 */
	public ListenableFuture<MongoServerConnection> openConnection(ConnectionSettings settings, boolean showInTree, boolean reportErrors,
			ConnectionMode mode) {
		SettableFuture<MongoServerConnection> result = SettableFuture.create();
		// The future does not block: the last-used time is written and saved before the result
		// completes, and tree changes go to the UI thread.
		FutureHelper.addCallback(connectionManager.connect(settings, mode, new LoggingMonitor()), opened -> {
			MongoServerConnection connection = (MongoServerConnection) opened;
			settings.setLastAccessed(Instant.now());
			connectionManager.save();
			if (showInTree) SwtUtils.runOnUiThread(() -> showInTree(connection));
			result.set(connection);
		}, failure -> {
			Logger.error(failure, "Could not connect to {}", settings.getName());
			if (reportErrors) {
				SwtUtils.runOnUiThread(() -> MessageDialogs.showException(AppWindow.getShell(), "Connection failed", failure));
			}
			// The future fails even when reportErrors is false, so callers still see the cause.
			result.setException(failure);
		});
		return result;
	}

	public MongoServerConnection connect(ConnectionSettings settings, boolean showInTree) {
		return connect(settings, showInTree, ConnectionMode.CONNECT);
	}

	public MongoServerConnection connect(ConnectionSettings settings, boolean showInTree, ConnectionMode mode) {
		return connect(settings, showInTree, mode, true);
	}

	/** Opens a connection to one member of the connection's servers (or to all, with none given). */
	public MongoServerConnection connect(ConnectionSettings settings, ServerEntry server) {
		if (server == null) return connect(settings, true);
		// The member's settings point at one server and keep the original connection's id as their
		// parent.
		ConnectionSettings member = settings.cloneWithServer(server);
		member.setParentConnectionId(settings.getId());
		return connect(member, true);
	}

	/**
	 * Opens a connection to one server (the settings already point at it, such as a member of a
	 * replica set) while the progress dialog shows the steps (and the failure), and shows it in the
	 * tree once it is open.
	 */
	public void connect(ConnectionSettings settings, ProgressMonitor progress, ServerEntry server, ConnectionMode mode) {
		Logger.info("Connecting to {} ({})", server, settings.getName());
		FutureHelper.addCallback(connectionManager.connect(settings, mode, progress), opened -> {
			SwtUtils.runOnUiThread(() -> showInTree((MongoServerConnection) opened));
		}, failure -> Logger.error(failure, "Could not connect to {}", server));
	}

	/**
	 * Opens the connection and, when asked, shows it in the tree. On the UI thread the window keeps
	 * handling events while the connection is being opened.
	 */
	MongoServerConnection connect(ConnectionSettings settings, boolean showInTree, ConnectionMode mode, boolean reportErrors) {
		// One-element arrays carry the result and the failure out of the lambda, which cannot
		// assign local variables.
		MongoServerConnection[] result = new MongoServerConnection[1];
		Throwable[] failure = new Throwable[1];
		ApplicationRunner.runOffloadedDefault(() -> {
			try {
				result[0] = (MongoServerConnection) connectionManager.connect(settings, mode, new LoggingMonitor()).get();
			} catch (ExecutionException e) {
				// The cause is what is reported; the ExecutionException only wraps it.
				failure[0] = e.getCause();
			} catch (InterruptedException e) {
				// The interrupt flag is set again so the interrupted thread still sees it.
				Thread.currentThread().interrupt();
				failure[0] = e;
			}
		});
		// A null result with no exception is logged, but the user is shown nothing.
		if (result[0] == null) {
			Logger.error(failure[0], "Could not connect to {}", settings.getName());
			if (reportErrors && failure[0] != null) {
				SwtUtils.runOnUiThread(() -> MessageDialogs.showException(AppWindow.getShell(), "Connection failed", failure[0]));
			}
			return null;
		}
		// The last-used time is set and saved only after a successful connect; it orders
		// getRecentConnections.
		settings.setLastAccessed(Instant.now());
		connectionManager.save();
		if (showInTree) SwtUtils.runOnUiThread(() -> showInTree(result[0]));
		return result[0];
	}

	/**
	 * Goes by the connection's id, so opening a connection that is already in the tree redraws it
	 * without adding a second node.
	 */
	private void showInTree(MongoServerConnection connection) {
		boolean shown = connectionNodes.stream().anyMatch(n -> Objects.equals(n.getConnection().getId(), connection.getId()));
		if (!shown) connectionNodes.add(ConnectionTreeNode.create(connection));
		appWindow.getTreeView().refreshTree(false);
	}

	/** Opens a collection tab on the tree's collection. */
	public void openCollection(CollectionNode collection) {
		appWindow.openView(new ConnectionGroup(collection.getConnection(), collection.getDatabaseName(), collection.getName(), null), null);
	}

	/** Closes the connection of a database's server and opens it again. */
	public void reconnect(DatabaseNode database) {
		MongoServerConnection connection = database.getConnection();
		if (connection == null) return;
		// The settings are taken before closing, so the connection can be opened again from them.
		ConnectionSettings settings = connection.getSettings();
		closeConnection(connection);
		connect(settings, true);
	}

	/** Removes the connection's node from the tree and closes the connection. */
	public void closeConnection(MongoServerConnection connection) {
		if (connection == null) return;
		// The node leaves the tree before the connection is closed, so the tree never shows a
		// closed connection.
		unregister(connection);
		connectionManager.disconnect(connection.getId());
	}

	public void disconnect(UUID id) {
		MongoServerConnection connection = connectionManager.getConnection(id);
		if (connection != null) closeConnection(connection);
		else connectionManager.disconnect(id);
	}

	/** Takes the connection's node out of the tree (the connection stays open). */
	public void unregister(MongoServerConnection connection) {
		connectionNodes.removeIf(n -> Objects.equals(n.getConnection().getId(), connection.getId()));
		SwtUtils.runOnUiThread(() -> appWindow.getTreeView().refreshTree(false));
	}

	/** Called for each connection node restored with the last session; it counts as used now. */
	public void onConnectionRestored(UUID id) {
		ConnectionSettings settings = connectionManager.findConnection(id);
		if (settings != null) settings.setLastAccessed(Instant.now());
	}

	/** Shows the open connections again, for instance after the date display settings changed. */
	public void refreshDisplay() {
		SwtUtils.runOnUiThread(() -> appWindow.getTreeView().refreshTree(false));
	}

	/** Another account signed in: the connections of the old one are closed. */
	public void onAccountReset() {
		// Goes over a copy, because closeConnection removes nodes from the list during the loop.
		for (ConnectionTreeNode node : new ArrayList<>(connectionNodes)) {
			closeConnection(node.getConnection());
		}
	}

	/** The background operations of the task bar. */
	public JobRunner getTaskProgress() {
		return appWindow.getTaskProgress();
	}

	/**
	 * Connect...: opens the Connection Manager window; the connection chosen there is opened and
	 * shown in the tree.
	 */
	public void setActive(boolean active) {
		if (active) {
			openConnectionManager(connectionManager, null);
		}
	}

	/** File > Manage SQL Connections: the Connection Manager window of the SQL connections. */
	public void openSqlConnections() {
		openConnectionManager(SqlConnectionManager.getInstance(), null);
	}

	/** Edit Connection: the Connection Manager window with the node's connection selected. */
	public void editItem(ConnectionTreeNode node) {
		MongoServerConnection connection = node.getConnection();
		openConnectionManager(connectionManager, connection == null ? null : connection.getSettings());
	}

	/** Manage connections (SQL): the Connection Manager of the SQL connections, with the connection selected. */
	public void manage(ConnectionDescriptor connection) {
		openConnectionManager(SqlConnectionManager.getInstance(), connection);
	}

	/**
	 * Create new connection (SQL): the Connection Manager of the SQL connections, at the folder the new
	 * one goes in; one that goes into a folder is made in the connection editor at once (see openSettings).
	 */
	public void create(ConnectionDescriptor connection) {
		if (connection.getParentId() != null) {
			SqlConnectionManager.getInstance().editConnection(SqlConnectionManager.getInstance().createConnection(connection.getParentId()), SqlConnectionManager.getInstance().getAllNodes());
			return;
		}
		openConnectionManager(SqlConnectionManager.getInstance(), SqlConnectionManager.getInstance().getParent(connection));
	}

	/**
	 * The Connection Manager of the MongoDB connections: to manage them (with the connection selected
	 * when asked) or to create one (at the folder it goes in). The manager makes new connections among
	 * the user's own only: one that goes into a folder (of a shared folder or git repository) is made
	 * in the connection editor at once.
	 */
	public void openSettings(boolean manage, boolean create, ConnectionSettings settings, boolean selectConnection) {
		if (create && settings != null && settings.getParentId() != null) {
			connectionManager.editConnection(connectionManager.createConnection(settings.getParentId()), connectionManager.getAllNodes());
			return;
		}
		ConnectionDescriptor selection = null;
		if (settings != null) {
			// Creating selects the folder the new connection goes in; managing selects the
			// connection only when selectConnection is true.
			selection = create ? connectionManager.getParent(settings) : selectConnection ? settings : null;
		}
		openConnectionManager(connectionManager, selection);
	}

	private void openConnectionManager(ConnectionStore store, ConnectionDescriptor selection) {
		ConnectionManagerWindow window = new ConnectionManagerWindow(AppWindow.getShell(), store);
		if (selection != null) {
			window.setSelection(selection);
		}
		// Only a MongoDB connection chosen with OK is shown; choices in the SQL store's window
		// open nothing in this tree.
		if (window.open() == Window.OK && window.getConnection() instanceof MongoServerConnection connection) {
			connection.getSettings().setLastAccessed(Instant.now());
			connectionManager.save();
			showInTree(connection);
		}
	}

	/**
	 * After a start: on the first run with no saved connection, the Connection Manager opens so that
	 * the user can add one.
	 */
	public void showStartupNotice(boolean firstRun) {
		if (firstRun && connectionManager.getConnections().isEmpty()) {
			setActive(true);
		}
	}

	/** The welcome tab was not shown: the user starts in the Connection Manager instead. */
	public void onWelcomeSkipped() {
		if (connectionNodes.isEmpty()) {
			setActive(true);
		}
	}

	/** Reads the databases of the open connection again and redraws its node. */
	public void refreshConnection(UUID id) {
		for (ConnectionTreeNode node : connectionNodes) {
			MongoServerConnection connection = node.getConnection();
			if (connection != null && Objects.equals(connection.getId(), id)) {
				node.refreshChildren(connection);
				// Only the redraw runs on the UI thread; the node's children are read again on the
				// calling thread.
				SwtUtils.runOnUiThread(() -> appWindow.getTreeView().getTreeViewer().refresh(node));
			}
		}
	}

	/** The tree keeps only the nodes of connections that are still open. */
	public void resetConnectionState() {
		// Nodes without a connection are dropped too, along with those the manager no longer has
		// open.
		connectionNodes.removeIf(n -> n.getConnection() == null || connectionManager.getConnection(n.getConnection().getId()) == null);
		SwtUtils.runOnUiThread(() -> appWindow.getTreeView().refreshTree(false));
	}

	/** Drops the indexes on their servers; the tree then shows their collections again. */
	public void dropIndexes(List<IndexNode> indexes) {
		runCommand(new AbstractCommand() {
			@Override
			public void execute() {
				// Each index is dropped by its own command; affectedCount counts the drops that
				// went through.
				for (IndexNode index : indexes) {
					index.getConnection().getDatabase(index.getDatabaseName())
							.getCollection(index.getCollectionName()).dropIndex(index.getIndexName());
					affectedCount++;
				}
			}
		}, new RefreshListTask(this, indexes));
	}

	/** Hides the indexes from the query planner, or shows them again (MongoDB 4.4 and later). */
	public void hideIndexes(List<IndexNode> indexes, boolean hide) {
		// The connection is taken from the first index, so an empty list must stop here.
		if (indexes.isEmpty()) {
			return;
		}
		MongoServerConnection connection = indexes.get(0).getConnection();
		runCommand(new AbstractCommand() {
			@Override
			public void execute() {
				for (IndexNode index : indexes) {
					// collMod with the index name and the hidden flag; the node is marked only
					// after the server accepted the change.
					index.getConnection().getDatabase(index.getDatabaseName()).runCommand(new Document("collMod", index.getCollectionName())
							.append("index", new Document("name", index.getIndexName()).append("hidden", hide)));
					index.setHidden(hide);
					affectedCount++;
				}
			}
		}, new HiddenIndexTask(this, connection, indexes));
	}

	/** The files and chunks collections of dropped buckets leave the tree. */
	public void dropBuckets(List<CollectionNode> bucketCollections) {
		new RefreshCollectionsTask(this, bucketCollections).run();
	}

	/** Reads the document validation of the collection off the UI thread; the callback gets it (or the error) on the UI thread. */
	public void loadValidator(MongoServerConnection connection, String database, String collection,
			Function<ValidatorInfo, Void> callback) {
		new BackgroundTask(() -> {
			ValidatorInfo info;
			try {
				Document collectionInfo = connection.getDatabase(database).listCollections()
						.filter(new Document("name", collection)).first();
				// A collection that does not exist gives null options.
				info = ValidatorInfo.fromOptions(collectionInfo == null ? null : collectionInfo.get("options", Document.class));
			} catch (RuntimeException e) {
				info = ValidatorInfo.failed(e);
			}
			// Copied into a final variable so the UI-thread lambda can use it.
			ValidatorInfo result = info;
			SwtUtils.runOnUiThread(() -> callback.apply(result));
		}, "Load validator").start();
	}

	/** Sets the document validation of the collection (collMod); the callback gets null or the error on the UI thread. */
	public void saveValidator(MongoServerConnection connection, String database, String collection, ValidatorInfo validation,
			Consumer<Throwable> callback) {
		new BackgroundTask(() -> {
			Throwable failure = null;
			try {
				connection.getDatabase(database).runCommand(new Document("collMod", collection)
						.append("validator", validation.validator)
						.append("validationLevel", validation.level)
						.append("validationAction", validation.action));
			} catch (RuntimeException e) {
				failure = e;
			}
			Throwable result = failure;
			SwtUtils.runOnUiThread(() -> callback.accept(result));
		}, "Save validator").start();
	}

	/**
	 * Creates the collection with the options of the Add Collection dialog (null for the ones not
	 * given) off the UI thread, then shows it in the tree; a failure is shown under the title.
	 */
	public void createCollection(DatabaseNode database, String name, boolean capped, Long size, Long max, String timeField,
			String metaField, String granularity, Long expireAfterSeconds, Document validator, String collationLocale,
			boolean clustered, String title) {
		CreateCollectionOptions options = new CreateCollectionOptions().capped(capped);
		if (size != null) options.sizeInBytes(size);
		if (max != null) options.maxDocuments(max);
		if (timeField != null) {
			TimeSeriesOptions timeSeries = new TimeSeriesOptions(timeField);
			if (metaField != null) timeSeries.metaField(metaField);
			// The name is upper-cased to match the enum constants ("seconds" gives SECONDS); an
			// unknown name throws here, before the background task starts.
			if (granularity != null) timeSeries.granularity(TimeSeriesGranularity.valueOf(granularity.toUpperCase()));
			options.timeSeriesOptions(timeSeries);
		}
		if (expireAfterSeconds != null) options.expireAfter(expireAfterSeconds, TimeUnit.SECONDS);
		if (validator != null) options.validationOptions(new ValidationOptions().validator(validator));
		if (collationLocale != null) options.collation(Collation.builder().locale(collationLocale).build());
		// Clustered on _id ascending, with the unique flag set to true.
		if (clustered) options.clusteredIndexOptions(new ClusteredIndexOptions(new Document("_id", 1), true));
		new BackgroundTask(() -> {
			try {
				database.getConnection().getDatabase(database.getName()).createCollection(name, options);
				// The new name is added to the connection before the tree reloads, so findChild
				// can find the new node.
				database.getConnection().addCollection(database.getName(), name);
				SwtUtils.runOnUiThread(() -> {
					database.getTablesNode().reload();
					CollectionNode node = database.getTablesNode().findChild(name);
					// The database node is redrawn before the selection is set, so the new node is
					// in the viewer when it is selected.
					appWindow.getTreeView().getTreeViewer().refresh(database, true);
					appWindow.getTreeView().getTreeViewer().setSelection(new StructuredSelection(node), true);
				});
			} catch (RuntimeException e) {
				SwtUtils.runOnUiThread(() -> MessageDialogs.showException(AppWindow.getShell(), title, e));
			}
		}, "Create collection").start();
	}

	/** Runs the command off the UI thread, then the task that completes it on the UI thread. */
	private static void runCommand(AbstractCommand command, AbstractTask task) {
		new BackgroundTask(() -> {
			command.run();
			// The task runs only after the command has run, on the UI thread, with the command
			// passed to it.
			SwtUtils.runOnUiThread(() -> task.complete(command).run());
		}, "MongoApp command").start();
	}

	/** Closes every open connection and writes the saved connections. */
	public void shutdown() {
		// The tree is emptied before the connections close; save comes last so the last-used times
		// are written.
		connectionNodes.clear();
		connectionManager.disconnectAll();
		connectionManager.save();
	}

	/** Progress of a connect goes to the log. */
	private static final class LoggingMonitor implements ProgressMonitor {
		/**
		 * Volatile, because steps are set on the connecting thread and may be read from another.
		 */
		private volatile String current;

		@Override
		public void startStep(String name) {
			current = name;
			Logger.debug("Connect: {}", name);
		}

		@Override
		public void endStep(String name, boolean success, Throwable failure, boolean ignoreFailure) {
			// Failed steps are logged even when the failure is to be ignored.
			if (!success) Logger.debug(failure, "Connect step failed: {}", name);
		}

		@Override
		public String getCurrentStep() {
			return current;
		}

		@Override
		public void finish() {
			current = null;
		}
	}
}
