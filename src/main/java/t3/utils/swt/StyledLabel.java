package t3.utils.swt;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A label that shows styled text (a {@link StyledString}) and lets the user select and copy it. It
 * takes the background of its parent and shows no caret.
 */
public class StyledLabel extends StyledText {

	public StyledLabel(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY);
		setEditable(false);
		// No caret, so the text can be selected without a text cursor showing.
		setCaret(null);
		// The parent's background is taken once. Later changes to it are not followed.
		setBackground(parent.getBackground());
	}

	/** Shows the text with its styles; null shows nothing. */
	public void setStyledText(StyledString text) {
		if (text == null) {
			// Replacing the whole text also drops the old style ranges.
			setText("");
			return;
		}
		setText(text.getString());
		// Styles are set after the text, because every range must lie within the current text.
		setStyleRanges(text.getStyleRanges());
	}

	/** The text shown, with its styles. */
	public StyledString getStyledText() {
		StyledString text = new StyledString(getText());
		StyledStringUtils.apply(text, getStyleRanges());
		return text;
	}
}
