package t3.utils.swt;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;

/**
 * Label provider of a viewer column whose cells show styled text. Subclasses give the styled text
 * of each element and may give a foreground colour (null keeps the viewer's).
 */
public abstract class StyledTextLabelProvider extends StyledCellLabelProvider {

	public abstract StyledString getStyledText(Object element);

	public Color getForeground(Object element) {
		return null;
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		StyledString text = getStyledText(element);
		if (text == null) {
			text = new StyledString();
		}
		cell.setText(text.getString());
		cell.setStyleRanges(text.getStyleRanges());
		cell.setForeground(getForeground(element));
		super.update(cell);
	}
}
