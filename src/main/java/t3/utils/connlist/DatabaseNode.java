package t3.utils.connlist;

import java.util.List;
import java.util.function.Consumer;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.ViewsNode;

/**
 * A database of a connection in the tree, with its folders (collections, views, GridFS buckets,
 * system collections, functions, users, roles). Building it adds it to its connection item.
 */
public class DatabaseNode extends ColorableItem {

	private final String name;
	private final ConnectionTreeNode parent;
	/**
	 * The folders are built in field initialisers, which run before name and parent are set, so
	 * their constructors must not ask this node for either.
	 */
	private final TablesNode tablesNode = new TablesNode(this);
	private final ViewsNode viewsNode = new ViewsNode(this);
	private final BucketsNode bucketsNode = new BucketsNode(this);
	private final SystemCollectionsNode systemCollectionsNode = new SystemCollectionsNode(this);
	private final FunctionsNode functionsNode = new FunctionsNode(this);
	private final UsersNode usersNode = new UsersNode(this);
	private final RolesNode rolesNode = new RolesNode(this);
	// A MongoDB database has no triggers, so this folder stays empty.
	private final ContainerNode<ColorableItem> triggersNode = new ContainerNode<>("Triggers", this);

	public DatabaseNode(String name, ConnectionTreeNode parent) {
		this.name = name;
		this.parent = parent;
		// Registers with the connection item during construction, so the parent already holds this
		// node before its alias is loaded; the folders exist by then.
		parent.addDatabase(this);
		loadAlias();
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDatabaseName() {
		return name;
	}

	@Override
	public ColorableItem getParentItem() {
		return parent;
	}

	@Override
	public MongoServerConnection getConnection() {
		return parent.getConnection();
	}

	@Override
	public ConnectionTreeNode getConnectionTreeNode() {
		return parent;
	}

	/** A database always has its folders. */
	public boolean isLeaf() {
		return false;
	}

	/** Once the database was loaded, reads its collections from the server again and fills the folders. */
	public void loadChildren() {
		// Only a database that the connection has already loaded is read again; any other is left
		// untouched.
		if (getConnection().isLoaded(name)) {
			getConnection().loadCollections(name, true, null, false);
			// The folders are refilled from the connection's cache after the collections have been
			// read into it.
			reloadFolders();
		}
	}

	private void reloadFolders() {
		tablesNode.reload();
		viewsNode.reload();
		bucketsNode.reload();
		systemCollectionsNode.reload();
	}

	/**
	 * Fills the folders once the connection has the collections cached and gives each folder to
	 * the refresher.
	 */
	public void load(Consumer refresher) {
		// The folders are filled before the refresher sees them. The functions, users and roles
		// folders are neither reloaded nor handed on.
		reloadFolders();
		refresher.accept(tablesNode);
		refresher.accept(viewsNode);
		refresher.accept(bucketsNode);
		refresher.accept(systemCollectionsNode);
	}

	/** What a background load of this database works on. */
	public Object getLoadTarget() {
		return this;
	}

	/** Empties the folders (after a failed load). */
	public void clear() {
		// Only the four collection folders are emptied; the functions, users and roles folders
		// keep their items.
		tablesNode.clear();
		viewsNode.clear();
		bucketsNode.clear();
		systemCollectionsNode.clear();
	}

	/** Fills the folders from the connection's cache and hands each to the consumer. */
	public void forEachContainer(Consumer<ColorableItem> consumer) {
		reloadFolders();
		consumer.accept(tablesNode);
		consumer.accept(viewsNode);
		consumer.accept(bucketsNode);
		consumer.accept(systemCollectionsNode);
	}

	public boolean isTablesLoaded() {
		return tablesNode.isLoaded();
	}

	public boolean isViewsLoaded() {
		return viewsNode.isLoaded();
	}

	public boolean isProceduresLoaded() {
		return functionsNode.isLoaded();
	}

	public TablesNode getTablesNode() {
		return tablesNode;
	}

	public ViewsNode getViewsNode() {
		return viewsNode;
	}

	public BucketsNode getBucketsNode() {
		return bucketsNode;
	}

	public SystemCollectionsNode getSystemCollectionsNode() {
		return systemCollectionsNode;
	}

	public FunctionsNode getProceduresNode() {
		return functionsNode;
	}

	public FunctionsNode getFunctionsNode() {
		return functionsNode;
	}

	public UsersNode getUsersNode() {
		return usersNode;
	}

	public RolesNode getRolesNode() {
		return rolesNode;
	}

	public ContainerNode<ColorableItem> getTriggersNode() {
		return triggersNode;
	}

	/** The users folder, shown when users are shown in the tree. */
	public UsersNode getEventsNode() {
		return usersNode;
	}

	/** The roles folder, shown when roles are shown in the tree. */
	public RolesNode getSequencesNode() {
		return rolesNode;
	}

	public TablesNode getCollections() {
		return tablesNode;
	}

	public ViewsNode getViews() {
		return viewsNode;
	}

	public FunctionsNode getProcedures() {
		return functionsNode;
	}

	public TablesNode getTables() {
		return tablesNode;
	}

	public FunctionsNode getFunctions() {
		return functionsNode;
	}

	public ContainerNode<ColorableItem> getTriggers() {
		return triggersNode;
	}

	public UsersNode getEvents() {
		return usersNode;
	}

	public RolesNode getSequences() {
		return rolesNode;
	}

	public boolean isLoaded() {
		// Loaded means the collections folder is loaded; the other folders are not checked.
		return isTablesLoaded();
	}

	/** Whether a collection or view of that name is in the database (as the connection has it cached). */
	public boolean nameExists(String collectionName) {
		// Answers from the connection's cache only, so a collection created on the server since
		// the last load is not seen.
		return getConnection().getCollectionInfo(name, collectionName) != null;
	}

	/** Whether the database has no collections (none cached yet, or none on the server). */
	public boolean isEmpty() {
		// Only the collections folder counts, so a database that holds only views or buckets is
		// empty here.
		return tablesNode.getItems().isEmpty();
	}

	/** The connection item of the database's server. */
	public ConnectionTreeNode getServerNode() {
		return parent;
	}

	/** True once the connection is closed. */
	public boolean isUnavailable() {
		MongoServerConnection connection = getConnection();
		return connection == null || connection.isClosed();
	}

	public CollectionNode findCollection(String collectionName) {
		// Returns the first match by exact, case-sensitive name, or null when there is none.
		return tablesNode.getItems().stream().filter(c -> c.getName().equals(collectionName)).findFirst().orElse(null);
	}

	/** The "system.buckets." collection of a time series collection; null when it is not listed. */
	public CollectionNode findBucketCollection(String bucketCollectionName) {
		return systemCollectionsNode.getItems().stream().filter(c -> c.getName().equals(bucketCollectionName)).findFirst().orElse(null);
	}

	/** The $external database holds users of outside authentication, not data. */
	public static boolean isExternalDatabase(String databaseName) {
		return "$external".equals(databaseName);
	}

	public ViewNode findView(String viewName) {
		return viewsNode.getItems().stream().filter(v -> v.getName().equals(viewName)).findFirst().orElse(null);
	}

	/** The view, system collection or GridFS bucket of that name; null when there is none. */
	public RevealTarget findChild(String name) {
		// Searched in this order, so a view wins over a system collection or bucket of the same
		// name. The collections folder is not searched here.
		for (ContainerNode<? extends RevealTarget> folder : List.of(viewsNode, systemCollectionsNode, bucketsNode)) {
			for (RevealTarget child : folder.getItems()) {
				if (child.getName().equals(name)) {
					return child;
				}
			}
		}
		return null;
	}

	/** Whether no database is given (a null or empty list). */
	public static boolean isEmptyList(List<DatabaseNode> databases) {
		// Null and an empty list are treated alike.
		return databases == null || databases.isEmpty();
	}
}
