/*
 * Selection listener that shows or hides the owner's details area and flips the button text
 * between "Review Details" and "Hide Details". A null detailsArea means the area is hidden:
 * showing creates it, and hiding disposes it and sets it back to null so the next click shows it
 * again. The dialog is resized to its content after each toggle.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Handler class to toggle the detail panel
 */
class ToggleDetailsListener extends SelectionAdapter {

    final Button detailsButton;
    final AboutDialog2 owner;

    ToggleDetailsListener(AboutDialog2 owner, Button detailsButton) {
        this.owner = owner;
        this.detailsButton = detailsButton;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.detailsArea == null) {
            owner.showDetails();
        } else {
            owner.detailsArea.dispose();
            owner.detailsArea = null;
        }
        // The text flips based on its current value, so any text other than "Review Details"
        // becomes "Review Details".
        detailsButton.setText(detailsButton.getText().equals("Review Details") ? "Hide Details" : "Review Details");
        owner.resizeToContent();
    }
}
