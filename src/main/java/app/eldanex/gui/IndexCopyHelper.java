/*
 * Static helpers for copying indexes between collections. They collect copies without name
 * clashes, show paste instructions, and check that a connection and the names are present before a
 * copy or paste.
 */
package app.eldanex.gui;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogIcon;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.connlist.ConnectionIdentity;

final class IndexCopyHelper
{
	private IndexCopyHelper() {
	}

	/**
	 * The name is compared against every collected index. A clash warns the user and empties the
	 * whole list, so one duplicate also discards all earlier copies.
	 */
	static void addIndexIfUnique(IndexCollection indexes, ConnectionIdentity toCopy) {
		if(indexes.indexes.stream().noneMatch(i -> ((ConnectionIdentity) i).getIndexName().equals(toCopy.getIndexName()))) {
			indexes.indexes.add(toCopy);
		} else {
			MessageDialogs.showWarning(AppWindow.getShell(), 
					"Operation not allowed",
				String.format("You are trying to copy indexes with same name [%s]",
						toCopy.getIndexName()));
			indexes.indexes.clear();
		}
	}

	static void showCopyIndexesHelp() {
		MessageDialogs.showChoiceWithLabel(
				AppWindow.getShell(), "Copy indexes",
				"How to copy indexes between databases:\n\nRight-click your target collection, then choose \"Paste Index\".",
				MessageDialogIcon.INFORMATION.imageID, "OpenConnectionsTree::notificationAfterCopyingIndexes",
				new String[]{"OK","Cancel"}, 0, 1);
	}

	static boolean isConnectionReady(MongoServerConnection connection, String dbName, String toName, String indexName) {
		return null != connection && connection.isConnected() &&
				StringUtils.isNotBlank(dbName) &&
				StringUtils.isNotBlank(toName) &&
				StringUtils.isNotBlank(indexName);
	}

	/**
	 * Unlike isConnectionReady, this needs only a non-null connection, not a connected one. It
	 * accepts an empty clipboard as long as it is not null, but the copied indexes must not be
	 * empty.
	 */
	static boolean canPasteIndexes(IndexCollection indexCollection, MongoServerConnection connection, String dbName, String toName,
								   List clipboard) {
		return CollectionUtils.isNotEmpty(indexCollection.getCopiedIndexes()) &&
				null != connection &&
				StringUtils.isNotBlank(dbName) &&
				StringUtils.isNotBlank(toName) &&
				null != clipboard
		;
	}
}
