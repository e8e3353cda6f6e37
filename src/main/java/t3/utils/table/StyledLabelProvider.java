package t3.utils.table;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * What one column of a table shows for a row: text (also styled), image, colours, font and tool tip.
 * A null result leaves that part as the table draws it by default.
 */
public interface StyledLabelProvider {

	String getText(Object element);

	Image getImage(Object element);

	Color getBackground(Object element);

	Color getForeground(Object element);

	Font getFont(Object element);

	/**
	 * Shown as the cell's tool tip. DataTable passes null through unchanged.
	 */
	String getToolTipText(Object element);

	/**
	 * DataTable asks for this first and falls back to getText only when it returns null.
	 */
	StyledString getStyledText(Object element);
}
