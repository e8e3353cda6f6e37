package app.eldanex.gui;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Tree;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.connlist.ProcedureNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Copies the collections, views or GridFS buckets selected in the connection tree into the tree's
 * copy history, from where a later paste on a database or collection copies them on the server.
 * Locked items are left out, and a selection that spans connections copies nothing.
 */
final class CollectionCopyActions {
	private final OpenConnectionsTreeView view;
	private final Tree tree;

	CollectionCopyActions(OpenConnectionsTreeView view, Tree tree) {
		this.view = view;
		this.tree = tree;
	}

	/** The Copy item of the context menus: copies whatever kind of item is selected. */
	void copySelection() {
		view.dragHandler.onCopyRequested();
	}

	void copyCollections() {
		// Locked collections are filtered out here, so a selection made only of locked collections
		// copies nothing.
		copy(view.labelProvider.filterUnlockedCollections(view.getSelectedData()),
				(history, items) -> history.collections = items, "Copy Collections",
				"How to copy collections between databases:\n\nRight-click your target database, then choose \"Paste Collections\".");
	}

	void copyProcedures() {
		copy(Selection.of(view.getSelectedData()).filterByType(ProcedureNode.class),
				(history, items) -> history.collections = items, "Copy Collections",
				"How to copy collections between databases:\n\nRight-click your target database, then choose \"Paste Collections\".");
	}

	void copyViews() {
		copy(view.labelProvider.filterUnlockedViews(view.getSelectedData()),
				(history, items) -> history.views = items, "Copy Views",
				"How to copy views between databases:\n\nRight-click your target database, then choose \"Paste Views\".");
	}

	void copyBuckets() {
		copy(view.labelProvider.filterUnlockedInfoItems(view.getSelectedData()),
				(history, items) -> history.buckets = items, "Copy Buckets",
				"How to copy buckets between databases:\n\nRight-click your target database, then choose \"Paste Buckets\".");
	}

	/**
	 * Replaces the copy history with the items; nothing changes when there is nothing to copy.
	 */
	private void copy(List items, BiConsumer<IndexCollection, List> field, String title, String message) {
		// The permission check runs before anything else, so when the feature is unavailable the
		// existing copy history stays as it was, even with items selected.
		if (!PermissionChecker.isAvailable(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
			return;
		}
		// An empty list returns before the history is replaced, so the previous copy can still be
		// pasted. This happens when nothing of this kind is selected or every selected item is
		// locked.
		if (items.isEmpty()) {
			return;
		}
		// The history is rebuilt from scratch, so only the field set next holds items. Copying
		// views, for example, discards collections copied earlier.
		view.history = new IndexCollection();
		field.accept(view.history, items);
		MessageDialogs.showChoiceWithLabel(AppWindow.getShell(), title, message, 2, "copy_collections",
				new String[] { IDialogConstants.OK_LABEL }, 0, -1);
	}
}
