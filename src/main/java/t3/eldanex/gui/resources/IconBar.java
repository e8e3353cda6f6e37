package t3.eldanex.gui.resources;

import org.eclipse.swt.widgets.Composite;

/** The top part of the sidebar's strip: the icon tabs of the views that share the content area. */
class IconBar extends Composite {

	IconBar(ConnectionsView view, Composite parent, int style) {
		super(parent, style);
		// Takes the view's background.
		setBackground(view.getBackground());
	}
}
