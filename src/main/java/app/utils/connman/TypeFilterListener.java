/*
 * When the type combo changes, replaces all of the viewer's filters with one NodeTypeFilter for
 * the chosen root node, then refreshes the tree filter.
 */
package app.utils.connman;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.queries.tree.NamedNode;

class TypeFilterListener extends SelectionAdapter {

	final FilterPanel owner;

	TypeFilterListener(FilterPanel tabPanel) {
		owner = tabPanel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		int tabOrdinal = owner.typeCombo.getSelectionIndex();
		// Index 0 means all types and gives a null filter. Index n picks root node n-1, so combo
		// entries must follow the getRootNodes order. For example, index 2 selects root node 1.
		NamedNode filter = tabOrdinal == 0 ? null : (NamedNode) owner.treeFilter.getRootNodes().get(tabOrdinal - 1);
		owner.viewer.setFilters(new ViewerFilter[] { new NodeTypeFilter(this, filter) });
		owner.treeFilter.refresh();
	}
}
