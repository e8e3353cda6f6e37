package app.utils.connman;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.thoughtworks.xstream.XStream;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import app.utils.Serializer;
import t3.utils.connman.lookup.ConnectionLookup;

/**
 * The saved connection list (connections and the folders they are sorted into), kept in a file
 * of the settings folder (the entries of a git repository's folder in a file of the same name in
 * the repository) and saved after each change, and the connections opened from it.
 */
public abstract class ConnectionStore {

	private final String fileName;
	private final Supplier<? extends ConnectionDescriptor> connectionFactory;
	/**
	 * The order of this list is the order written to the file. Copy-on-write lets views iterate it
	 * while a save or import changes it.
	 */
	private final List<ConnectionDescriptor> nodes = new CopyOnWriteArrayList<>();
	private final Map<UUID, DatabaseConnection> openConnections = new ConcurrentHashMap<>();
	/** The files the entries of some folders are kept in, by folder id, instead of the list's file. */
	private final Map<UUID, Path> folderFiles = new ConcurrentHashMap<>();
	private final Hierarchy hierarchy = new Hierarchy();
	/**
	 * Daemon threads, so a pending connect never keeps the JVM from exiting. The cached pool gives
	 * each concurrent connect its own thread.
	 */
	private final ListeningExecutorService connector = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ConnectionStore-connect");
		t.setDaemon(true);
		return t;
	}));
	private volatile boolean loaded;
	/**
	 * Only the most recent connect is held here.
	 */
	private volatile ListenableFuture<DatabaseConnection> connecting;
	private final ConnectionLookup lookup = new ConnectionLookup(this);
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
	/** Opens the Connection Manager of a store with an entry selected; set by the main window. */
	private static volatile BiConsumer<ConnectionStore, ConnectionDescriptor> managerOpener;

	/**
	 * @param fileName          the file in the settings folder the list is kept in
	 * @param connectionFactory makes the connections this store holds
	 */
	protected ConnectionStore(String fileName, Supplier<? extends ConnectionDescriptor> connectionFactory) {
		this.fileName = fileName;
		this.connectionFactory = connectionFactory;
	}

	// ---- the list ----

	private List<ConnectionDescriptor> nodes() {
		// Lazy load with a double check. loaded is volatile and set only after load() returns, so
		// a second caller waits on the lock instead of loading again.
		if (!loaded) {
			synchronized (this) {
				if (!loaded) {
					load();
					// Set even when the file is missing or unreadable, so loading is tried once
					// per store.
					loaded = true;
				}
			}
		}
		return nodes;
	}

	/** Every saved entry, folders and connections. */
	public List<ConnectionDescriptor> getAllNodes() {
		// This is a copy, so changing it changes nothing that gets saved.
		return new ArrayList<>(nodes());
	}

	public List<ConnectionDescriptor> getTopLevelNodes() {
		return nodes().stream().filter(n -> n.getParentId() == null).collect(Collectors.toList());
	}

	public List<ConnectionDescriptor> getAllFolders() {
		return nodes().stream().filter(ConnectionDescriptor::isFolder).collect(Collectors.toList());
	}

	/** The saved connections (no folders). */
	public List<ConnectionDescriptor> getConnectionDescriptors() {
		return nodes().stream().filter(n -> !n.isFolder()).collect(Collectors.toList());
	}

	public boolean isEmpty() {
		return getConnectionDescriptors().isEmpty();
	}

	public ConnectionDescriptor findNode(UUID id) {
		if (id == null) {
			return null;
		}
		// The first match wins. add() replaces an entry with the same id, so ids stay unique
		// through it.
		return nodes().stream().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
	}

	public ConnectionDescriptor findById(UUID id) {
		return findNode(id);
	}

	public ConnectionDescriptor findDescriptor(UUID id) {
		return findNode(id);
	}

	/** The folder holding the entry; null for an entry at the top. */
	public ConnectionDescriptor getParent(ConnectionDescriptor node) {
		return node == null ? null : findNode(node.getParentId());
	}

	public Hierarchy getHierarchy() {
		return hierarchy;
	}

	/** Adds an entry (or replaces the one with its id) and saves. */
	public void add(ConnectionDescriptor node) {
		List<ConnectionDescriptor> list = nodes();
		ConnectionDescriptor old = findNode(node.getId());
		if (old != null) {
			// Replacing keeps the entry's position in the list, and so in the file.
			list.set(list.indexOf(old), node);
		} else {
			list.add(node);
		}
		save();
	}

	/** Inserts entries at a position of the list (for imports) and saves. */
	public void insertConnections(int index, List<? extends ConnectionDescriptor> connections) {
		List<ConnectionDescriptor> list = nodes();
		// An out-of-range index is clamped: on a 4-entry list, index 10 inserts at the end and -1
		// at the start.
		int at = Math.max(0, Math.min(index, list.size()));
		list.addAll(at, connections);
		save();
	}

	/** A new connection in the given folder (null: at the top); not saved until added. */
	public ConnectionDescriptor createConnection(UUID parentId) {
		ConnectionDescriptor connection = connectionFactory.get();
		connection.setParentId(parentId);
		return connection;
	}

	public ConnectionDescriptor createFolder(String name, UUID parentId) {
		ConnectionDescriptor folder = ConnectionDescriptor.folder(name, parentId);
		add(folder);
		return folder;
	}

	/** Whether a folder of that name (ignoring case) is already in the given folder. */
	public boolean folderExists(UUID parentId, String name, Collection<ConnectionDescriptor> folders) {
		// Only the given collection is checked, not the store's list. A null name never matches.
		return folders.stream().anyMatch(f -> f.isFolder() && Objects.equals(parentId, f.getParentId())
				&& f.getName().equalsIgnoreCase(name));
	}

	public void rename(ConnectionDescriptor node, String newName) {
		node.setName(newName);
		save();
	}

	/** Moves an entry into a folder (the root: to the top); false for a folder into itself or below. */
	public boolean moveNode(ConnectionDescriptor node, ConnectionDescriptor newParent) {
		// Both null and the hierarchy's root mean the top level, stored as a null parent id.
		if (newParent != null && newParent != hierarchy.getRoot()) {
			// A folder moved into itself or below itself would form a cycle detached from the top.
			// Such a move, or a move into a non-folder, is refused without saving.
			if (!newParent.isFolder() || hierarchy.getDescendants(node, true).contains(newParent)) {
				return false;
			}
			node.setParentId(newParent.getId());
		} else {
			node.setParentId(null);
		}
		save();
		return true;
	}

	/** Deletes entries; a folder is deleted with everything in it. Open connections are closed. */
	public void delete(List<ConnectionDescriptor> selection) {
		// All descendants are collected before anything is removed, since getDescendants walks the
		// live list. An entry reached twice is removed once; the second remove does nothing.
		List<ConnectionDescriptor> doomed = new ArrayList<>();
		for (ConnectionDescriptor node : selection) {
			doomed.addAll(hierarchy.getDescendants(node, true));
		}
		for (ConnectionDescriptor node : doomed) {
			nodes().remove(node);
			// Folders have no open connection, so the call does nothing for them.
			disconnect(node.getId());
			if (!node.isFolder()) {
				node.clearSecrets();
			}
		}
		save();
	}

	public void removeItems(List<ConnectionDescriptor> selection) {
		delete(selection);
	}

	/** Deletes the entries once the user has confirmed it; false when he did not. */
	public boolean removeItems(List<? extends ConnectionDescriptor> selection, Shell shell) {
		if (!confirm(selection, shell, "Deleting")) {
			return false;
		}
		// Copied into the List<ConnectionDescriptor> that delete takes.
		delete(new ArrayList<>(selection));
		return true;
	}

	/** Asks the user whether the action (e.g. "Deleting") may go ahead for the entries. */
	public boolean confirm(List<?> items, Shell shell, String action) {
		// An empty selection needs no question and counts as confirmed.
		if (items.isEmpty()) {
			return true;
		}
		String names = items.stream()
				.map(item -> item instanceof ConnectionDescriptor node ? node.getName() : String.valueOf(item))
				.collect(Collectors.joining("\n"));
		return MessageDialog.openQuestion(shell, action + " connections",
				action + " " + (items.size() == 1 ? "this entry" : items.size() + " entries") + ":\n\n" + names + "\n\nDo you want to continue?");
	}

	/** Renames the entry to the name the supplier gives (asking the user); a null name changes nothing. */
	public void rename(ConnectionDescriptor node, Function<ConnectionDescriptor, String> nameSupplier) {
		String name = nameSupplier.apply(node);
		if (name != null) {
			rename(node, name);
		}
	}

	/** Opens the Connection Manager with the entry selected, to change it. */
	public void edit(UUID id, Shell shell) {
		// Read once into a local, since another thread may replace the field. Nothing happens
		// until the main window has set it.
		BiConsumer<ConnectionStore, ConnectionDescriptor> opener = managerOpener;
		if (opener != null) {
			// An unknown id reaches the opener as null.
			opener.accept(this, findNode(id));
		}
	}

	/**
	 * Opens the editor on a saved connection; when the user confirms, the changes are saved.
	 *
	 * @param nodes the saved entries (the editor picks a free name among them)
	 * @return whether the connection was changed
	 */
	public boolean editConnection(UUID id, List<ConnectionDescriptor> nodes) {
		ConnectionDescriptor node = findNode(id);
		// Unknown ids and folders give false without opening anything.
		return node != null && !node.isFolder() && editConnection(node, nodes);
	}

	/** Opens the editor on a connection (a new one too); when the user confirms, it is saved into the list. */
	public boolean editConnection(ConnectionDescriptor node, List<ConnectionDescriptor> nodes) {
		if (!openEditor(getParent(), node, nodes)) {
			return false;
		}
		// Saved only on confirm. add replaces the entry with the same id or appends a new one.
		add(node);
		return true;
	}

	/** Shows the editor of the store's kind of connection; true when the user confirmed his changes. */
	protected boolean openEditor(Shell shell, ConnectionDescriptor node, List<ConnectionDescriptor> nodes) {
		// The default for stores without an editor: it reports no change.
		Logger.warn("No connection editor for {}", node.getClass().getSimpleName());
		return false;
	}

	/** Sets the colour the connection is shown in (null: none). */
	public void setColor(ConnectionDescriptor node, org.eclipse.swt.graphics.Color color) {
		ColorPreferenceStore.forUuid(node.getId()).set(color);
		// The colour is kept outside the list, so nothing is saved. Listeners still run, as for a
		// change of the list.
		changeListeners.forEach(Runnable::run);
	}

	/** Sets what opens the Connection Manager of a store with an entry selected. */
	public static void setManagerOpener(BiConsumer<ConnectionStore, ConnectionDescriptor> opener) {
		managerOpener = opener;
	}

	/** The shell the store's dialogs open over: the active one. */
	public Shell getParent() {
		return Display.getDefault().getActiveShell();
	}

	/** Finds the entries that belong to a place of the resource tree. */
	public ConnectionLookup getLookup() {
		return lookup;
	}

	/** Runs after every change of the list (when it is saved). */
	public void addChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		changeListeners.remove(listener);
	}

	/** Saves a copy of a connection (without its secrets, with a new id) beside it. */
	public ConnectionDescriptor duplicate(UUID id) {
		ConnectionDescriptor original = findNode(id);
		// Null for folders and for unknown ids.
		if (original == null || original.isFolder()) {
			return null;
		}
		ConnectionDescriptor copy = original instanceof ConnectionSettings settings ? settings.duplicate() : original.getConnectionCopy();
		// Other kinds get a fresh random id here, so the copy and the original do not share one.
		if (!(original instanceof ConnectionSettings)) {
			copy.setId(UUID.randomUUID());
		}
		List<ConnectionDescriptor> list = nodes();
		// The copy is inserted right after the original.
		list.add(list.indexOf(original) + 1, copy);
		save();
		return copy;
	}

	// ---- storage ----

	private Path file() {
		return AppPaths.resolve(fileName);
	}

	protected XStream createXStream() {
		XStream xstream = Serializer.createXStream();
		xstream.registerConverter(new BaseSettingsConverter());
		// Elements named CIfolder in a file are read as ConnectionDescriptor.
		xstream.alias("CIfolder", ConnectionDescriptor.class);
		return xstream;
	}

	private void load() {
		Path file = file();
		if (!Files.exists(file)) {
			return;
		}
		// Null here means the file exists but could not be read or parsed.
		List<ConnectionDescriptor> stored = read(file);
		if (stored != null) {
			nodes.addAll(stored);
		} else {
			try {
				// The unreadable file is copied to a .bak beside it first. The list then starts
				// empty, and the next save overwrites the original.
				Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Logger.error(e, "Cannot keep a copy of {}", file);
			}
		}
		// Entries flagged as needing a save are written back once, right after loading. The flags
		// are cleared before that write.
		if (nodes.stream().anyMatch(ConnectionDescriptor::isNeedsSave)) {
			nodes.forEach(n -> n.setNeedsSave(false));
			save();
		}
	}

	/** The entries saved in the file; null when it cannot be read. */
	@SuppressWarnings("unchecked")
	private List<ConnectionDescriptor> read(Path file) {
		try (InputStream in = Files.newInputStream(file)) {
			// A root that is not a List throws a ClassCastException here, which is caught like a
			// parse error.
			List<ConnectionDescriptor> stored = (List<ConnectionDescriptor>) createXStream().fromXML(in);
			Logger.info("Loaded {} saved connection entries from {}", stored.size(), file);
			return stored;
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Cannot read the saved connections from {}", file);
			return null;
		}
	}

	/**
	 * Keeps the entries of the folder in the list's file in another directory (a git repository's
	 * folder): they are read from there now, when it holds one, and saved there rather than in the
	 * list's file. The entries at the top of that file go into the folder.
	 */
	public void keepIn(ConnectionDescriptor folder, Path directory) {
		Path file = directory.resolve(fileName);
		// A directory without the file counts as holding none. The folder is still kept there, and
		// its entries are written there on the next save.
		List<ConnectionDescriptor> stored = Files.exists(file) ? read(file) : List.of();
		// When the file cannot be read, the folder stays in the list's file.
		if (stored == null) {
			return;
		}
		folderFiles.put(folder.getId(), file);
		if (!stored.isEmpty()) {
			// The folder's current entries are replaced by the file's. This is not saved until the
			// next save.
			nodes().removeAll(hierarchy.getDescendants(folder, false));
			// Entries whose parent is not in the file were at the top there and go into the
			// folder. With A (no parent) and B (parent A), only A gets the folder's id.
			stored.stream().filter(node -> stored.stream().noneMatch(parent -> parent.getId().equals(node.getParentId())))
					.forEach(node -> node.setParentId(folder.getId()));
			nodes.addAll(stored);
		}
	}

	/**
	 * Writes the list to its file, and the entries of the folders kept in files of their own to
	 * those (through a temporary file, so a failure keeps the old one).
	 */
	public synchronized void save() {
		// The folder entry itself stays in the list's file. Only what is below it goes to the
		// folder's own file, so each entry is written to exactly one file.
		List<ConnectionDescriptor> list = new ArrayList<>(nodes);
		folderFiles.forEach((id, file) -> nodes.stream().filter(node -> id.equals(node.getId())).findFirst().ifPresent(folder -> {
			List<ConnectionDescriptor> kept = hierarchy.getDescendants(folder, false);
			list.removeAll(kept);
			// An existing folder file is rewritten even when the folder is now empty, so deleted
			// entries are not read back from it. An empty folder without a file gets none.
			if (!kept.isEmpty() || Files.exists(file)) {
				write(file, kept);
			}
		}));
		// Listeners run only when the list's own file was written.
		if (write(file(), list)) {
			changeListeners.forEach(Runnable::run);
		}
	}

	private boolean write(Path file, List<ConnectionDescriptor> entries) {
		// The temporary file sits beside the target, in the same directory, so the move can
		// replace it in one step.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		try (OutputStream out = Files.newOutputStream(temp)) {
			createXStream().toXML(entries, out);
		} catch (IOException | RuntimeException e) {
			Logger.error(e, "Cannot save the connections to {}", file);
			return false;
		}
		try {
			// With ATOMIC_MOVE, readers see either the old file or the new one, never a partly
			// written file.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Logger.error(e, "Cannot save the connections to {}", file);
		}
		return true;
	}

	// ---- open connections ----

	/**
	 * Opens a saved connection in the background. An open connection with that id is handed out
	 * again. Progress goes to the monitor, which is finished either way.
	 */
	public ListenableFuture<DatabaseConnection> connect(ConnectionDescriptor descriptor, ConnectionMode mode, ProgressMonitor monitor) {
		if (descriptor.isFolder()) {
			// A folder cannot be opened, so it fails at once.
			return Futures.immediateFailedFuture(new ConnectionError("\"" + descriptor.getName() + "\" is a folder"));
		}
		DatabaseConnection open = openConnections.get(descriptor.getId());
		// When the map holds a connection that has dropped, it is opened again and the new one
		// replaces it.
		if (open != null && open.isConnected()) {
			monitor.finish();
			return Futures.immediateFuture(open);
		}
		ListenableFuture<DatabaseConnection> future = connector.submit(() -> {
			try {
				// If this throws, nothing is stored and the future fails with that error.
				DatabaseConnection connection = openConnection(descriptor, monitor);
				openConnections.put(descriptor.getId(), connection);
				descriptor.setLastAccessed(Instant.now());
				Logger.info("Opened {} ({})", descriptor.getName(), mode);
				return connection;
			} finally {
				// The monitor is finished on success, failure and interruption alike.
				monitor.finish();
			}
		});
		// Only the newest connect is tracked by cancelConnect and isConnecting.
		connecting = future;
		return future;
	}

	/** Opens the connection; subclasses report the steps to the monitor. */
	protected DatabaseConnection openConnection(ConnectionDescriptor descriptor, ProgressMonitor monitor) throws ConnectionError {
		return descriptor.createClient();
	}

	public boolean isConnecting() {
		ListenableFuture<DatabaseConnection> f = connecting;
		return f != null && !f.isDone();
	}

	/** Stops the connect under way, if any. */
	public void cancelConnect() {
		ListenableFuture<DatabaseConnection> f = connecting;
		if (f != null) {
			// Interrupts the connecting thread. Whether the connect stops depends on
			// openConnection reacting to the interrupt.
			f.cancel(true);
		}
	}

	/** The open connection of a saved connection, or null. */
	public DatabaseConnection getOpenConnection(UUID id) {
		DatabaseConnection connection = id == null ? null : openConnections.get(id);
		// Dropped connections stay in the map but are reported as absent.
		return connection != null && connection.isConnected() ? connection : null;
	}

	public List<DatabaseConnection> getOpenConnections() {
		return openConnections.values().stream().filter(DatabaseConnection::isConnected).collect(Collectors.toList());
	}

	/** Closes the open connection of a saved connection, if there is one. */
	public void disconnect(UUID id) {
		// Removed from the map before closing, so the store closes each connection at most once.
		DatabaseConnection connection = id == null ? null : openConnections.remove(id);
		if (connection != null) {
			connection.close();
		}
	}

	public void disconnectAll() {
		// The keys are copied first, because disconnect removes them from the map.
		new ArrayList<>(openConnections.keySet()).forEach(this::disconnect);
	}

	/**
	 * The folders of the connection list: the root holds the top-level entries.
	 */
	public final class Hierarchy {

		/**
		 * The root is a folder object outside the list, so it is never saved. Top-level entries
		 * have a null parent id rather than the root's id.
		 */
		private final ConnectionDescriptor root = ConnectionDescriptor.defaultFolder();

		/** The folder above the top-level entries; it is not saved. */
		public ConnectionDescriptor getRoot() {
			return root;
		}

		/** Where entries go when no folder is chosen: the top. */
		public ConnectionDescriptor getDefaultFolder() {
			return root;
		}

		/** The entry (when asked) and every entry below it, parents before children. */
		public List<ConnectionDescriptor> getDescendants(ConnectionDescriptor node, boolean includeSelf) {
			List<ConnectionDescriptor> result = new ArrayList<>();
			// The root itself is never returned.
			if (includeSelf && node != root) {
				result.add(node);
			}
			// The root stands for a null parent id, so its descendants are every top-level entry
			// and everything below them.
			UUID id = node == root ? null : node.getId();
			for (ConnectionDescriptor child : nodes()) {
				// Only folders (and the root) have children. The child != node check skips an
				// entry that names itself as its parent.
				if (Objects.equals(id, child.getParentId()) && child != node && (node == root || node.isFolder())) {
					result.addAll(getDescendants(child, true));
				}
			}
			return result;
		}
	}
}
