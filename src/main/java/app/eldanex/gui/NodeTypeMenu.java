package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

/**
 * Fills the context menu of one kind of tree node.
 */
final class NodeTypeMenu {
	private final Class<?> type;
	private final Consumer<Menu> filler;

	NodeTypeMenu(Class<?> type, Consumer<Menu> filler) {
		this.type = type;
		this.filler = filler;
	}

	/**
	 * Lets the first entry whose type the node has fill the menu.
	 *
	 * @return whether an entry matched
	 */
	static boolean populate(Menu menu, Object node, List<NodeTypeMenu> entries) {
		// Order matters: a node matching several entries, such as a subclass, is filled by the
		// first one only. A null node matches none.
		for (NodeTypeMenu entry : entries) {
			if (entry.type.isInstance(node)) {
				entry.filler.accept(menu);
				return true;
			}
		}
		return false;
	}
}
