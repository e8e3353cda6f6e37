package app.utils.docsview;

import java.util.Map;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.componentids.ComponentIds;

/**
 * Component ids of the buttons that documents views add to their tool bars.
 */
public final class DocsToolbarButtons {

	/** Id of the "View Document" button. */
	public static final String VIEW_DOCUMENT = "DV_TOOLBAR_BUTTON_VIEW_DOCUMENT";

	/**
	 * Holds a constant and a static helper only, so no instances are made.
	 */
	private DocsToolbarButtons() {
	}

	/** Tags the tool bar's "View Document" button with its component id. */
	public static void registerViewButton(ToolBar toolBar, ToolItem viewButton) {
		// Map.of throws NullPointerException for a null button. Each call tags only this one
		// button.
		ComponentIds.tag(toolBar, Map.of(viewButton, VIEW_DOCUMENT));
	}
}
