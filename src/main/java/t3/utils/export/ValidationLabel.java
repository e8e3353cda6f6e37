/*
 * Wraps a red, wrapping Label in a one-column Composite without margins that fills its row in the
 * parent's grid. show and clear toggle the visibility and the GridData exclude flag together, then
 * lay out the parent again so the row appears or collapses.
 */
package t3.utils.export;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A line that shows a validation error in red, or nothing (and takes no room) while the input is
 * valid.
 */
public class ValidationLabel extends Composite {

	private final Label label;

	public ValidationLabel(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		label = new Label(this, SWT.WRAP);
		label.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Starts hidden and excluded, so a new label takes no room.
		clear();
	}

	public void show(String message) {
		label.setText(message);
		setVisible(true);
		((GridData) getLayoutData()).exclude = false;
		// Without this layout pass, the parent would keep the old space until it is next laid out.
		getParent().layout(true, true);
	}

	public void clear() {
		label.setText("");
		setVisible(false);
		((GridData) getLayoutData()).exclude = true;
		getParent().layout(true, true);
	}
}
