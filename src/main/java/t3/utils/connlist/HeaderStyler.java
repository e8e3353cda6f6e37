package t3.utils.connlist;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Draws the name of a workspace header row in the pale header colour that ConnectionHeaderNode
 * registers.
 */
class HeaderStyler extends StyledString.Styler {

	private static final String HEADER_PALE_COLOR = "__workspace_header_pale_color";

	@Override
	public void applyStyles(TextStyle textStyle) {
		// The value is null until ConnectionHeaderNode registers the colour, and SWT then draws
		// the default foreground.
		textStyle.foreground = JFaceResources.getColorRegistry().get(HEADER_PALE_COLOR);
	}
}
