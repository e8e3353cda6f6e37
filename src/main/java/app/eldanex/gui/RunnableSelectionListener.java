package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionListener that runs the owner's selection action, if one is set,
 * when the user selects a menu item.
 */
class RunnableSelectionListener extends SelectionAdapter{
	final SourceTargetRow owner;

	RunnableSelectionListener(final SourceTargetRow owner) {
		this.owner = owner;
	}

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // With no action set, selecting the item does nothing.
        if (owner.selectionAction != null) {
            owner.selectionAction.run();
        }
    }
}
