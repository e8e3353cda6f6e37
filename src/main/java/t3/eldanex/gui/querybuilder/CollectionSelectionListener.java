package t3.eldanex.gui.querybuilder;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting a collection in the query builder's collection box makes it the builder's collection
 * and tells the editor (the "setQueryCollection" callback) the collection name.
 */
class CollectionSelectionListener extends SelectionAdapter {

	final CopyContext panel;
	final Consumer setQueryCollection;

	CollectionSelectionListener(CopyContext panel, Consumer setQueryCollection) {
		this.panel = panel;
		this.setQueryCollection = setQueryCollection;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Unlike losing the focus, the text is taken as it stands: not stripped, and set even when
		// empty or unchanged.
		String label = panel.collectionCombo.getText();
		String name = panel.collections == null ? label : panel.collections.getOrDefault(label, label);
		panel.setCollection(name);
		// The callback is optional; without it only the panel's collection changes.
		if (setQueryCollection != null) {
			setQueryCollection.accept(name);
		}
	}
}
