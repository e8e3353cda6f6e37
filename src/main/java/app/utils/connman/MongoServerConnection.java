package app.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerDescription;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.mongodb.CollectionInfo;
import app.utils.connman.mongodb.CollectionType;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.utils.connlist.TreeEntry;
import t3.utils.tasks.TaskExecutor;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connman.version.ServerVersion;
import t3.mcp.mongo.DatabaseCache;

/**
 * An open connection to a MongoDB server or cluster: the driver client together with the
 * settings it was opened with and the server version. It caches what the connection tree shows
 * (database names, the collections, views and GridFS buckets of each database, the indexes of
 * each collection); the load methods fill the caches in the background and call back when done.
 */
public class MongoServerConnection implements DatabaseConnection {

	private static final String SYSTEM_PREFIX = "system.";
	private static final String FILES_SUFFIX = ".files";
	private static final String CHUNKS_SUFFIX = ".chunks";

	/** Loads for the tree run here, one thread per load, never blocking the UI thread. */
	private static final ExecutorService LOADER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "MongoServerConnection-loader");
		t.setDaemon(true);
		return t;
	});

	private final ConnectionSettings settings;
	private final MongoClient client;
	private volatile ServerVersion serverVersion;
	private volatile boolean closed;

	private volatile List<String> databaseNames;
	/**
	 * Collections are keyed by database name; indexes are keyed by "db.collection", for example
	 * "shop.orders".
	 */
	private final Map<String, List<CollectionInfo>> collections = new ConcurrentHashMap<>();
	private final Map<String, List<TreeEntry>> indexes = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so listeners can be added while clusterChanged is iterating over them.
	 */
	private final List<Runnable> rolesListeners = new CopyOnWriteArrayList<>();
	private final DatabaseCache databaseCache = new DatabaseCache(this);
	private final StatsReader statsReader = new StatsReader(this);

	public MongoServerConnection(ConnectionSettings settings, MongoClient client, ServerVersion serverVersion) {
		// Settings and client are required; the version may be null until it is known.
		this.settings = Objects.requireNonNull(settings);
		this.client = Objects.requireNonNull(client);
		this.serverVersion = serverVersion;
	}

	// ---- identity ----

	public ConnectionSettings getSettings() {
		return settings;
	}

	@Override
	public ConnectionDescriptor getDescriptor() {
		return settings;
	}

	@Override
	public UUID getId() {
		return settings.getId();
	}

	/** The id of the saved connection this was opened from. */
	public UUID getConnectionId() {
		return getId();
	}

	public UUID getUuid() {
		return getId();
	}

	public String getName() {
		return settings.getName();
	}

	public String getDisplayName() {
		return settings.getDisplayName();
	}

	public ConnectionSettings getConfig() {
		return settings;
	}

	public ConnectionSettings getConnectionInfo() {
		return settings;
	}

	/**
	 * Whether the other connection reaches the same server or cluster (the same servers, or the
	 * same seed-list host), whatever the user.
	 */
	public boolean isSameServer(MongoServerConnection other) {
		if (other == null) {
			return false;
		}
		// An SRV connection matches only another SRV connection with the same host, ignoring case;
		// SRV and a host list never match.
		if (settings.isSrv() || other.settings.isSrv()) {
			return settings.isSrv() && other.settings.isSrv()
					&& settings.getSrvServer().equalsIgnoreCase(other.settings.getSrvServer());
		}
		// Sets ignore order and duplicates, so "a:1,b:2" equals "b:2,a:1". A TreeSet needs
		// ServerEntry to be comparable.
		return new TreeSet<>(getServers()).equals(new TreeSet<>(other.getServers()));
	}

	public MongoClient getClient() {
		return client;
	}

	public MongoClient getMongoClient() {
		return client;
	}

	// ---- state ----

	@Override
	public boolean isConnected() {
		return !closed;
	}

	public boolean isOpen() {
		return !closed;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Whether the connection can no longer be used (it was closed). */
	public boolean isUnavailable() {
		return closed;
	}

	/** The server (or seed-list host) the connection goes to, for messages: "host:port[,host:port]". */
	public String getHost() {
		// For SRV, only the seed-list host is known here.
		if (settings.isSrv()) {
			return settings.getSrvServer();
		}
		return settings.getServerEntries().stream().map(ServerEntry::getAddress).collect(Collectors.joining(","));
	}

	@Override
	public void close() {
		// A second close does nothing. The flag is set before client.close, so the connection
		// reads as closed even if closing throws.
		if (!closed) {
			closed = true;
			client.close();
			Logger.info("Closed the connection {}", settings.getName());
		}
	}

	// ---- server ----

	/** Null when the server did not tell its version. */
	public ServerVersion getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(ServerVersion serverVersion) {
		this.serverVersion = serverVersion;
	}

	public boolean isVersionKnown() {
		return serverVersion != null;
	}

	/** False while the version is unknown. */
	public boolean isAtLeast(ServerVersion version) {
		// An unknown version answers false, so features that need a version stay off.
		return serverVersion != null && serverVersion.isAtLeast(version);
	}

	public boolean isVersionAtLeast(ServerVersion version) {
		return isAtLeast(version);
	}

	/** The servers the driver knows of, or the configured ones before it has seen any. */
	public List<ServerEntry> getServers() {
		List<ServerEntry> servers = client.getClusterDescription().getServerDescriptions().stream()
				.map(ServerDescription::getAddress)
				.map(a -> new ServerEntry(a.getHost(), a.getPort()))
				.collect(Collectors.toList());
		// Before the driver has found any server, the configured list stands in; SRV settings have
		// no such list, so the result stays empty.
		if (servers.isEmpty() && !settings.isSrv()) {
			for (Object address : settings.getServerAddresses()) {
				servers.add(ServerEntry.parse(String.valueOf(address)));
			}
		}
		return servers;
	}

	public List getServerEntries() {
		return getServers();
	}

	public boolean isReplicaSet() {
		ClusterType type = client.getClusterDescription().getType();
		// The driver reports UNKNOWN until it has reached the cluster; until then the type set in
		// the settings decides.
		return type == ClusterType.REPLICA_SET || (type == ClusterType.UNKNOWN && settings.getClusterType().isReplicaSet());
	}

	public boolean isSharded() {
		ClusterType type = client.getClusterDescription().getType();
		return type == ClusterType.SHARDED || (type == ClusterType.UNKNOWN && settings.getClusterType().isShardedCluster());
	}

	/** A connection to one member of a replica set, made from the replica set's connection. */
	public boolean isMemberConnection() {
		return settings.getParentConnectionId() != null;
	}

	// ---- databases ----

	/** Database sizes and collection statistics of this connection, read on demand. */
	public DatabaseCache getDatabaseCache() {
		return databaseCache;
	}

	/** Reads server, database and collection statistics in the background. */
	public StatsReader getStatsReader() {
		return statsReader;
	}

	public MongoDatabase getDatabase(String name) {
		return client.getDatabase(name);
	}

	public MongoDatabase getMongoDatabase(String name) {
		return getDatabase(name);
	}

	/**
	 * The databases shown for this connection: the filter of the settings when it names some,
	 * otherwise what the server lists. A user who may not list databases sees the authentication
	 * database.
	 */
	public List<String> listDatabaseNames() {
		List<String> names;
		// A filter that names databases wins, and the server is not asked.
		if (!settings.getFilterSettings().isEmpty()) {
			names = new ArrayList<>(List.of(settings.getFilterSettings().getDatabaseNames()));
		} else {
			try {
				names = client.listDatabaseNames().into(new ArrayList<>());
			} catch (MongoCommandException e) {
				// 13 is MongoDB's Unauthorized error. Any other error, or settings without a
				// database, is rethrown.
				if (e.getErrorCode() != 13 || !settings.hasDatabase()) {
					throw e;
				}
				Logger.info("Not allowed to list the databases of {}; showing {}", settings.getName(), settings.getDatabase());
				names = new ArrayList<>(List.of(settings.getDatabase()));
			}
		}
		// The list is sorted, then replaced whole as an unmodifiable list, so readers keep a
		// stable snapshot.
		Collections.sort(names);
		databaseNames = Collections.unmodifiableList(names);
		return databaseNames;
	}

	/** The cached database names, listed on first use. */
	public List<String> getDatabaseNames() {
		List<String> names = databaseNames;
		return names != null ? names : listDatabaseNames();
	}

	public void addDatabase(String name) {
		// Copy, change and replace, so a list already handed out never changes under its reader.
		List<String> names = new ArrayList<>(getDatabaseNames());
		if (!names.contains(name)) {
			names.add(name);
			Collections.sort(names);
			databaseNames = Collections.unmodifiableList(names);
		}
	}

	public void removeDatabase(String name) {
		List<String> names = new ArrayList<>(getDatabaseNames());
		if (names.remove(name)) {
			databaseNames = Collections.unmodifiableList(names);
		}
		collections.remove(name);
		// The dot in the prefix keeps removing "test" from dropping the index entries of "test2".
		indexes.keySet().removeIf(k -> k.startsWith(name + "."));
	}

	// ---- collections ----

	public static boolean isSystemCollection(String databaseName, String collectionName) {
		// The database name is not used; any name starting with "system.", such as "system.views",
		// counts.
		return collectionName != null && collectionName.startsWith(SYSTEM_PREFIX);
	}

	/** "fs" for "fs.files" and "fs.chunks"; null for any other collection. */
	public static String extractBucketName(String collectionName) {
		if (collectionName == null) {
			return null;
		}
		// The length check makes a bare ".files" give null. "fs.files" gives "fs".
		if (collectionName.endsWith(FILES_SUFFIX) && collectionName.length() > FILES_SUFFIX.length()) {
			return collectionName.substring(0, collectionName.length() - FILES_SUFFIX.length());
		}
		if (collectionName.endsWith(CHUNKS_SUFFIX) && collectionName.length() > CHUNKS_SUFFIX.length()) {
			return collectionName.substring(0, collectionName.length() - CHUNKS_SUFFIX.length());
		}
		return null;
	}

	public static String getGridFsBucketName(String collectionName) {
		return extractBucketName(collectionName);
	}

	/** Lists the collections of a database from the server and caches them. */
	public List<CollectionInfo> listCollections(String databaseName) {
		List<CollectionInfo> list = MongoClientBuilder.getInstance().listCollections(this, databaseName);
		// Sorted by name and kept copy-on-write, so addToCache and removeCollection can change it
		// while others iterate.
		list.sort((a, b) -> a.name.compareTo(b.name));
		List<CollectionInfo> cached = new CopyOnWriteArrayList<>(list);
		collections.put(databaseName, cached);
		return cached;
	}

	/**
	 * The names of the database's collections, read from the server.
	 *
	 * @param collectionsOnly leave out views
	 * @param skipSystem      leave out the "system." collections
	 */
	public List<String> listCollections(String databaseName, boolean collectionsOnly, boolean skipSystem) {
		List<String> names = new ArrayList<>();
		for (CollectionInfo info : listCollections(databaseName)) {
			if ((!collectionsOnly || info.type != CollectionType.VIEW) && (!skipSystem || !info.name.startsWith("system."))) {
				names.add(info.name);
			}
		}
		return names;
	}

	/** Whether the collections of the database are cached. */
	public boolean isLoaded(String databaseName) {
		return collections.containsKey(databaseName);
	}

	private List<CollectionInfo> collectionInfos(String databaseName) {
		List<CollectionInfo> list = collections.get(databaseName);
		// On a cache miss, the collections are listed synchronously on the calling thread.
		return list != null ? list : listCollections(databaseName);
	}

	/**
	 * Makes sure the collections of a database are cached. When they are (and no reload is
	 * asked for) the cached list is returned and the callback is not called. Otherwise they are
	 * listed: synchronously when async is false (the list is returned), else in the background,
	 * null is returned and the callback gets null on success or the failure.
	 */
	public Object loadCollections(String databaseName, boolean reload, Consumer<Throwable> callback, boolean async) {
		// A cache hit returns the list without calling the callback.
		if (!reload && collections.containsKey(databaseName)) {
			return collections.get(databaseName);
		}
		if (!async) {
			return listCollections(databaseName);
		}
		// The callback runs on a loader thread, not the UI thread. Only runtime exceptions reach
		// it; success passes null.
		LOADER.execute(() -> {
			Throwable failure = null;
			try {
				listCollections(databaseName);
			} catch (RuntimeException e) {
				Logger.error(e, "Cannot list the collections of {}", databaseName);
				failure = e;
			}
			if (callback != null) {
				callback.accept(failure);
			}
		});
		return null;
	}

	public Object loadCollections(String databaseName, boolean reload, Consumer<Throwable> callback) {
		return loadCollections(databaseName, reload, callback, true);
	}

	/**
	 * Reads the collections of a database again in the background; the callback gets null or the
	 * failure, and the task's slot is given back afterwards.
	 */
	public void loadDatabase(String databaseName, Consumer<Throwable> callback, TaskExecutor.Task task) {
		// reload is true, so the server is always asked. task.done runs in finally, so the slot is
		// given back even if the callback throws.
		loadCollections(databaseName, true, failure -> {
			try {
				callback.accept(failure);
			} finally {
				if (task != null) {
					task.done();
				}
			}
		}, true);
	}

	public Object loadViews(String databaseName, Consumer<Throwable> callback) {
		// Views, system collections and buckets all come from the same collection list, so these
		// loaders all load that list.
		return loadCollections(databaseName, false, callback, true);
	}

	public Object loadSystemCollections(String databaseName, Consumer<Throwable> callback, boolean async) {
		return loadCollections(databaseName, false, callback, async);
	}

	public Object loadBuckets(String databaseName, Consumer<Throwable> callback) {
		return loadCollections(databaseName, false, callback, true);
	}

	/** The plain collections of a database (no views, system collections or GridFS buckets). */
	public List<String> getCollectionNames(String databaseName) {
		return getCollectionNames(databaseName, false, false);
	}

	/**
	 * The names of the collections of a database, optionally with the system collections and the
	 * collections of GridFS buckets; views are never included.
	 */
	public List<String> getCollectionNames(String databaseName, boolean withSystem, boolean withBuckets) {
		return collectionInfos(databaseName).stream()
				.filter(c -> c.type != CollectionType.VIEW)
				.filter(c -> withSystem || !isSystemCollection(databaseName, c.name))
				.filter(c -> withBuckets || extractBucketName(c.name) == null || isSystemCollection(databaseName, c.name))
				.map(c -> c.name)
				.collect(Collectors.toList());
	}

	public List<String> getViews(String databaseName) {
		return collectionInfos(databaseName).stream()
				.filter(c -> c.type == CollectionType.VIEW)
				.map(c -> c.name)
				.collect(Collectors.toList());
	}

	public List<String> getSystemCollections(String databaseName) {
		return collectionInfos(databaseName).stream()
				.filter(c -> c.type != CollectionType.VIEW && isSystemCollection(databaseName, c.name))
				.map(c -> c.name)
				.collect(Collectors.toList());
	}

	/** The GridFS buckets of a database: names that have a ".files" and a ".chunks" collection. */
	public List<String> getBuckets(String databaseName) {
		// A bucket needs both collections: "fs.files" with "fs.chunks" gives "fs", while
		// "fs.files" alone gives nothing.
		List<String> names = collectionInfos(databaseName).stream().map(c -> c.name).collect(Collectors.toList());
		return names.stream()
				.filter(n -> n.endsWith(FILES_SUFFIX))
				.map(MongoServerConnection::extractBucketName)
				.filter(b -> names.contains(b + CHUNKS_SUFFIX))
				.sorted()
				.collect(Collectors.toList());
	}

	public CollectionInfo getCollectionInfo(String databaseName, String collectionName) {
		return collectionInfos(databaseName).stream()
				.filter(c -> c.name.equals(collectionName))
				.findFirst().orElse(null);
	}

	/**
	 * The definition of a view (its source and pipeline); null when the name is not a view of the
	 * database.
	 */
	public ServerCommandFactory findCommandFactory(String databaseName, String viewName) {
		CollectionInfo info = getCollectionInfo(databaseName, viewName);
		if (info == null || info.type != CollectionType.VIEW) {
			return null;
		}
		// The options are read back through JSON into a Document. Without options, viewOn is null
		// and the pipeline is empty.
		Document options = info.options == null ? new Document() : Document.parse(info.options.toJson());
		List<Document> pipeline = options.getList("pipeline", Document.class, new ArrayList<>());
		return new ServerCommandFactory(viewName, options.getString("viewOn"), pipeline);
	}

	public ServerCommandFactory findCommands(String databaseName, String viewName) {
		return findCommandFactory(databaseName, viewName);
	}

	public boolean isCollection(String databaseName, String collectionName) {
		CollectionInfo info = getCollectionInfo(databaseName, collectionName);
		return info != null && info.type != CollectionType.VIEW;
	}

	/** Adds a collection created through this program to the cache of its database. */
	public void addCollection(String databaseName, String collectionName) {
		addToCache(databaseName, collectionName, CollectionType.COLLECTION);
	}

	public void addView(String databaseName, String viewName) {
		addToCache(databaseName, viewName, CollectionType.VIEW);
	}

	public void addGridFsBucket(String databaseName, String bucketName) {
		addToCache(databaseName, bucketName + FILES_SUFFIX, CollectionType.COLLECTION);
		addToCache(databaseName, bucketName + CHUNKS_SUFFIX, CollectionType.COLLECTION);
	}

	private void addToCache(String databaseName, String name, CollectionType type) {
		List<CollectionInfo> list = collections.get(databaseName);
		// Nothing is added for a database that is not cached, since its next listing brings the
		// name; a name already there is ignored.
		if (list == null || list.stream().anyMatch(c -> c.name.equals(name))) {
			return;
		}
		CollectionInfo info = new CollectionInfo();
		info.name = name;
		info.type = type;
		list.add(info);
		// Kept sorted, as listCollections leaves it.
		list.sort((a, b) -> a.name.compareTo(b.name));
	}

	public void removeCollection(String databaseName, String collectionName) {
		List<CollectionInfo> list = collections.get(databaseName);
		if (list != null) {
			list.removeIf(c -> c.name.equals(collectionName));
		}
		// The collection's cached indexes go too.
		indexes.remove(databaseName + "." + collectionName);
	}

	/** Drops a GridFS bucket (its ".files" and ".chunks" collections) and forgets it. */
	public void dropBucket(String databaseName, String bucketName) {
		MongoDatabase database = getDatabase(databaseName);
		// Dropped on the server first; if a drop throws, the cache stays as it was.
		database.getCollection(bucketName + FILES_SUFFIX).drop();
		database.getCollection(bucketName + CHUNKS_SUFFIX).drop();
		removeCollection(databaseName, bucketName + FILES_SUFFIX);
		removeCollection(databaseName, bucketName + CHUNKS_SUFFIX);
	}

	public void removeView(String databaseName, String viewName) {
		removeCollection(databaseName, viewName);
	}

	public void renameCollection(String databaseName, String oldName, String newName) {
		List<CollectionInfo> list = collections.get(databaseName);
		if (list != null) {
			// Renamed in place. The indexes cached under the old name are dropped, and the new
			// name loads on demand.
			list.stream().filter(c -> c.name.equals(oldName)).forEach(c -> c.name = newName);
			list.sort((a, b) -> a.name.compareTo(b.name));
		}
		indexes.remove(databaseName + "." + oldName);
	}

	// ---- indexes ----

	/**
	 * The cached indexes of a collection, or null when they are not loaded; hidden indexes only
	 * when asked for.
	 */
	public List<TreeEntry> getIndexes(String databaseName, String collectionName, boolean showHidden) {
		List<TreeEntry> list = indexes.get(databaseName + "." + collectionName);
		if (list == null) {
			return null;
		}
		// With showHidden the cached list itself is returned; otherwise a filtered copy.
		return showHidden ? list : list.stream().filter(e -> !e.isHidden()).collect(Collectors.toList());
	}

	/**
	 * Like loadCollections for the indexes of a collection: the cached list when there is one,
	 * else null and a background load that calls back.
	 */
	public List<TreeEntry> loadIndexes(String databaseName, String collectionName, boolean showHidden, Consumer<Throwable> callback) {
		List<TreeEntry> cached = getIndexes(databaseName, collectionName, showHidden);
		if (cached != null) {
			return cached;
		}
		LOADER.execute(() -> {
			Throwable failure = null;
			try {
				listIndexes(databaseName, collectionName);
			} catch (RuntimeException e) {
				Logger.error(e, "Cannot list the indexes of {}.{}", databaseName, collectionName);
				failure = e;
			}
			if (callback != null) {
				callback.accept(failure);
			}
		});
		return null;
	}

	/** Lists the indexes of a collection from the server and caches them. */
	public List<TreeEntry> listIndexes(String databaseName, String collectionName) {
		List<TreeEntry> list = new ArrayList<>();
		for (Document index : MongoClientBuilder.getInstance().listIndexes(this, databaseName, collectionName)) {
			// A missing "hidden" or "clustered" field reads as false.
			TreeEntry entry = new TreeEntry(index.getString("name"), Boolean.TRUE.equals(index.getBoolean("hidden")));
			entry.setClustered(Boolean.TRUE.equals(index.getBoolean("clustered")));
			list.add(entry);
		}
		// The cache keeps hidden indexes too; getIndexes filters them when reading.
		indexes.put(databaseName + "." + collectionName, list);
		return list;
	}

	/** Reads the indexes of a collection again in the background; the callback gets null or the failure. */
	public void loadItems(String databaseName, String collectionName, boolean showHidden, Consumer<Throwable> callback) {
		// Clearing first makes loadIndexes read from the server rather than return the cache.
		refreshCollection(databaseName, collectionName);
		loadIndexes(databaseName, collectionName, showHidden, callback);
	}

	/** The indexes read by {@link #loadItems}; null when they are not read. */
	public List<TreeEntry> fetchItems(String databaseName, String collectionName, boolean showHidden) {
		return getIndexes(databaseName, collectionName, showHidden);
	}

	public boolean areIndexesLoaded(String databaseName, String collectionName) {
		return indexes.containsKey(databaseName + "." + collectionName);
	}

	public void refreshCollection(String databaseName, String collectionName) {
		indexes.remove(databaseName + "." + collectionName);
	}

	// ---- colours ----

	/** The colours of this connection's tree items, kept with the colour preferences. */
	public ColorPreferenceStore getColorManager() {
		return ColorPreferenceStore.forUuid(getId());
	}

	/** The colour of the connection itself (get and set). */
	public ColorPreferenceStore getColorSetting() {
		return getColorManager();
	}

	// ---- member roles ----

	/**
	 * Called whenever the driver sees the cluster change, for example a member becoming primary
	 * (the replica set members item then refreshes).
	 */
	public void addRolesListener(Runnable listener) {
		rolesListeners.add(listener);
	}

	/** Told by the driver's cluster listener of each change of the cluster. */
	public void clusterChanged() {
		// Listeners run on the calling thread, in the order they were added.
		rolesListeners.forEach(Runnable::run);
	}

	@Override
	public String toString() {
		return settings.getName() + " [" + StringUtils.defaultString(settings.getDisplayHost()) + "]";
	}
}
