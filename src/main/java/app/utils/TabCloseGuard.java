package app.utils;

import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;

/**
 * Closes a tab of a tab folder only when its control agrees: a control with unsaved changes
 * ({@link ApplyPlanner}) is asked first, and a cancelled prompt keeps the tab open.
 */
public class TabCloseGuard extends CTabFolder2Adapter {

	@Override
	public void close(CTabFolderEvent event) {
		// Tabs whose control is not an ApplyPlanner close as usual.
		if (event.item instanceof CTabItem item && item.getControl() instanceof ApplyPlanner planner) {
			// A refusal keeps the tab open without any prompt.
			if (!planner.canClose()) {
				event.doit = false;
				return;
			}
			SavePromptOptions options = new SavePromptOptions();
			planner.prepareClose(options);
			// Only a cancel keeps the tab open; every other answer lets it close.
			event.doit = !options.cancelled;
		}
	}
}
