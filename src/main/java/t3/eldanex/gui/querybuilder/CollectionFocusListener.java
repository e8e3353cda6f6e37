package t3.eldanex.gui.querybuilder;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * A collection name typed into the query builder's collection box takes effect when the box
 * loses the focus.
 */
class CollectionFocusListener extends FocusAdapter {

	final CopyContext panel;

	CollectionFocusListener(CopyContext panel) {
		this.panel = panel;
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Surrounding blanks are dropped, so " orders " and "orders" name the same collection.
		String label = panel.collectionCombo.getText().strip();
		// A label with no entry in the map, or no map at all, is taken as the collection name
		// itself.
		String name = panel.collections == null ? label : panel.collections.getOrDefault(label, label);
		// An empty box or the current collection changes nothing, so leaving the box unedited does
		// not reload.
		if (!name.isEmpty() && !name.equals(panel.collection)) {
			panel.setCollection(name);
		}
	}
}
