package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * The row of a tool's tooltip popup that holds its "Learn more" link, in the popup's colours.
 */
class LearnMoreComposite extends Composite {
	final InfoPopup popup;

	LearnMoreComposite(InfoPopup popup, Composite parent, int style) {
		super(parent, style);
		this.popup = popup;
		// The parent's background is taken once here; later changes to it are not followed.
		setBackground(parent.getBackground());
	}
}
