package t3.utils.connlist;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

import t3.utils.actions.ShortcutBinder;
import t3.utils.shortcuts.ShortcutTable;

/**
 * Selecting a search result reveals and selects it in the tree. The results list takes the
 * search shortcuts the first time.
 */
class ViewerSelectionListener implements ISelectionChangedListener {
	final TreeViewerHolder holder;
	final ShortcutTable shortcuts;
	private boolean installed;

	ViewerSelectionListener(TreeViewerHolder holder, ShortcutTable shortcuts) {
		this.holder = holder;
		this.shortcuts = shortcuts;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// The shortcuts are bound to the results control once, at the first selection; the flag
		// keeps them from being bound again.
		if (!installed) {
			installed = true;
			ShortcutBinder.install(holder.filteredViewer.getControl(), shortcuts);
		}
		Object selected = event.getStructuredSelection().getFirstElement();
		// The placeholder row has no item in the tree, so selecting it does nothing.
		if (selected instanceof ColorableItem && !(selected instanceof TextItem)) {
			// Passing true makes the tree reveal the item, expanding its parents.
			holder.treeViewer.setSelection(new StructuredSelection(selected), true);
		}
	}
}
