/*
 * Choosing the index name option clears the other two hint choices and sets the type to INDEX_NAME
 * before the hint value is recomputed, then notifies listeners.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class IndexNameSelectionListener extends SelectionAdapter {
	final IndexHintComposite2 panel;
	IndexNameSelectionListener(IndexHintComposite2 panel) {
		this.panel = panel;
	}
	@Override
	public void widgetSelected(SelectionEvent se) {
		panel.collectionScanButton.setSelection(false);
		panel.indexSpecButton.setSelection(false);
		panel.indexHintType = IndexHintType.INDEX_NAME;
		panel.refreshEditors();
		panel.computeHintValue();
		panel.fireChanged();
	}
}
