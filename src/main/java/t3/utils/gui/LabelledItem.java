package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;

/**
 * An entry shown with a label (and a styled form of it), its type and its parent entry.
 */
public abstract class LabelledItem {

	public abstract String getText();

	public StyledString toStyledString() {
		// A null text shows as empty.
		return new StyledString(getText() == null ? "" : getText());
	}

	/**
	 * The type of the entry's value, or null.
	 */
	public abstract Object getType();

	/**
	 * The parent entry, or null.
	 */
	public abstract Object getParentItem();
}
