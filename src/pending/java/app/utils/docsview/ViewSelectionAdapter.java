/*
 * Reloads the owning documents view each time the widget it is attached to reports a selection;
 * default-selection events are left to SelectionAdapter's empty handler.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewSelectionAdapter extends SelectionAdapter {

    final StaticDocumentsView owner;

    ViewSelectionAdapter( StaticDocumentsView owner ) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.reloadView();
    }
}
