/*
 * When the collection-scan option is chosen, unchecks the panel's other two hint buttons, records
 * the scan type, then refreshes the panel's editors, recomputes its hint value and notifies its
 * listeners, in that order.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CollectionScanSelectionAdapter
    extends SelectionAdapter
{
	final IndexHintComposite2 panel;

    CollectionScanSelectionAdapter( IndexHintComposite2 panel )
    {
        this.panel = panel;
    }

    @Override
    public void widgetSelected( SelectionEvent event )
    {
        panel.indexNameButton.setSelection(false);
        panel.indexSpecButton .setSelection(false);

        panel.indexHintType = IndexHintType.COLLECTION_SCAN;
        panel.refreshEditors();
        panel.computeHintValue();
        panel.fireChanged();
    }
}
