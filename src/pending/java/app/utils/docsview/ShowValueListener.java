/*
 * On selection, asks the owning view to copy with ClipboardField.VALUE, whatever the event holds.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowValueListener
extends SelectionAdapter {
    final StaticDocumentsView owner;

    ShowValueListener(StaticDocumentsView owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.copyToClipboard(ClipboardField.VALUE);
    }
}
