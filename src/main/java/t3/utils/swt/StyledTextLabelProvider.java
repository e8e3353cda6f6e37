package t3.utils.swt;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

/**
 * Label provider of a viewer column whose cells show styled text, to be wrapped in a
 * {@link DelegatingStyledCellLabelProvider}. Subclasses give the styled text of each element and
 * may give a foreground colour (null keeps the viewer's).
 */
public abstract class StyledTextLabelProvider extends LabelProvider implements IStyledLabelProvider, IColorProvider {

	@Override
	public abstract StyledString getStyledText(Object element);

	/**
	 * The plain text of the same styled text, for callers that take a String. Null becomes an
	 * empty string.
	 */
	@Override
	public String getText(Object element) {
		StyledString text = getStyledText(element);
		return text == null ? "" : text.getString();
	}

	@Override
	public Color getForeground(Object element) {
		// Null keeps the viewer's foreground. Subclasses override this to colour an element.
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		// Null keeps the viewer's background.
		return null;
	}
}
