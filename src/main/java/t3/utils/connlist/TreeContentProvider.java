/*
 * Supplies the JFace tree of connections, databases, object folders, collections and indexes by
 * mapping each node type to its children array. Folders load lazily: the first getChildren call
 * asks the connection to load names, and its callback runs on the UI thread, reloads the node and
 * refreshes the viewer. The shared expandedPath lets a finished load re-select a remembered
 * "database.name" child once. A flags bitmask fixed at construction, plus the show toggles,
 * decides which folders a database shows. In a cloud session, root elements are regrouped under
 * project headers.
 */
package t3.utils.connlist;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.session.AccessManager;
import app.session.AccessManagerProject;
import app.model.stats.CollectionStatsNode;
import app.searchindex.ui.LoadState;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.connlist.folders.BucketsNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.RolesNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import t3.utils.connlist.folders.TablesNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.ViewsNode;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.version.ServerVersion;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.SwtUtils;

public class TreeContentProvider implements ITreeContentProvider {

    /**
     * These are bit flags meant to be OR-ed together. For example, FLAG_VIEWS | FLAG_INDEXES = 12
     * enables the views and procedures folders but not buckets.
     */
    public static final int FLAG_COLLECTION_DETAILS = 1;
    public static final int FLAG_BUCKETS = 2;
    public static final int FLAG_VIEWS = 4;
    public static final int FLAG_INDEXES = 8;
    public static final int FLAG_HIDE_CHILDREN = 16;

    private final TreeViewer treeViewer;
    /**
     * Holds a "database.child" path set by extendPath. The first load callback whose freshly
     * loaded child matches it clears it, so a re-selection happens at most once.
     */
    private String expandedPath = "";
    private final int flags;
    private boolean showTriggers;
    private boolean showEvents;
    private boolean showSequences;
    /**
     * The concurrent map lets options be read and written from any thread. As a ConcurrentHashMap
     * it rejects null keys and values.
     */
    private final Map<String, String> options = new java.util.concurrent.ConcurrentHashMap<>();

    public TreeContentProvider(TreeViewer treeViewer) {
        this(treeViewer, 0);
    }

    public TreeContentProvider(TreeViewer treeViewer, int flags) {
        this.treeViewer = treeViewer;
        this.flags = flags;
    }

