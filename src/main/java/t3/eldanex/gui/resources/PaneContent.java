package t3.eldanex.gui.resources;

import org.eclipse.swt.widgets.Composite;

/**
 * The bordered wrapper a sidebar popup puts the pane's controls into while it shows them.
 */
class PaneContent extends Composite {

	/**
	 * The popup that shows this wrapper.
	 */
	final SidebarPopupWindow popup;

	PaneContent(SidebarPopupWindow owner, Composite parent, int style, SidebarPopupWindow popup) {
		super(parent, style);
		this.popup = popup;
	}
}
