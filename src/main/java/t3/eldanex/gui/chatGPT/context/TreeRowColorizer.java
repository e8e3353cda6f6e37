/*
 * Recolours custom row composites attached to tree items so they follow the tree's selection.
 * refresh walks every item recursively, finds the composite stored under ROW_COMPOSITE_KEY, and
 * paints it and its children with either the selection or the normal colours. Labels also get the
 * matching foreground, and check-box buttons get a null background on Linux instead of the row
 * colour.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.PlatformUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.swt.SwtUtils;

final class TreeRowColorizer {
static final String ROW_COMPOSITE_KEY = "rowComposite";

private final Tree tree;

TreeRowColorizer(Tree tree) {
	this.tree = tree;
}

void refresh() {
	if (SwtUtils.isDisposed(tree)) {
		return;
	}
	// A set makes the membership test for each item constant time during the recursive walk.
	Set<TreeItem> selection = new HashSet<>(Arrays.asList(tree.getSelection()));
	// Selection colours come from ColorUtils and normal colours from the tree itself; the scheme
	// picks between them for each item.
	RowColorScheme scheme = new RowColorScheme(ColorUtils.getSelectionBackground(),
			tree.getBackground(),
			ColorUtils.getSelectionForeground(),
			tree.getForeground());
	applyToItems(tree.getItems(), selection, scheme);
	// The redraw makes the tree repaint with the colours just applied.
	tree.redraw();
}

private void applyToItems(TreeItem[] items, Set<TreeItem> selection, RowColorScheme scheme) {
	for (TreeItem item : items) {
		applyToItem(item, selection.contains(item), scheme);
		applyToItems(item.getItems(), selection, scheme);
	}
}

private static void applyToItem(TreeItem item, boolean selected, RowColorScheme scheme) {
	Composite row = getRowComposite(item);
	// An item without a live row composite is skipped, but applyToItems still visits its children.
	if (row == null) {
		return;
	}
	Color rowBackground = scheme.getBackground(selected);
	Color rowForeground = scheme.getForeground(selected);
	row.setBackground(rowBackground);
	for (Control child : row.getChildren()) {
		child.setBackground(isCheckButton(child)
				? getBackgroundForPlatform(rowBackground)
				: rowBackground);
		if (child instanceof Label) {
			((Label) child).setForeground(rowForeground);
		}
	}
}

static Color getBackgroundForPlatform(Color rowBg) {
	boolean onLinux = PlatformUtils.isLinux();
	return nullIfLinux(rowBg, onLinux);
}

static Color nullIfLinux(Color rowBg, boolean onLinux) {
	return onLinux ? null : rowBg;
}

static boolean isCheckButton(Control control) {
	return control instanceof Button
			&& (((Button) control).getStyle() & SWT.CHECK) != 0;
}

static Composite getRowComposite(TreeItem item) {
	if (item == null) {
		return null;
	}
	Object data = item.getData(ROW_COMPOSITE_KEY);
	// Data that is not a Composite, or a disposed Composite, counts as having no row.
	if (data instanceof Composite && !SwtUtils.isDisposed((Composite) data)) {
		return (Composite) data;
	}
	return null;
}

}