    /**
     * For example, ("shop", "orders") gives "shop.orders". A null or empty nodeName leaves only
     * the parent path, which no folder child will match.
     */
    public void extendPath(String parentPath, String nodeName) {
        expandedPath = parentPath;
        if (!Strings.isNullOrEmpty(nodeName)) {
            expandedPath += "." + nodeName;
        }
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        // Order matters: any node implementing ChildrenProvider is answered here, before the
        // type-specific branches below.
        if (parentElement instanceof ChildrenProvider) {
            return ((ChildrenProvider) parentElement).getChildNodes().toArray();
        }
        if (parentElement instanceof ConnectionTreeNode) {
            ConnectionTreeNode nodeConnection = ((ConnectionTreeNode) parentElement);

            List<Object> databases = new ArrayList<>(nodeConnection.getDatabases());
            TelemetryReporter.INSTANCE.logDatabaseCount(nodeConnection, databases.size());

            ObjectFolderNode rolesFolder = nodeConnection.getRolesFolder();
            if (rolesFolder != null) {
                // A roles listener is registered on the connection each time this connection
                // node's children are computed. When it fires, it refreshes the roles folder on
                // the UI thread.
                nodeConnection.getConnection().addRolesListener(() -> SwtUtils.runInUi(treeViewer, () -> treeViewer.refresh(rolesFolder, true)));

                // Inserted at index 0, so the roles folder comes before every database.
                databases.add(0, rolesFolder);
            }

            return databases.toArray();
        }

        if (parentElement instanceof DatabaseNode) {

            ArrayList<Object> objects = new ArrayList<>();

            // With FLAG_HIDE_CHILDREN the database shows no folders and starts no loads.
            // hasChildren also reports false in this case.
            if ((flags & FLAG_HIDE_CHILDREN) == 0) {
                DatabaseNode dbNode = (DatabaseNode) parentElement;
                if (!dbNode.isLeaf()) {
                    objects.add(dbNode.getTablesNode());    // tables
                    MongoServerConnection connection = dbNode.getConnection();
                    // The views folder needs both a server at version 3.4 or later and FLAG_VIEWS.
                    if (connection.isVersionAtLeast(ServerVersion.of(3, 4))) {
                        if ((flags & FLAG_VIEWS) > 0) {
                            objects.add(dbNode.getViewsNode()); // add views if flag provided
                        }
                    }
                    // The buckets folder needs both FLAG_BUCKETS and the GridFS bucket management
                    // feature.
                    if ((flags & FLAG_BUCKETS) > 0)
                        if (PermissionChecker.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
                            objects.add(dbNode.getBucketsNode());    //buckets
                        }
                    // The procedures folder is gated by FLAG_INDEXES.
                    if ((flags & FLAG_INDEXES) > 0) {
                        objects.add(dbNode.getProceduresNode());
                    }
                    if (showTriggers) {
                        objects.add(dbNode.getTriggersNode());        // triggers
                    }
                    if (showEvents) {
                        objects.add(dbNode.getEventsNode());        // events
                    }
                    if (showSequences) {
                        objects.add(dbNode.getSequencesNode());        // sequences
                    }
                    // The folders are returned at once, still empty. The collection load starts in
                    // the background and refreshes them once names arrive.
                    if (!dbNode.isTablesLoaded()) {
                        loadDatabaseChildren(dbNode);
                    }
                }
            }
            return objects.toArray();
        }

        if (parentElement instanceof BucketsNode) {
            return loadBuckets((BucketsNode) parentElement);
        }


        if (parentElement instanceof SystemCollectionsNode) {
            return loadSystemCollections((SystemCollectionsNode) parentElement);
        }

        if (parentElement instanceof TablesNode) {
            return loadTables((TablesNode) parentElement);
        }

        if (parentElement instanceof ViewsNode) {
            return loadViews((ViewsNode) parentElement);
        }

        if (parentElement instanceof IndexGroupNode) {
            return loadIndexes((IndexGroupNode) parentElement);
        }

        // special case for collection if the 'details' flags is set
        if ((flags & FLAG_COLLECTION_DETAILS) > 0 && parentElement instanceof CollectionNode) {
            CollectionNode nodeCollection = ((CollectionNode) parentElement);

            List<Object> objects = new ArrayList<>();
            IndexGroupNode nodeIndexes = nodeCollection.getIndexGroup();
            objects.add(nodeIndexes);
            // The return value is ignored. The call only fills the group, or starts loading it,
            // before the group is shown.
            loadIndexes(nodeIndexes);
            if (app.searchindex.ui.IndexGroupNode.isAvailableFor(nodeCollection)) {
                objects.add(nodeCollection.getSearchIndexGroup());
            }
            if (nodeCollection.getOptionalChild().isPresent()) {
                objects.add(nodeCollection.getOptionalChild().get());
            }
            addCollectionStatus(nodeCollection, objects);

            return objects.toArray();
        }

        if (parentElement instanceof ObjectFolderNode) {
            ObjectFolderNode folder = (ObjectFolderNode) parentElement;

            return folder.getItems().toArray();
        }

        if (parentElement instanceof FunctionsNode) {
            return loadFunctions((FunctionsNode) parentElement);
        }

        if (parentElement instanceof UsersNode) {
            return loadUsers((UsersNode) parentElement);
        }

        if (parentElement instanceof RolesNode) {
            return loadRoles((RolesNode) parentElement);
        }

        // Any other element type is a leaf.
        return new Object[0];
    }

