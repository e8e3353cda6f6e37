/*
 * Builds the folders under a named node: connection folders for MongoDB and SQL, a task folder and
 * a query folder. When no resource type is given, refresh creates every folder that applies. A
 * ConnectionsOnlyNode gets no task or query folder, and the task folder also needs shareable tasks
 * enabled. When a type is given, only the matching folder is built. Each new folder is kept in a
 * field so the getters and findChild can reach it, and all folders are refreshed after the list is
 * rebuilt.
 */
package app.queries.tree;

import t3.nodes.ConnectionsOnlyNode;
import app.share.QuickShareRecipient;
import app.utils.FeatureFlag;

public abstract class ContainerNode extends NamedNode {
    /**
     * Set by refresh when the matching folder is created and null until then; a later refresh that
     * does not recreate a folder leaves its earlier node here.
     */
    private MongoConnectionsNode mongoNode;
    private SqlConnectionsNode sqlNode;
    private TaskFolderNode taskNode;

    private QueryFolderNode bookmarkNode;
    /**
     * Null means every folder is built; otherwise only the folder matching this type is built and
     * consulted.
     */
    private final QuickShareRecipient resourceType;

    public ContainerNode(String name, QuickShareRecipient resourceType) {
        super(name);
        this.resourceType = resourceType;
    }

    @Override
    public void refresh() {
        if (resourceType == null) { // all folders
            // The whole rebuild, including each child's refresh, runs while holding the lock on
            // children.
            synchronized (children) {
                children.clear();
                children.add(mongoNode = new MongoConnectionsNode(this)); // Create MongoDB connections folder
                children.add(sqlNode = new SqlConnectionsNode(this)); // Create SQL connections folder
                if (!(this instanceof ConnectionsOnlyNode)) { // No task or query folders in this container type
                    if (FeatureFlag.SHAREABLE_TASKS.isEnabled()) {
                        children.add(taskNode = new TaskFolderNode(this)); // Create task folder
                    }
                    children.add(bookmarkNode = new QueryFolderNode(this)); // Create query folder
                }
                children.forEach(TreeNode::refresh);
            }
        } else {
            synchronized (children) {
                children.clear();

                // A type with no case here leaves the container with no children.
                switch (resourceType) {
                    case MONGODB_CONNECTION:
                        children.add(mongoNode = new MongoConnectionsNode(this)); // Create MongoDB connections folder
                        break;
                    case SQL_CONNECTION:
                        children.add(sqlNode = new SqlConnectionsNode(this)); // Create SQL connections folder
                        break;
                    case BOOKMARK:
                        children.add(bookmarkNode = new QueryFolderNode(this)); // Create query folder
                        break;
                    case TASK:
                        children.add(taskNode = new TaskFolderNode(this)); // Create task folder
                        break;
                }
                children.forEach(TreeNode::refresh);
            }
        }

    }

    public MongoConnectionsNode getMongoNode() {
        return mongoNode;
    }

    public SqlConnectionsNode getSqlNode() {
        return sqlNode;
    }

    public TaskFolderNode getTaskNode() {
        return taskNode;
    }

    public QueryFolderNode getBookmarkNode() {
        return bookmarkNode;
    }

    public QueryContainer getCurrentChild() {
        return findChild(resourceType);
    }

    /**
     * Maps a resource type to its folder field; a null type, an unmatched type or a folder not yet
     * built all give null.
     */
    public QueryContainer findChild(QuickShareRecipient resType) {
        if (resType == null) {
            return null;
        }
        return switch (resType) {
            case MONGODB_CONNECTION -> getMongoNode();
            case SQL_CONNECTION -> getSqlNode();
            case BOOKMARK -> getBookmarkNode();
            case TASK -> getTaskNode();
            default -> null;
        };
    }

    @Override
    public boolean hasChildren() {
        // With a type set, the node expands only if that folder exists and itself has children;
        // with none it always reports children.
        if (resourceType != null) {
            QueryContainer container = findChild(resourceType);
            return container != null && container.hasChildren();
        }
        return true; // All folders are shown
    }


}
