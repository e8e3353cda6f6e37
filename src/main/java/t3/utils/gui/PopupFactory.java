package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.StyledLabel;

/**
 * Makes small borderless popup shells that show a styled text.
 */
public final class PopupFactory {

	private static final int MARGIN = 6;

	private PopupFactory() {
	}

	/**
	 * A popup of the given size at the given location holding a {@link StyledLabel} with the text.
	 *
	 * @param resizable whether the user can resize the popup
	 * @param visible whether the popup is shown at once
	 * @param style further shell style bits
	 */
	public static Shell createShell(Shell parent, StyledString text, int width, int height, boolean resizable, Point location,
			boolean visible, int style) {
		// Without RESIZE the shell gets a BORDER instead, so a popup always has an edge. NO_FOCUS
		// keeps the popup from taking focus from the control beneath it.
		Shell shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | (resizable ? SWT.RESIZE : SWT.BORDER) | style);
		FillLayout layout = new FillLayout();
		layout.marginWidth = layout.marginHeight = MARGIN;
		shell.setLayout(layout);
		StyledLabel label = new StyledLabel(shell, SWT.WRAP);
		label.setStyledText(text);
		// The shell takes the label's background so the MARGIN strip around the label matches it.
		shell.setBackground(label.getBackground());
		shell.setBounds(location.x, location.y, width, height);
		if (visible) {
			shell.setVisible(true);
		}
		return shell;
	}

	/**
	 * The text control of a popup made by {@link #createShell}, or null.
	 */
	public static StyledLabel getTextControl(Shell shell) {
		// Returns the first StyledLabel child, which for a createShell popup is its only label.
		for (Control child : shell.getChildren()) {
			if (child instanceof StyledLabel label) {
				return label;
			}
		}
		return null;
	}
}
