package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.DatabaseNode;

/**
 * The databases a copy reads from and writes to, with their connections; the target node is
 * refreshed in the tree as each copy finishes.
 */
record CopyTaskContext(DatabaseNode sourceNode, MongoServerConnection sourceConnection, DatabaseNode targetNode,
		MongoServerConnection targetConnection) {

	/**
	 * Gives the same value as the record accessor targetNode().
	 */
	DatabaseNode getTargetNode() {
		return targetNode;
	}

	/** "database @ connection" of the source, as the job list shows it. */
	String getSourceName() {
		// For database sales on connection local this gives "sales @ local".
		return sourceNode.getName() + " @ " + sourceConnection.getName();
	}

	/** "database @ connection" of the target. */
	String getTargetName() {
		return targetNode.getName() + " @ " + targetConnection.getName();
	}
}
