package app.eldanex.gui;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;

/**
 * A tree viewer that compares selections by tree path rather than by item identity.
 */
class TreeSameSelectionChecker extends RestrictedTreeViewer {

	
	/**
	 * Owning class.
	 */
	final ConnectionTreeBase owner;
	
	/**
	 * Sole constructor.
	 * 
	 * @param base
	 * @param tree
	 */
	TreeSameSelectionChecker(
			ConnectionTreeBase base, 
			Tree tree) {
		super(tree);
		this.owner = base;
	}
	
	/*
	 * Compares the tree paths of the items, and treats items without data as a
	 * different selection.
	 */
	protected boolean isSameSelection(List l, Item[] sel) {
		int size = l.size();
		if (size != sel.length) {
			return false;
		}
		
		// The capacity of twice the list size plus one keeps the set well below the HashSet resize
		// threshold; three items give 7.
		final Set paths = new HashSet(((size<<1) + 1));
		for (Iterator it = l.iterator(); it.hasNext();) {
			paths.add(this.getTreePathFromItem((Item) it.next()));
		}
		
		for (int i = 0; i < sel.length; ++i) {
			// Selected items without data count as a changed selection, even when their paths
			// match.
			if ((sel[i].getData() == null) ||
				(!paths.contains(this.getTreePathFromItem(sel[i])))) {
				return false;
			}
		}
		return true;
	}

}
