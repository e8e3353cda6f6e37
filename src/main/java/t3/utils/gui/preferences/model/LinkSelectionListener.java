/*
 * When a section's child link is selected, hands that link's node to the section's selection
 * handler, which opens the page.
 */
package t3.utils.gui.preferences.model;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the page of a section's child link.
 */
class LinkSelectionListener extends SelectionAdapter {

    final DescriptionSection owner;

    final PathNode child;

    LinkSelectionListener(DescriptionSection owner, PathNode child) {
        this.owner = owner;
        this.child = child;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The node is fixed when the listener is created, one listener per link.
        owner.selectionHandler.accept(child);
    }
}
