/*
 * Supplies text, image and foreground color for connection tree elements. Text and image come from
 * the holder's label provider, and the color comes from the item itself.
 */
package t3.utils.connlist;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.viewers.ResultColumnLabelProvider;

class ConnectionLabelProvider extends ResultColumnLabelProvider {
	final TreeViewerHolder holder;

	ConnectionLabelProvider(TreeViewerHolder holder) {
		this.holder = holder;
	}

	public String getLabelText(ColorableItem item)
	{
		return this.holder.labelProvider.getText(item);
	}
	
	public Color getColorFor(ColorableItem item)
	{
		// Without the coloring feature it returns null, which leaves the viewer's default
		// foreground.
		if(PermissionChecker.hasFeature(Feature.CONNECTION_COLORING))
		{
			return item.getColor();
		}
		return null;
	}
	
	public Image getImageFor(ColorableItem item)
	{
		return this.holder.labelProvider.getImage(item);
	}

	@Override
    public Color getForeground(Object e) {
		// Elements are cast to ColorableItem; any other element type throws ClassCastException.
		return getColorFor((ColorableItem)e);
	}

	@Override
	public Image getImage(Object e) {
		return getImageFor((ColorableItem)e);
	}

	@Override
	public String getText(Object element) {
		return getLabelText((ColorableItem)element);
	}
}
