package t3.utils.gui.panels;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A radio choice whose description can be clicked as well: a click on either selects the button
 * and runs the choice's action.
 */
class SelectableItem {

    final Button button;

    SelectableItem(Composite parent, String text, String description, Runnable action) {
        button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.addMouseListener(new SelectAndRunListener(this, action));
        Label descriptionLabel = new Label(parent, SWT.WRAP);
        descriptionLabel.setText(description);
        // A click on the wrapped description, not only on the radio button, selects the choice and
        // runs its action.
        descriptionLabel.addMouseListener(new SelectAndRunMouseListener(this, action));
    }
}
