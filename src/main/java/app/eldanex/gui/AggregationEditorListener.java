package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Add View Here...": opens the aggregation editor that defines a view on the selected collection.
 */
class AggregationEditorListener extends SelectionAdapter {
	final MainMenuBuilder owner;

	AggregationEditorListener(MainMenuBuilder owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The collection comes from the current selection in the owner window's tree, not from the
		// menu event.
		owner.appWindow.getTreeHelper().addViewToSelected();
	}
}
