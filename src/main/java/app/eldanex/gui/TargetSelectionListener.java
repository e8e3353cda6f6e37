package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * SelectionListener that calls {@code runOverallFocus()} on the associated
 * CollationOptionsComposite when a user selects the respective menu item.
 */
class TargetSelectionListener extends SelectionAdapter{
	final CollationOptionsComposite target;

	TargetSelectionListener(final CollationOptionsComposite target) {
		this.target = target;
	}

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // Runs on every selection of the item; the event itself is not read.
        target.runOverallFocus();
    }
}
