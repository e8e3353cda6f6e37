package app.queries.tree;

import t3.git.LocalGitRepo;

/**
 * Visits the nodes of the resource tree, one method per kind of node; a visitor handles the
 * kinds it is interested in and leaves the others alone.
 */
public interface NodeVisitor {

	/** The local resources root. */
	default void visitConnection(LocalResourcesNode localResources) {
	}

	/** A shared folder. */
	default void visitNodeType(SharedFolderNode folder) {
	}

	/**
	 * Every method defaults to doing nothing. Dispatch goes by parameter type, not by method name:
	 * visitResource takes a TaskNode, and visitSharedConnection takes the MongoDB entries.
	 */
	default void visitConnectionsFolder(MongoConnectionsNode connectionsNode) {
	}

	default void visitSqlConnectionsFolder(SqlConnectionsNode sqlNode) {
	}

	default void visitTasksFolder(TaskFolderNode taskFolder) {
	}

	default void visitQueryFolder(QueryFolderNode queryFolder) {
	}

	default void visitSharedConnection(SharedConnectionNode connection) {
	}

	default void visitConnectionNode(ConnectionNode connectionNode) {
	}

	default void visitResource(TaskNode taskNode) {
	}

	default void visitSavedQuery(ItemNode itemNode) {
	}

	default void visitTeamSharing(TeamSharingNode teamSharing) {
	}

	default void visitInvitesNode(InvitesNode invites) {
	}

	default void visitSharedResource(SharedResourceNode sharedResourceNode) {
	}

	default void visitInviteSource(InviteSource inviteSource) {
	}

	default void visitResourceNode(ResourceNode resourceNode) {
	}

	default void visitAccessManager(AccessManagerFolderNode accessManager) {
	}

	/** A local git repository. */
	default void visit(LocalGitRepo repository) {
	}
}
