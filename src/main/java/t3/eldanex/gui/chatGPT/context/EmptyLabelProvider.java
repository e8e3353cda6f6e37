/*
 * Column label provider that renders every cell blank, with empty text and no image, whatever
 * element it is given.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

final class EmptyLabelProvider extends ColumnLabelProvider {
@Override
public String getText(Object element) {
	return "";
}

@Override
public Image getImage(Object element) {
	return null;
}
}