    /**
     * The pattern here is shared by the views, system-collection and bucket loaders. If the folder
     * is not loaded, the connection is asked to load names. The callback reloads the folder on the
     * UI thread, logs the count, picks the child matching expandedPath and refreshes. The current
     * items are returned right away, possibly empty.
     */
    private Object[] loadTables(TablesNode parentElement) {
        TablesNode nodeTables = parentElement;
        MongoServerConnection connection = nodeTables.getConnection();
        if (!nodeTables.isLoaded()) {
            Logger.debug("CTCP: Loading collection names for " + nodeTables.getDatabaseName());
            Object task = connection.loadCollections(nodeTables.getDatabaseName(), false, e ->
                    SwtUtils.runInUi(treeViewer, () -> {
                        nodeTables.reload();

                        TelemetryReporter.INSTANCE.logCollectionCount(nodeTables.getDatabaseNode(), nodeTables.getItems().size());
                        CollectionNode select = null;
                        if (!expandedPath.isEmpty()) {
                            for (CollectionNode node : nodeTables.getItems()) {
                                // For example, expandedPath "shop.orders" matches the child
                                // "orders" in database "shop". The path is cleared so later loads
                                // don't select it again.
                                if (expandedPath.equals(nodeTables.getDatabaseName() + "." + node.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    expandedPath = "";
                                    select = node;
                                    break;
                                }
                            }
                        }

                        // The refresh comes before setSelection so the viewer already has an item
                        // for the selected node.
                        treeViewer.refresh(nodeTables, true);
                        if (select == null) return;
                        treeViewer.setSelection(new StructuredSelection(select));
                    }), true);

            // A non-null result from the load call also reloads and refreshes the folder right
            // away, without waiting for the callback.
            if (task != null) {
                nodeTables.reload();
                refreshItem(nodeTables);
            }
        }

        return nodeTables.getItems().toArray();
    }

    /**
     * The stats node is appended only when stats are available for the collection. Its load starts
     * only from NOT_LOADED, and the whole collection item is refreshed when it completes, whether
     * it succeeded or failed.
     */
    private void addCollectionStatus(CollectionNode collection, List<Object> objects) {

        if (!CollectionStatsNode.isAvailable(collection)) {
            return;
        }

        CollectionStatsNode statsNode = collection.getStatsNode();
        objects.add(statsNode);

        if (statsNode.getLoadState() == LoadState.NOT_LOADED) {
            statsNode.load().whenComplete((result, error) -> refreshItem(collection));
        }
    }

    /**
     * Runs on the UI thread. Redraw is turned off around the refresh and label update, and the
     * finally block turns it back on even if the refresh throws.
     */
    private void refreshItem(Object item) {
        SwtUtils.runInUi(treeViewer, () -> {
            treeViewer.getTree().setRedraw(false);
            try {
                treeViewer.refresh(item, true);
                treeViewer.update(item, null);
            } finally {
                treeViewer.getTree().setRedraw(true);
            }
        });
    }

    /**
     * Same flow as loadTables, but selecting a matching ViewNode. No extra boolean argument is
     * passed to the connection.
     */
    private Object[] loadViews(ViewsNode viewsNode) {
        MongoServerConnection connection = viewsNode.getConnection();
        if (!viewsNode.isLoaded()) {
            Logger.debug("CTCP: Loading view names for " + viewsNode.getDatabaseName());
            Object task = connection.loadViews(viewsNode.getDatabaseName(), e ->
                    SwtUtils.runInUi(treeViewer, () -> {
                        viewsNode.reload();

                        TelemetryReporter.INSTANCE.logCollectionCount(viewsNode.getDatabaseNode(), viewsNode.getItems().size());
                        ViewNode select = null;
                        if (!expandedPath.isEmpty()) {
                            for (ViewNode node : viewsNode.getItems()) {
                                if (expandedPath.equals(viewsNode.getDatabaseName() + "." + node.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    expandedPath = "";
                                    select = node;
                                    break;
                                }
                            }
                        }

                        treeViewer.refresh(viewsNode, true);
                        if (select == null) return;
                        treeViewer.setSelection(new StructuredSelection(select));
                    }));

            if (task != null) {
                viewsNode.reload();
                refreshItem(viewsNode);
            }
        }

        return viewsNode.getItems().toArray();
    }

    /**
     * Same flow as loadTables, but for the system collections folder, using the connection's
     * system-collection loader.
     */
    private Object[] loadSystemCollections(SystemCollectionsNode parentElement) {
        SystemCollectionsNode nodeTables = parentElement;
        MongoServerConnection connection = nodeTables.getConnection();
        if (!nodeTables.isLoaded()) {
            Logger.debug("CTCP: Loading system collection names for " + nodeTables.getDatabaseName());
            Object task = connection.loadSystemCollections(nodeTables.getDatabaseName(), e ->
                    SwtUtils.runInUi(treeViewer, () -> {
                        nodeTables.reload();

                        TelemetryReporter.INSTANCE.logCollectionCount(nodeTables.getDatabaseNode(), nodeTables.getItems().size());
                        CollectionNode select = null;
                        if (!expandedPath.isEmpty()) {
                            for (CollectionNode node : nodeTables.getItems()) {
                                if (expandedPath.equals(nodeTables.getDatabaseName() + "." + node.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    expandedPath = "";
                                    select = node;
                                    break;
                                }
                            }
                        }

                        treeViewer.refresh(nodeTables, true);
                        if (select == null) return;
                        treeViewer.setSelection(new StructuredSelection(select));
                    }), true);

            if (task != null) {
                nodeTables.reload();
                refreshItem(nodeTables);
            }
        }

        return nodeTables.getItems().toArray();
    }

    /**
     * Same flow as loadTables, but children are GridFS bucket items matched by database plus
     * bucket name.
     */
    private Object[] loadBuckets(BucketsNode bucketsNode) {
        MongoServerConnection connection = bucketsNode.getConnection();
        if (!bucketsNode.isLoaded()) {
            Logger.debug("CTCP: Loading bucket names for " + bucketsNode.getDatabaseName());
            Object task = connection.loadBuckets(bucketsNode.getDatabaseName(), e ->
                    SwtUtils.runInUi(treeViewer, () -> {
                        bucketsNode.reload();

                        TelemetryReporter.INSTANCE.logCollectionCount(bucketsNode.getDatabaseNode(), bucketsNode.getItems().size());
                        GridFsBucketItem select = null;
                        if (!expandedPath.isEmpty()) {
                            for (GridFsBucketItem node : bucketsNode.getItems()) {
                                if (expandedPath.equals(bucketsNode.getDatabaseName() + "." + node.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    expandedPath = "";
                                    select = node;
                                    break;
                                }
                            }
                        }

                        treeViewer.refresh(bucketsNode, true);
                        if (select == null) return;
                        treeViewer.setSelection(new StructuredSelection(select));
                    }));

            if (task != null) {
                bucketsNode.reload();
                refreshItem(bucketsNode);
            }
        }

        return bucketsNode.getItems().toArray();
    }

    /**
     * Loads the collection names for the database. The callback then fills the database node,
     * refreshes its four folders and expands the tables folder, all in one redraw-suspended batch.
     * Items loaded later by the node are refreshed through refreshItem.
     */
    private void loadDatabaseChildren(DatabaseNode nodeDatabase) {
        String title = nodeDatabase.getName();
        MongoServerConnection connection = nodeDatabase.getConnection();
        Object canceller = connection.loadCollections(title, false,
                e -> SwtUtils.runInUi(treeViewer, () -> {
                    nodeDatabase.load(this::refreshItem);

                    treeViewer.getTree().setRedraw(false);
                    try {
                        treeViewer.refresh(nodeDatabase.getTablesNode(), true);
                        treeViewer.refresh(nodeDatabase.getViewsNode(), true);
                        treeViewer.refresh(nodeDatabase.getProceduresNode(), true);
                        treeViewer.refresh(nodeDatabase.getBucketsNode(), true);
                        treeViewer.setExpandedState(nodeDatabase.getTablesNode(), true);
                    } finally {
                        treeViewer.getTree().setRedraw(true);
                    }
                }));

        // A non-null result also fills the node and expands the tables folder now, without waiting
        // for the callback.
        if (canceller != null) {
            nodeDatabase.load(this::refreshItem);
            SwtUtils.runInUi(treeViewer, () -> {
                treeViewer.getTree().setRedraw(false);
                try {
                    treeViewer.setExpandedState(nodeDatabase.getTablesNode(), true);
                } finally {
                    treeViewer.getTree().setRedraw(true);
                }
            });
        }
    }

    /**
     * The loaded check is made on the collection node, not the group. A list returned right away
     * replaces the group's contents, and the callback later rebuilds them from
     * connection.getIndexes.
     */
    protected Object[] loadIndexes(IndexGroupNode parentElement) {
        IndexGroupNode nodeIndexes = parentElement;
        MongoServerConnection connection = nodeIndexes.getConnection();
        if (!nodeIndexes.getCollectionNode().areIndexesLoaded()) {
            Logger.debug("Loading index names");

            List<TreeEntry> indexes = connection.loadIndexes(nodeIndexes.getDatabase().getName(),
                    nodeIndexes.getCollectionNode().getName(), nodeIndexes.getIndexOptions(), e ->
                            SwtUtils.runInUi(treeViewer, () -> {
                                // The group is cleared first because each IndexNode adds itself to
                                // the group in its constructor. Without clearing, a second load
                                // would list every index twice.
                                nodeIndexes.clear();
                                List<TreeEntry> indexEntries = connection.getIndexes(nodeIndexes.getDatabase().getName(),
                                        nodeIndexes.getCollectionNode().getName(), nodeIndexes.getIndexOptions());
                                if (indexEntries != null) {
                                    for (TreeEntry entry : indexEntries) {
                                        // The IndexNode is built without being assigned. Its
                                        // constructor adds it to nodeIndexes.
                                        new IndexNode(entry, nodeIndexes);
                                    }
                                }
                                treeViewer.refresh(nodeIndexes, true);
                            }));

            if (indexes != null) {
                nodeIndexes.clear();
                for (TreeEntry entry : indexes) {
                    new IndexNode(entry, nodeIndexes);
                }
            }
        }

        return nodeIndexes.getIndexes().toArray();
    }


    /**
     * Functions, users and roles leave loading to the node itself. refreshItem is passed so the
     * folder is redrawn when items arrive, and the items held now are returned.
     */
    private Object[] loadFunctions(FunctionsNode parentElement) {
        FunctionsNode node = parentElement;

        if (!node.isLoaded()) {
            Logger.debug("Loading function names for database: " + node.getDatabaseName());

            node.load(this::refreshItem);
        }

        return node.getItems().toArray();
    }

    private Object[] loadUsers(UsersNode parentElement) {
        UsersNode node = parentElement;

        if (!node.isLoaded()) {
            Logger.debug("Loading user names for database: " + node.getDatabaseName());

            node.load(this::refreshItem);
        }

        return node.getItems().toArray();
    }


    private Object[] loadRoles(RolesNode parentElement) {
        RolesNode node = parentElement;

        if (!node.isLoaded()) {
            Logger.debug("Loading role names for database: " + node.getDatabaseName());

            node.load(this::refreshItem);
        }

        return node.getItems().toArray();
    }

    /**
     * Only ColorableItem nodes report a parent. Any other element yields null.
     */
    public Object getParent(Object element) {
        if (element instanceof ColorableItem) {
            return ((ColorableItem) element).getParentNode();
        }
        return null;
    }

    /**
     * Must answer without starting loads, so it only checks what the nodes already hold, while
     * mirroring the branches in getChildren.
     */
    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof ChildrenProvider) {
            return !((ChildrenProvider) element).getChildNodes().isEmpty();
        }
        if (element instanceof ConnectionTreeNode) {
            return !((ConnectionTreeNode) element).getDatabases().isEmpty();
        }

        if (element instanceof DatabaseNode) {
            if ((flags & FLAG_HIDE_CHILDREN) > 0) {
                // early out to prevent loading children
                return false;
            }

            return !((DatabaseNode) element).isLeaf();
        }

        // Container folders report children only once their items are loaded, so an unloaded empty
        // container shows no expand arrow.
        if (element instanceof ContainerNode) {
            return !((ContainerNode) element).getItems().isEmpty();
        }

        // With collection details on, every collection is expandable before anything loads,
        // because its index group is always added as a child.
        if ((flags & FLAG_COLLECTION_DETAILS) > 0 && element instanceof CollectionNode) {
            return true;
        }

        if ((flags & FLAG_COLLECTION_DETAILS) > 0 && element instanceof IndexGroupNode) {
            return ((IndexGroupNode) element).getIndexCount() > 0;
        }

        // Object folders always show an expand arrow, even when they turn out to be empty.
        if (element instanceof ObjectFolderNode) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
        // The input must be a List of ColorableItem. The starred node is inserted into the
        // caller's own list, and the first-element check stops repeated calls from adding it
        // again. An empty list gets no starred node.
        if (inputElement instanceof List<?>) {
            try {
                List<ColorableItem> itemsList = (List<ColorableItem>) inputElement;
                if (FeatureFlag.STARRED_ITEMS.isEnabled()) {
                    // insert the starred node at the top if there are any nodes:
                    if (!itemsList.isEmpty() && !(itemsList.get(0) instanceof StarredItemsNode)) {
                        itemsList.add(0, new StarredItemsNode());
                    }
                }
                if (AccessManager.getInstance().isCloudSession()) {
                    return groupByConnection(itemsList);
                }
                return itemsList.toArray();
            } catch (ClassCastException cce) {
                return new Object[0];
            }
        }
        return new Object[0];
    }

    /**
     * Root order is: nodes that are not cloud connections first, then each cloud project's header
     * followed by its connections, then any cloud connection node that matched no project setting.
     */
    private Object[] groupByConnection(List<ColorableItem> treeNodes) {
        List<ColorableItem> result = new ArrayList<>();
        Map<String, ConnectionTreeNode> unmatchedConnections = new HashMap<>();

        splitByConnection(treeNodes, result, unmatchedConnections);

        List<ColorableItem> resolvedRootNodes = new ArrayList<>(result);
        Set<String> connected = new HashSet<>();
        Set<String> expansionStateOverrides = new HashSet<>();
        for (ColorableItem n: buildConnectionGroups(unmatchedConnections, connected, expansionStateOverrides)) {
            resolvedRootNodes.add(n);
        }

        // add items that could not be matched to a connection setting
        for (ConnectionTreeNode node: unmatchedConnections.values()) {
            resolvedRootNodes.add(node);
        }
        return resolvedRootNodes.toArray();
    }

    /**
     * Connection nodes whose settings carry a cloud id go into the map keyed by their id string,
     * and everything else keeps its order in the list. If two nodes share an id, the later one
     * replaces the earlier in the map.
     */
    private void splitByConnection(List<ColorableItem> treeNodes, List<ColorableItem> nonConnectionNodes, Map<String, ConnectionTreeNode> connectionNodes) {
        for (ColorableItem node : treeNodes) {
            if (node instanceof ConnectionTreeNode) {
                ConnectionTreeNode connectionTreeNode = (ConnectionTreeNode) node;
                ConnectionSettings settings = Optional.ofNullable(connectionTreeNode.getConnection())
                        .map(MongoServerConnection::getSettings).orElse(null);

                if (settings != null && settings.getCloudId() != null) {
                    String key = settings.getIdString();
                    connectionNodes.put(key, connectionTreeNode);
                } else {
                    nonConnectionNodes.add(node);
                }
            } else {
                nonConnectionNodes.add(node);
            }
        }
    }

    /**
     * Walks the cached cloud project tree. A project with no child settings adds no header, so
     * only projects with at least one connection appear.
     */
    private List<ColorableItem> buildConnectionGroups(Map<String, ConnectionTreeNode> unmatchedConnections, Set<String> connected, Set<String> expansionStateOverrides) {
        List<ColorableItem> rootNodes = new ArrayList<>();

        AccessManager am = AccessManager.getInstance();
        List<AccessManagerProject> cloudConnections = am.getCachedConnectionTree().getRootNodes();
        for (AccessManagerProject cnNode : cloudConnections) {
            List<ColorableItem> children = new ArrayList<>();
            for (ConnectionSettings settings : cnNode.getChildren()) {
                children.add(resolveNode(settings, unmatchedConnections, expansionStateOverrides));
            }

            if (!children.isEmpty()) {
                ConnectionSettings connection = cnNode.getConnection();
                ConnectionHeaderNode headerNode = new ConnectionHeaderNode(connection.getId(), connection.getName());
                connected.add(connection.getIdString());

                rootNodes.add(headerNode);
                rootNodes.addAll(children);
            }
        }

        return rootNodes;
    }

    /**
     * Removing the match from the map places each live node once. Whatever remains in the map
     * afterwards is unmatched. A setting with no live node gets a placeholder instead.
     */
    private ColorableItem resolveNode(ConnectionSettings connection, Map<String, ConnectionTreeNode> map, Set<String> notConnected) {
        ConnectionTreeNode node = map.remove(connection.getIdString());
        if (null != node) {
            return node;
        }
        notConnected.add(connection.getIdString());
        return new ConnectingPlaceholder(connection);
    }

    public void dispose() {

    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

    }

    /**
     * Only root tree items are searched, and connections are compared by reference. It looks for a
     * database node named collectionName, and the viewer reveals and selects it if found.
     */
    public void selectCollection(MongoServerConnection connection, String collectionName) {

        DatabaseNode selectableNode = null;
        TreeItem[] items = treeViewer.getTree().getItems();
        for (TreeItem parentItem : items) {
            if (parentItem.getData() instanceof ConnectionTreeNode && ((ConnectionTreeNode) parentItem.getData()).getConnection() == connection) {
                List<DatabaseNode> databases = ((ConnectionTreeNode) parentItem.getData()).getDatabases();
                for (DatabaseNode dbNode : databases) {
                    if (dbNode.getName().equals(collectionName)) {
                        selectableNode = dbNode;
                        break;
                    }
                }
            }
        }
        if (selectableNode != null) {
            treeViewer.setSelection(new StructuredSelection(selectableNode), true);
        }
    }

    /**
     * Before searching a matching database, it expands it and reloads any tables, procedures or
     * views folder not yet loaded, so the lookups below see their children. Collections are
     * checked first, then procedures, then views. The labeled break stops at the first match.
     */
    public void revealItem(MongoServerConnection connection, String databaseName, String collectionName) {
        RevealTarget targetNode = null;
        TreeItem[] items = treeViewer.getTree().getItems();
        search:
        for (TreeItem parentItem : items) {
            if (parentItem.getData() instanceof ConnectionTreeNode && ((ConnectionTreeNode) parentItem.getData()).getConnection() == connection) {
                List<DatabaseNode> databases = ((ConnectionTreeNode) parentItem.getData()).getDatabases();
                for (DatabaseNode dbNode : databases) {
                    if (dbNode.getName().equals(databaseName)) {
                        treeViewer.setExpandedState(dbNode, true);
                        if (!dbNode.isTablesLoaded()) {
                            dbNode.getTablesNode().reload();
                            treeViewer.refresh(dbNode.getTablesNode(), true);
                        }
                        if (!dbNode.isProceduresLoaded()) {
                            dbNode.getProceduresNode().reload();
                            treeViewer.refresh(dbNode.getProceduresNode(), true);
                        }
                        if (!dbNode.isViewsLoaded()) {
                            dbNode.getViewsNode().reload();
                            treeViewer.refresh(dbNode.getViewsNode(), true);
                        }
                        for (CollectionNode colNode : dbNode.getCollections()) {
                            if (colNode.getName().equals(collectionName)) {
                                treeViewer.setExpandedState(dbNode.getTablesNode(), true);
                                targetNode = colNode;
                                break search;
                            }
                        }
                        for (ProcedureNode procNode : dbNode.getProcedures()) {
                            if (procNode.getName().equals(collectionName)) {
                                treeViewer.setExpandedState(dbNode.getProceduresNode(), true);
                                targetNode = procNode;
                                break search;
                            }
                        }
                        for (ViewNode viewNode : dbNode.getViews()) {
                            if (viewNode.getName().equals(collectionName)) {
                                treeViewer.setExpandedState(dbNode.getViewsNode(), true);
                                targetNode = viewNode;
                                break search;
                            }
                        }
                    }
                }
            }
        }
        if (targetNode != null) {
            treeViewer.setSelection(new StructuredSelection(targetNode), true);
        }
    }

    /**
     * Looks only at root tree items, compares connections by reference, and returns null when none
     * matches.
     */
    public ConnectionTreeNode findConnectionNode(MongoServerConnection connection) {
        TreeItem[] items = treeViewer.getTree().getItems();
        for (TreeItem parentItem : items) {
            if (parentItem.getData() instanceof ConnectionTreeNode) {
                ConnectionTreeNode node = (ConnectionTreeNode) parentItem.getData();
                if (node.getConnection() == connection)
                    return node;
            }
        }
        return null;
    }

    /**
     * Despite the parameter name, it returns the database node whose name equals the argument
     * exactly, searching only under the matching root connection item.
     */
    public DatabaseNode findCollectionNode(MongoServerConnection connection, String fullyQualifiedCollName) {
        TreeItem[] items = treeViewer.getTree().getItems();
        for (TreeItem parentItem : items) {
            if (parentItem.getData() instanceof ConnectionTreeNode && ((ConnectionTreeNode) parentItem.getData()).getConnection() == connection) {
                List<DatabaseNode> databases = ((ConnectionTreeNode) parentItem.getData()).getDatabases();
                for (DatabaseNode dbNode : databases) {
                    if (dbNode.getName().equals(fullyQualifiedCollName))
                        return dbNode;
                }
            }
        }
        return null;
    }

    /** A display option of the tree (by key). */
    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public String getOption(String key) {
        return options.get(key);
    }

    /**
     * These toggles take effect the next time a database's children are computed, for example on a
     * viewer refresh.
     */
    public void setShowTriggers(boolean showTriggers) {
        this.showTriggers = showTriggers;
    }

    public void setShowEvents(boolean showEvents) {
        this.showEvents = showEvents;
    }

    public void setShowSequences(boolean showSequences) {
        this.showSequences = showSequences;
    }

    public boolean isShowTriggers() {
        return showTriggers;
    }

    public boolean isShowEvents() {
        return showEvents;
    }

    public boolean isShowSequences() {
        return showSequences;
    }
}
