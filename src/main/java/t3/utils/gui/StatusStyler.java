package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A styler with a fixed font and colours; null leaves that part of the text as it is.
 */
public class StatusStyler extends StyledString.Styler {

	private final Font font;
	private final Color foreground;
	private final Color background;

	/**
	 * Changes only the font and keeps the colours the text already has.
	 */
	public StatusStyler(Font font) {
		this(font, null, null);
	}

	public StatusStyler(Font font, Color foreground, Color background) {
		this.font = font;
		this.foreground = foreground;
		this.background = background;
	}

	/**
	 * Only non-null parts are written, so unset parts keep whatever the TextStyle already holds.
	 */
	@Override
	public void applyStyles(TextStyle textStyle) {
		if (font != null) {
			textStyle.font = font;
		}
		if (foreground != null) {
			textStyle.foreground = foreground;
		}
		if (background != null) {
			textStyle.background = background;
		}
	}
}
